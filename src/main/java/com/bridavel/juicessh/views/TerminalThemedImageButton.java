/*
 * An image button tinted to a theme. applyColors reloads the image named by android:src, tints it
 * with the text color, and then sets the colors of the two background states. The constructor
 * records the context and source resource id that applyColors needs later.
 */
package com.bridavel.juicessh.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class TerminalThemedImageButton extends AppCompatImageButton {

    public Context themeContext;
    public int src_id; // Resource id of the android:src drawable

    public TerminalThemedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        themeContext = context;

        // Reads the android:src resource id from the layout attributes. It is 0 when the attribute
        // is absent, which makes applyColors skip the image; attrs must be non-null here.
        src_id = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
    }

    public void applyColors(int text, int primary, int secondary) {
        if (!(this.getBackground() instanceof StateListDrawable)) {
            return;
        }

        // Grab a fresh copy of the original image
        if (src_id > 0) {
            Drawable src;
            // From Lollipop on, the theme-aware overload resolves theme attributes inside the
            // drawable against the constructor's context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                src = this.getResources().getDrawable(src_id, themeContext.getTheme());
            } else {
                src = this.getResources().getDrawable(src_id);
            }

            // SRC_IN keeps the image's alpha and replaces its colors with the text color, so the
            // icon shows as a solid shape in that color.
            src.setColorFilter(text, PorterDuff.Mode.SRC_IN);
            this.setImageDrawable(src);
        }

        // Grab the states from our drawable
        DrawableContainer.DrawableContainerState stateList = (DrawableContainer.DrawableContainerState)((StateListDrawable)this.getBackground()).getConstantState();
        Drawable[] stateChildren = stateList.getChildren();

        GradientDrawable nonSelected = (GradientDrawable)stateChildren[0];
        GradientDrawable selected = (GradientDrawable)stateChildren[1];

        // There is no selected state to swap here: child 0 always gets primary and child 1 always
        // gets secondary.
        nonSelected.setColor(primary);
        selected.setColor(secondary);
    }

}
