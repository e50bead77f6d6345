/*
 * A text view that switches to the icon font in the app's assets as soon as it is inflated, so
 * glyph characters in its text are drawn as icons.
 */
package com.bridavel.juicessh.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class FontAwesomeTextView extends AppCompatTextView {
    public FontAwesomeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyIconFont(context);
    }

    public void applyIconFont(Context context) {
        Typeface mFont = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
        setTypeface(mFont);
    }
}
