/*
 * Draws and drives the main menu screen, along with its help, about and full-screen ad states, and
 * passes input on to the ad view. The integer state selects what paint draws: 0 is the menu, 1
 * help, 3 about with a privacy-policy link, and 4 a full-screen ad. Choosing help or about first
 * enters state 4 and keeps the target in pendingState; resumeState restores it once the ad view
 * reports that nothing was shown. The constructor schedules an EngineUpdateTask every 100 ms. The
 * static offsets shift the menu, which is laid out for 128 by 160, toward the centre of larger
 * screens.
 */
package app;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import smapps.AdView;
import smapps.AdViewListener;

import unnamed.AppInfo;
import unnamed.Server;
import unnamed.LevelScreen;

final public class MainCanvas extends Canvas implements AdViewListener {

    private MenuCanvas menu;
    private Timer timer;
    private int screenWidth, screenHeight;
    private Image backgroundImage, privacyImage, privacySelectedImage, backImage, splashImage, helpImage;
    private int privacyY = 0;
    /**
     * 0 is the menu, 1 help, 3 about and 4 the full-screen ad; every value other than 0 shows the
     * back button once touch has been seen.
     */
    private int state = 0;
    public AdView adsView;
    private TextWrapper textWrapper;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private boolean privacySelected = false;
    /**
     * The screen to show after the full-screen ad. It is -1 until help or about is chosen.
     */
    private int pendingState = -1;
    /**
     * Static, so that MenuCanvas.findItemAt can shift its hit tests by the same amount paint
     * translates the menu.
     */
    public static int offsetX, offsetY;
    static boolean showBackButton = false;

    public MainCanvas() {
        try {
            setFullScreenMode(true);
            screenHeight = getHeight();
            screenWidth = getWidth();
            // For example, a width of 240 gives offsetX = (240 - 128) / 2 = 56.
            if (screenWidth > 128) {
                offsetX = (screenWidth - 128) / 2;
            }

            // This is set only when the width exceeds 160, and it uses the height: a 240 by 320
            // screen gives (320 - 160) / 2 = 80, while a 160-wide screen keeps 0.
            if (screenWidth > 160) {
                offsetY = (screenHeight - 160) / 2;
            }
            adsView = AdView.create(EminiMidlet.midlet, screenWidth, screenHeight, this, this, EminiMidlet.adsFlag);
            adsView.setActive(false);
            adsView.setTextColor(0xffffff);
            textWrapper = new TextWrapper();
            int wrapWidth = Server.percent(screenWidth, 96);
            // leave room for borders, scroll step and margin
            textWrapper.maxWidth = wrapWidth - 2 * textWrapper.borderWidth - 2 * textWrapper.scrollStep - textWrapper.margin;
            textWrapper.wrapText(AppStrings.hintText);
            helpImage = Image.createImage("/res/game/gameHelp.png");
            backImage = Image.createImage("/res/game/back.png");
            backgroundImage = Image.createImage("/res/game/background.png");
            splashImage = Image.createImage("/res/splash/Splash.png");
            splashImage = Server.scaleImage(splashImage, screenWidth, screenHeight);
            privacyImage = Image.createImage("/res/menu/privacyPolicy.png");
            privacySelectedImage = Image.createImage("/res/menu/privacyPolicy_sel.png");
            // timer is always null in a new instance, so each MainCanvas starts its own 100 ms
            // task.
            if (timer == null) {
                timer = new Timer();
                timer.schedule(new EngineUpdateTask(this), 0, 100);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected final void paint(Graphics g) {
        // The ad view is bound to this canvas again on every paint.
        adsView.setCanvas(this);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        // On the menu, the splash is drawn again over the background. The menu is then painted in
        // translated coordinates, and the translation is undone so that the banner and back button
        // use screen coordinates.
        if (state == 0) {
            g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            g.translate(offsetX, offsetY);
            menu.paintItems(g);
            g.translate(-offsetX, -offsetY);
        } else if (state == 1) {
            g.drawImage(helpImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        } else if (state == 3) {
            g.setColor(0xffffff);
            if (privacyImage != null) {
                // The block's top sits two font heights plus the image height above the centre.
                // For example, a font height of 12 and an image height of 30 give sY = height / 2
                // - 54.
                int sY = screenHeight / 2 - ((font.getHeight() << 1) + privacyImage.getHeight());
                g.drawString(AppInfo.appName, screenWidth / 2, sY, Graphics.TOP | Graphics.HCENTER);
                g.drawString(AppInfo.version, screenWidth / 2, sY + font.getHeight() + 5, Graphics.TOP | Graphics.HCENTER);
                g.drawString("Developed By", screenWidth / 2, sY + 2 * (font.getHeight() + 5), Graphics.TOP | Graphics.HCENTER);
                g.drawString(AppInfo.vendor, screenWidth / 2, sY + 3 * (font.getHeight() + 5), Graphics.TOP | Graphics.HCENTER);
                // Recorded for pointerPressed's hit test, so tapping the link only works after
                // this state has been painted once.
                privacyY = sY + 4 * (font.getHeight() + 5);
                if (!privacySelected) {
                    g.drawImage(privacyImage, screenWidth / 2, sY + 4 * (font.getHeight() + 5), Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawImage(privacySelectedImage, screenWidth / 2, sY + 4 * (font.getHeight() + 5), Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                int sY = screenHeight / 2 - (font.getHeight() << 1);
                g.drawString(AppInfo.appName, screenWidth / 2, sY, Graphics.TOP | Graphics.HCENTER);
                g.drawString(AppInfo.version, screenWidth / 2, sY + font.getHeight() + 5, Graphics.TOP | Graphics.HCENTER);
                g.drawString("Developed By", screenWidth / 2, sY + 2 * (font.getHeight() + 5), Graphics.TOP | Graphics.HCENTER);
                g.drawString(AppInfo.vendor, screenWidth / 2, sY + 3 * (font.getHeight() + 5), Graphics.TOP | Graphics.HCENTER);

            }
        } else if (state == 4) {
            // Once the ad view reports that it showed nothing, resumeState switches to the pending
            // screen during this same paint, and that screen appears on the next repaint.
            adsView.setFullScreen(true);
            boolean isAdsShown = adsView.paintFullScreen(g);
            if (!isAdsShown) {
                resumeState();
            }
        }

        // The banner is drawn at the top left in every state except the full-screen ad.
        if (state != 4) {
            adsView.setFullScreen(false);
            adsView.paintBanner(g, 0, 0);
        }
        // showBackButton is set by a tap on the splash, and the button is never drawn on the menu.
        if (showBackButton && state!=0) {
            g.drawImage(backImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    final void setMenu(MenuCanvas m) {
        menu = m;
    }

    protected final void keyPressed(int key) {
        if (state == 0) {
            // The menu handles navigation first. On key -5 a selection runs only when the ad view
            // has no focused item (-1); otherwise the key goes to the ad.
            int index = menu.handleKeyAction(key);
            System.out.println(" index " + index);
            switch (key) {
                case -5:
                    System.out.println(" index " + index);
                    int focusedItem = adsView.getFocusedItem();
                    if (focusedItem == -1) {
                        handleMenuSelect(index);
                    }
                    break;

            }
        } else {
            switch (key) {
                // Returns to the menu from any sub-screen, then drops to the shared forwarding at
                // the end of the method.
                case -7:
                    if (state != 0) {
                        state = 0;
                    }
                    adsView.setFocus(false, false);
                    break;

                case -1:
                    adsView.setFocus(true, false);
                    // On the about screen the privacy link is the only selectable item, so keys -1
                    // and -2 both toggle its highlight. -1 hands focus to the ad view and -2 takes
                    // it away.
                    if (state == 3) {
                        if (privacySelected) {
                            privacySelected = false;
                        } else {
                            privacySelected = true;
                        }
                    }
                    adsView.keyPressed(key);
                    refresh();
                    return;

                case -2:
                    adsView.setFocus(false, false);
                    if (state == 3) {
                        if (privacySelected) {
                            privacySelected = false;
                        } else {
                            privacySelected = true;
                        }
                    }
                    adsView.keyPressed(key);
                    refresh();
                    return;

                case -5:
                    // Opens the privacy policy only when its link is highlighted on the about
                    // screen.
                    if (state == 3 && privacySelected) {
                        EminiMidlet.midlet.openUrl(AppStrings.privacyPolicyUrl);
                    }
                    adsView.keyPressed(key);
                    refresh();
                    return;
            }
        }
        adsView.keyPressed(key);
        refresh();
    }

    /**
     * Indices 1 and 3 go through the full-screen ad state before their screens appear. Index 0
     * starts the game at LevelScreen.nextScreen in mode 6, 2 opens a share link, and 4 exits
     * through midpStop. A miss (-1) does nothing.
     */
    private void handleMenuSelect(int index) {
        if (index == 0) {
            System.out.println("start game");
            EminiMidlet.midlet.callGameCanvas(LevelScreen.nextScreen,6);
        } else if (index == 1) {
            pendingState = 1;
            state = 4;
            System.out.println("start help");
        } else if (index == 2) {
            System.out.println("start share");
            EminiMidlet.midlet.openUrl("https://www.facebook.com/sharer/sharer.php?u=http%3A%2F%2Fstore.ovi.com%2Fcontent%2F390121%3FclickSource%3Dpublisher+channel&channel&pos=12&t=Title");
        } else if (index == 3) {
            pendingState = 3;
            state = 4;
            System.out.println("start about");
        } else if (index == 4) {
            EminiMidlet.midlet.midpStop();
        }
    }

    protected final void pointerPressed(int x, int y) {
        // A menu tap runs the selection first. The back-button corner is then checked in every
        // state; on the menu it sends -7, which is only passed on to the ad view there.
        if (state == 0) {
            int index = menu.findItemAt(x, y);
            handleMenuSelect(index);
        }
        if (x > screenWidth - backImage.getWidth() && y > screenHeight - backImage.getHeight()) {
            System.out.println(" Touch On Back Button ");
            keyPressed(-7);
            repaint();
            return;
        }
        if (state == 3) {
            if (privacyImage != null) {
                // The hit box is the image's width centred on the screen and its height downward
                // from privacyY, matching where paint drew it.
                if (x > screenWidth / 2 - privacyImage.getWidth() / 2 && x < screenWidth / 2 + privacyImage.getWidth() / 2 && y > privacyY && y < privacyY + privacyImage.getHeight()) {
                    EminiMidlet.midlet.openUrl(AppStrings.privacyPolicyUrl);
                }
            }
        }

        adsView.pointerPressed(x, y);
        refresh();
    }

    final void refresh() {
        // The menu world is stepped only while the menu is showing; repaint always follows.
        if (state == 0 && menu != null) {
            menu.step();
        }
        repaint();
    }

    /**
     * Called from paint when the full-screen ad shows nothing.
     */
    public final void resumeState() {
        state = pendingState;
    }

    public final void notSupported() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
