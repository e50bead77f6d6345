/*
 * Stand-in for PaintRenderer of the terminal-emulator library whose package was renamed to
 * dratevo.androidterm.emulatorview (not served by any registry). Written from its callers
 * (StyledPaintRenderer, EmulatorView): draws the screen rows with a Paint in the given font size
 * and typeface. mPalette holds 260 colours: 0-255 the xterm palette, 256 foreground,
 * 257 background, 258 cursor foreground, 259 cursor background.
 */
package dratevo.androidterm.emulatorview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class PaintRenderer {
    protected int[] mPalette;
    protected final Paint mTextPaint = new Paint();
    protected final Paint mBackPaint = new Paint();
    protected float mCharWidth;
    protected int mCharHeight;
    protected int mCharAscent;
    protected int mCharDescent;
    private final char[] mOne = new char[1];

    public PaintRenderer(int fontSize, Typeface typeface, ColorScheme scheme) {
        mTextPaint.setTypeface(typeface);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(fontSize);

        mCharAscent = (int) Math.ceil(-mTextPaint.ascent());
        mCharDescent = (int) Math.ceil(mTextPaint.descent());
        mCharHeight = Math.max(1, Math.max(mCharAscent + mCharDescent, (int) Math.ceil(mTextPaint.getFontSpacing())));
        mCharWidth = Math.max(1f, mTextPaint.measureText("X"));

        mPalette = defaultPalette(scheme);
    }

    static int[] defaultPalette(ColorScheme scheme) {
        int[] p = new int[260];
        int[] basic = { 0x000000, 0xcd0000, 0x00cd00, 0xcdcd00, 0x0000ee, 0xcd00cd, 0x00cdcd, 0xe5e5e5,
                0x7f7f7f, 0xff0000, 0x00ff00, 0xffff00, 0x5c5cff, 0xff00ff, 0x00ffff, 0xffffff };
        for (int i = 0; i < 16; i++)
            p[i] = 0xff000000 | basic[i];
        int[] steps = { 0, 95, 135, 175, 215, 255 };
        for (int i = 0; i < 216; i++)
            p[16 + i] = 0xff000000 | (steps[i / 36] << 16) | (steps[(i / 6) % 6] << 8) | steps[i % 6];
        for (int i = 0; i < 24; i++) {
            int v = 8 + i * 10;
            p[232 + i] = 0xff000000 | (v << 16) | (v << 8) | v;
        }
        p[256] = scheme.getForeColor();
        p[257] = scheme.getBackColor();
        p[258] = scheme.getCursorForeColor();
        p[259] = scheme.getCursorBackColor();
        return p;
    }

    public float getCharacterWidth() {
        return mCharWidth;
    }

    public int getCharacterHeight() {
        return mCharHeight;
    }

    /** Space kept above the first row. */
    public int getTopMargin() {
        return mCharDescent;
    }

    /**
     * Draws one row whose top edge is at y. Cells from selStart (inclusive) to selEnd (exclusive)
     * and the cursor cell are drawn with swapped colours.
     */
    public void drawRow(Canvas canvas, float x, float y, char[] line, int columns, int cursorCol, int selStart, int selEnd) {
        int fore = mPalette[256];
        int back = mPalette[257];
        float baseline = y + mCharAscent;

        for (int col = 0; col < columns && col < line.length; col++) {
            boolean inverse = col >= selStart && col < selEnd;
            int fg = inverse ? back : fore;
            int bg = inverse ? fore : back;

            if (col == cursorCol) {
                fg = mPalette[258];
                bg = mPalette[259];
            }

            float left = x + col * mCharWidth;

            if (bg != back) {
                mBackPaint.setColor(bg);
                canvas.drawRect(left, y, left + mCharWidth, y + mCharHeight, mBackPaint);
            }

            char ch = line[col];
            if (ch != ' ' && ch != 0) {
                mTextPaint.setColor(fg);
                mOne[0] = ch;
                canvas.drawText(mOne, 0, 1, left, baseline, mTextPaint);
            }
        }
    }
}
