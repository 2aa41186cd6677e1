import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the MIDlet FistsOfWudan in MicroEmulator's headless host, with its default MIDlet class
 * loader, and reaches the game through the classes that loader made.
 */
class Phone {
    static Common host;
    final MIDlet midlet;
    final ClassLoader loader;
    final DisplayAccess display;

    private Phone() {
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Starts the MIDlet in a new host, with an empty memory record store. */
    static Phone start() throws Exception {
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        host = (Common) emulator.get(new Headless());
        host.initParams(new ArrayList<Object>(Arrays.asList("--rms", "memory", "FistsOfWudan")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        return restart();
    }

    /** Starts the MIDlet again in the same host, which keeps its record store. */
    static Phone restart() throws Exception {
        host.initMIDlet(true);
        return new Phone();
    }

    /** Starts the MIDlet and waits for the main menu. */
    static Phone menu() throws Exception {
        return start().waitMenu();
    }

    Phone waitMenu() throws Exception {
        waitFor(() -> i("GameCanvas", "state") == 1, 15000);
        return this;
    }

    boolean ended() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** Stops the game loop, as the exit row does, and waits for the host to end the MIDlet. */
    void exit() throws Exception {
        if (!ended()) {
            set("GameCanvas", "stopped", true);
            waitFor(this::ended, 5000);
        }
    }

    Field field(String cls, String name) throws Exception {
        Field f = loader.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String cls, String name) {
        try {
            return field(cls, name).get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    int i(String cls, String name) {
        return ((Number) get(cls, name)).intValue();
    }

    boolean b(String cls, String name) {
        return (Boolean) get(cls, name);
    }

    /** Element n of a static array, as a number, boolean or object. */
    Object at(String cls, String name, int n) {
        return Array.get(get(cls, name), n);
    }

    int ia(String cls, String name, int n) {
        return ((Number) at(cls, name, n)).intValue();
    }

    void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    void setAt(String cls, String name, int n, Object value) {
        Array.set(get(cls, name), n, value);
    }

    /** A field of the object held in a static field, such as the menu panel. */
    Object member(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    Object call(Object owner, String cls, String name, Object... args) throws Exception {
        for (Method m : loader.loadClass(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    void waitFor(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Holds a key until the game shows the condition, then releases it. */
    void press(int key, BooleanSupplier until) throws Exception {
        display.keyPressed(key);
        try {
            waitFor(until, 10000);
        } finally {
            display.keyReleased(key);
        }
    }

    /** Holds a key for the given time. */
    void hold(int key, long millis) throws Exception {
        display.keyPressed(key);
        Thread.sleep(millis);
        display.keyReleased(key);
        Thread.sleep(150);
    }

    int selected() {
        return (Integer) member(get("GameCanvas", "panel"), "selected");
    }

    String row(int n) {
        return ((String[]) member(get("GameCanvas", "panel"), "rowTexts"))[n];
    }

    String help(int n) {
        return (String) at("GameCanvas", "helpText", n);
    }
}
