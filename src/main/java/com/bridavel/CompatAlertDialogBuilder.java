/*
 * Makes AlertDialog.Builder work on older platform levels. Every title, icon, message and view
 * setter checks AppSettings.sdkVersion: below 11 it writes into the titleView and messageView
 * fields itself, and from 11 upward it passes the call to the stock builder. Each overridden
 * setter forwards to an apply method that returns this as a CompatAlertDialogBuilder, so chained
 * calls keep the subclass type. On the older path titleView and messageView are dereferenced
 * directly, so both must be assigned before any of these setters runs.
 */
package com.bridavel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CompatAlertDialogBuilder extends AlertDialog.Builder {

    /**
     * Used for resource lookups and for building the wrapper layout in applyView.
     */
    public Context context = null;
    public Activity activity = null;
    public TextView titleView = null;
    public TextView messageView = null;

    @SuppressLint("NewApi")
    public CompatAlertDialogBuilder(Context ctx) {
        super(ctx);

        // When ctx is not an Activity the cast throws, the stack trace is printed and activity
        // stays null; construction still succeeds and context is stored either way.
        try {
            activity = (Activity) ctx;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        context = ctx;
    }

    /**
     * Returns null whenever the builder was created from a non-Activity context.
     */
    public Activity getActivity() {
        return activity;
    }

    @Override
    public AlertDialog.Builder setIcon(int iconId) {
        return this.applyIconResource(iconId);
    }

    @SuppressLint("NewApi")
    public CompatAlertDialogBuilder applyIconResource(int iconId) {
        if (AppSettings.sdkVersion < 11) {
            // Puts the icon on the left and the platform divider below the title text; 0 means no
            // drawable on the top and right sides.
            titleView.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, android.R.drawable.divider_horizontal_bright);
            // Converts 10 dp to pixels for the gap between icon and text, rounded to an int; for
            // example, 20 px at a density of 2.0.
            titleView.setCompoundDrawablePadding(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics())));
        } else {
            super.setIcon(iconId);
        }
        return this;
    }

    @Override
    public AlertDialog.Builder setIcon(Drawable icon) {
        return this.applyIconDrawable(icon);
    }

    @SuppressLint("NewApi")
    public CompatAlertDialogBuilder applyIconDrawable(Drawable icon) {
        if (AppSettings.sdkVersion < 11) {
            // Uses the same layout as the resource variant, but drawables are passed as objects,
            // so the divider is loaded here and null stands for no drawable.
            titleView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, context.getResources().getDrawable(android.R.drawable.divider_horizontal_bright));
            titleView.setCompoundDrawablePadding(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics())));
        } else {
            super.setIcon(icon);
        }
        return this;
    }

    @SuppressLint("NewApi")
    @Override
    public AlertDialog.Builder setMessage(int messageId) {
        return this.applyMessageResource(messageId);
    }

    @SuppressLint("NewApi")
    public CompatAlertDialogBuilder applyMessageResource(int messageId) {
        if (AppSettings.sdkVersion < 11) {
            // An empty string resource hides the message view instead of leaving a blank row.
            if (!context.getResources().getString(messageId).isEmpty()) {
                messageView.setText(messageId);
                messageView.setVisibility(View.VISIBLE);
            } else {
                messageView.setVisibility(View.GONE);
            }
        } else {
            super.setMessage(messageId);
        }

        return this;
    }

    @Override
    public AlertDialog.Builder setMessage(CharSequence messageText) {
        return this.applyMessageText(messageText);
    }

    @SuppressLint("NewApi")
    public CompatAlertDialogBuilder applyMessageText(CharSequence messageText) {
        if (AppSettings.sdkVersion < 11) {
            // Empty text hides the message view; a null text throws NullPointerException at
            // length().
            if (messageText.length() > 0) {
                messageView.setText(messageText);
                messageView.setVisibility(View.VISIBLE);
            } else {
                messageView.setVisibility(View.GONE);
            }
        } else {
            super.setMessage(messageText);
        }
        return this;
    }

    @SuppressLint("NewApi")
    @Override
    public AlertDialog.Builder setTitle(int titleId) {
        return this.applyTitleResource(titleId);
    }

    @SuppressLint("NewApi")
    public CompatAlertDialogBuilder applyTitleResource(int titleId) {
        if (AppSettings.sdkVersion < 11) {
            // Only the text changes on this path, so an icon set earlier through applyIconResource
            // or applyIconDrawable stays beside it.
            titleView.setText(titleId);
        } else {
            super.setTitle(titleId);
        }
        return this;
    }

    @Override
    public AlertDialog.Builder setTitle(CharSequence titleText) {
        return this.applyTitleText(titleText);
    }

    @SuppressLint("NewApi")
    public CompatAlertDialogBuilder applyTitleText(CharSequence titleText) {
        if (AppSettings.sdkVersion < 11) {
            titleView.setText(titleText);
        } else {
            super.setTitle(titleText);
        }
        return this;
    }

    @Override
    public AlertDialog.Builder setView(View view) {
        return this.applyView(view);
    }

    @SuppressLint("NewApi")
    public CompatAlertDialogBuilder applyView(View view) {
        if (AppSettings.sdkVersion < 11) {
            // On the older path the custom view is stacked below the message inside a new vertical
            // LinearLayout. A view may have only one parent, so messageView is first detached from
            // its current parent, which must be a LinearLayout or the cast throws.
            LinearLayout lv = new LinearLayout(context);
            lv.setOrientation(LinearLayout.VERTICAL);
            ((LinearLayout) messageView.getParent()).removeView(messageView);
            lv.addView(messageView);
            lv.addView(view);
            super.setView(lv);
        } else {
            super.setView(view);
        }
        return this;
    }

}
