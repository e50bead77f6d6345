/*
 * Holds two helpers for forwarding transports. The first is an exception that keeps its own
 * message and stack frames and logs those frames through Logger. The second is a utility that asks
 * the OS for a free local TCP port.
 */
package com.bridavel.juicessh.connections.transports;

import com.bridavel.Logger;

import java.io.IOException;
import java.net.ServerSocket;

public interface ForwardTransport {

    public class ForwardTransportException extends Exception {
        public String message;
        public StackTraceElement[] stackTrace;

        /**
         * The message and frames live in public fields rather than being passed to Exception,
         * which is why getMessage and printStackTrace are overridden to read them. A null frame
         * array logs nothing.
         */
        public ForwardTransportException(String message, StackTraceElement[] stackTrace) {
            this.message = message;
            this.stackTrace = stackTrace;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public void printStackTrace() {
            if(stackTrace != null) {
                for (StackTraceElement stackTraceElement : stackTrace) {
                    Logger.error("ForwardTransportException", stackTraceElement.toString());
                }
            }
        }

    }

    /**
     * Utility class to find an open random TCP port.
     */
    public static class PortFinder {

        /**
         * Opens a server socket on a random free local port, closes it again and
         * returns that port.
         */
        public static int findUnusedPort() throws IOException {

            // Port 0 lets the OS choose any free port. The socket is closed before returning, so
            // the caller must bind the port itself.
            ServerSocket ss = new ServerSocket(0);
            int localPort = ss.getLocalPort();
            ss.close();

            Logger.debug("ForwardTransportUtil", "Found unused random TCP port: " + localPort);

            return localPort;
        }

    }

}
