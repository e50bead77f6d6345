/*
 * Bitmap font renderer that adopts a caller palette only when it has exactly 260 entries,
 * otherwise keeping the superclass palette.
 */
package dratevo.androidterm.emulatorview;

import android.content.res.Resources;

public class StyledBitmap4x8FontRenderer extends Bitmap4x8FontRenderer {

	public StyledBitmap4x8FontRenderer(Resources resources, ColorScheme scheme,
			int[] palette) {
		super(resources, scheme);
		
		if(palette != null && palette.length == 260)
			mPalette = palette;
	}
}
