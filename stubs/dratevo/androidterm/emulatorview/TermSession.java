/*
 * Stand-in for TermSession of the terminal-emulator library whose package was renamed to
 * dratevo.androidterm.emulatorview (not served by any registry). Written from its callers
 * (LocalProcessTransport, MoshTransport, TerminalEmulatorActivity, TerminalBellListener, PluginService):
 * a reader thread decodes the process's or transport's output into a screen buffer, and written
 * keys go to its input on a writer thread. The buffer keeps printable text, CR, LF, BS, TAB and
 * the cursor-movement and erase sequences a shell prompt uses; other escape sequences are consumed,
 * not shown. The bell, the title (OSC 0/2) and the end of the output are reported on the main
 * thread to the listeners that are set.
 */
package dratevo.androidterm.emulatorview;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TermSession {

    /** Called on the main thread for every BEL the output carries. */
    public interface OnBellListener {
        void onBellRecieved();
    }

    public interface FinishCallback {
        void onSessionFinish(TermSession session);
    }

    public interface UpdateCallback {
        void onUpdate();
    }

    private InputStream mTermIn;
    private OutputStream mTermOut;
    private boolean mUTF8 = true;
    private volatile boolean mRunning;
    private Screen mScreen;
    private Thread mReader;
    private ExecutorService mWriter;
    private String mTitle;

    private OnBellListener mBellListener;
    private FinishCallback mFinishCallback;
    private UpdateCallback mTitleListener;
    private UpdateCallback mUpdateCallback;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public TermSession() {
    }

    public void setTermIn(InputStream termIn) {
        mTermIn = termIn;
    }

    public void setTermOut(OutputStream termOut) {
        mTermOut = termOut;
    }

    public void setDefaultUTF8Mode(boolean utf8) {
        mUTF8 = utf8;
    }

    public void setOnBellListener(OnBellListener listener) {
        mBellListener = listener;
    }

    public OnBellListener getOnBellListener() {
        return mBellListener;
    }

    public void setFinishCallback(FinishCallback callback) {
        mFinishCallback = callback;
    }

    public void setTitleChangedListener(UpdateCallback listener) {
        mTitleListener = listener;
    }

    /** The view showing this session redraws through this callback. */
    public void setUpdateCallback(UpdateCallback callback) {
        mUpdateCallback = callback;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isRunning() {
        return mRunning;
    }

    /** Creates the screen buffer and starts reading the output. */
    public void initializeEmulator(int columns, int rows) {
        synchronized (this) {
            if (mScreen == null)
                mScreen = new Screen(Math.max(1, columns), Math.max(1, rows));
            else
                mScreen.resize(Math.max(1, columns), Math.max(1, rows));
        }

        mRunning = true;

        if (mTermIn != null && mReader == null) {
            mReader = new Thread(new Runnable() {
                @Override
                public void run() {
                    readLoop();
                }
            }, "TermSession input reader");
            mReader.setDaemon(true);
            mReader.start();
        }
    }

    /** Resizes the screen buffer (the pty or channel is resized by the transport). */
    public void updateSize(int columns, int rows) {
        if (getScreen() == null) {
            initializeEmulator(columns, rows);
            return;
        }

        synchronized (mScreen) {
            mScreen.resize(Math.max(1, columns), Math.max(1, rows));
        }
        notifyUpdate();
    }

    synchronized Screen getScreen() {
        return mScreen;
    }

    public void write(String data) {
        if (data == null)
            return;

        byte[] bytes = data.getBytes(mUTF8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
        write(bytes, 0, bytes.length);
    }

    public void write(byte[] data, int offset, int count) {
        final OutputStream out = mTermOut;

        if (out == null || count <= 0)
            return;

        final byte[] copy = new byte[count];
        System.arraycopy(data, offset, copy, 0, count);

        synchronized (this) {
            if (mWriter == null)
                mWriter = Executors.newSingleThreadExecutor();
        }

        mWriter.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    out.write(copy);
                    out.flush();
                } catch (IOException e) {
                    // The other end is gone; the reader reports the end of the session.
                }
            }
        });
    }

    /** The scrollback and the screen as text, one line per row. */
    public String getTranscriptText() {
        Screen screen = getScreen();

        if (screen == null)
            return "";

        synchronized (screen) {
            return screen.getTranscript();
        }
    }

    /** Clears the screen and the parser state and homes the cursor. */
    public void reset() {
        Screen screen = getScreen();

        if (screen == null)
            return;

        synchronized (screen) {
            screen.reset();
        }
        notifyUpdate();
    }

    public void finish() {
        mRunning = false;

        try {
            if (mTermIn != null)
                mTermIn.close();
        } catch (IOException e) {
            // already closed
        }

        if (mWriter != null)
            mWriter.shutdown();
    }

    private void readLoop() {
        Charset charset = mUTF8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
        CharsetDecoder decoder = charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        ByteBuffer bytes = ByteBuffer.allocate(8192);
        CharBuffer chars = CharBuffer.allocate(8192);
        byte[] buffer = new byte[4096];

        try {
            while (true) {
                int n = mTermIn.read(buffer);

                if (n < 0)
                    break;

                bytes.put(buffer, 0, n);
                bytes.flip();
                decoder.decode(bytes, chars, false);
                bytes.compact();
                chars.flip();

                int bells;
                boolean titleChanged;

                synchronized (mScreen) {
                    while (chars.hasRemaining())
                        mScreen.process(chars.get());

                    bells = mScreen.bells;
                    mScreen.bells = 0;
                    titleChanged = mScreen.title != null;

                    if (titleChanged) {
                        mTitle = mScreen.title;
                        mScreen.title = null;
                    }
                }

                chars.clear();

                String reply = mScreen.takeReply();
                if (reply != null)
                    write(reply);

                for (int i = 0; i < bells; i++) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mBellListener != null)
                                mBellListener.onBellRecieved();
                        }
                    });
                }

                if (titleChanged) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mTitleListener != null)
                                mTitleListener.onUpdate();
                        }
                    });
                }

                notifyUpdate();
            }
        } catch (IOException e) {
            // The stream closed: the session has ended.
        }

        mRunning = false;
        mReader = null;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mFinishCallback != null)
                    mFinishCallback.onSessionFinish(TermSession.this);
            }
        });
        notifyUpdate();
    }

    private void notifyUpdate() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mUpdateCallback != null)
                    mUpdateCallback.onUpdate();
            }
        });
    }

    /** The screen buffer: a grid of characters, the cursor and the scrollback above it. */
    static class Screen {
        private static final int SCROLLBACK = 1000;
        private static final int NORMAL = 0, ESC = 1, CSI = 2, OSC = 3, OSC_ESC = 4, STRING = 5, STRING_ESC = 6, SKIP_ONE = 7;

        int columns;
        int rows;
        char[][] lines;
        final List<char[]> scrollback = new ArrayList<char[]>();
        int cursorRow, cursorCol;
        boolean wrapPending;
        int top, bottom;
        int savedRow, savedCol;

        int bells;
        String title;
        private StringBuilder reply;

        private int state = NORMAL;
        private final StringBuilder params = new StringBuilder();
        private final StringBuilder osc = new StringBuilder();

        Screen(int columns, int rows) {
            this.columns = columns;
            this.rows = rows;
            lines = new char[rows][];
            for (int i = 0; i < rows; i++)
                lines[i] = blank(columns);
            top = 0;
            bottom = rows - 1;
        }

        private static char[] blank(int columns) {
            char[] line = new char[columns];
            java.util.Arrays.fill(line, ' ');
            return line;
        }

        /** Row -scrollback.size() .. rows-1; negative rows are in the scrollback. */
        char[] getLine(int row) {
            if (row >= 0)
                return row < rows ? lines[row] : null;
            int index = scrollback.size() + row;
            return index >= 0 ? scrollback.get(index) : null;
        }

        String takeReply() {
            synchronized (this) {
                if (reply == null)
                    return null;
                String r = reply.toString();
                reply = null;
                return r;
            }
        }

        private void addReply(String s) {
            if (reply == null)
                reply = new StringBuilder();
            reply.append(s);
        }

        String getTranscript() {
            StringBuilder sb = new StringBuilder();
            for (char[] line : scrollback)
                appendTrimmed(sb, line);
            for (char[] line : lines)
                appendTrimmed(sb, line);
            return sb.toString();
        }

        private static void appendTrimmed(StringBuilder sb, char[] line) {
            int end = line.length;
            while (end > 0 && (line[end - 1] == ' ' || line[end - 1] == 0))
                end--;
            sb.append(line, 0, end).append('\n');
        }

        void reset() {
            for (int i = 0; i < rows; i++)
                lines[i] = blank(columns);
            cursorRow = cursorCol = 0;
            savedRow = savedCol = 0;
            wrapPending = false;
            top = 0;
            bottom = rows - 1;
            state = NORMAL;
        }

        void resize(int newColumns, int newRows) {
            if (newColumns == columns && newRows == rows)
                return;

            // Rows that no longer fit above the cursor go to the scrollback.
            int shift = Math.max(0, cursorRow - newRows + 1);
            for (int i = 0; i < shift; i++)
                pushScrollback(lines[i]);

            char[][] resized = new char[newRows][];
            for (int i = 0; i < newRows; i++) {
                resized[i] = blank(newColumns);
                int from = i + shift;
                if (from < rows)
                    System.arraycopy(lines[from], 0, resized[i], 0, Math.min(columns, newColumns));
            }

            lines = resized;
            columns = newColumns;
            rows = newRows;
            cursorRow = Math.min(cursorRow - shift, rows - 1);
            cursorCol = Math.min(cursorCol, columns - 1);
            wrapPending = false;
            top = 0;
            bottom = rows - 1;
        }

        private void pushScrollback(char[] line) {
            scrollback.add(line);
            if (scrollback.size() > SCROLLBACK)
                scrollback.remove(0);
        }

        void process(char ch) {
            switch (state) {
                case NORMAL:
                    if (ch == 27)
                        state = ESC;
                    else if (ch < 32 || ch == 127)
                        control(ch);
                    else
                        put(ch);
                    break;

                case ESC:
                    state = NORMAL;
                    switch (ch) {
                        case '[':
                            params.setLength(0);
                            state = CSI;
                            break;
                        case ']':
                            osc.setLength(0);
                            state = OSC;
                            break;
                        case 'P': case 'X': case '^': case '_':
                            state = STRING;
                            break;
                        case '(': case ')': case '*': case '+': case '-': case '.': case '/':
                        case '#': case '%': case ' ':
                            state = SKIP_ONE;
                            break;
                        case '7':
                            savedRow = cursorRow;
                            savedCol = cursorCol;
                            break;
                        case '8':
                            moveTo(savedRow, savedCol);
                            break;
                        case 'D':
                            lineFeed();
                            break;
                        case 'E':
                            cursorCol = 0;
                            lineFeed();
                            break;
                        case 'M':
                            reverseIndex();
                            break;
                        case 'c':
                            reset();
                            break;
                        default:
                            // other escapes (keypad modes, tab stops...) are consumed
                            break;
                    }
                    break;

                case CSI:
                    if (ch >= 0x30 && ch <= 0x3f) {
                        params.append(ch);
                    } else if (ch >= 0x20 && ch <= 0x2f) {
                        // intermediate bytes: consumed
                    } else if (ch >= 0x40 && ch <= 0x7e) {
                        state = NORMAL;
                        csi(ch);
                    } else if (ch == 27) {
                        state = ESC;
                    } else if (ch < 32) {
                        control(ch);
                    } else {
                        state = NORMAL;
                    }
                    break;

                case OSC:
                    if (ch == 7) {
                        state = NORMAL;
                        endOsc();
                    } else if (ch == 27) {
                        state = OSC_ESC;
                    } else if (osc.length() < 4096) {
                        osc.append(ch);
                    }
                    break;

                case OSC_ESC:
                    endOsc();
                    state = NORMAL;
                    if (ch != '\\')
                        process(ch);
                    break;

                case STRING:
                    if (ch == 27)
                        state = STRING_ESC;
                    else if (ch == 7)
                        state = NORMAL;
                    break;

                case STRING_ESC:
                    state = ch == '\\' ? NORMAL : STRING;
                    break;

                case SKIP_ONE:
                    state = NORMAL;
                    break;
            }
        }

        private void control(char ch) {
            switch (ch) {
                case 7:
                    bells++;
                    break;
                case 8:
                    if (cursorCol > 0)
                        cursorCol--;
                    wrapPending = false;
                    break;
                case 9:
                    cursorCol = Math.min(columns - 1, (cursorCol / 8 + 1) * 8);
                    wrapPending = false;
                    break;
                case 10: case 11: case 12:
                    lineFeed();
                    break;
                case 13:
                    cursorCol = 0;
                    wrapPending = false;
                    break;
                default:
                    break;
            }
        }

        private void put(char ch) {
            if (wrapPending) {
                cursorCol = 0;
                lineFeed();
            }

            lines[cursorRow][cursorCol] = ch;

            if (cursorCol == columns - 1)
                wrapPending = true;
            else
                cursorCol++;
        }

        private void lineFeed() {
            wrapPending = false;

            if (cursorRow == bottom)
                scrollUp(top, bottom, 1);
            else if (cursorRow < rows - 1)
                cursorRow++;
        }

        private void reverseIndex() {
            wrapPending = false;

            if (cursorRow == top)
                scrollDown(top, bottom, 1);
            else if (cursorRow > 0)
                cursorRow--;
        }

        private void scrollUp(int from, int to, int n) {
            for (int k = 0; k < n; k++) {
                if (from == 0 && to == rows - 1)
                    pushScrollback(lines[0]);
                System.arraycopy(lines, from + 1, lines, from, to - from);
                lines[to] = blank(columns);
            }
        }

        private void scrollDown(int from, int to, int n) {
            for (int k = 0; k < n; k++) {
                System.arraycopy(lines, from, lines, from + 1, to - from);
                lines[from] = blank(columns);
            }
        }

        private void moveTo(int row, int col) {
            cursorRow = Math.max(0, Math.min(rows - 1, row));
            cursorCol = Math.max(0, Math.min(columns - 1, col));
            wrapPending = false;
        }

        private void endOsc() {
            // OSC 0 and 2 set the window title
            String s = osc.toString();
            int semi = s.indexOf(';');
            if (semi > 0) {
                String code = s.substring(0, semi);
                if (code.equals("0") || code.equals("2"))
                    title = s.substring(semi + 1);
            }
        }

        private void csi(char command) {
            String p = params.toString();
            boolean privateMode = p.length() > 0 && (p.charAt(0) == '?' || p.charAt(0) == '>' || p.charAt(0) == '<' || p.charAt(0) == '=');

            if (privateMode)
                return; // modes and queries with a private prefix are consumed

            String[] parts = p.isEmpty() ? new String[0] : p.split(";", -1);
            int n = arg(parts, 0, 1);

            switch (command) {
                case 'A':
                    moveTo(cursorRow - Math.max(1, n), cursorCol);
                    break;
                case 'B': case 'e':
                    moveTo(cursorRow + Math.max(1, n), cursorCol);
                    break;
                case 'C': case 'a':
                    moveTo(cursorRow, cursorCol + Math.max(1, n));
                    break;
                case 'D':
                    moveTo(cursorRow, cursorCol - Math.max(1, n));
                    break;
                case 'E':
                    moveTo(cursorRow + Math.max(1, n), 0);
                    break;
                case 'F':
                    moveTo(cursorRow - Math.max(1, n), 0);
                    break;
                case 'G': case '`':
                    moveTo(cursorRow, Math.max(1, n) - 1);
                    break;
                case 'd':
                    moveTo(Math.max(1, n) - 1, cursorCol);
                    break;
                case 'H': case 'f':
                    moveTo(Math.max(1, n) - 1, Math.max(1, arg(parts, 1, 1)) - 1);
                    break;
                case 'J':
                    eraseDisplay(arg(parts, 0, 0));
                    break;
                case 'K':
                    eraseLine(arg(parts, 0, 0));
                    break;
                case '@': {
                    int count = Math.min(Math.max(1, n), columns - cursorCol);
                    char[] line = lines[cursorRow];
                    System.arraycopy(line, cursorCol, line, cursorCol + count, columns - cursorCol - count);
                    java.util.Arrays.fill(line, cursorCol, cursorCol + count, ' ');
                    break;
                }
                case 'P': {
                    int count = Math.min(Math.max(1, n), columns - cursorCol);
                    char[] line = lines[cursorRow];
                    System.arraycopy(line, cursorCol + count, line, cursorCol, columns - cursorCol - count);
                    java.util.Arrays.fill(line, columns - count, columns, ' ');
                    break;
                }
                case 'X': {
                    int end = Math.min(columns, cursorCol + Math.max(1, n));
                    java.util.Arrays.fill(lines[cursorRow], cursorCol, end, ' ');
                    break;
                }
                case 'L':
                    if (cursorRow >= top && cursorRow <= bottom)
                        scrollDown(cursorRow, bottom, Math.min(Math.max(1, n), bottom - cursorRow + 1));
                    break;
                case 'M':
                    if (cursorRow >= top && cursorRow <= bottom) {
                        int count = Math.min(Math.max(1, n), bottom - cursorRow + 1);
                        for (int k = 0; k < count; k++) {
                            System.arraycopy(lines, cursorRow + 1, lines, cursorRow, bottom - cursorRow);
                            lines[bottom] = blank(columns);
                        }
                    }
                    break;
                case 'S':
                    scrollUp(top, bottom, Math.max(1, n));
                    break;
                case 'T':
                    scrollDown(top, bottom, Math.max(1, n));
                    break;
                case 'r': {
                    int t = Math.max(1, arg(parts, 0, 1)) - 1;
                    int b = Math.min(rows, arg(parts, 1, rows)) - 1;
                    if (b <= 0)
                        b = rows - 1;
                    if (t < b) {
                        top = t;
                        bottom = b;
                        moveTo(0, 0);
                    }
                    break;
                }
                case 's':
                    savedRow = cursorRow;
                    savedCol = cursorCol;
                    break;
                case 'u':
                    moveTo(savedRow, savedCol);
                    break;
                case 'n':
                    // Cursor position report, asked for by some shells and editors
                    if (n == 6)
                        addReply("\033[" + (cursorRow + 1) + ";" + (cursorCol + 1) + "R");
                    else if (n == 5)
                        addReply("\033[0n");
                    break;
                case 'c':
                    if (n == 0 || n == 1)
                        addReply("\033[?1;2c");
                    break;
                default:
                    // SGR (m), modes (h/l) and the rest are consumed
                    break;
            }
        }

        private static int arg(String[] parts, int index, int def) {
            if (index >= parts.length || parts[index].isEmpty())
                return def;
            try {
                return Integer.parseInt(parts[index]);
            } catch (NumberFormatException e) {
                return def;
            }
        }

        private void eraseDisplay(int mode) {
            switch (mode) {
                case 0:
                    eraseLine(0);
                    for (int i = cursorRow + 1; i < rows; i++)
                        lines[i] = blank(columns);
                    break;
                case 1:
                    eraseLine(1);
                    for (int i = 0; i < cursorRow; i++)
                        lines[i] = blank(columns);
                    break;
                case 2:
                    for (int i = 0; i < rows; i++)
                        lines[i] = blank(columns);
                    break;
                case 3:
                    scrollback.clear();
                    break;
            }
        }

        private void eraseLine(int mode) {
            char[] line = lines[cursorRow];
            switch (mode) {
                case 0:
                    java.util.Arrays.fill(line, cursorCol, columns, ' ');
                    break;
                case 1:
                    java.util.Arrays.fill(line, 0, Math.min(columns, cursorCol + 1), ' ');
                    break;
                case 2:
                    java.util.Arrays.fill(line, ' ');
                    break;
            }
        }
    }
}
