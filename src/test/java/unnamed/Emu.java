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
    public static final Vector requests = new Vector();
    private static boolean booted;

    static synchronized void boot() {
        if (booted) return;
        booted = true;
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
            public boolean platformRequest(String url) { requests.addElement(url); return false; }
        };
        Common common = new Common(ctx);
        common.initParams(new java.util.ArrayList(Arrays.asList("--rms", "memory", "--usesystemclassloader")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.initMIDlet(true);
    }

    public static MIDlet start(Class cls) throws Exception {
        boot();
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDlet m = (MIDlet) cls.newInstance();
        MIDletBridge.getMIDletAccess(m).startApp();
        MIDletBridge.setThreadMIDletContext(null);
        settle(m);
        return m;
    }

    public static DisplayAccess display(MIDlet m) { return MIDletBridge.getMIDletAccess(m).getDisplayAccess(); }

    /** Waits until the display's queue (setCurrent, keys, repaints) has run. */
    public static void settle(MIDlet m) throws Exception {
        CountDownLatch l = new CountDownLatch(1);
        Display.getDisplay(m).callSerially(l::countDown);
        l.await(10, TimeUnit.SECONDS);
    }

    public static Displayable current(MIDlet m) { return display(m).getCurrent(); }

    /** The command of the current screen whose label or type matches. */
    public static Command command(MIDlet m, String label) {
        Vector v = display(m).getCurrentUI().getCommandsUI();
        for (int i = 0; i < v.size(); i++) {
            Command c = ((org.microemu.device.ui.CommandUI) v.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) return c;
        }
        return null;
    }
}
