/*
 * Breaks text into lines that fit maxWidth pixels in a small monospace font and stores them in
 * lines. Words are split on spaces and measured one at a time. A word that would overflow a
 * non-empty line starts a new one. A word followed by a space and "!" closes its line, and the "!"
 * is dropped.
 */
package app;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper {

    public int margin = 4;
    public int borderWidth = 1;
    private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    int scrollStep = 1;
    /**
     * Must be set before wrapText is called. With 0, every word goes on a line of its own.
     */
    int maxWidth = 0;
    // Word wrapping
    private String[] lines = null;

    public final void wrapText(String text) {
        String lastC = "";
        final String t = "!";
        Vector v = new Vector();
        StringBuffer line = new StringBuffer();
        int i = 0, pos = 0;
        // text must not be null. Empty text yields zero lines.
        if ((pos = text.indexOf(' ', i)) == -1) {
            pos = text.length();
        }
        int lineWidth = 0;
        int sw = font.stringWidth(" ");
        while (pos != -1) {
            // room for the next word?
            String s = text.substring(i, pos);
            // The character after the space, or none at the end of the text.
            lastC = pos < text.length() - 1 ? text.substring(pos + 1, pos + 2) : "";
            lastC.trim();
            int w = font.stringWidth(s);
            lineWidth += w;
            if (line.length() > 0) {
                lineWidth += sw;
            }
            // A single word wider than maxWidth still goes alone on its own line, because a break
            // needs a non-empty line.
            if ((line.length() > 0 && lineWidth > maxWidth) || t.equalsIgnoreCase(lastC)) {
                // output this line
                if (t.equalsIgnoreCase(lastC)) {
                    if (line.length() > 0) {
                        line.append(' ');
                    }
                    line.append(s);
                }
                v.addElement(line.toString());
                line.setLength(0);
                if (!t.equalsIgnoreCase(lastC)) {
                    line.append(s);
                }
                // next line's current width: the word, or nothing when it ended the last line
                lineWidth = t.equalsIgnoreCase(lastC) ? 0 : w;
            } else {
                // append space + word
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(s);
            }
            if (pos == text.length()) {
                break; // done
            }
            if (t.equalsIgnoreCase(lastC)) {
                // Skips both the space and the "!". In "Go now !Next", reading resumes at "Next",
                // giving the lines "Go now" and "Next".
                i = pos + 2;

            } else {
                i = pos + 1; // next
            }
            if ((pos = text.indexOf(' ', i)) == -1) {
                pos = text.length();
            }
        }// end while loop
        // The last partly filled line is added here, since the loop stores a line only when the
        // next word breaks it.
        if (line.length() > 0) {
            v.addElement(line.toString());
        }
        String[] a = new String[v.size()];
        v.copyInto(a);
        lines = a;
    }
}
