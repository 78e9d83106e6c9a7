/*
 * Draws every body of the inherited body list as a thick quadrilateral outline, coloured by its
 * shape's hit index, and marks one selected body with an image at its centre. drawMarks refreshes
 * markCount and the cursor position. moveSelection uses the markCount from the most recent draw,
 * so it bounds the selection by what was last drawn. At either end of the list, the selection
 * stays put and key focus moves to the ad view held by GameState.canvas.
 */
package app;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Body;
import unnamed.BodyList;
import unnamed.GameState;
import unnamed.Vec2;

public final class MarkSelector extends BodyList {

    private int markCount;
    private static int sharedCounterA = 0;
    private static int sharedCounterB = 0;
    private Image selectionImage;

    public MarkSelector(BodyList bodies) {
        super(bodies);
        try {
            Image.createImage("/res/game/base.png");
            selectionImage = Image.createImage("/res/game/sele.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Indexed by the shape's hit index, which must be in 0 to 9. For example, hit index 2 picks
     * 0xFF0000.
     */
    private int[] palette = {0xC0C0C0, 0x0000FF, 0xFF0000, 0x008000, 0xA52A2A, 0x800000, 0x800080, 0x00FF00, 0xFFA500, 0x00FFFF};
    public int cursorX;
    public int cursorY;
    private int selectedIndex = 0;

    public final void drawMarks(Graphics g) {
        markCount = getBodyCount();
        g.translate(0, 0);

        for (int i = 0; i < markCount; i++) {
            Body body = getBodies()[i];
            // The four corners are drawn in order 0, 1, 2, 3, so worldVertices must return at
            // least four points.
            Vec2[] corners = body.worldVertices();
            int color = palette[body.getShape().getHitIndex()];

            g.setColor(color);
            g.drawLine(corners[0].getX(), corners[0].getY(), corners[1].getX(), corners[1].getY());
            // Two extra lines, shifted one and two pixels along both axes at the start and pulled
            // back at the end, thicken each edge.
            g.drawLine(corners[0].getX() + 1, corners[0].getY() + 1, corners[1].getX() - 2, corners[1].getY() - 2);
            g.drawLine(corners[0].getX() + 2, corners[0].getY() + 2, corners[1].getX() - 4, corners[1].getY() - 4);

            g.drawLine(corners[1].getX(), corners[1].getY(), corners[2].getX(), corners[2].getY());
            g.drawLine(corners[1].getX() + 1, corners[1].getY() + 1, corners[2].getX() - 2, corners[2].getY() - 2);
            g.drawLine(corners[1].getX() + 2, corners[1].getY() + 2, corners[2].getX() - 4, corners[2].getY() - 4);

            g.drawLine(corners[2].getX(), corners[2].getY(), corners[3].getX(), corners[3].getY());

            g.drawLine(corners[2].getX() + 1, corners[2].getY() + 1, corners[3].getX() - 2, corners[3].getY() - 2);
            g.drawLine(corners[2].getX() + 2, corners[2].getY() + 2, corners[3].getX() - 4, corners[3].getY() - 4);

            g.drawLine(corners[3].getX(), corners[3].getY(), corners[0].getX(), corners[0].getY());
            g.drawLine(corners[3].getX() + 1, corners[3].getY() + 1, corners[0].getX() - 1, corners[0].getY() - 1);
            g.drawLine(corners[3].getX() + 2, corners[3].getY() + 2, corners[0].getX() - 2, corners[0].getY() - 2);

            // The cursor moves only while MainCanvas.showBackButton is false; otherwise cursorX
            // and cursorY keep their last values.
            if ((i == selectedIndex) && !MainCanvas.showBackButton) {
                // Uses the midpoint of the diagonal from corner 0 to corner 2. For example,
                // corners (10,10) and (50,30) put the image at (30,20).
                int joinX = (corners[0].getX() + corners[2].getX()) / 2;
                int joinY = (corners[0].getY() + corners[2].getY()) / 2;
                cursorX = joinX;
                cursorY = joinY;
                g.drawImage(selectionImage, joinX, joinY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Keys -2 and -4 step forward, -3 and -1 step back; at either end the index stays put and the
     * ad view gets the focus instead.
     */
    public final int moveSelection(int keyCode) {
        switch (keyCode) {
            case -2:
            case -4:
                // The upper bound is markCount as of the last drawMarks call, which is 0 before
                // the first draw.
                if (selectedIndex < markCount - 1) {
                    selectedIndex++;
                    GameState.canvas.adsView.setFocus(false , false);
                } else {
                    System.out.println("select top add");
                    GameState.canvas.adsView.setFocus(true , false);
                }
                break;
            case -3:
            case -1:
                if (selectedIndex > 0) {
                    selectedIndex--;
                    GameState.canvas.adsView.setFocus(false , false);
                } else {
                    System.out.println("select top add");
                    GameState.canvas.adsView.setFocus(true , false);
                }
                break;
        }
        // Any other key code returns the index unchanged and leaves the ad focus alone.
        return selectedIndex;
    }
}
