/*
 * A BodyList world in which each body is one menu entry, drawn as an icon over a selected or
 * unselected frame. A body's hit index picks both its icon and whether it is highlighted. Keys
 * move a selected index across five entries and give focus to the ad view at either end. Taps are
 * hit-tested against the bodies, and the body that was hit is kicked upward. MainCanvas paints the
 * menu translated by its static offsets, and findItemAt adds them back.
 */
package app;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Body;
import unnamed.BodyList;
import unnamed.Vec2;

public final class MenuCanvas extends BodyList {

    /**
     * Written in paintItems for each body, so findItemAt uses the value from the last body
     * painted.
     */
    private int iconHalfSize;
    private Image selectedIcon;
    private Image unselectedIcon;
    private int selectedIndex = 0;
    private Image[] menuIcons = new Image[5];
    /**
     * Stays 0 until the first paint, so findItemAt returns -1 before that.
     */
    private int itemCount;

    public MenuCanvas(BodyList a) {
        super(a);
        try {
            selectedIcon = Image.createImage("/res/menu/select.png");
            unselectedIcon = Image.createImage("/res/menu/unselect.png");
            menuIcons[0] = Image.createImage("/res/menu/play.png");
            menuIcons[1] = Image.createImage("/res/menu/help.png");
            menuIcons[2] = Image.createImage("/res/menu/disc.png");
            menuIcons[3] = Image.createImage("/res/menu/about.png");
            menuIcons[4] = Image.createImage("/res/menu/exit.png");


        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void paintItems(Graphics graphics) {
        itemCount = getBodyCount();
        for (int i = 0; i < itemCount; i++) {
            Body body = getBodies()[i];
            iconHalfSize = body.getShape().getRadiusSquared();
            // The integer square root gives the half-size: for example, a squared radius of 400
            // gives 20, which is a 40-pixel box centred on the body.
            iconHalfSize = (int) Math.sqrt(iconHalfSize);

            graphics.setColor(0xffffff);

            if (body.getShape().getHitIndex() == selectedIndex) {
                graphics.drawImage(selectedIcon, body.getPosition().getX() - iconHalfSize, body.getPosition().getY() - iconHalfSize, 0);
            } else {
                graphics.drawImage(unselectedIcon, body.getPosition().getX() - iconHalfSize, body.getPosition().getY() - iconHalfSize, 0);
            }
            // The hit index must be 0 to 4 to index menuIcons.
            graphics.drawImage(menuIcons[body.getShape().getHitIndex()], body.getPosition().getX() - iconHalfSize, body.getPosition().getY() - iconHalfSize, 0);

        }
    }

    public final int handleKeyAction(int keyCode) {
        switch (keyCode) {
            case -4:
            case -2:
                // Bounded by the five icons, not by the body count. At the last entry the
                // selection stays where it is and the ad view takes focus.
                if (selectedIndex < menuIcons.length - 1) {
                    selectedIndex++;
                    EminiMidlet.midlet.mainCanvas.adsView.setFocus(false, false);
                } else {
                    EminiMidlet.midlet.mainCanvas.adsView.setFocus(true, false);
                }
                break;
            case -3:
            case -1:
                // At the first entry the selection stays at 0 and the ad view takes focus.
                if (selectedIndex > 0) {
                    selectedIndex--;
                    EminiMidlet.midlet.mainCanvas.adsView.setFocus(false, false);
                } else {
                    EminiMidlet.midlet.mainCanvas.adsView.setFocus(true, false);
                }
                break;
        }
        return selectedIndex;
    }

    /**
     * Returns the hit index of the last body whose box strictly contains the point, or -1. It also
     * moves the selection to that body and pushes it upward with velocity (0, -6144).
     */
    protected final int findItemAt(int x, int y) {
        int ret = -1;
        for (int i = 0; i < itemCount; i++) {

            Body b = getBodies()[i];

            if (x > b.getPosition().getX() - iconHalfSize + MainCanvas.offsetX && x < b.getPosition().getX() + iconHalfSize + MainCanvas.offsetX
                    && y > b.getPosition().getY() - iconHalfSize + MainCanvas.offsetY && y < b.getPosition().getY() + iconHalfSize + MainCanvas.offsetY) {
                System.out.println("collide with element " + i);

                selectedIndex = b.getShape().getHitIndex();
                ret = b.getShape().getHitIndex();
                b.applyVelocity(Vec2.create(0, -6144), getTimeStep());
            }

        }
        return ret;
    }
}
