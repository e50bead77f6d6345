/*
 * Gives the terminal's key pager two pages, built once in the constructor and reused: the key grid
 * and a command input line. setMode switches which key set shows inside the key page, and
 * setColors derives two face shades from the terminal colours and pushes them down the key page's
 * view tree.
 */
package com.bridavel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bridavel.juicessh.R;
import com.bridavel.juicessh.views.TerminalAutoCompleteBox;
import com.bridavel.juicessh.views.TerminalThemedButton;
import com.bridavel.juicessh.views.TerminalThemedImageButton;

/**
 * The two pages of the terminal's key pager: page 0 the extra keys (mode 0 the main keys, mode 1
 * the function keys), page 1 a line to type a command in.
 */
public class KeyboardPagerAdapter extends PagerAdapter {
    public final ViewPager pager;
    public final View keysView;
    public final View inputPage;
    public final TerminalAutoCompleteBox inputView;
    public int mode = 0;

    public KeyboardPagerAdapter(ViewPager pager) {
        this.pager = pager;

        LayoutInflater inflater = LayoutInflater.from(pager.getContext());
        // Inflated without attaching because instantiateItem adds each page to the container
        // itself; adding a view that already has a parent would throw.
        keysView = inflater.inflate(R.layout.view_keyboard_keys, pager, false);
        inputPage = inflater.inflate(R.layout.view_keyboard_input, pager, false);
        inputView = inputPage.findViewById(R.id.input_line);
    }

    public View getKeysView() {
        return keysView;
    }

    public TerminalAutoCompleteBox getInputView() {
        return inputView;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Any mode other than 0 shows the function keys, so only zero versus non-zero matters.
     */
    public void setMode(int mode) {
        this.mode = mode;
        keysView.findViewById(R.id.keys_main).setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
        keysView.findViewById(R.id.keys_function).setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
    }

    /** Keys take the terminal's colours: text in the foreground, faces mixed from both. */
    public void setColors(int foreground, int background) {
        // Example: background 0x000000 and foreground 0xFFFFFF give primary channels
        // (int)(255*0.15)=38, so 0xFF262626, and secondary channels (int)(255*0.45)=114, so
        // 0xFF727272.
        int primary = mix(background, foreground, 0.15f);
        int secondary = mix(background, foreground, 0.45f);

        keysView.setBackgroundColor(background);
        inputPage.setBackgroundColor(background);
        inputView.setTextColor(foreground);
        applyColors(keysView, foreground, primary, secondary);
    }

    private static void applyColors(View view, int text, int primary, int secondary) {
        if (view instanceof TerminalThemedButton) {
            ((TerminalThemedButton) view).setColors(text, primary, secondary);
        } else if (view instanceof TerminalThemedImageButton) {
            ((TerminalThemedImageButton) view).applyColors(text, primary, secondary);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            // Recursion stops at the themed buttons, so their own children are not visited.
            for (int i = 0; i < group.getChildCount(); i++)
                applyColors(group.getChildAt(i), text, primary, secondary);
        }
    }

    private static int mix(int from, int to, float amount) {
        int r = (int) (((from >> 16) & 0xff) * (1 - amount) + ((to >> 16) & 0xff) * amount);
        int g = (int) (((from >> 8) & 0xff) * (1 - amount) + ((to >> 8) & 0xff) * amount);
        int b = (int) ((from & 0xff) * (1 - amount) + (to & 0xff) * amount);
        // Alpha of both inputs is ignored and the result is always opaque; each channel is a
        // truncated blend of two 0..255 values, so it stays within 0..255.
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Position 0 is the key page and anything else the input page; getCount limits positions
        // to 0 and 1.
        View page = position == 0 ? keysView : inputPage;
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
