/*
 * Drives GameState, the canvas that EminiMidlet.callGameCanvas opens, through level selection in
 * mode 7, play in mode 6 and the result screen. start cancels the canvas timer, so the game moves
 * only when a test calls tick, and stopTicks cancels it again after each test. touch turns a
 * body's position into screen coordinates with MainCanvas's offsets. play ticks while
 * currentScreen is 0 and, once it reaches 3, answers the stored result, which the tests expect to
 * be 1 for a pass and 2 for a fail.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Timer;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.EminiMidlet;
import app.Host;
import app.MainCanvas;
import app.MarkSelector;

/** The game canvas as EminiMidlet creates it: level selection, play, result, and the world files. */
public class GameTest {

    private GameState game;

    @Before
    public void openLevelSelection() throws Exception {
        Host.start("Yes");
        Host.clearStore();
        // nextScreen is static and some tests change it, so each test resets it to 1.
        LevelScreen.nextScreen = 1;
    }

    @After
    public void stopTicks() throws Exception {
        ((Timer) Host.get(GameState.canvas, "timer")).cancel();
    }

    /** Starts the game and opens the level selection as the menu's Play does the first time. */
    private GameState start() throws Exception {
        Host.start("Yes");
        ((Timer) Host.get(GameState.canvas, "timer")).cancel();
        // A nextScreen of 1 opens the level selection, mode 7; a later level opens play directly.
        EminiMidlet.midlet.callGameCanvas(LevelScreen.nextScreen, 6);
        game = GameState.canvas;
        assertEquals(7, game.mode);
        return game;
    }

    private Object levels() throws Exception {
        return Host.get(game, "levels");
    }

    private int selected() throws Exception {
        return ((Number) Host.get(levels(), "selectedIndex")).intValue();
    }

    private MarkSelector world() throws Exception {
        return (MarkSelector) Host.get(Host.get(game, "level"), "world");
    }

    private void touch(int id) throws Exception {
        Body b = world().getBody(id);
        game.pointerPressed(b.getPosition().getX() + MainCanvas.offsetX, b.getPosition().getY() + MainCanvas.offsetY);
    }

    /** Ticks until the result screen, at most the given count; answers the result. */
    private int play(int ticks) throws Exception {
        for (int i = 0; i < ticks && game.currentScreen == 0; i++) {
            game.tick();
        }
        return game.currentScreen == 3 ? ((Integer) Host.get(game, "result")).intValue() : 0;
    }

    @Test
    public void theLevelSelectionShowsTheSavedUnlockedCount() throws Exception {
        SaveData.saveValue("levelun", "3");
        start();
        assertEquals(new Integer(3), Host.get(levels(), "unlockedCount"));
        game.paint(Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void keysMoveWithWrapAroundAndScrollRows() throws Exception {
        start();
        int rows = ((Number) Host.get(levels(), "rowCount")).intValue();
        // From index 0, -3 wraps to 24, the last level. The 25 levels in 4 columns make 7 rows, so
        // the scroll shows the last rows.
        game.keyPressed(-3);
        assertEquals(24, selected());
        assertEquals(7 - rows, ((Number) Host.get(levels(), "scrollOffset")).intValue());
        game.keyPressed(-4);
        assertEquals(0, selected());
        assertEquals(0, ((Number) Host.get(levels(), "scrollOffset")).intValue());
        // Each -2 moves down one row of 4; after rows moves the selection is one row below the
        // view, so the scroll offset becomes 1.
        for (int i = 0; i < rows; i++) {
            game.keyPressed(-2);
        }
        assertEquals(4 * rows, selected());
        assertEquals(1, ((Number) Host.get(levels(), "scrollOffset")).intValue());
        game.keyPressed(-1);
        game.keyPressed(-1);
        assertEquals(4 * rows - 8, selected());
    }

    @Test
    public void onlyAnUnlockedLevelOpens() throws Exception {
        start();
        // -4 selects index 1, level 2, which stays locked, so -5 leaves the mode at 7.
        game.keyPressed(-4);
        game.keyPressed(-5);
        assertEquals("level 2 is locked", 7, game.mode);
        int y = ((Integer) Host.get(levels(), "originY")).intValue() + 10;
        // Cells are 55 wide and 4 columns span 220, centred in 240 with a margin of 10; this point
        // lies inside the second cell, and the next one inside the first.
        game.pointerPressed((240 - 4 * 55) / 2 + 5 + 55 + 10, y);
        assertEquals(7, game.mode);
        // Releasing ends the first press, so the next press is handled on its own.
        game.pointerReleased(0, 0);
        game.pointerPressed((240 - 4 * 55) / 2 + 5 + 10, y);
        assertEquals(6, game.mode);
        assertEquals(1, LevelScreen.nextScreen);
        assertEquals(10, world().getBodyCount());
        game.keyPressed(-7);
        assertEquals("back returns to the level selection", 7, game.mode);
    }

    @Test
    public void takingOutTheRedBodysSupportPassesAndUnlocksTheNextLevel() throws Exception {
        start();
        game.handleMenuSelect(0);
        assertEquals(0, play(100));
        // Body 1 is red and cannot be taken out; taking out body 0 lets the level pass within 200
        // ticks.
        touch(1);
        assertEquals("a red body is not removable", 10, world().getBodyCount());
        touch(0);
        assertEquals(9, world().getBodyCount());
        assertEquals(1, play(200));
        game.paint(Image.createImage(240, 320).getGraphics());
        // After the result has been painted, -5 saves 2 as the unlocked count and starts level 2
        // on screen 0.
        game.keyPressed(-5);
        assertEquals("2", SaveData.loadValue("levelun"));
        assertEquals(2, LevelScreen.nextScreen);
        assertEquals(0, game.currentScreen);
        assertEquals(0, play(100));
    }

    @Test
    public void aFallenGreenBodyFailsAndTheLevelIsReplayed() throws Exception {
        SaveData.saveValue("levelun", "9");
        start();
        game.handleMenuSelect(8);
        assertEquals(9, LevelScreen.nextScreen);
        play(30);
        touch(0);
        assertEquals(2, play(200));
        // Any touch on the fail result replays level 9 whole and leaves the saved count at 9.
        game.pointerPressed(0, 0);
        assertEquals(9, LevelScreen.nextScreen);
        assertEquals("the level starts again whole", 10, world().getBodyCount());
        assertEquals("9", SaveData.loadValue("levelun"));
    }

    @Test
    public void theSelectKeyTakesOutTheBodyUnderTheCursor() throws Exception {
        start();
        game.handleMenuSelect(0);
        Field touched = MainCanvas.class.getDeclaredField("showBackButton");
        touched.setAccessible(true);
        // With showBackButton false, the next paint and the select key act on the body under the
        // cursor, here body 0.
        touched.set(null, Boolean.FALSE);
        game.paint(Image.createImage(240, 320).getGraphics());
        game.keyPressed(-5);
        assertNull("the plank under the cursor is gone", world().getBody(0));
    }

    @Test
    public void playAfterTheFirstTimeOpensTheNextLevelDirectly() throws Exception {
        start();
        LevelScreen.nextScreen = 3;
        EminiMidlet.midlet.callGameCanvas(LevelScreen.nextScreen, 6);
        assertEquals(6, game.mode);
        assertEquals("level 3", 12, world().getBodyCount());
    }

    @Test
    public void everyWorldRestsWithoutPassingOrFailing() throws Exception {
        SaveData.saveValue("levelun", "25");
        start();
        for (int i = 0; i < LevelScreen.levelFiles.length; i++) {
            // Each level must run 300 ticks with no result before any body is touched.
            game.handleMenuSelect(i);
            assertEquals(LevelScreen.levelFiles[i], 0, play(300));
        }
        // The main menu's world is left in WorldStore.world; its five entry bodies must keep their
        // hit indices 0 to 4 and settle above y 160.
        EminiMidlet.midlet.callMainCanvas();
        BodyList menu = WorldStore.world;
        for (int i = 0; i < 300; i++) {
            menu.step();
        }
        for (int i = 0; i < 5; i++) {
            assertEquals(i, menu.getBodies()[i].getShape().getHitIndex());
            assertTrue(menu.getBodies()[i].getPosition().getY() < 160);
        }
    }

    @Test
    public void aLevelWithTwoRedBodiesPassesWhenBothSupportsGo() throws Exception {
        SaveData.saveValue("levelun", "21");
        start();
        game.handleMenuSelect(20);
        touch(2);
        // Level 21 has two red bodies; taking out only body 2 gives no result.
        assertEquals("one red body still hangs", 0, play(100));
        touch(4);
        assertEquals(1, play(200));
    }
}
