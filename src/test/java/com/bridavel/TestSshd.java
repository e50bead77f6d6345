package com.bridavel;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * A Debian openssh-server on 127.0.0.1 with its own config, host key, port and authorized_keys in
 * a temp dir, for user sshtest/sshtest-pass (created by .ci/run). Needs root, like sshd itself.
 */
public class TestSshd {
    public static final String USER = "sshtest";
    public static final String PASSWORD = "sshtest-pass";
    public final Path dir;
    public final int port;
    private final Process process;

    public TestSshd() throws Exception {
        dir = Files.createTempDirectory("sshd");
        dir.toFile().setReadable(true, false);
        dir.toFile().setExecutable(true, false);
        run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir + "/host_key");
        File keys = dir.resolve("authorized_keys").toFile();
        keys.createNewFile();
        keys.setReadable(true, false);
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String config = "Port " + port + "\nListenAddress 127.0.0.1\nHostKey " + dir + "/host_key\nPidFile " + dir + "/sshd.pid\n"
                + "UsePAM yes\nPasswordAuthentication yes\nKbdInteractiveAuthentication yes\nPubkeyAuthentication yes\n"
                + "AuthorizedKeysFile " + keys + "\nStrictModes no\nAllowTcpForwarding yes\nAllowAgentForwarding yes\nMaxSessions 20\n"
                + "Subsystem sftp /usr/lib/openssh/sftp-server\n";
        Files.write(dir.resolve("sshd_config"), config.getBytes(StandardCharsets.UTF_8));
        new File("/run/sshd").mkdirs();
        process = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", dir + "/sshd_config")
                .redirectErrorStream(true).redirectOutput(dir.resolve("sshd.log").toFile()).start();
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (i > 100 || !process.isAlive()) throw new IOException("sshd did not start: " + new String(Files.readAllBytes(dir.resolve("sshd.log"))));
                Thread.sleep(50);
            }
        }
    }

    /** Runs a program and returns its standard output; fails on a non-zero exit. */
    public static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("failed: " + String.join(" ", command));
        return out;
    }

    /** Makes a key pair with ssh-keygen (extra options e.g. "-m", "PEM"), authorizes it, returns its path. */
    public Path newKey(String name, String type, String passphrase, String... extra) throws Exception {
        Path key = dir.resolve(name);
        String[] base = {"ssh-keygen", "-q", "-t", type, "-N", passphrase, "-f", key.toString()};
        String[] cmd = new String[base.length + extra.length];
        System.arraycopy(base, 0, cmd, 0, base.length);
        System.arraycopy(extra, 0, cmd, base.length, extra.length);
        run(cmd);
        Files.write(dir.resolve("authorized_keys"), Files.readAllBytes(Path.of(key + ".pub")), StandardOpenOption.APPEND);
        return key;
    }

    public void stop() {
        process.destroy();
    }
}
