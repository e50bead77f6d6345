/*
 * Inflates one card layout and gives callers setters for its title, subtitle, action button, badge
 * and custom content. As a Picasso Target, it shows a loaded bitmap in place of the placeholder
 * text, which uses an icon font. showImage and showTextResource post their changes to the views,
 * so the changes are applied on the UI thread. The position is fixed at construction and passed
 * back to the item click listener.
 */
package com.bridavel.juicessh.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridavel.juicessh.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class CardListItem implements Target{

    public interface OnClickListener {
        public void onItemClick(int position);
    }

    public TextView placeholderText;
    public LinearLayout container;
    public ImageView imageView;
    public Context context;
    public View rootView;
    public TextView titleView;
    public TextView subtitleView;
    public int position;
    public Button actionButton;
    public ImageView badgeImage;
    public View actionDivider;

    public CardListItem(Context context, int position) {
        this(context, position, 2131492901);
    }

    public CardListItem(Context context, int position, int layout) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.position = position;
        // The view is inflated without a parent, so the caller must add getRootView() to its own
        // container.
        this.rootView = inflater.inflate(layout, null);
        // A custom layout must contain these ids. placeholderText is used immediately below, so a
        // layout without it makes the constructor fail.
        titleView = (TextView) rootView.findViewById(R.id.card_title);
        subtitleView = (TextView) rootView.findViewById(R.id.card_subtitle);
        placeholderText = (TextView) rootView.findViewById(R.id.card_placeholder_text);
        imageView = (ImageView) rootView.findViewById(R.id.card_image);
        container = (LinearLayout) rootView.findViewById(R.id.card_container);
        actionButton = (Button) rootView.findViewById(R.id.card_action_button);
        actionDivider = (View) rootView.findViewById(R.id.card_action_divider);
        badgeImage = (ImageView) rootView.findViewById(R.id.card_badge_image);

        // The icon typeface is loaded from assets again for each card.
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
        placeholderText.setTypeface(font);
    }

    /**
     * The view is inserted at index 0, ahead of any existing children. A null view hides the
     * container but leaves its children in place.
     */
    public void setCustomView(View view) {
        if(view!=null) {
            container.setVisibility(View.VISIBLE);
            container.addView(view, 0);
        } else {
            container.setVisibility(View.GONE);
        }
    }

    public View getContainer() {
        return container;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public View getPlaceholderText() {
        return placeholderText;
    }

    public int getPosition() {
        return position;
    }

    public TextView getSubtitleView() {
        return subtitleView;
    }

    public View getRootView() {
        return rootView;
    }

    public void hide() {
        rootView.setVisibility(View.GONE);
    }

    public void setBadgeVisible(boolean visible) {
        if (visible) {
            badgeImage.setVisibility(View.VISIBLE);
        } else {
            badgeImage.setVisibility(View.GONE);
        }
    }

    public void setActionClickListener(View.OnClickListener listener){
        actionButton.setOnClickListener(listener);
    }

    public void setActionText(String text) {
        // A null text hides the button and its divider together. Any other text shows both.
        if(text==null) {
            actionButton.setVisibility(View.GONE);
            actionDivider.setVisibility(View.GONE);
        } else {
            actionButton.setText(text);
            actionButton.setVisibility(View.VISIBLE);
            actionDivider.setVisibility(View.VISIBLE);
        }
    }

    public void replaceContent(View view) {
        // Clearing first means the container holds only the new view.
        container.removeAllViews();
        setCustomView(view);
    }

    /**
     * The two views are changed in separate posts, each on its own view's queue, so the changes
     * apply on the UI thread.
     */
    public void showTextResource(final int resource) {
        imageView.post(new Runnable() {
            @Override
            public void run() {
                imageView.setVisibility(View.GONE);
            }
        });

        placeholderText.post(new Runnable() {
            @Override
            public void run() {
                placeholderText.setVisibility(View.VISIBLE);
                placeholderText.setText(context.getString(resource));
            }
        });
    }

    public void showImage(final Bitmap bitmap) {
        placeholderText.post(new Runnable() {
            @Override
            public void run() {
                placeholderText.setVisibility(View.GONE);
            }
        });

        imageView.post(new Runnable() {
            @Override
            public void run() {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(bitmap);
            }
        });


    }

    /**
     * The card becomes clickable even when the listener is null; in that case a click does
     * nothing.
     */
    public void setItemClickListener(final OnClickListener clickListener) {
        rootView.setClickable(true);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener!=null) {
                    clickListener.onItemClick(position);
                }
            }
        });
    }

    public void setSubtitle(String subtitle) {
        subtitleView.setText(subtitle);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setVisible(boolean visible) {
        if(visible) {
            show();
        } else {
            hide();
        }
    }

    public void show() {
        rootView.setVisibility(View.VISIBLE);
    }


    /**
     * Picasso holds a Target only weakly, so this card must be referenced elsewhere for the
     * callback to arrive.
     */
    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        showImage(bitmap);
    }

    /**
     * A failed load or a pending load leaves the current placeholder or image as it is.
     */
    @Override
    public void onBitmapFailed(Drawable drawable) {

    }

    @Override
    public void onPrepareLoad(Drawable drawable) {

    }
}
