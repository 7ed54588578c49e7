package actionengine;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.*;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs a MIDlet headless in MicroEmulator as org.microemu.app.Headless does: its classes are loaded and
 * rewritten by MicroEmulator's MIDletClassLoader (so its statics are reached only by reflection, here);
 * each start() gets an empty in-memory record store. One MIDlet at a time per JVM: stop() it first.
 */
public final class GameHarness {
    /**
     * STAR, POUND and NUM0 are the character codes of '*', '#' and '0'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, STAR = 42, POUND = 35, NUM0 = 48;
    public static long timeoutMs = 10000;
    /**
     * Volatile because the repaint listener increments it on the emulator's thread while the test
     * thread reads it.
     */
    private static volatile int frames;
    // One context per JVM: MicroEmulator makes its device once (DeviceFactory) and binds it to the first.
    private static final NoUiDisplayComponent SCREEN = new NoUiDisplayComponent();
    private static final EmulatorContext CTX = new EmulatorContext() {
        final InputMethod input = new J2SEInputMethod();
        final DeviceDisplay display = new J2SEDeviceDisplay(this);
        final FontManager fonts = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return SCREEN; }
        public InputMethod getDeviceInputMethod() { return input; }
        public DeviceDisplay getDeviceDisplay() { return display; }
        public FontManager getDeviceFontManager() { return fonts; }
        public java.io.InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) { return false; }
    };
    static { SCREEN.addDisplayRepaintListener(img -> frames++); } // each repaint = one paint() of the canvas

    public final MIDlet midlet;
    public final ClassLoader loader;
    public final RecordStoreManager rms;
    private final String midletClass;

    /** Starts midletClass on a fresh, empty record store; returns once startApp ran and a screen is shown. */
    public static GameHarness start(String midletClass) {
        return new GameHarness(midletClass, new MemoryRecordStoreManager());
    }

    private GameHarness(String midletClass, RecordStoreManager rms) {
        org.microemu.cldc.sms.Connection.reset(); // each run starts with an unpaid SMS carrier
        this.midletClass = midletClass;
        this.rms = rms;
        Common emulator = new Common(CTX);
        emulator.initParams(new ArrayList<>(Arrays.asList("--resizableDevice", "240", "320", midletClass)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        emulator.setRecordStoreManager(rms);
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // A null MIDlet, or a MIDlet of another class, means the start failed.
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MIDlet " + midletClass + " did not start");
        }
        loader = midlet.getClass().getClassLoader();
        waitUntil(() -> display() != null && current() != null); // setCurrent is applied on the event thread
    }

    /** destroyApp(true), MicroEmulator's teardown, then ends MIDlet threads that ignore its interrupt. */
    @SuppressWarnings("deprecation")
    public void stop() {
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Throwable ignored) {
        }
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // The calling thread is skipped, so a stop() made from a MIDlet thread does not end
            // itself.
            if (t instanceof MIDletThread && t != Thread.currentThread()) {
                try {
                    t.interrupt();
                    t.join(300);
                    // Only threads still alive after the interrupt and a 300 ms grace are stopped
                    // outright.
                    if (t.isAlive()) t.stop(); // Thread.stop works up to Java 19
                    t.join(1000);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /** Stops this MIDlet and starts it anew (new class loader, fresh statics) on the same record store. */
    public GameHarness restart() {
        stop();
        // Reusing the same record store lets saved data survive the restart.
        return new GameHarness(midletClass, rms);
    }

    public DisplayAccess display() { return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess(); }

    /** The current Displayable, e.g. the game canvas. */
    public Object current() { return display().getCurrent(); }

    /** Key events go through MicroEmulator's event thread, as from the keypad. */
    public void press(int key) { display().keyPressed(key); }

    public void release(int key) { display().keyReleased(key); }

    /** Press, n frames, release, n frames. */
    public void tap(int key, int n) {
        press(key);
        frames(n);
        release(key);
        frames(n);
    }

    /** Screen repaints done so far in this JVM. */
    public int frameCount() { return frames; }

    /** Waits until n more frames have been painted. */
    public void frames(int n) {
        int target = frames + n;
        waitUntil(() -> frames >= target);
    }

    public void waitUntil(Callable<Boolean> cond) {
        long end = System.currentTimeMillis() + timeoutMs;
        x(() -> {
            while (!Boolean.TRUE.equals(cond.call())) {
                // The deadline is checked after cond, so a condition that turns true at the
                // deadline still passes. A null result counts as false.
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMs + " ms");
                Thread.sleep(5);
            }
            return null;
        });
    }

    /** A MIDlet class as its MIDletClassLoader loads it; a name without '.' is in the MIDlet's package. */
    public Class<?> cls(String name) {
        // For example, with actionengine.MIDlet1, "Scene" becomes "actionengine.Scene".
        if (name.indexOf('.') < 0) name = midletClass.substring(0, midletClass.lastIndexOf('.') + 1) + name;
        String n = name;
        // Initializing the class runs its static initializers before a field is read.
        return (Class<?>) x(() -> Class.forName(n, true, loader));
    }

    /** Static field "Class.field", e.g. "GameScreen.paused" or "app.viewport.RenderUtil.x". */
    public Object get(String classDotField) {
        return x(() -> find(cls(owner(classDotField)), member(classDotField)).get(null));
    }

    public void set(String classDotField, Object value) {
        x(() -> { find(cls(owner(classDotField)), member(classDotField)).set(null, value); return null; });
    }

    /** Calls static method "Class.method" (the first of that name taking args.length arguments). */
    public Object call(String classDotMethod, Object... args) {
        // Methods are matched by name and argument count only, so among overloads of equal arity
        // the first one found wins. Primitive parameters take boxed arguments.
        return x(() -> method(cls(owner(classDotMethod)), member(classDotMethod), args.length).invoke(null, args));
    }

    /** Instance field of obj, any visibility, searched up its superclasses. */
    public static Object field(Object obj, String name) { return x(() -> find(obj.getClass(), name).get(obj)); }

    public static void setField(Object obj, String name, Object value) {
        x(() -> { find(obj.getClass(), name).set(obj, value); return null; });
    }

    /** Calls instance method of obj (the first of that name taking args.length arguments). */
    public static Object invoke(Object obj, String name, Object... args) {
        return x(() -> method(obj.getClass(), name, args.length).invoke(obj, args));
    }

    /** A copy of the emulated screen as last painted (null before the first paint). */
    public BufferedImage screenshot() {
        if (SCREEN.getDisplayImage() == null) return null;
        Image src = ((J2SEMutableImage) SCREEN.getDisplayImage()).getImage();
        // A copy is made so that later paints do not change the returned image; TYPE_INT_RGB drops
        // any alpha.
        BufferedImage copy = new BufferedImage(src.getWidth(null), src.getHeight(null), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(src, 0, 0, null);
        return copy;
    }

    private static String owner(String s) { return s.substring(0, s.lastIndexOf('.')); }

    private static String member(String s) { return s.substring(s.lastIndexOf('.') + 1); }

    private static Field find(Class<?> c, String name) {
        // The search starts at the object's own class, so a field hidden in a subclass resolves to
        // the subclass's field.
        for (Class<?> k = c; k != null; k = k.getSuperclass())
            for (Field f : k.getDeclaredFields())
                if (f.getName().equals(name)) { f.setAccessible(true); return f; }
        throw new IllegalArgumentException("no field " + name + " in " + c.getName());
    }

    private static Method method(Class<?> c, String name, int argc) {
        for (Class<?> k = c; k != null; k = k.getSuperclass())
            for (Method m : k.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == argc) { m.setAccessible(true); return m; }
        throw new IllegalArgumentException("no method " + name + "/" + argc + " in " + c.getName());
    }

    private interface Op { Object run() throws Exception; }

    /** Runs op, rethrowing what a reflected call threw as is (unchecked ones) or wrapped. */
    private static Object x(Op op) {
        try {
            return op.run();
        } catch (InvocationTargetException e) {
            // Unwrapping the cause lets the test see the game's own exception.
            throw wrap(e.getCause());
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    private static RuntimeException wrap(Throwable t) {
        if (t instanceof RuntimeException) return (RuntimeException) t;
        // Errors such as AssertionError are rethrown as they are, so a timeout keeps its message.
        if (t instanceof Error) throw (Error) t;
        return new RuntimeException(t);
    }
}
