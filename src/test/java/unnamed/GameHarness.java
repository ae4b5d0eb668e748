package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;

/**
 * Runs the real MIDlet {@code game.Main} in MicroEmulator 2.0.4 with no window, the way
 * {@code org.microemu.app.Headless} does: a {@link Common} emulator on the 320x240 resizable
 * device, saves (RMS) in memory, the MIDlet properties from the repo's {@code game.jad}, then the
 * real lifecycle: {@code startApp} builds the canvas and makes it current, and the game's own thread
 * runs its {@code run()} loop. Needs no X display ({@code java.awt.headless=true}).
 *
 * <p><b>Class loaders.</b> MicroEmulator loads the game's classes through its MIDletClassLoader
 * (it rewrites the game's {@code getResourceAsStream} calls), so those classes are NOT the
 * {@code unnamed.GameCanvas} a test would get by naming it: never use game classes directly in a
 * harness test. Reach the game through the reflection helpers here: {@link #get}, {@link #set},
 * {@link #call} on the canvas (static or instance members), {@link #getStatic} / {@link #field} /
 * {@link #gameClass} for other classes. Each harness has a fresh loader, so game statics start anew.
 *
 * <p><b>Threads.</b> The game thread runs on its own; the helpers run on the test thread, so read
 * state after {@link #waitFrames} / {@link #waitUntil}. A "frame" is one painted frame (the game
 * thread's {@code repaint(); serviceRepaints()} each pass of {@code run()}).
 *
 * <pre>
 * try (GameHarness h = GameHarness.start()) {          // or start("FeeMode", "1") to override a property
 *     h.waitUntil("sound prompt", () -> h.getInt("currentScene") == 2, 20000);
 *     h.tap(GameHarness.SOFT_LEFT);                    // press, a frame, release (canvas keyPressed/keyReleased)
 *     h.screenshot(new File("target/shot.png"));
 * }
 * </pre>
 */
public final class GameHarness implements AutoCloseable {
    /** Key codes of MicroEmulator's device: arrows (game actions), FIRE, soft keys; digits are '0'..'9'. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private final NoUiDisplayComponent display;
    private final MIDlet midlet;
    private final ClassLoader loader;
    private final Object canvas;
    private final List<String> platformRequests = new ArrayList<>();
    private final Object frameLock = new Object();
    private long frames;

    /** MicroEmulator's errors (and missing resources) since the last start; its other log lines are dropped. */
    private static final List<String> errors = new ArrayList<>();
    private static Throwable failure;

    static {
        // Set in the static initializer so it is in place before any AWT or image class is used by
        // this class.
        System.setProperty("java.awt.headless", "true");
        Logger.removeAllAppenders();
        Logger.addAppender((LoggingEvent e) -> {
            String text = e.getMessage() + (e.hasData() ? " " + e.getFormatedData() : "");
            // Everything else MicroEmulator logs is dropped, since the default appenders were
            // removed above.
            if (e.getLevel() == LoggingEvent.ERROR || text.startsWith("Resource not found")) {
                error(text, e.getThrowable());
            }
        });
        Message.addListener((int level, String title, String text, Throwable t) -> {
            if (level == Message.ERROR) {
                error(title + ": " + text, t);
            }
        });
    }

    private static void error(String text, Throwable t) {
        synchronized (errors) {
            errors.add(text);
            // Keep only the first throwable. It becomes the cause if startup fails.
            if (failure == null) {
                failure = t;
            }
        }
    }

    /** Starts the game with the properties of game.jad (repo root) if it exists. */
    public static GameHarness start() {
        return start(new String[0]);
    }

    /** Starts the game; {@code props} are name/value pairs that replace or add MIDlet properties. */
    public static GameHarness start(String... props) {
        Map<String, String> jad = new LinkedHashMap<>();
        File jadFile = new File("game.jad");
        try {
            if (jadFile.isFile()) {
                for (String line : Files.readAllLines(jadFile.toPath(), StandardCharsets.UTF_8)) {
                    // colon > 0 skips lines without a name. Splitting at the first colon keeps
                    // values that contain colons whole.
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        jad.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                }
            }
            // A trailing name with no value is ignored. Repeated names override file values, and
            // new names are added after the file's.
            for (int i = 0; i + 1 < props.length; i += 2) {
                jad.put(props[i], props[i + 1]);
            }
            return new GameHarness(jad);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write the MIDlet properties", e);
        }
    }

    private GameHarness(Map<String, String> jad) throws IOException {
        synchronized (errors) {
            // errors and failure are static and shared by all harnesses. They are cleared here so
            // errors() and the startup failure reflect only this start.
            errors.clear();
            failure = null;
        }
        display = new NoUiDisplayComponent();
        // Counts each repaint and wakes every waiter on frameLock. waitFrames, waitUntil and close
        // all depend on this counter.
        display.addDisplayRepaintListener(image -> {
            synchronized (frameLock) {
                frames++;
                frameLock.notifyAll();
            }
        });
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resolve resources through the current MIDlet's class so its class loader finds
                // the game's resource files.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                // The emulator calls this from its own thread, so the list is guarded by itself.
                synchronized (platformRequests) {
                    platformRequests.add(url);
                }
                // The URL is only recorded; nothing is opened.
                return false;
            }
        };
        Common emulator = new Common(context);
        List<String> args = new ArrayList<>();
        args.add("--rms");
        args.add("memory");
        args.add("--resizableDevice");
        args.add("320");
        args.add("240");
        // With no properties at all, --propertiesjad is left out.
        if (!jad.isEmpty()) {
            File props = File.createTempFile("game", ".jad");
            props.deleteOnExit();
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, String> p : jad.entrySet()) {
                // Write the same "name: value" form that start() reads.
                text.append(p.getKey()).append(": ").append(p.getValue()).append('\n');
            }
            Files.write(props.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
            args.add("--propertiesjad");
            args.add(props.getAbsolutePath());
        }
        args.add("game.Main");
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true); // startApp runs here, on this thread

        midlet = MIDletBridge.getCurrentMIDlet();
        // canvas stays null when no MIDlet is current or it is not game.Main.
        canvas = midlet != null && midlet.getClass().getName().equals("game.Main")
                ? field(midlet.getClass(), "canvas") : null;
        if (canvas == null) {
            // Common reports a failed startApp and destroys the MIDlet; a data file missing from
            // src/main/resources (s.bin ...) makes the GameCanvas constructor throw.
            synchronized (errors) {
                // Throw while holding the lock so the message and its cause come from the same
                // error state.
                throw new IllegalStateException("game.Main did not start (startApp made no canvas): " + errors, failure);
            }
        }
        // The loader is taken from the MIDlet's class so gameClass resolves the classes the game
        // actually runs.
        loader = midlet.getClass().getClassLoader();
    }

    // ---- the game's objects -------------------------------------------------------------------

    /** The MIDlet (game.Main, loaded by the MIDlet class loader). */
    public MIDlet midlet() {
        return midlet;
    }

    /** The GameCanvas instance (game.Main.canvas). */
    public Object canvas() {
        return canvas;
    }

    /** A game class as the MIDlet class loader has it, e.g. {@code gameClass("unnamed.Battle")}. */
    public Class<?> gameClass(String name) {
        try {
            // initialize = true runs the class's static initializer if it has not run yet.
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** A canvas field (static or instance), e.g. {@code get("currentScene")}. */
    public Object get(String name) {
        return field(canvas, name);
    }

    public int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    public boolean getBoolean(String name) {
        return (Boolean) get(name);
    }

    /** Sets a canvas field; a number is converted to the field's type (byte, short, int, long). */
    public void set(String name, Object value) {
        setField(canvas, name, value);
    }

    /** Calls a canvas method (static or instance, any access) found by name and argument count. */
    public Object call(String name, Object... args) {
        return invoke(canvas, canvas.getClass(), name, args);
    }

    /** A static field of a game class, e.g. {@code getStatic("game.Main", "canvas")}. */
    public Object getStatic(String className, String name) {
        return readField(findField(gameClass(className), name), null);
    }

    /** Calls a static method of a game class. */
    public Object callStatic(String className, String name, Object... args) {
        return invoke(null, gameClass(className), name, args);
    }

    /** A field of any game object (or a static field when {@code target} is a Class). */
    public static Object field(Object target, String name) {
        // A Class target means a static field of that class.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        return readField(findField(c, name), target instanceof Class ? null : target);
    }

    public static void setField(Object target, String name, Object value) {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = findField(c, name);
        Class<?> t = f.getType();
        // Field.set unwraps and only widens, so an Integer cannot go into a byte or short field
        // without this narrowing. Fields of other primitive types get the value as given.
        if (value instanceof Number && t.isPrimitive()) {
            Number n = (Number) value;
            value = t == byte.class ? (Object) n.byteValue() : t == short.class ? (Object) n.shortValue()
                    : t == long.class ? (Object) n.longValue() : t == int.class ? (Object) n.intValue() : value;
        }
        try {
            f.set(Modifier.isStatic(f.getModifiers()) ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a method of any game object (or a static one when {@code target} is a Class). */
    public static Object invoke(Object target, String name, Object... args) {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        return invoke(target instanceof Class ? null : target, c, name, args);
    }

    private static Object invoke(Object target, Class<?> c, String name, Object[] args) {
        // Search from the class up through its superclasses. The first method with a matching name
        // and argument count is called, so overloads with the same count are not told apart by
        // type.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    Class<?>[] types = m.getParameterTypes();
                    // Work on a copy so the caller's array is left unchanged when arguments are
                    // converted.
                    Object[] actual = args.clone();
                    for (int i = 0; i < types.length; i++) {
                        // Method.invoke has the same widening-only rule, so numbers are narrowed
                        // here to each parameter's type.
                        if (actual[i] instanceof Number && types[i].isPrimitive()) {
                            Number n = (Number) actual[i];
                            actual[i] = types[i] == byte.class ? (Object) n.byteValue()
                                    : types[i] == short.class ? (Object) n.shortValue()
                                    : types[i] == long.class ? (Object) n.longValue()
                                    : types[i] == int.class ? (Object) n.intValue() : actual[i];
                        }
                    }
                    m.setAccessible(true);
                    try {
                        return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target, actual);
                    } catch (ReflectiveOperationException e) {
                        // Unwrap InvocationTargetException so the game's own runtime exception
                        // reaches the test unchanged.
                        Throwable cause = e.getCause() != null ? e.getCause() : e;
                        if (cause instanceof RuntimeException) {
                            throw (RuntimeException) cause;
                        }
                        throw new IllegalStateException(name, cause);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + name + " with " + args.length + " arguments in " + c);
    }

    private static Field findField(Class<?> c, String name) {
        // The nearest declaration wins, so a field redeclared in a subclass hides the superclass
        // one.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                // Needed for the game's private fields.
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + c);
    }

    private static Object readField(Field f, Object target) {
        try {
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** MicroEmulator's error messages since this start (a failed MIDlet call, a missing resource). */
    public List<String> errors() {
        synchronized (errors) {
            // Return a copy, since emulator threads may keep adding while the caller iterates.
            return new ArrayList<>(errors);
        }
    }

    /** URLs the game handed to platformRequest (the emulator opens none). */
    public List<String> platformRequests() {
        synchronized (platformRequests) {
            return new ArrayList<>(platformRequests);
        }
    }

    // ---- keys ---------------------------------------------------------------------------------

    private DisplayAccess displayAccess() {
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        return access.getDisplayAccess();
    }

    /**
     * Presses a key the way the device does: MicroEmulator's event thread calls the canvas's
     * keyPressed(keyCode). Use the constants here or a character code ('5', '*', '#').
     */
    public void press(int keyCode) {
        displayAccess().keyPressed(keyCode);
    }

    public void release(int keyCode) {
        displayAccess().keyReleased(keyCode);
    }

    /** Press, hold for two frames (the game samples keys once a frame), release, one more frame. */
    public void tap(int keyCode) {
        // Hold the key for two frames because the press can land partway through a frame. Two
        // frames make sure one whole frame samples it as down. The frame after the release lets
        // the game react before the caller reads state.
        press(keyCode);
        waitFrames(2);
        release(keyCode);
        waitFrames(1);
    }

    // ---- time ---------------------------------------------------------------------------------

    /** Frames painted so far. */
    public long frames() {
        synchronized (frameLock) {
            return frames;
        }
    }

    /** Waits until {@code n} more frames have been painted (at most 1 s a frame plus 5 s). */
    public void waitFrames(int n) {
        // The deadline grows with n. For example, n = 2 gives 5000 + 2000 = 7000 ms.
        long deadline = System.currentTimeMillis() + 5000L + 1000L * n;
        synchronized (frameLock) {
            // Count from the frames already painted at the call, so earlier frames never satisfy
            // the wait.
            long target = frames + n;
            while (frames < target) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    // n - (target - frames) is the number painted so far. For example, n = 3,
                    // target 10, frames 9 gives 2.
                    throw new AssertionError("the game painted " + (n - (target - frames)) + " of " + n
                            + " frames in time (currentScene " + get("currentScene") + ")");
                }
                try {
                    frameLock.wait(left);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Waits until {@code condition} holds (checked after each frame and every 20 ms). */
    public void waitUntil(String what, BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms waiting for " + what
                        + " (currentScene " + get("currentScene") + ", " + frames() + " frames)");
            }
            synchronized (frameLock) {
                try {
                    // Wake on every frame, or after at most 20 ms, so a condition that changes
                    // without a repaint is still seen. Spurious wakeups only cause a recheck.
                    frameLock.wait(Math.min(left, 20));
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    // ---- screen -------------------------------------------------------------------------------

    /** A copy of the last painted frame (320x240). */
    public BufferedImage screen() {
        J2SEMutableImage shown = (J2SEMutableImage) display.getDisplayImage();
        if (shown == null) {
            throw new IllegalStateException("nothing painted yet");
        }
        java.awt.Image image = shown.getImage();
        // TYPE_INT_RGB drops any alpha from the shown image.
        BufferedImage copy = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
        // Holding frameLock here keeps the repaint listener from counting a frame during the copy.
        synchronized (frameLock) {
            copy.getGraphics().drawImage(image, 0, 0, null);
        }
        return copy;
    }

    /** Writes the last painted frame to a PNG file (for debugging). */
    public void screenshot(File png) {
        try {
            // getAbsoluteFile gives a bare file name a parent directory to create.
            File dir = png.getAbsoluteFile().getParentFile();
            dir.mkdirs();
            ImageIO.write(screen(), "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- shared routes and readers for the tests -----------------------------------------------

    /**
     * Starts the game ({@code props} as in {@link #start(String...)}), answers the sound prompt with
     * the right soft key (off) and waits for the title menu (state 4).
     */
    public static GameHarness toTitle(String... props) {
        GameHarness h = start(props);
        h.waitUntil("the sound prompt (state 2)", () -> h.getInt("currentScene") == 2, 30000);
        // Press the right soft key so the sound is off. This is checked after the title appears.
        h.tap(SOFT_RIGHT);
        waitForTitle(h);
        if (h.getBoolean("soundEnabled")) {
            throw new AssertionError("right soft key at the prompt turns the sound off");
        }
        return h;
    }

    public static void waitForTitle(GameHarness h) {
        h.waitUntil("the title menu", () -> h.getInt("currentScene") == 4 && !h.getBoolean("switchingScene")
                && h.getInt("titleStep") >= 13, 30000);
    }

    /** Waits until a scene switch has finished and the new screen has been painted. */
    public static void settle(GameHarness h) {
        h.waitUntil("the scene switch", () -> !h.getBoolean("switchingScene"), 30000);
        h.waitFrames(2);
    }

    /**
     * 开始游戏 from the title; the intro pages are skipped (introPage 4 is what the last page's
     * confirm leaves: paintIntro then enters the map); the welcome message on map 0 is closed,
     * and any message box or popup after it, so the map is free to play.
     */
    public static GameHarness toMap(String... props) {
        GameHarness h = toTitle(props);
        h.tap(FIRE);
        h.waitUntil("the intro (state 100)", () -> h.getInt("currentScene") == 100 && !h.getBoolean("switchingScene"),
                30000);
        h.set("introPage", 4);
        h.waitUntil("the first map", () -> h.getInt("currentScene") == 10 && !h.getBoolean("switchingScene"), 30000);
        // The scene's auto script greets the player with a message box.
        h.waitUntil("the welcome message", () -> h.getBoolean("messageActive"), 10000);
        closeScript(h);
        // Cap the loop, since each pass only taps FIRE until both flags clear.
        long deadline = System.currentTimeMillis() + 60000;
        while (h.getBoolean("confirmVisible") || h.getBoolean("popupBlocking")) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("map 0 not free to play (state " + h.getInt("currentScene") + ")");
            }
            h.tap(FIRE);
        }
        h.waitFrames(2);
        return h;
    }

    /** Confirms message boxes until no script runs. */
    public static void closeScript(GameHarness h) {
        // Allow at most 40 confirmations. Three frames after each tap let the next message or the
        // script's end show.
        for (int i = 0; i < 40 && (h.getBoolean("scriptRunning") || h.getBoolean("messageActive")); i++) {
            h.tap(FIRE);
            h.waitFrames(3);
        }
        if (h.getBoolean("scriptRunning")) {
            throw new AssertionError("the script has ended");
        }
    }

    /** Elements of a StatusList (read from its array: repeated reflective calls fail in the MIDlet loader). */
    public static Object[] items(Object statusList) {
        // data can have more slots than size, so copyOf keeps only the first size elements.
        return Arrays.copyOf((Object[]) field(statusList, "data"), num(statusList, "size"));
    }

    /** A numeric field of any game object. */
    public static int num(Object target, String field) {
        return ((Number) field(target, field)).intValue();
    }

    // ---- end ----------------------------------------------------------------------------------

    /**
     * Ends the game's run() loop (quitRequested, as the quit confirmation does); the game then
     * stops its music and calls exitGame. Waits until it paints no more.
     */
    public void close() {
        setField(canvas, "quitRequested", true);
        long deadline = System.currentTimeMillis() + 3000;
        // Starting at -1 makes the loop sample the frame count at least once.
        long seen = -1;
        // Stop once the count has not changed over 200 ms, or after 3 s. Either way close returns
        // without failing.
        while (System.currentTimeMillis() < deadline && frames() != seen) {
            seen = frames();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early.
                break;
            }
        }
    }
}
