/*
 * Starts the application, decides whether ads run, and routes between the splash, menu and game
 * screens. The constructor copies application properties into AppInfo and then checks a persisted
 * flag. If the flag is saved as "Yes", it builds the canvases and starts the ad manager at once.
 * Otherwise it shows a splash that cannot yet be skipped while a background thread asks the ad
 * server; the thread then either starts ads or only enables skipping. SplashCanvas then calls
 * callMainCanvas, and the menu calls callGameCanvas and midpStop. The static display and midlet
 * fields let other screens reach this instance.
 */
package app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import smapps.AdsManager;
import smapps.AppFlowListener;

import unnamed.AppInfo;
import unnamed.BinaryReader;
import unnamed.LevelScreen;
import unnamed.SaveData;
import unnamed.BodyList;
import unnamed.GameState;
import unnamed.WorldStore;

public class EminiMidlet extends MIDlet implements AppFlowListener {

    public static Display display;
    public MainCanvas mainCanvas;
    public static EminiMidlet midlet;
    private String storeUrl = "http://store.ovi.com/publisher/Example%20Publisher";
    public static String adsOnValue = "Yes";
    private String adsFlagKey = "CheckADD";
    public static String adsFlag = "";
    private boolean adEnabledFromServer = false;
    private AdsManager adsHelper;
    public static int callBackJuggar = -1;

    /**
     * Returns true when the platform property contains "501" anywhere in it, and false when the
     * property is null.
     */
    public static boolean isNokiaAsha501() {
        boolean isASHA5_01 = false;

        String s = System.getProperty("microedition.platform");

        if (s != null) {
            if (s.indexOf("501") != -1) {
                isASHA5_01 = true;
            }
        }
        return isASHA5_01;
    }

    public EminiMidlet() {

        display = Display.getDisplay(this);
        try {
            AppInfo.version = "Version " + getAppProperty("MIDlet-Version");
            AppInfo.vendor = getAppProperty("MIDlet-Vendor");
            AppInfo.appName = getAppProperty("MIDlet-Name");
            AppInfo.smId = getAppProperty("SMID");
            AppInfo.stats = getAppProperty("STATS");
            AppInfo.iofFlag = getAppProperty("IOF");

            // The parse runs last, so if SMID is missing or not numeric, only smIdValue keeps its
            // default; the fields read before it stay set and the exception is swallowed.
            AppInfo.smIdValue = Integer.parseInt(AppInfo.smId);
        } catch (Exception e) {
        }
        midlet = this;
        try {
            // An absent IOF property counts as not "No".
            if ("No".equalsIgnoreCase(AppInfo.iofFlag)) {
                // With IOF equal to "No", the ads flag is forced on and persisted, so the load
                // just below returns "Yes".
                adsFlag = adsOnValue;
                SaveData.saveValue(adsFlagKey, adsOnValue);
            }
            // Only the persisted value decides the path. Once "Yes" has been saved, later launches
            // skip the server query entirely.
            adsFlag = SaveData.loadValue(adsFlagKey);
            if (adsFlag.equalsIgnoreCase(adsOnValue)) {
                mainCanvas = new MainCanvas();
                createGameCanvas();
                startAdsFlow();
                return;
            }
            // The splash is shown before the network call, which runs on a thread of its own so
            // that the constructor returns and the splash shows while fetchAdsEnabled blocks.
            final SplashCanvas splash = new SplashCanvas(this, false);
            display.setCurrent(splash);
            new Thread() {
                public void run() {
                    String ads_Enabled = "";
                    try {
                        ads_Enabled = AdsChecker.getInstance().fetchAdsEnabled();
                    } catch (Exception e) {
                    }
                    // A missing header and a failed request both end up empty here, which counts
                    // as ads off.
                    if (ads_Enabled == null) {
                        ads_Enabled = "";
                    }
                    if (ads_Enabled.equalsIgnoreCase(adsOnValue)) {
                        adEnabledFromServer = true;
                        adsFlag = adsOnValue;
                        SaveData.saveValue(adsFlagKey, adsOnValue);
                        mainCanvas = new MainCanvas();
                        createGameCanvas();
                        startAdsFlow();
                        return;
                    }
                    // Ads off: the canvases are built but no ad flow starts. Setting skipEnabled
                    // lets the waiting splash accept input and move on to the menu.
                    mainCanvas = new MainCanvas();
                    createGameCanvas();
                    splash.skipEnabled = true;
                }
            }.start();
        } catch (Exception e) {
        }
    }

    public void startApp() {
    }

    /**
     * midpStop and ExisMainApp both end the application through this method.
     */
    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    protected void pauseApp() {
    }
    /**
     * Stays true until the first callGameCanvas. That first call shows the game canvas in mode 7
     * without loading a level.
     */
    private boolean firstRun = true;
    GameState gameCanvas;

    private void createGameCanvas() {
        gameCanvas = new GameState();
    }

    public void openUrl(String url) {
        System.out.println("openUrl " + url);
        // An empty or non-http URL falls back to the store URL. url must not be null, because
        // length() is called on it.
        if (url.length() == 0 || !url.startsWith("http")) {
            url = storeUrl;
        }
        try {
            System.out.println("openUrl " + url);
            // Any failure from platformRequest is swallowed, so the caller keeps running.
            platformRequest(url);
        } catch (Exception e) {
        }
    }

    public void callMainCanvas() {
        // Loads the menu world from this fixed path into WorldStore.world and shows it on
        // mainCanvas. mainCanvas must already have been built on one of the constructor's paths.
        String file = "/WorldDesign" + "/" + "menu" + ".phy";

        WorldStore.world = new BodyList();
        WorldStore.world.setup(5);
        BinaryReader fileParser = new BinaryReader(file);
        WorldStore.world = new MenuCanvas(BodyList.load(fileParser));
        System.out.print("loding down");
        // This second MenuCanvas wraps the first, and it is the one MainCanvas paints and
        // hit-tests.
        MenuCanvas menu = new MenuCanvas(WorldStore.world);
        mainCanvas.setMenu(menu);
        display.setCurrent(mainCanvas);
    }

    public void callGameCanvas(int index, int gameMode) {
        if (firstRun) {
            gameCanvas.mode = 7;
            display.setCurrent(gameCanvas);
        } else {
            gameCanvas.mode = gameMode;
            // index is one-based: index 1 loads levelFiles[0]. An index of 0, or one past the
            // array's end, throws.
            String file = LevelScreen.levelFiles[index - 1];
            WorldStore.world = new BodyList();
            WorldStore.world.setup(5);
            BinaryReader fileParser = new BinaryReader(file);
            WorldStore.world = new MarkSelector(BodyList.load(fileParser));
            System.out.print("loding down");
            MarkSelector menu = new MarkSelector(WorldStore.world);
            gameCanvas.setLevel(menu);
            display.setCurrent(gameCanvas);
        }
        firstRun = false;
    }

    public void midpStop() {
        // Without ads the app exits at once. With ads, a new AdsManager runs its stop flow
        // instead.
        if (!adsFlag.equalsIgnoreCase(adsOnValue)) {
            destroyApp(true);
            return;
        }
        adsHelper = new AdsManager(this, AppInfo.smIdValue, AppInfo.stats, this);
        adsHelper.onAppStop();
    }

    private void startAdsFlow() {
        adsHelper = new AdsManager(this, AppInfo.smIdValue, AppInfo.stats, this);
        adsHelper.onAppStart();
    }

    public void startMainApp() {
        // Both branches show a skippable SplashCanvas, and input on it then leads to
        // callMainCanvas.
        if (adsFlag.equalsIgnoreCase(adsOnValue) && !adEnabledFromServer) {
            SplashCanvas splash = new SplashCanvas(this, true);
            display.setCurrent(splash);
        } else {
            SplashCanvas splash = new SplashCanvas(this, true);
            display.setCurrent(splash);
        }
    }

    public void ExisMainApp() {
        destroyApp(true);
    }
}
