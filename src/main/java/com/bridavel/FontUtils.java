package com.bridavel;

import android.content.Context;

import com.bridavel.juicessh.models.Config;

import java.io.IOException;
import java.io.InputStream;

/**
 * The terminal font: `terminal:font` names a monospace font asset fonts/&lt;name&gt;.ttf; empty or
 * unknown names give the default font.
 */
public class FontUtils {
    public static final String DEFAULT_FONT = "fonts/DejaVuSansMono.ttf";

    public static String getFontAssetPath(Context context) {
        String name = Config.getValue("terminal:font", context);

        if (name == null || name.isEmpty())
            return DEFAULT_FONT;

        String path = "fonts/" + name + ".ttf";

        try {
            InputStream in = context.getAssets().open(path);
            in.close();
            return path;
        } catch (IOException e) {
            return DEFAULT_FONT;
        }
    }
}
