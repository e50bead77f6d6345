/*
 * Stand-in for Bitmap4x8FontRenderer of the terminal-emulator library whose package was renamed to
 * dratevo.androidterm.emulatorview (not served by any registry). Written from its callers
 * (StyledBitmap4x8FontRenderer, EmulatorView at font size 0): draws the screen in tiny 4 x 8 pixel
 * cells. The original reads a bitmap font from its own resources; this stand-in squeezes the
 * monospace Typeface into the same cells instead, so the Resources argument goes unused.
 */
package dratevo.androidterm.emulatorview;

import android.content.res.Resources;
import android.graphics.Typeface;

public class Bitmap4x8FontRenderer extends PaintRenderer {

    public Bitmap4x8FontRenderer(Resources resources, ColorScheme scheme) {
        super(8, Typeface.MONOSPACE, scheme);

        float width = mTextPaint.measureText("X");
        if (width > 0)
            mTextPaint.setTextScaleX(4f / width);

        mCharWidth = 4;
        mCharHeight = 8;
        mCharAscent = 7;
        mCharDescent = 1;
    }
}
