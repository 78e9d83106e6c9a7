package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game canvas: it paints itself and takes keys and touches.
 */
public interface ScreenListener {

    /**
     * Paints this screen with g; the methods below pass it keys and touches.
     */
    void drawLevels(Graphics g);

    void handleKey(int keyCode);

    void onKeyReleased(int keyCode);

    void handlePointerPressed(int x, int y);

    void autoScroll(int middleY);

    void saveUnlockedCount(int count);
}
