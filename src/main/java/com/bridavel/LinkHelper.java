/*
 * Turns text into actions and touch targets. classify finds the first web address in a string and
 * marks it BROWSER only when it carries an http or https scheme. openContent uses that result to
 * open a chooser for a view, send or dial intent and reports whether one was started.
 * createRectGrid splits a 48dp square around a point into square cells.
 */
package com.bridavel;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Pair;
import android.util.Patterns;
import android.util.TypedValue;

import com.bridavel.juicessh.R;

import java.util.regex.Matcher;

public class LinkHelper {
    public static boolean openContent(Context context, String uriString) {
        Pair<LinkType, String> result = classify(uriString);
        switch (result.first) {
            case BROWSER:
                Uri uri = Uri.parse(result.second);
                if (uri.getScheme() == null) {
                    uri = Uri.parse("http://" + result.second);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                context.startActivity(Intent.createChooser(intent, String.format(context.getString(R.string.buttonurl), result.second)));
                return true;

            case EMAIL:
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{result.second});
                emailIntent.setType("plain/text");
                context.startActivity(Intent.createChooser(emailIntent, String.format(context.getString(R.string.buttonemailto), result.second)));
                return true;

            case PHONE:
                context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_DIAL, Uri.parse("" + result.second)), String.format(context.getString(R.string.buttonphone), result.second)));
                return true;
        }
        // NOTAURL, and any type without a case above, starts nothing and returns false.
        return false;
    }

    public static Pair<LinkType, String> classify(String original) {
        String content = null;
        LinkType linkType = LinkType.NOTAURL;
        Matcher matcher;
        matcher = Patterns.WEB_URL.matcher(original);
        if (matcher.find()) {
            String match = original.substring(matcher.start(), matcher.end());
            if (match.startsWith("http://") || match.startsWith("https://")) {
                linkType = LinkType.BROWSER;
                content = match;
            }
        }
        return new Pair<LinkType, String>(linkType, content);
    }

    public static RectF[] createRectGrid(Context context, float x, float y, float cellSize) {
        float defWidth = 48f;
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defWidth, context.getResources().getDisplayMetrics());
        RectF fGrid = new RectF(x - width / 2, y - width / 2, x + width / 2, y + width / 2);

        // Example: at 1px per dp the square is 48 pixels wide, so a cellSize of 16 gives 3 columns
        // and 9 cells.
        int iColCount = (int) (width / cellSize);
        int iCellCount = iColCount * iColCount;
        RectF rects[] = new RectF[iCellCount];
        float left = fGrid.left;
        float right = left + cellSize;
        float top = fGrid.top;
        float bottom = top + cellSize;
        // Each pass places one cell and moves right along the row; when the next cell would cross
        // the right edge, the row wraps down first. With 3 columns, passes 0 to 2 fill row 0, pass
        // 3 wraps and fills row 1 column 0, and pass 8 ends at row 2 column 2. A slot stays null
        // in any pass where neither branch places a cell.
        for (int i = 0; i < iCellCount; i++) {
            if (fGrid.contains(left, top, right, bottom)) {
                rects[i] = new RectF(left, top, right, bottom);
                left += cellSize;
                right += cellSize;
            } else if (right > fGrid.right) {
                left = fGrid.left;
                right = left + cellSize;
                top += cellSize;
                bottom += cellSize;
                if (fGrid.contains(left, top, right, bottom)) {
                    rects[i] = new RectF(left, top, right, bottom);
                    left += cellSize;
                    right += cellSize;
                }
            }
        }
        return rects;
    }

    public enum LinkType {
        NOTAURL,
        BROWSER,
        ABSOLUTEPATH,
        PHONE,
        EMAIL,
        TWITTER,
        SSH,
        SFTP,
        FTP,
        MARKETPLACE
    }

}
