// Stand-in for the ads SDK (smapps): an ad view that serves no ads. It paints no banner, has no
// full-screen ad to show and never holds the focus.
package smapps;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AdView {

    private AdView() {
    }

    public static AdView create(MIDlet midlet, int width, int height, Canvas canvas, AdViewListener listener, String flag) {
        return new AdView();
    }

    public static void setTouchMode(boolean touch) {
    }

    public void setActive(boolean active) {
    }

    public void setTextColor(int color) {
    }

    public void setCanvas(Canvas canvas) {
    }

    public void setFullScreen(boolean fullScreen) {
    }

    /** Answers whether a full-screen ad was painted: there is none. */
    public boolean paintFullScreen(Graphics g) {
        return false;
    }

    public void paintBanner(Graphics g, int x, int y) {
    }

    /** Answers -1: no ad element has the focus. */
    public int getFocusedItem() {
        return -1;
    }

    public void setFocus(boolean focus, boolean top) {
    }

    public void keyPressed(int key) {
    }

    public void pointerPressed(int x, int y) {
    }
}
