/*
 * Shows the startup splash and, once allowed, waits for a key or tap before going to the menu. A
 * CanvasRepaintTask is scheduled every 1000 ms, and each paint counts a frame. The first two
 * frames show the main image and later frames show the splash. Once frameCount exceeds
 * delayFrames, a prompt appears if skipEnabled is true. EminiMidlet may set skipEnabled from its
 * background thread; until then, a valid press cancels nothing and stays on this screen.
 */
package app;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import smapps.AdView;

import unnamed.Server;

final public class SplashCanvas extends Canvas {

    private Timer timer;
    private Image splashImage, mainImage;
    private EminiMidlet midlet;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int frameCount = 0;
    /**
     * Set at construction, or later by EminiMidlet's thread when the ad check ends with ads off.
     */
    public boolean skipEnabled = false;
    private int height, width;
    /**
     * Input is accepted only once frameCount exceeds this value.
     */
    private int delayFrames = 5;

    public SplashCanvas(EminiMidlet mid, boolean skip) {
        setFullScreenMode(
                true);
        skipEnabled = skip;
        midlet = mid;
        height = getHeight();
        width = getWidth();
        try {
            splashImage = Image.createImage("/res/splash/Splash.png");
            mainImage = Image.createImage("/res/splash/main.png");
            // A 240 by 320 screen uses the splash as loaded; any other size scales it to the full
            // screen.
            if (height != 320 || width != 240) {
                System.out.println("scale image");
                splashImage = Server.scaleImage(splashImage, width, height);
            }
        } catch (Exception e) {
        }
        // A load failure is swallowed, and paint then skips any image left null.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new CanvasRepaintTask(this), 0, 1000);
        }
    }

    /**
     * Cancelling here stops further repaint tasks before the menu takes over the display.
     */
    private void stopTimer() {
        System.out.println("call logo");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public final void paint(Graphics g) {
        g.setFont(font);
        frameCount++;

        g.setColor(0x808080);
        g.fillRect(0, 0, width, height);
        if (splashImage != null && frameCount > 2) {
            g.drawImage(splashImage, width / 2, 0, Graphics.TOP | Graphics.HCENTER);
        }
        if (frameCount <= 2) {
            if (mainImage != null) {
                g.drawImage(mainImage, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
        }

        if (skipEnabled && frameCount > delayFrames) {
            // Screens wider than 128 get the longer touch prompt in a bar one font height plus 20
            // tall. Narrower screens get a shorter prompt in a smaller bar.
            if (width > 128) {
                g.setColor(0);
                g.fillRect(0, height - (font.getHeight() + 20), width, font.getHeight() + 20);
                g.setColor(0xffffff);
                g.drawString("Press Any Key/Touch Screen", width / 2, height - (font.getHeight() + 10), Graphics.TOP | Graphics.HCENTER);
            } else {
                g.setColor(0);
                g.fillRect(0, height - (font.getHeight() + 5), width, font.getHeight() + 5);
                g.setColor(0xffffff);
                g.drawString("Press Any Key", width / 2, height - (font.getHeight() + 8), Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    protected final void pointerPressed(int x, int y) {
        if (frameCount > delayFrames) {
            // A late enough tap turns on touch mode and the back button even before skipping is
            // allowed.
            MainCanvas.showBackButton = true;
            AdView.setTouchMode(true);
            if (skipEnabled) {
                stopTimer();
                midlet.callMainCanvas();
            }
        }
    }

    protected final void keyPressed(int key) {
        if (frameCount > delayFrames) {
            if (skipEnabled) {
                stopTimer();
                midlet.callMainCanvas();
            }
        }
    }
}
