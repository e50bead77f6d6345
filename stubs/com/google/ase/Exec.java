/*
 * Stand-in for com.google.ase.Exec, the native (JNI) pty/process helper that the app ships inside
 * its APK and no registry serves. Written from its callers (LocalProcessTransport, MoshTransport): it opens
 * a real pseudo-terminal through JNA on the host's libc (posix_openpt, grantpt, unlockpt, ptsname,
 * ioctl TIOCSWINSZ, kill, setenv) and starts the child on the pty slave as its controlling terminal
 * with util-linux `setsid --ctty` through ProcessBuilder (no fork from the JVM).
 */
package com.google.ase;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Exec {

    /** Signal numbers (Linux, the same on x86 and Arm): SIGKILL, SIGTERM, SIGCONT, SIGSTOP. */
    public static final int a = 9;
    public static final int b = 15;
    public static final int c = 18;
    public static final int d = 19;

    private static final int O_RDWR = 2;
    private static final int O_NOCTTY = 0400;
    private static final long TIOCSWINSZ = 0x5414;

    /** The pty starts with this size, never 0 x 0 (mosh-client aborts on a 0-row pty). */
    private static final int INITIAL_ROWS = 24;
    private static final int INITIAL_COLS = 80;

    interface LibC extends Library {
        int posix_openpt(int flags);
        int grantpt(int fd);
        int unlockpt(int fd);
        String ptsname(int fd);
        int ioctl(int fd, NativeLong request, short[] winsize);
        int kill(int pid, int sig);
        int setenv(String name, String value, int overwrite);
        int unsetenv(String name);
    }

    private static LibC libc;

    private static synchronized LibC libc() {
        if (libc == null)
            libc = Native.load("c", LibC.class);
        return libc;
    }

    /** Variables given to setenv, handed to every child started afterwards. */
    private static final Map<String, String> environment = new HashMap<String, String>();
    private static final Map<Integer, Process> processes = new ConcurrentHashMap<Integer, Process>();

    public static void setenv(String name, String value) {
        synchronized (environment) {
            if (value == null) {
                environment.put(name, null);
                libc().unsetenv(name);
            } else {
                environment.put(name, value);
                libc().setenv(name, value, 1);
            }
        }
    }

    /**
     * Starts cmd with the non-null arguments arg0..arg2 on a new pty and returns the pty master;
     * pid[0] receives the child's process id.
     */
    public static FileDescriptor createSubprocess(String cmd, String arg0, String arg1, String arg2, int[] pid) {
        LibC c = libc();
        int master = c.posix_openpt(O_RDWR | O_NOCTTY);
        if (master < 0)
            throw new RuntimeException("posix_openpt failed");
        if (c.grantpt(master) != 0 || c.unlockpt(master) != 0)
            throw new RuntimeException("grantpt/unlockpt failed");
        String slave = c.ptsname(master);
        if (slave == null)
            throw new RuntimeException("ptsname failed");

        FileDescriptor fd = toFileDescriptor(master);
        setPtyWindowSize(fd, INITIAL_ROWS, INITIAL_COLS, 0, 0);

        // The child opens the slave itself (so the JVM never does), becomes a session leader and
        // takes the slave as its controlling terminal, then execs cmd under the same pid.
        List<String> command = new ArrayList<String>();
        command.add("/bin/sh");
        command.add("-c");
        command.add("exec setsid -c \"$@\" <>\"$EXEC_PTY_SLAVE\" >&0 2>&0");
        command.add("sh");
        command.add(cmd);
        for (String arg : new String[] { arg0, arg1, arg2 })
            if (arg != null)
                command.add(arg);

        ProcessBuilder pb = new ProcessBuilder(command);
        Map<String, String> env = pb.environment();
        synchronized (environment) {
            for (Map.Entry<String, String> e : environment.entrySet()) {
                if (e.getValue() == null)
                    env.remove(e.getKey());
                else
                    env.put(e.getKey(), e.getValue());
            }
        }
        env.put("EXEC_PTY_SLAVE", slave);
        pb.redirectInput(new File("/dev/null"));
        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);

        try {
            Process p = pb.start();
            int id = (int) p.pid();
            processes.put(id, p);
            if (pid != null && pid.length > 0)
                pid[0] = id;
        } catch (java.io.IOException e) {
            throw new RuntimeException("could not start " + cmd, e);
        }
        return fd;
    }

    public static void setPtyWindowSize(FileDescriptor fd, int rows, int cols, int xpixel, int ypixel) {
        short[] ws = new short[] { (short) rows, (short) cols, (short) xpixel, (short) ypixel };
        libc().ioctl(fdOf(fd), new NativeLong(TIOCSWINSZ), ws);
    }

    /** Waits for the child and returns its exit status. */
    public static int waitFor(int pid) {
        Process p = processes.get(pid);
        if (p == null)
            return -1;
        while (true) {
            try {
                int status = p.waitFor();
                processes.remove(pid);
                return status;
            } catch (InterruptedException e) {
                // keep waiting, as waitpid does
            }
        }
    }

    public static void kill(int pid, int signal) {
        libc().kill(pid, signal);
    }

    // java.io.FileDescriptor has no public way to wrap or read a raw descriptor number; its
    // private field is reached through sun.misc.Unsafe (module jdk.unsupported), which needs no
    // --add-opens on Java 17.
    private static sun.misc.Unsafe unsafe;
    private static long fdOffset;

    private static synchronized void initFdAccess() {
        if (unsafe != null)
            return;
        try {
            Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            unsafe = (sun.misc.Unsafe) f.get(null);
            fdOffset = unsafe.objectFieldOffset(FileDescriptor.class.getDeclaredField("fd"));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static FileDescriptor toFileDescriptor(int fd) {
        initFdAccess();
        FileDescriptor result = new FileDescriptor();
        unsafe.putInt(result, fdOffset, fd);
        return result;
    }

    private static int fdOf(FileDescriptor fd) {
        initFdAccess();
        return unsafe.getInt(fd, fdOffset);
    }
}
