/*
 * Stand-in for ColorScheme of the terminal-emulator library whose package was renamed to
 * dratevo.androidterm.emulatorview (not served by any registry). Written from its callers: the
 * foreground, background and cursor colours a renderer starts from.
 */
package dratevo.androidterm.emulatorview;

public class ColorScheme {
    private final int foreColor;
    private final int backColor;
    private final int cursorForeColor;
    private final int cursorBackColor;

    public ColorScheme(int foreColor, int backColor) {
        this(foreColor, backColor, backColor, foreColor);
    }

    public ColorScheme(int foreColor, int backColor, int cursorForeColor, int cursorBackColor) {
        this.foreColor = foreColor;
        this.backColor = backColor;
        this.cursorForeColor = cursorForeColor;
        this.cursorBackColor = cursorBackColor;
    }

    public int getForeColor() {
        return foreColor;
    }

    public int getBackColor() {
        return backColor;
    }

    public int getCursorForeColor() {
        return cursorForeColor;
    }

    public int getCursorBackColor() {
        return cursorBackColor;
    }
}
