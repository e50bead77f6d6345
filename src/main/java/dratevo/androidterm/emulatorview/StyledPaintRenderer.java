/*
 * Paint-based renderer that adopts a caller palette only when it has exactly 260 entries,
 * otherwise keeping the superclass palette.
 */
package dratevo.androidterm.emulatorview;

import android.graphics.Typeface;

public class StyledPaintRenderer extends PaintRenderer {

	public StyledPaintRenderer(int fontSize, Typeface typeface,
			ColorScheme scheme, int[] palette) {
		super(fontSize, typeface, scheme);

		if(palette != null && palette.length == 260)
			mPalette = palette;
	}

}
