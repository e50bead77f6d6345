/*
 * A button, with UnswipableButton's touch handling, whose background colors swap between two
 * states. The background must be a StateListDrawable whose first two children are
 * GradientDrawables. setColors records the primary and secondary colors and paints them. setState
 * later swaps which child gets which color using those stored values, so setColors must run before
 * setState has any colors to swap.
 */
package com.bridavel.juicessh.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

public class TerminalThemedButton extends UnswipableButton {

    // 0 for non-selected | 1 for selected
    public int currentState = 0;

    /**
     * These are stored by setColors and read by setState; both stay 0 until setColors gets past
     * its background check.
     */
    public int primaryColor;
    public int secondaryColor;

    public TerminalThemedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(int text, int primary, int secondary) {
        // Any other background is left untouched, and the colors are not stored.
        if (!(this.getBackground() instanceof StateListDrawable)) {
            return;
        }

        primaryColor = primary;
        secondaryColor = secondary;

        this.setTextColor(text);

        // Grab the states from our drawable
        DrawableContainer.DrawableContainerState stateList = (DrawableContainer.DrawableContainerState)((StateListDrawable)this.getBackground()).getConstantState();
        Drawable[] stateChildren = stateList.getChildren();
        GradientDrawable nonSelected = (GradientDrawable)stateChildren[0];
        GradientDrawable selected = (GradientDrawable)stateChildren[1];

        // The two slots swap with the current state. With primary blue and secondary grey, state 0
        // paints child 0 blue and child 1 grey, while state 1 paints child 0 grey and child 1
        // blue.
        nonSelected.setColor(currentState == 1 ? secondary : primary);
        selected.setColor(currentState == 1 ? primary : secondary);
    }

    public void setState(int state) {
        // Repeating the current state is a no-op, so colors are repainted only on a real change.
        if (currentState == state) {
            return;
        }

        // Grab the states from our drawable
        DrawableContainer.DrawableContainerState stateList = (DrawableContainer.DrawableContainerState)((StateListDrawable)this.getBackground().mutate()).getConstantState();
        Drawable[] stateChildren = stateList.getChildren();
        GradientDrawable nonSelected = (GradientDrawable)stateChildren[0];
        GradientDrawable selected = (GradientDrawable)stateChildren[1];

        if (state == 1) {
            nonSelected.setColor(secondaryColor);
            selected.setColor(primaryColor);
            currentState = 1;
        } else {
            nonSelected.setColor(primaryColor);
            selected.setColor(secondaryColor);
            currentState = 0;
        }
    }
}
