package com.bridavel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

/**
 * Server side of SOCKS4/4a and SOCKS5 (no authentication, CONNECT only), parsed incrementally from
 * a non-blocking socket one byte at a time, so no byte after the handshake is consumed. A SOCKS4
 * client has no greeting: the greeting stage ends after its version byte and the request stage
 * reads the rest.
 */
public class SocksProtocol {

    public enum AuthStage { VERSION, METHODS, COMPLETE }

    public enum RequestStage { READING, COMPLETE }

    /** Reads one byte; false if none is waiting, IOException at end of stream. */
    static boolean readByte(SocketChannel sc, ByteArrayOutputStream into) throws IOException {
        ByteBuffer one = ByteBuffer.allocate(1);
        int n = sc.read(one);
        if (n < 0) {
            throw new IOException("SOCKS client closed the connection");
        }
        if (n > 0) {
            into.write(one.get(0));
        }
        return n > 0;
    }

    public static class SocksAuthState {
        public AuthStage stage = AuthStage.VERSION;
        public int version;
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();

        public void read(SocketChannel sc) throws ParseException, InvalidHandshakeException, IOException {
            while (stage != AuthStage.COMPLETE && readByte(sc, data)) {
                byte[] b = data.toByteArray();
                if (b.length == 1) {
                    version = b[0];
                    if (version == 4) {
                        stage = AuthStage.COMPLETE;
                    } else if (version == 5) {
                        stage = AuthStage.METHODS;
                    } else {
                        throw new ParseException("unsupported SOCKS version " + version);
                    }
                } else if (b.length >= 2 && b.length == 2 + (b[1] & 0xff)) {
                    for (int i = 2; i < b.length; i++) {
                        if (b[i] == 0) {
                            stage = AuthStage.COMPLETE;
                            return;
                        }
                    }
                    throw new InvalidHandshakeException("client offers no unauthenticated method");
                }
            }
        }

        /** SOCKS5: selects "no authentication"; SOCKS4 has nothing to answer. */
        public void finish(SocketChannel sc) throws IOException {
            if (version == 5) {
                ByteBuffer reply = ByteBuffer.wrap(new byte[]{5, 0});
                while (reply.hasRemaining()) {
                    sc.write(reply);
                }
            }
        }
    }

    /**
     * The CONNECT request: SOCKS5 (starts with its version byte 5) or the rest of a SOCKS4/4a one
     * (starts with the command byte 1, the version having been read by SocksAuthState).
     */
    public static class SocksRequestState {
        public RequestStage stage = RequestStage.READING;
        public int version;
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();
        private String host;
        private int port = -1;

        public void read(SocketChannel sc) throws ParseException, ValidationException, IOException {
            while (stage != RequestStage.COMPLETE && readByte(sc, data)) {
                byte[] b = data.toByteArray();
                if (b[0] == 5) {
                    parseSocks5(b);
                } else if (b[0] == 1 || b[0] == 2) {
                    parseSocks4(b);
                } else {
                    throw new ParseException("bad SOCKS request");
                }
            }
        }

        private void parseSocks5(byte[] b) throws ValidationException {
            version = 5;
            if (b.length < 5) {
                return;
            }
            if (b[1] != 1) {
                throw new ValidationException("unsupported SOCKS5 command " + b[1]);
            }
            int addressLength;
            switch (b[3]) {
                case 1: addressLength = 4; break;
                case 3: addressLength = 1 + (b[4] & 0xff); break;
                case 4: addressLength = 16; break;
                default: throw new ValidationException("unsupported SOCKS5 address type " + b[3]);
            }
            if (b.length < 4 + addressLength + 2) {
                return;
            }
            if (b[3] == 3) {
                host = new String(b, 5, addressLength - 1, StandardCharsets.UTF_8);
            } else {
                host = address(b, 4, addressLength);
            }
            port = ((b[4 + addressLength] & 0xff) << 8) | (b[5 + addressLength] & 0xff);
            stage = RequestStage.COMPLETE;
        }

        private void parseSocks4(byte[] b) throws ValidationException {
            version = 4;
            if (b[0] != 1) {
                throw new ValidationException("unsupported SOCKS4 command " + b[0]);
            }
            // command, port (2), IPv4 (4), user id, NUL [, host name, NUL for 4a]
            if (b.length < 8 || b[b.length - 1] != 0) {
                return;
            }
            boolean socks4a = b[3] == 0 && b[4] == 0 && b[5] == 0 && b[6] != 0;
            int userEnd = 7;
            while (b[userEnd] != 0) {
                userEnd++;
            }
            if (socks4a) {
                if (userEnd == b.length - 1) {
                    return;
                }
                host = new String(b, userEnd + 1, b.length - userEnd - 2, StandardCharsets.UTF_8);
            } else {
                host = address(b, 3, 4);
            }
            port = ((b[1] & 0xff) << 8) | (b[2] & 0xff);
            stage = RequestStage.COMPLETE;
        }

        private static String address(byte[] b, int offset, int length) {
            byte[] raw = new byte[length];
            System.arraycopy(b, offset, raw, 0, length);
            try {
                return InetAddress.getByAddress(raw).getHostAddress();
            } catch (UnknownHostException e) {
                return null;
            }
        }

        /** Target host name or address; null until the request is complete. */
        public String getHost() {
            return host;
        }

        /** Target port; -1 until the request is complete. */
        public int getPort() {
            return port;
        }
    }

    /** The server's reply to a request: reply 0 = granted, anything else = failed/unreachable. */
    public static class SocksRequestMessage {
        public int version;
        public int reply;
        private InetAddress address;
        private int port;

        public void setAddress(InetAddress address) {
            this.address = address;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public byte[] toBytes() {
            byte[] ip = address == null ? new byte[4] : address.getAddress();
            ByteBuffer buffer = ByteBuffer.allocate(6 + ip.length);
            if (version == 4) {
                // SOCKS4: VN 0, CD 90 granted / 91 rejected, port, IPv4
                buffer.put((byte) 0).put((byte) (reply == 0 ? 90 : 91)).putShort((short) port);
                buffer.put(address instanceof Inet4Address ? ip : new byte[4]);
            } else {
                buffer.put((byte) 5).put((byte) reply).put((byte) 0).put((byte) (ip.length == 4 ? 1 : 4));
                buffer.put(ip).putShort((short) port);
            }
            byte[] bytes = new byte[buffer.position()];
            buffer.flip();
            buffer.get(bytes);
            return bytes;
        }
    }
}
