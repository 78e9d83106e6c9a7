package app;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.JadProperties;

/**
 * Sets MicroEmulator up without a window, as org.microemu.app.Headless does, on a 240x320
 * screen with an in-memory record store, and starts the game's MIDlet in it.
 */
public final class Host {

    /**
     * Set up on the first start() and reused by all later ones.
     */
    private static Common emulator;

    /** Starts EminiMidlet with the given IOF property (null leaves it out). */
    public static EminiMidlet start(String iof) throws Exception {
        if (emulator == null) {
            // The emulator runs a MIDlet's own threads in the MIDlet's context; here they inherit it.
            Field contexts = MIDletBridge.class.getDeclaredField("threadMIDletContexts");
            contexts.setAccessible(true);
            contexts.set(null, new InheritableThreadLocal());
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            // Takes the Common that a new Headless holds, as the emulator to configure.
            emulator = (Common) f.get(new Headless());
            // In-memory record store on a resizable 240x320 device, given as command line
            // arguments.
            emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
        // Each start replaces the JAD properties, so an IOF from an earlier start does not carry
        // over.
        Field f = Common.class.getDeclaredField("jad");
        f.setAccessible(true);
        JadProperties jad = new JadProperties();
        jad.getMainAttributes().putValue("MIDlet-Name", "Emini");
        jad.getMainAttributes().putValue("MIDlet-Vendor", "Emini Studio");
        jad.getMainAttributes().putValue("MIDlet-Version", "1.0.0");
        jad.getMainAttributes().putValue("SMID", "1001");
        jad.getMainAttributes().putValue("STATS", "none");
        if (iof != null) {
            jad.getMainAttributes().putValue("IOF", iof);
        }
        f.set(emulator, jad);
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        EminiMidlet m = new EminiMidlet();
        // The ad server is asked on a thread of its own: wait until the splash can be skipped.
        for (int i = 0; i < 200 && !(m.gameCanvas != null && EminiMidlet.display.getCurrent() instanceof SplashCanvas
                && ((SplashCanvas) EminiMidlet.display.getCurrent()).skipEnabled); i++) {
            // At most 200 waits of 10 ms, about two seconds; the MIDlet is returned even if the
            // splash never becomes skippable.
            Thread.sleep(10);
        }
        return m;
    }

    /** Empties the record store, as on a new phone. */
    public static void clearStore() {
        try {
            // Any failure, such as a store that does not exist yet, is ignored.
            RecordStore.deleteRecordStore("SMadsserver");
        } catch (Exception e) {
        }
    }

    /** Reads a field the game keeps private. */
    public static Object get(Object target, String name) throws Exception {
        Class c = target.getClass();
        // Walks up the superclasses; a name found in none ends in a NullPointerException once past
        // Object.
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    public static void set(Object target, String name, Object value) throws Exception {
        // Only the target's own class is searched, unlike get().
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** The screen shown, once the display has switched to one of the given class. */
    public static Displayable shown(Class type) throws InterruptedException {
        // Gives up after about two seconds and returns whatever is shown, so a caller's cast fails
        // rather than hangs.
        for (int i = 0; i < 200 && !type.isInstance(EminiMidlet.display.getCurrent()); i++) {
            Thread.sleep(10);
        }
        return EminiMidlet.display.getCurrent();
    }
}
