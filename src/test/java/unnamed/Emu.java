package unnamed;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** MicroEmulator's MIDP implementation inside the test JVM: start a MIDlet, drive its display, record platform requests. */
public final class Emu {
    /**
     * Every URL the MIDlet passes to platformRequest, in call order; start empties it, so tests
     * only see what the current run asked for.
     */
    public static final Vector requests = new Vector();
    /**
     * Set by the first boot so the emulator context and Common are built only once per JVM; later
     * calls return at once.
     */
    private static boolean booted;

    static synchronized void boot() {
        if (booted) return;
        booted = true;
        // Only set when the JVM was started without a locale, so a value given with -D on the
        // command line wins.
        if (System.getProperty("microedition.locale") == null) System.setProperty("microedition.locale", "en-US"); // as a device sets it
        // NoUiDisplayComponent lets the display run headless; the input method, device display and
        // font manager are the J2SE ones.
        EmulatorContext ctx = new EmulatorContext() {
            private final DisplayComponent dc = new NoUiDisplayComponent();
            private final InputMethod im = new J2SEInputMethod();
            private final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            private final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) { return Emu.class.getResourceAsStream(name); }
            // The URL is only recorded; returning false tells the MIDlet it need not exit for the
            // request to be handled.
            public boolean platformRequest(String url) { requests.addElement(url); return false; }
        };
        Common common = new Common(ctx);
        // --rms memory keeps record stores in memory, so deleteStores in start can empty them
        // between tests; --usesystemclassloader loads the MIDlet classes from the test classpath.
        common.initParams(new java.util.ArrayList(Arrays.asList("--rms", "memory", "--usesystemclassloader")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.initMIDlet(true);
    }

    /** Starts the stand-in server once per JVM unless 127.0.0.1:18080 already answers; clears RMS and requests. */
    public static MIDlet start(Class cls) throws Exception {
        boot();
        server();
        // Record stores hold settings, history and saved screens from earlier tests; deleting them
        // makes each test start as a first run.
        MIDletBridge.getRecordStoreManager().deleteStores();
        requests.removeAllElements();
        // Reflection empties every static Hashtable or Vector field of ResultCache whatever its
        // name; fields of other types are left alone.
        for (java.lang.reflect.Field f : ResultCache.class.getDeclaredFields()) { // the in-memory cache of earlier tests
            f.setAccessible(true);
            if (f.get(null) instanceof java.util.Hashtable) ((java.util.Hashtable) f.get(null)).clear();
            if (f.get(null) instanceof Vector) ((Vector) f.get(null)).removeAllElements();
        }
        return restart(cls);
    }

    /** Starts a new instance of the MIDlet on the storage as it is (the next start after pause or exit). */
    public static MIDlet restart(Class cls) throws Exception {
        // The context is set on this thread before newInstance so the new MIDlet is created within
        // it, and cleared after startApp so a later restart gets a context of its own.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDlet m = (MIDlet) cls.newInstance();
        MIDletBridge.getMIDletAccess(m).startApp();
        MIDletBridge.setThreadMIDletContext(null);
        // startApp may only queue its first setCurrent, so the display queue is drained before a
        // caller reads the current screen.
        settle(m);
        return m;
    }

    private static Process server;

    static synchronized void server() throws Exception {
        // When port 18080 already answers, that server is used and no process is started.
        if (answers()) return;
        if (server == null) {
            // The server's source file is run with the JDK's own java launcher, and its output and
            // errors go together to target/standin-test.log.
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StandInServer.java", "18080")
                    .redirectErrorStream(true).redirectOutput(new java.io.File("target/standin-test.log")).start();
            // The shutdown hook ends the child process when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        }
        // Waits at most 200 × 100 ms = 20 s for the port to open; if it never does, this returns
        // without error and later requests fail instead.
        for (int i = 0; i < 200 && !answers(); i++) Thread.sleep(100);
    }

    private static boolean answers() {
        // A plain TCP connect counts as an answer; the socket is closed at once by
        // try-with-resources.
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", 18080)) { return true; } catch (Exception e) { return false; }
    }

    /** A text page of the stand-in (requests/log, stats/log), one line per element. */
    public static java.util.List<String> log(String name) throws Exception {
        try (InputStream in = new java.net.URL("http://127.0.0.1:18080/" + name + "/log").openStream()) {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            for (int c; (c = in.read()) >= 0; ) b.write(c);
            String t = new String(b.toByteArray(), "UTF-8");
            // The trimmed body is split on newlines into a modifiable list; an empty body gives an
            // empty list rather than a list holding one empty line.
            return new java.util.ArrayList<>(Arrays.asList(t.trim().isEmpty() ? new String[0] : t.trim().split("\n")));
        }
    }

    /** Polls cond for up to 10 s; true when it held. */
    public static boolean await(java.util.function.BooleanSupplier cond) throws Exception { return await(cond, 10000); }

    /** Polls cond for up to ms milliseconds; true when it held. */
    public static boolean await(java.util.function.BooleanSupplier cond, long ms) throws Exception {
        // Polls every 50 ms until the deadline, then checks once more, so a condition that turns
        // true right at the deadline still counts.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) if (cond.getAsBoolean()) return true;
        return cond.getAsBoolean();
    }

    public static DisplayAccess display(MIDlet m) { return MIDletBridge.getMIDletAccess(m).getDisplayAccess(); }

    /** Waits until the display's queue (setCurrent, keys, repaints) has run. */
    public static void settle(MIDlet m) throws Exception {
        CountDownLatch l = new CountDownLatch(1);
        // callSerially runs after every event queued before it, so the latch opening means those
        // events have been handled.
        Display.getDisplay(m).callSerially(l::countDown);
        org.junit.Assert.assertTrue("display queue ran", l.await(10, TimeUnit.SECONDS));
    }

    public static Displayable current(MIDlet m) { return display(m).getCurrent(); }

    /** The command of the current screen whose label or type matches. */
    public static Command command(MIDlet m, String label) {
        // The current UI's commands are searched in order, so the first command with that label is
        // the one returned.
        Vector v = display(m).getCurrentUI().getCommandsUI();
        for (int i = 0; i < v.size(); i++) {
            Command c = ((org.microemu.device.ui.CommandUI) v.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) return c;
        }
        return null;
    }

    /** Fires the current screen's command with that label; false when it has none. */
    public static boolean fire(MIDlet m, String label) throws Exception {
        Command c = command(m, label);
        if (c == null) return false;
        // The command goes to the current displayable, as a soft-key press would deliver it.
        display(m).commandAction(c, current(m));
        settle(m);
        return true;
    }

    public static void key(MIDlet m, int code) throws Exception {
        // A press and then a release, as one key stroke arrives from a device; settle then waits
        // until both have been handled.
        display(m).keyPressed(code);
        display(m).keyReleased(code);
        settle(m);
    }
}
