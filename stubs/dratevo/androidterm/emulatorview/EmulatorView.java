/*
 * Stand-in for EmulatorView of the terminal-emulator library whose package was renamed to
 * dratevo.androidterm.emulatorview (not served by any registry), including the members the app
 * added to it (getFont, setColors, mKeyPressListener, cancelSpecialKeyStatus, setBackspaceKey,
 * toggleSelectingText, setAutocomplete, getTopOfScreenMargin, getCharacterHeight/Width). Written
 * from its callers (TerminalView, TerminalEmulatorActivity, TerminalGestureListener): an Android
 * View that draws a TermSession's screen buffer with the renderer, font size and colours it is
 * given, passes key presses and typed text on to the session, scrolls back through the transcript
 * and selects text onto the clipboard.
 */
package dratevo.androidterm.emulatorview;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

/**
 * Draws the session's screen buffer row by row through a renderer that is rebuilt lazily after
 * font or colour changes. Keys and IME text are turned into bytes and written to the session, and
 * vertical drags scroll back through the transcript by whole character rows. Unlike the library's
 * view, the mouse-tracking setting is stored but never acted on, and a fling does not scroll.
 */
public class EmulatorView extends View implements GestureDetector.OnGestureListener {

    public interface OnKeyPressListener {
        void onKeyPressed(int keyCode);
    }

    /**
     * Told when selection mode starts, when the first point has been tapped, and when the second
     * tap has copied the text between both points to the clipboard.
     */
    public static abstract class SelectingTextListener {
        public void onStartPointSelected() {
        }

        public void onSelectionStart() {
        }

        public void onSelectionFinish() {
        }
    }

    protected OnKeyPressListener mKeyPressListener;

    private TermSession mTermSession;
    private final float mDensity;
    private int mTextSize = 10;
    private int[] mColors;
    private PaintRenderer mRenderer;
    private final GestureDetector mGestureDetector;
    private GestureDetector.OnGestureListener mExtGestureListener;

    private boolean mUseCookedIme;
    private boolean mAltSendsEsc;
    private boolean mMouseTracking;
    private boolean mAutocomplete;
    private String mTermType;
    private String mBackspaceKey = "\177";
    private boolean mControlKeyPending;

    /** 0 shows the live screen; -n shows the screen scrolled back n lines. */
    private int mTopRow;
    private float mScrollRemainder;

    private SelectingTextListener mSelectingListener;
    private boolean mSelecting;
    private int mSelStartRow, mSelStartCol, mSelEndRow, mSelEndCol;
    private boolean mSelStartSet;

    private final TermSession.UpdateCallback mUpdateCallback = new TermSession.UpdateCallback() {
        @Override
        public void onUpdate() {
            invalidate();
        }
    };

    public EmulatorView(Context context, TermSession session, DisplayMetrics metrics) {
        super(context);
        mDensity = metrics != null && metrics.density > 0 ? metrics.density : 1f;
        mGestureDetector = new GestureDetector(context, this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        attachSession(session);
    }

    public void attachSession(TermSession session) {
        mTermSession = session;

        if (session != null)
            session.setUpdateCallback(mUpdateCallback);
    }

    public TermSession getTermSession() {
        return mTermSession;
    }

    /** The typeface of the text; subclasses supply their own font. */
    public Typeface getFont() {
        return Typeface.MONOSPACE;
    }

    public void setUseCookedIME(boolean useCookedIME) {
        mUseCookedIme = useCookedIME;
    }

    public void setExtGestureListener(GestureDetector.OnGestureListener listener) {
        mExtGestureListener = listener;
    }

    public void setAltSendsEsc(boolean flag) {
        mAltSendsEsc = flag;
    }

    /**
     * Only stored: nothing in this view reads the flag, so touches are never sent to the session
     * as mouse escape sequences. The library's view does send them while the running program asks
     * for mouse reports.
     */
    public void setMouseTracking(boolean flag) {
        mMouseTracking = flag;
    }

    public void setTermType(String termType) {
        mTermType = termType;
    }

    public void setAutocomplete(boolean autocomplete) {
        mAutocomplete = autocomplete;
    }

    public void setBackspaceKey(String backspaceKey) {
        mBackspaceKey = backspaceKey;
    }

    public void setOnKeyPressListener(OnKeyPressListener listener) {
        mKeyPressListener = listener;
    }

    /** The next typed character is sent as a control character. */
    public void sendControlKey() {
        mControlKeyPending = true;
    }

    public void cancelSpecialKeyStatus() {
        mControlKeyPending = false;
    }

    /** Text size in scaled pixels; 0 selects the tiny 4 x 8 font. */
    public void setTextSize(int fontSize) {
        mTextSize = Math.max(0, fontSize);
        mRenderer = null;
        updateSize();
        invalidate();
    }

    /** 260 colours: 0-255 palette, 256 foreground, 257 background, 258/259 cursor. */
    public void setColors(int[] colors) {
        mColors = colors;
        mRenderer = null;
        invalidate();
    }

    private PaintRenderer renderer() {
        if (mRenderer == null) {
            int fore = Color.WHITE;
            int back = Color.BLACK;
            ColorScheme scheme;

            if (mColors != null && mColors.length >= 260)
                scheme = new ColorScheme(mColors[256], mColors[257], mColors[258], mColors[259]);
            else if (mColors != null && mColors.length >= 258)
                scheme = new ColorScheme(mColors[256], mColors[257]);
            else
                scheme = new ColorScheme(fore, back);

            if (mTextSize > 0)
                mRenderer = new StyledPaintRenderer((int) (mTextSize * mDensity), getFont(), scheme, mColors);
            else
                mRenderer = new StyledBitmap4x8FontRenderer(getResources(), scheme, mColors);
        }

        return mRenderer;
    }

    public int getTopOfScreenMargin() {
        return renderer().getTopMargin();
    }

    public float getCharacterHeight() {
        return renderer().getCharacterHeight();
    }

    public float getCharacterWidth() {
        return renderer().getCharacterWidth();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateSize();
    }

    private void updateSize() {
        int w = getWidth();
        int h = getHeight();

        if (w <= 0 || h <= 0 || mTermSession == null)
            return;

        int columns = (int) Math.max(1, w / getCharacterWidth());
        int rows = Math.max(1, (h - getTopOfScreenMargin()) / (int) getCharacterHeight());
        mTermSession.updateSize(columns, rows);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        PaintRenderer r = renderer();
        int back = mColors != null && mColors.length > 257 ? mColors[257] : Color.BLACK;
        canvas.drawColor(back);

        if (mTermSession == null)
            return;

        TermSession.Screen screen = mTermSession.getScreen();

        if (screen == null)
            return;

        synchronized (screen) {
            int top = getTopOfScreenMargin();
            int height = r.getCharacterHeight();
            int visible = Math.min(screen.rows, Math.max(1, (getHeight() - top) / height));
            mTopRow = Math.max(mTopRow, -screen.scrollback.size());

            // Rows are anchored to the bottom of the screen buffer when the view shows fewer rows
            int first = screen.rows - visible + mTopRow;

            for (int i = 0; i < visible; i++) {
                int row = first + i;
                char[] line = screen.getLine(row);

                if (line == null)
                    continue;

                int cursorCol = row == screen.cursorRow && !mSelecting ? screen.cursorCol : -1;
                int selStart = -1, selEnd = -1;

                if (mSelecting && mSelStartSet) {
                    int[] sel = orderedSelection();
                    if (row >= sel[0] && row <= sel[2]) {
                        selStart = row == sel[0] ? sel[1] : 0;
                        selEnd = row == sel[2] ? sel[3] + 1 : line.length;
                    }
                }

                r.drawRow(canvas, 0, top + i * height, line, screen.columns, cursorCol, selStart, selEnd);
            }
        }
    }

    // --- keys and typed text ---

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (mUseCookedIme) {
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
            if (!mAutocomplete)
                outAttrs.inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        } else {
            outAttrs.inputType = InputType.TYPE_NULL;
        }
        outAttrs.imeOptions = EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_FULLSCREEN;

        return new BaseInputConnection(this, false) {
            private String composing = "";

            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                composing = "";
                sendText(text);
                return true;
            }

            @Override
            public boolean setComposingText(CharSequence text, int newCursorPosition) {
                composing = text.toString();
                return true;
            }

            @Override
            public boolean finishComposingText() {
                if (composing.length() > 0)
                    sendText(composing);
                composing = "";
                return true;
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                for (int i = 0; i < beforeLength; i++)
                    sendText(null);
                return true;
            }

            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                return dispatchKeyEvent(event);
            }
        };
    }

    /** Sends typed text; null sends the backspace key. */
    private void sendText(CharSequence text) {
        if (mTermSession == null)
            return;

        String out;

        if (text == null) {
            out = mBackspaceKey;
        } else {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);

                if (c == '\n')
                    c = '\r';

                if (mControlKeyPending) {
                    c = (char) controlChar(c);
                    mControlKeyPending = false;
                }

                sb.append(c);
            }

            out = sb.toString();
        }

        mTopRow = 0;
        mTermSession.write(out);

        if (mKeyPressListener != null)
            mKeyPressListener.onKeyPressed(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mTermSession == null || event.isSystem() || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
            return super.onKeyDown(keyCode, event);

        int meta = event.getMetaState();
        boolean ctrl = (meta & KeyEvent.META_CTRL_ON) != 0 || mControlKeyPending;
        boolean alt = (meta & KeyEvent.META_ALT_ON) != 0;
        boolean shift = (meta & KeyEvent.META_SHIFT_ON) != 0;

        String out = specialKey(keyCode, ctrl, alt, shift);

        if (out == null) {
            int strip = KeyEvent.META_CTRL_MASK | (mAltSendsEsc ? KeyEvent.META_ALT_MASK : 0);
            int c = event.getUnicodeChar(meta & ~strip);

            if (c == 0 || (c & KeyCharacterMap.COMBINING_ACCENT) != 0)
                return super.onKeyDown(keyCode, event);

            if (ctrl)
                c = controlChar(c);

            out = new String(Character.toChars(c));

            if (alt && mAltSendsEsc)
                out = "\033" + out;
        } else if (alt && mAltSendsEsc && keyCode == KeyEvent.KEYCODE_DEL) {
            out = "\033" + out;
        }

        mControlKeyPending = false;
        mTopRow = 0;
        mTermSession.write(out);
        invalidate();
        return true;
    }

    private String specialKey(int keyCode, boolean ctrl, boolean alt, boolean shift) {
        int modifier = 1 + (shift ? 1 : 0) + (alt ? 2 : 0) + (ctrl ? 4 : 0);
        String cursorPrefix = modifier > 1 ? "\033[1;" + modifier : "\033[";

        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
                return mBackspaceKey;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                return "\033[3~";
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                return "\r";
            case KeyEvent.KEYCODE_TAB:
                return "\t";
            case KeyEvent.KEYCODE_ESCAPE:
                return "\033";
            case KeyEvent.KEYCODE_DPAD_UP:
                return cursorPrefix + "A";
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return cursorPrefix + "B";
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return cursorPrefix + "C";
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return cursorPrefix + "D";
            case KeyEvent.KEYCODE_MOVE_HOME:
                return cursorPrefix + "H";
            case KeyEvent.KEYCODE_MOVE_END:
                return cursorPrefix + "F";
            case KeyEvent.KEYCODE_PAGE_UP:
                return "\033[5~";
            case KeyEvent.KEYCODE_PAGE_DOWN:
                return "\033[6~";
            case KeyEvent.KEYCODE_INSERT:
                return "\033[2~";
            case KeyEvent.KEYCODE_F1:
                return "\033OP";
            case KeyEvent.KEYCODE_F2:
                return "\033OQ";
            case KeyEvent.KEYCODE_F3:
                return "\033OR";
            case KeyEvent.KEYCODE_F4:
                return "\033OS";
            case KeyEvent.KEYCODE_F5:
                return "\033[15~";
            case KeyEvent.KEYCODE_F6:
                return "\033[17~";
            case KeyEvent.KEYCODE_F7:
                return "\033[18~";
            case KeyEvent.KEYCODE_F8:
                return "\033[19~";
            case KeyEvent.KEYCODE_F9:
                return "\033[20~";
            case KeyEvent.KEYCODE_F10:
                return "\033[21~";
            case KeyEvent.KEYCODE_F11:
                return "\033[23~";
            case KeyEvent.KEYCODE_F12:
                return "\033[24~";
            case KeyEvent.KEYCODE_SPACE:
                return ctrl ? "\000" : null;
            default:
                return null;
        }
    }

    private static int controlChar(int c) {
        if (c >= 'a' && c <= 'z')
            return c - 'a' + 1;
        if (c >= '@' && c <= '_')
            return c - '@';
        if (c == ' ' || c == '2')
            return 0;
        if (c >= '3' && c <= '7')
            return c - '3' + 27;
        if (c == '8' || c == '?')
            return 127;
        return c;
    }

    // --- touch: gestures, scrolling and selection ---

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mSelecting) {
            handleSelectionTouch(ev);
            return true;
        }

        mGestureDetector.onTouchEvent(ev);
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (mExtGestureListener != null)
            mExtGestureListener.onDown(e);

        mScrollRemainder = 0;
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        if (mExtGestureListener != null)
            mExtGestureListener.onShowPress(e);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (mExtGestureListener != null && mExtGestureListener.onSingleTapUp(e))
            return true;

        requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mExtGestureListener != null && mExtGestureListener.onScroll(e1, e2, distanceX, distanceY))
            return true;

        float height = getCharacterHeight();
        mScrollRemainder += distanceY;
        int lines = (int) (mScrollRemainder / height);
        mScrollRemainder -= lines * height;

        if (lines != 0) {
            mTopRow = Math.min(0, mTopRow + lines);
            invalidate();
        }
        return true;
    }

    /**
     * Apart from calling the external listener, a fling does nothing here. The library's view
     * keeps the transcript scrolling with momentum after a fling.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (mExtGestureListener != null && mExtGestureListener.onFling(e1, e2, velocityX, velocityY))
            return true;

        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (mExtGestureListener != null)
            mExtGestureListener.onLongPress(e);
    }

    /** Starts selection mode, or ends it when it is on. */
    public void toggleSelectingText(SelectingTextListener listener) {
        if (mSelecting) {
            mSelecting = false;
            mSelStartSet = false;
            invalidate();

            if (mSelectingListener != null)
                mSelectingListener.onSelectionFinish();
            return;
        }

        mSelecting = true;
        mSelStartSet = false;
        mSelectingListener = listener;

        if (listener != null)
            listener.onSelectionStart();
    }

    private void handleSelectionTouch(MotionEvent ev) {
        int action = ev.getAction();
        int[] cell = cellAt(ev.getX(), ev.getY());

        if (cell == null)
            return;

        if (action == MotionEvent.ACTION_MOVE && mSelStartSet) {
            mSelEndRow = cell[0];
            mSelEndCol = cell[1];
            invalidate();
        } else if (action == MotionEvent.ACTION_UP) {
            if (!mSelStartSet) {
                mSelStartRow = mSelEndRow = cell[0];
                mSelStartCol = mSelEndCol = cell[1];
                mSelStartSet = true;
                invalidate();

                if (mSelectingListener != null)
                    mSelectingListener.onStartPointSelected();
            } else {
                mSelEndRow = cell[0];
                mSelEndCol = cell[1];

                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null)
                    clipboard.setPrimaryClip(ClipData.newPlainText("Terminal", getSelectedText()));

                mSelecting = false;
                mSelStartSet = false;
                invalidate();

                if (mSelectingListener != null)
                    mSelectingListener.onSelectionFinish();
            }
        }
    }

    /** {startRow, startCol, endRow, endCol} in reading order. */
    private int[] orderedSelection() {
        if (mSelStartRow < mSelEndRow || (mSelStartRow == mSelEndRow && mSelStartCol <= mSelEndCol))
            return new int[] { mSelStartRow, mSelStartCol, mSelEndRow, mSelEndCol };
        return new int[] { mSelEndRow, mSelEndCol, mSelStartRow, mSelStartCol };
    }

    private String getSelectedText() {
        TermSession.Screen screen = mTermSession == null ? null : mTermSession.getScreen();

        if (screen == null)
            return "";

        int[] sel = orderedSelection();
        StringBuilder sb = new StringBuilder();

        synchronized (screen) {
            for (int row = sel[0]; row <= sel[2]; row++) {
                char[] line = screen.getLine(row);

                if (line == null)
                    continue;

                int from = row == sel[0] ? sel[1] : 0;
                int to = row == sel[2] ? Math.min(line.length, sel[3] + 1) : line.length;
                int end = to;

                while (end > from && line[end - 1] == ' ')
                    end--;

                sb.append(line, from, Math.max(0, end - from));

                if (row < sel[2])
                    sb.append('\n');
            }
        }

        return sb.toString();
    }

    /** {row, column} of the screen buffer under view position (x, y), or null. */
    private int[] cellAt(float x, float y) {
        TermSession.Screen screen = mTermSession == null ? null : mTermSession.getScreen();

        if (screen == null)
            return null;

        int height = (int) getCharacterHeight();
        int visible = Math.min(screen.rows, Math.max(1, (getHeight() - getTopOfScreenMargin()) / height));
        int first = screen.rows - visible + mTopRow;
        int viewRow = Math.max(0, Math.min(visible - 1, (int) ((y - getTopOfScreenMargin()) / height)));
        int col = Math.max(0, Math.min(screen.columns - 1, (int) (x / getCharacterWidth())));
        return new int[] { first + viewRow, col };
    }

    /** The run of non-blank characters around view position (x, y), at most maxLength long. */
    public String findWordAt(float x, float y, int maxLength) {
        int[] cell = cellAt(x, y);

        if (cell == null)
            return null;

        TermSession.Screen screen = mTermSession.getScreen();

        synchronized (screen) {
            char[] line = screen.getLine(cell[0]);

            if (line == null || cell[1] >= line.length || line[cell[1]] == ' ')
                return null;

            int start = cell[1];
            int end = cell[1] + 1;

            while (start > 0 && line[start - 1] != ' ' && end - start < maxLength)
                start--;
            while (end < line.length && line[end] != ' ' && end - start < maxLength)
                end++;

            return new String(line, start, end - start);
        }
    }
}
