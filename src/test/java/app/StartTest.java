/*
 * Drives the MIDlet through Host in a headless emulator and checks start-up, the splash, each main
 * menu entry and saved data. Each test begins with newPhone, which starts a new MIDlet and then
 * empties the record store. openMenu reaches the menu by setting the splash's frame count past its
 * delay and pressing a key. printed captures System.out, so a test can see which address the
 * MIDlet asked to open. Host.get and Host.set reach private fields by name, so those names must
 * match the game's classes.
 */
package app;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import unnamed.AppInfo;
import unnamed.Body;
import unnamed.SaveData;

/** Start-up, splash, main menu, help, share, about, exit and saved data, as the MIDlet joins them. */
public class StartTest {

    private Graphics g;

    @Before
    public void newPhone() throws Exception {
        Host.start("Yes");
        // Clearing after the start removes whatever earlier tests saved, because the in-memory
        // store lives as long as the emulator does.
        Host.clearStore();
        // An off-screen image of the emulator's 240x320 size, so canvases can be painted without a
        // window.
        g = Image.createImage(240, 320).getGraphics();
    }

    /** Starts with IOF "Yes" (no ad server here), and opens the menu from the splash. */
    private MainCanvas openMenu() throws Exception {
        EminiMidlet m = Host.start("Yes");
        SplashCanvas splash = (SplashCanvas) Host.shown(SplashCanvas.class);
        // Six frames is past the splash's delay; with two, the splash ignores keys and touches, as
        // splashOpensTheMenuOnlyAfterItsDelay checks.
        Host.set(splash, "frameCount", new Integer(6));
        splash.keyPressed(-5);
        assertSame(m.mainCanvas, Host.shown(MainCanvas.class));
        m.mainCanvas.paint(g);
        return m.mainCanvas;
    }

    private int state(MainCanvas c) throws Exception {
        return ((Integer) Host.get(c, "state")).intValue();
    }

    /**
     * Restores the old System.out in finally even when r throws; the MIDlet's address requests
     * show up in the captured text as openUrl lines.
     */
    private String printed(Runnable r) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            r.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void startUpTakesThePathOfTheAdsFlag() throws Exception {
        Host.start("Yes");
        SplashCanvas splash = (SplashCanvas) Host.shown(SplashCanvas.class);
        assertTrue("no ad server: the splash waits for a key", splash.skipEnabled);
        assertEquals("Version 1.0.0", AppInfo.version);
        assertEquals("Emini Studio", AppInfo.vendor);
        assertEquals(1001, AppInfo.smIdValue);
        // With IOF Yes nothing has been stored under CheckADD, so loadValue answers the empty
        // string.
        assertEquals("", SaveData.loadValue("CheckADD"));
        assertNotNull("without IOF start-up goes on as with Yes", Host.start(null).mainCanvas);

        // IOF No takes the ads start flow, which must store Yes under CheckADD and set adsFlag.
        Host.start("No");
        assertTrue("the ads start flow hands back a skippable splash", ((SplashCanvas) Host.shown(SplashCanvas.class)).skipEnabled);
        assertEquals("Yes", SaveData.loadValue("CheckADD"));
        assertEquals("Yes", EminiMidlet.adsFlag);

        // The store is not cleared between these starts, so the saved Yes still chooses the ads
        // flow even though IOF is Yes again.
        Host.start("Yes");
        assertEquals("the saved flag keeps the ads flow", "Yes", EminiMidlet.adsFlag);
        assertTrue(((SplashCanvas) Host.shown(SplashCanvas.class)).skipEnabled);
    }

    @Test
    public void theSplashShowsWhileTheAdServerIsSlow() throws Exception {
        // A proxy on this machine that takes the ad server's request and gives no answer until it closes
        final ServerSocket proxy = new ServerSocket(0);
        // Routing HTTP through the silent proxy keeps the ad request hanging, so skip stays
        // disabled while it waits.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + proxy.getLocalPort());
        // Closes the proxy after five seconds as a fallback, so a hanging request cannot stall the
        // test indefinitely.
        Timer closer = new Timer();
        closer.schedule(new TimerTask() {
            public void run() {
                try {
                    proxy.close();
                } catch (Exception e) {
                }
            }
        }, 5000);
        try {
            Host.start("Yes");
            SplashCanvas splash = (SplashCanvas) Host.shown(SplashCanvas.class);
            assertFalse("still asking the ad server", splash.skipEnabled);
            // Closing the proxy makes the request fail; the loop then waits up to 500 times 10 ms
            // for the splash to allow skipping.
            proxy.close();
            for (int i = 0; i < 500 && !splash.skipEnabled; i++) {
                Thread.sleep(10);
            }
            assertTrue("no answer: the splash waits for a key", splash.skipEnabled);
        } finally {
            closer.cancel();
            proxy.close();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void splashOpensTheMenuOnlyAfterItsDelay() throws Exception {
        EminiMidlet m = Host.start("Yes");
        SplashCanvas splash = (SplashCanvas) Host.shown(SplashCanvas.class);
        // Two frames is still inside the delay, so neither the key nor the touch may leave the
        // splash.
        Host.set(splash, "frameCount", new Integer(2));
        splash.keyPressed(-5);
        splash.pointerPressed(10, 10);
        // Gives any wrongly started switch time to happen before checking that the splash is still
        // shown.
        Thread.sleep(100);
        assertSame(splash, Host.shown(SplashCanvas.class));
        Host.set(splash, "frameCount", new Integer(6));
        splash.pointerPressed(10, 10);
        assertSame(m.mainCanvas, Host.shown(MainCanvas.class));
        // showBackButton is expected to be true once the menu has been opened by a touch.
        assertTrue(MainCanvas.showBackButton);
    }

    @Test
    public void menuKeysMoveTheSelectionWithinItsFiveEntries() throws Exception {
        MainCanvas c = openMenu();
        MenuCanvas menu = (MenuCanvas) Host.get(c, "menu");
        assertEquals(5, menu.getBodyCount());
        // handleKeyAction answers the selection: -1 at entry 0 stays at 0, -2 and -4 each move
        // forward one entry, and -3 moves back one.
        assertEquals(0, menu.handleKeyAction(-1));
        assertEquals(1, menu.handleKeyAction(-2));
        assertEquals(2, menu.handleKeyAction(-4));
        assertEquals(1, menu.handleKeyAction(-3));
        // Six more forward moves from entry 1 stop at the last entry, 4, and key 0 leaves the
        // selection unchanged.
        for (int i = 0; i < 6; i++) {
            menu.handleKeyAction(-2);
        }
        assertEquals(4, menu.handleKeyAction(0));
    }

    @Test
    public void helpShowsAfterTheAdStepAndBackReturns() throws Exception {
        MainCanvas c = openMenu();
        c.keyPressed(-2);
        // Entry 1 goes first to state 4; the next paint moves it on to state 1, the help, and -7
        // returns to state 0.
        c.keyPressed(-5);
        assertEquals("the full-screen ad step", 4, state(c));
        c.paint(g);
        assertEquals(1, state(c));
        c.keyPressed(-7);
        assertEquals(0, state(c));
    }

    @Test
    public void theHelpTextEndsALineAtEachMarker() throws Exception {
        TextWrapper w = new TextWrapper();
        // The width of "aaa bbb" in small monospace lets exactly that pair share one line.
        w.maxWidth = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("aaa bbb");
        // "!" ends a line; a trailing "!" adds no empty line, and empty text yields no lines at
        // all.
        w.wrapText("x ! aaa bbb");
        assertArrayEquals(new String[] {"x", "aaa bbb"}, (String[]) Host.get(w, "lines"));
        w.wrapText("a ! bb c");
        assertArrayEquals(new String[] {"a", "bb c"}, (String[]) Host.get(w, "lines"));
        w.wrapText("one two !");
        assertArrayEquals(new String[] {"one two"}, (String[]) Host.get(w, "lines"));
        w.wrapText("");
        assertEquals(0, ((String[]) Host.get(w, "lines")).length);
    }

    @Test
    public void touchOpensTheTouchedEntryAndKicksItsBody() throws Exception {
        MainCanvas c = openMenu();
        MenuCanvas menu = (MenuCanvas) Host.get(c, "menu");
        Body about = null;
        for (int i = 0; i < menu.getBodyCount(); i++) {
            // The body with hit index 3 is the About entry, which later opens state 3.
            if (menu.getBodies()[i].getShape().getHitIndex() == 3) {
                about = menu.getBodies()[i];
            }
        }
        // Body positions are in whole pixels once getX drops the 12 fraction bits; adding the
        // canvas offsets turns them into screen coordinates.
        int x = about.getPosition().getX() + MainCanvas.offsetX;
        int y = about.getPosition().getY() + MainCanvas.offsetY;
        assertEquals(3, menu.findItemAt(x, y));
        // findItemAt both answers the entry and gives its body an upward velocity, so that check
        // comes after the call.
        assertTrue("kicked upwards", about.velocity.y < 0);
        c.pointerPressed(x, y);
        c.paint(g);
        assertEquals(3, state(c));
    }

    @Test
    public void shareOpensTheShareAddress() throws Exception {
        final MainCanvas c = openMenu();
        // Two moves down select entry 2, whose select must print an openUrl line for the share
        // address.
        c.keyPressed(-2);
        c.keyPressed(-2);
        String out = printed(new Runnable() {
            public void run() {
                c.keyPressed(-5);
            }
        });
        assertTrue(out, out.indexOf("openUrl https://www.facebook.com/sharer/") >= 0);
    }

    @Test
    public void aboutTogglesThePrivacyButtonThatOpensThePolicy() throws Exception {
        final MainCanvas c = openMenu();
        for (int i = 0; i < 3; i++) {
            c.keyPressed(-2);
        }
        c.keyPressed(-5);
        c.paint(g);
        assertEquals(3, state(c));
        // In About, -1 selects the privacy button and -2 deselects it; selecting it again and
        // pressing -5 opens the policy address.
        c.keyPressed(-1);
        assertEquals(Boolean.TRUE, Host.get(c, "privacySelected"));
        c.keyPressed(-2);
        assertEquals(Boolean.FALSE, Host.get(c, "privacySelected"));
        c.keyPressed(-1);
        String out = printed(new Runnable() {
            public void run() {
                c.keyPressed(-5);
            }
        });
        assertTrue(out, out.indexOf("openUrl " + AppStrings.privacyPolicyUrl) >= 0);
        c.keyPressed(-7);
        assertEquals(0, state(c));
    }

    @Test
    public void exitEndsTheMidletWithAndWithoutTheAdsFlag() throws Exception {
        MainCanvas c = openMenu();
        // Four moves down select entry 4, Exit, which must mark the MIDlet destroyed.
        for (int i = 0; i < 4; i++) {
            c.keyPressed(-2);
        }
        c.keyPressed(-5);
        assertEquals(Boolean.TRUE, Host.get(EminiMidlet.midlet, "destroyed"));

        // midpStop of a MIDlet started with the ads flag must end it the same way.
        EminiMidlet m = Host.start("No");
        m.midpStop();
        assertEquals(Boolean.TRUE, Host.get(m, "destroyed"));
    }

    @Test
    public void savedValuesSurviveARestart() throws Exception {
        SaveData.saveValue("levelun", "3");
        // The second save replaces the first, so only 4 comes back.
        SaveData.saveValue("levelun", "4");
        Host.start("Yes");
        assertEquals("4", SaveData.loadValue("levelun"));
        assertEquals(4, LevelSelectionScreen.loadUnlockedCount());
        Host.clearStore();
        // With nothing saved, the unlocked count defaults to 1.
        assertEquals(1, LevelSelectionScreen.loadUnlockedCount());
    }
}
