package velveria;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The game in MicroEmulator's headless emulator, in this JVM: the MIDlet class loader loads it
 * from the build's classes and serves its resources, the emulator paints it, and keys go in
 * through the device's buttons. Records stay in memory across starts.
 */
final class Phone {

    static final RecordStoreManager RECORDS = new MemoryRecordStoreManager();
    static final int FRAME = 150;

    final Object midlet;
    final Object canvas;

    private Phone(Object midlet, Object canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /** Starts the MIDlet the way MicroEmulator's headless start does, with RECORDS as its store. */
    static Phone start() throws Exception {
        Common emulator = (Common) field(new Headless(), "emulator");
        emulator.initParams(new java.util.ArrayList(Arrays.asList("--appclasspath", System.getProperty("game.classes"), "velveria.DetonatorAPP")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        emulator.setRecordStoreManager(RECORDS);
        emulator.initMIDlet(true);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        return new Phone(midlet, field(midlet, "game"));
    }

    /** Ends the game loop, as the main menu's exit does, and waits for the MIDlet to go. */
    void stop() throws Exception {
        if (midlet == MIDletBridge.getCurrentMIDlet()) {
            set("running", Boolean.FALSE);
            waitFor(() -> midlet != MIDletBridge.getCurrentMIDlet(), "the MIDlet ends");
        }
    }

    // ---- keys, by the names of the device's buttons: UP, DOWN, LEFT, RIGHT, SELECT, SOFT1, SOFT2, 0..9, ASTERISK, POUND

    void press(String name) {
        input().buttonPressed(button(name), '\0');
    }

    void release(String name) {
        input().buttonReleased(button(name), '\0');
    }

    /**
     * Holds the key until the game shows that it read it (the player, the state or the menu
     * cursor changed) or for three frames, so that one key press gives one action.
     */
    void tap(String name) throws Exception {
        String before = seen();
        int end = num("frameCounter") + 3;
        press(name);
        waitFor(() -> !seen().equals(before) || num("frameCounter") >= end, name + " is read");
        release(name);
        frames(1);
    }

    private String seen() {
        return player() + " " + num("state") + " " + num("menuCursor") + " " + num("selectedSprite");
    }

    /** Turns the player toward the direction key's way (normal layout), unless it faces it already. */
    void face(String name) throws Exception {
        int facing = "RIGHT".equals(name) ? 4 : "UP".equals(name) ? 5 : "DOWN".equals(name) ? 6 : 7;
        if (at("facing", 0) != facing) {
            tap(name);
            idle();
        }
    }

    /** One step that way, turning first if needed. */
    void go(String name) throws Exception {
        face(name);
        tap(name);
        idle();
    }

    /** Waits until the player stands idle (facings 4..7) in play. */
    void idle() throws Exception {
        waitFor(() -> num("state") == 6 && at("facing", 0) >= 4 && at("facing", 0) <= 7, "the player stands idle");
        frames(2);
    }

    /** Holds the key until the condition holds. */
    void hold(String name, BooleanSupplier until, String what) throws Exception {
        press(name);
        try {
            waitFor(until, what);
        } finally {
            release(name);
        }
        frames(1);
    }

    private static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    private static J2SEButton button(String name) {
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements(); ) {
            J2SEButton b = (J2SEButton) e.nextElement();
            if (b.getName().equals(name)) {
                return b;
            }
        }
        throw new IllegalArgumentException(name);
    }

    // ---- time

    void frames(int n) throws Exception {
        int end = num("frameCounter") + n;
        waitFor(() -> num("frameCounter") >= end, n + " frames");
    }

    void waitFor(BooleanSupplier condition, String what) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(20);
        }
    }

    // ---- the usual ways in

    /** Splash screens, title, 5, loading: the main menu. */
    void toMenu() throws Exception {
        waitFor(() -> num("state") == 4 && num("frameCounter") > 1 || num("state") == 5, "the title and its music");
        if (num("state") == 4) {
            hold("5", () -> num("state") == 5, "the main menu");
        }
        waitFor(() -> !(Boolean) get("loading"), "loading ends");
    }

    /** The main menu's first entry, then the intro text closed with 5: play. */
    void newGame() throws Exception {
        toMenu();
        while (num("menuCursor") != 0) {
            tap("UP");
        }
        hold("5", () -> num("state") == 13, "the intro text");
        hold("5", () -> num("state") == 6, "play");
    }

    // ---- the game's own fields and methods

    Object get(String name) {
        return field(canvas, name);
    }

    int num(String name) {
        return ((Number) get(name)).intValue();
    }

    int at(String array, int i) {
        return java.lang.reflect.Array.getInt(get(array), i);
    }

    void set(String name, Object value) throws Exception {
        Field f = find(canvas.getClass(), name);
        synchronized (canvas) {
            f.set(canvas, value);
        }
    }

    /** Calls a method of the canvas between two frames. */
    Object call(String name, Object... args) throws Exception {
        synchronized (canvas) {
            return method(name, args.length).invoke(canvas, args);
        }
    }

    /**
     * Loads scene s with the player at (x, y) the way the game travels: state 7 held while
     * loadScene runs, which repaints the progress bar itself and so runs outside the lock.
     */
    void enterScene(int s, int x, int y) throws Exception {
        call("pushState", (byte) 7);
        method("loadScene", 3).invoke(canvas, (byte) s, (byte) x, (byte) y);
        call("popState");
        frames(2);
    }

    private Method method(String name, int arity) throws NoSuchMethodException {
        for (Method m : canvas.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == arity) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The sprite slot that holds the sprite with this id in the current scene. */
    int slot(int id) {
        for (int i = 1; i < num("spriteCount"); i++) {
            if (at("spriteIds", i) == id) {
                return i;
            }
        }
        throw new AssertionError("no sprite " + id + " in scene " + num("selectedSprite"));
    }

    int facingOf(int id) {
        return at("facing", slot(id));
    }

    /** The player's tile and facing as "x,y facing". */
    String player() {
        return at("tileXs", 0) + "," + at("tileYs", 0) + " " + at("facing", 0);
    }

    static Object field(Object o, String name) {
        try {
            return find(o.getClass(), name).get(o);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field find(Class c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }
}
