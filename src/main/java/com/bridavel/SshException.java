/*
 * An SSH failure is carried as a Code whose number identifies its kind and whose text begins the
 * exception message. Callers branch on getErrorCode rather than parsing the message. Either
 * constructor builds the message from the code's text, and the two-argument one appends a detail.
 */
package com.bridavel;

/**
 * Failure of an SSH, SFTP or forwarding operation; the code tells the kinds apart (e.g. SshTransport
 * re-prompts on AUTH_REQUIRED and BAD_PASSPHRASE).
 */
public class SshException extends Exception {

    /**
     * Pairs a number with fixed text. Its package-private constructor means codes can only be
     * created from within com.bridavel.
     */
    public static class Code {
        private final int code;
        private final String text;

        Code(int code, String text) {
            this.code = code;
            this.text = text;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns the text, which is also what the string concatenation in the two-argument
         * constructor inserts.
         */
        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Numbers 1 to 26 cover library, session, connection, host-key, authentication, key, command,
     * channel and forwarding failures. No constant here uses 27 to 29. Numbers 30 to 44 are SFTP
     * failures. Every number is distinct, so getErrorCode alone identifies the constant.
     */
    public static final Code LIBRARY_NOT_LOADED = new Code(1, "libssh could not be loaded");
    public static final Code SESSION_CREATE_FAILED = new Code(2, "could not create ssh session");
    public static final Code INVALID_SESSION = new Code(3, "invalid ssh session");
    public static final Code ALREADY_CONNECTED = new Code(4, "already connected");
    public static final Code HOSTNAME_MISSING = new Code(5, "no hostname given");
    public static final Code USERNAME_MISSING = new Code(6, "no username given");
    public static final Code CONNECT_FAILED = new Code(7, "could not connect");
    public static final Code HOST_KEY_UNAVAILABLE = new Code(8, "could not get the host key");
    public static final Code HOST_KEY_HASH_FAILED = new Code(9, "could not hash the host key");
    public static final Code HOST_KEY_REJECTED = new Code(10, "host key rejected");
    public static final Code AUTH_FAILED = new Code(11, "authentication failed");
    public static final Code AUTH_REQUIRED = new Code(12, "password authentication failed");
    public static final Code AUTH_CANCELLED = new Code(13, "authentication cancelled");
    /**
     * Kept apart from PRIVATE_KEY_IMPORT_FAILED, so a caller can tell a likely wrong passphrase
     * from any other import failure.
     */
    public static final Code BAD_PASSPHRASE = new Code(14, "private key could not be imported (wrong passphrase?)");
    public static final Code PRIVATE_KEY_IMPORT_FAILED = new Code(15, "private key could not be imported");
    public static final Code PUBLIC_KEY_EXPORT_FAILED = new Code(16, "public key could not be exported");
    public static final Code LOGGING_FAILED = new Code(17, "could not set up logging");
    public static final Code COMMAND_FAILED = new Code(18, "command failed");
    public static final Code CHANNEL_FAILED = new Code(19, "channel failed");
    public static final Code OPERATION_FAILED = new Code(20, "operation failed");
    public static final Code IO_ERROR = new Code(21, "i/o error");
    public static final Code LOCAL_FORWARD_FAILED = new Code(22, "local forward failed");
    public static final Code REMOTE_FORWARD_FAILED = new Code(23, "remote forward failed");
    public static final Code DYNAMIC_FORWARD_FAILED = new Code(24, "dynamic forward failed");
    public static final Code SOCKS_BIND_FAILED = new Code(25, "could not bind the SOCKS port");
    public static final Code SOCKS_SERVER_FAILED = new Code(26, "SOCKS server failed");
    public static final Code SFTP_FAILED = new Code(30, "sftp failed");
    public static final Code SFTP_SESSION_CREATE_FAILED = new Code(31, "could not create sftp session");
    public static final Code SFTP_INIT_FAILED = new Code(32, "could not initialise sftp");
    public static final Code SFTP_EOF = new Code(33, "end of file");
    public static final Code SFTP_NO_SUCH_FILE = new Code(34, "no such file");
    public static final Code SFTP_PERMISSION_DENIED = new Code(35, "permission denied");
    public static final Code SFTP_FAILURE = new Code(36, "sftp failure");
    public static final Code SFTP_BAD_MESSAGE = new Code(37, "bad sftp message");
    public static final Code SFTP_NO_CONNECTION = new Code(38, "no sftp connection");
    public static final Code SFTP_CONNECTION_LOST = new Code(39, "sftp connection lost");
    public static final Code SFTP_OP_UNSUPPORTED = new Code(40, "operation not supported");
    public static final Code SFTP_INVALID_HANDLE = new Code(41, "invalid handle");
    public static final Code SFTP_NO_SUCH_PATH = new Code(42, "no such path");
    public static final Code SFTP_FILE_ALREADY_EXISTS = new Code(43, "file already exists");
    public static final Code SFTP_WRITE_PROTECT = new Code(44, "write protected");

    /**
     * The one-argument constructor throws NullPointerException on a null code. The two-argument
     * one accepts it, and getErrorCode then throws instead.
     */
    private final Code code;

    public SshException(Code code) {
        // The message is exactly the code's text, e.g. "no hostname given" for HOSTNAME_MISSING.
        super(code.toString());
        this.code = code;
    }

    public SshException(Code code, String message) {
        // The message is the code's text, a colon and the detail. For example, CONNECT_FAILED with
        // "timeout" gives "could not connect: timeout".
        super(code + ": " + message);
        this.code = code;
    }

    /**
     * Returns the number, not the Code, e.g. 34 for SFTP_NO_SUCH_FILE.
     */
    public int getErrorCode() {
        return code.getCode();
    }
}
