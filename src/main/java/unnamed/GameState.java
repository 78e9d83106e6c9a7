/*
 * Draws and drives the game screen according to mode: 7 shows the level selection, and any other
 * value shows a level in play, with currentScreen 3 showing its result. A timer task scheduled
 * every 100 ms calls tick, which auto-scrolls the list while a pointer is held or checks the
 * level's objectives, then repaints. Key and pointer presses go to the list or to the level; on
 * the result screen, any press moves on through goOn.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.EminiMidlet;
import app.LevelSelectionScreen;
import app.MainCanvas;
import app.MarkSelector;

import smapps.AdView;

/**
 * The game canvas: the level selection in mode 7, a level in play in any other mode.
 */
public final class GameState extends Canvas {

    /**
     * Set to the most recently constructed canvas.
     */
    public static GameState canvas;
    /** The bottom of the screen in world coordinates; a body below it has fallen out. */
    public static int boundaryY;

    /**
     * Starts at 7, so the canvas opens on the level selection.
     */
    public int mode = 7;
    /** 0 while a level is played, 3 on its result. */
    public int currentScreen = 0;
    public AdView adsView;
    /** 1 passed, 2 failed. */
    private int result = 0;
    private ScreenListener levels;
    private LevelScreen level = new LevelScreen();
    private Timer timer = new Timer();
    private boolean pointerDown = false;
    private int width, height;

    public GameState() {
        setFullScreenMode(true);
        canvas = this;
        width = getWidth();
        height = getHeight();
        // The level is drawn translated by the offsets, so subtracting offsetY gives world
        // coordinates: height 320 and offsetY 20 give 300.
        boundaryY = height - MainCanvas.offsetY;
        levels = new LevelSelectionScreen((byte) 0, width, height, LevelScreen.levelCount);
        adsView = AdView.create(EminiMidlet.midlet, width, height, this, null, EminiMidlet.adsFlag);
        timer.schedule(new TickTask(this), 0, 100);
    }

    public final void setLevel(MarkSelector world) {
        level.setWorld(world);
        // Clearing result and currentScreen sends tick back to checking objectives for the new
        // world.
        result = 0;
        currentScreen = 0;
    }

    /** Opens the level of the given 0-based index. */
    public final void handleMenuSelect(int levelIndex) {
        // nextScreen holds the 1-based level number, so index 0 opens level 1.
        LevelScreen.nextScreen = levelIndex + 1;
        EminiMidlet.midlet.callGameCanvas(levelIndex + 1, 6);
    }

    /** A later request replaces an earlier one. */
    final void request(int result, int screen) {
        this.result = result;
        currentScreen = screen;
    }

    /**
     * tick, keyPressed and pointerPressed synchronize on this canvas, so timer ticks and presses
     * are handled one at a time.
     */
    final synchronized void tick() {
        if (mode == 7) {
            if (pointerDown) {
                levels.autoScroll(height / 2);
            }
        } else if (currentScreen == 0) {
            level.checkObjectives();
        }
        repaint();
    }

    protected final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        if (mode == 7) {
            levels.drawLevels(g);
        } else {
            g.translate(MainCanvas.offsetX, MainCanvas.offsetY);
            level.paint(g);
            g.translate(-MainCanvas.offsetX, -MainCanvas.offsetY);
            if (currentScreen == 3) {
                g.setColor(0);
                g.drawString(result == 1 ? "Level passed" : "Level failed", width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // The banner is painted last, so it stays on top in both modes.
        adsView.paintBanner(g, 0, 0);
    }

    protected final synchronized void keyPressed(int key) {
        if (mode == 7) {
            levels.handleKey(key);
        } else if (currentScreen == 3) {
            goOn();
        } else if (key == -7) {
            // Key code -7 leaves the level for the selection list.
            mode = 7;
        } else {
            level.keyPressed(key);
        }
        repaint();
    }

    protected final void keyReleased(int key) {
        if (mode == 7) {
            levels.onKeyReleased(key);
        }
    }

    protected final synchronized void pointerPressed(int x, int y) {
        if (mode == 7) {
            pointerDown = true;
            levels.handlePointerPressed(x, y);
        } else if (currentScreen == 3) {
            goOn();
        } else {
            level.pointerPressed(x, y);
        }
        repaint();
    }

    protected final void pointerReleased(int x, int y) {
        pointerDown = false;
    }

    /** After a pass unlocks and moves to the next level; after a fail replays the level. */
    private void goOn() {
        if (result == 1) {
            // Passing level 3 of 20 sets next to 4, saves 4 as the unlocked count if fewer are
            // stored, and makes 4 the next level; passing the last level returns to the selection
            // instead.
            int next = LevelScreen.nextScreen + 1;
            if (next > LevelScreen.levelCount) {
                mode = 7;
                return;
            }
            if (LevelSelectionScreen.loadUnlockedCount() < next) {
                levels.saveUnlockedCount(next);
            }
            LevelScreen.nextScreen = next;
        }
        level.returnToMenu();
    }
}
