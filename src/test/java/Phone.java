import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet in MicroEmulator's headless runner, in this JVM and on the emulator's own
 * MIDlet class loader, presses its keys and reads its fields. One MIDlet a JVM: Surefire
 * forks a JVM for each test class.
 */
final class Phone {
    /**
     * Negative codes as the emulated device reports its direction, fire and soft keys.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /**
     * '*' and '#'; digit keys are passed as their characters, e.g. '1' is 49.
     */
    static final int STAR = 42;
    static final int POUND = 35;

    static BillingGateway gateway;
    static MIDlet midlet;

    interface Condition {
        boolean holds() throws Exception;
    }

    private Phone() {
    }

    /** Starts the billing stand-in, points the game at it, then starts the MIDlet. */
    static MIDlet start(final String midletClass) throws Exception {
        // The address is set as a property before the MIDlet starts, so the game finds it from its
        // first screen on.
        gateway = new BillingGateway(0);
        System.setProperty("billing.gateway", gateway.address());
        // A 240 x 320 device.
        Headless.main(new String[] {"--resizableDevice", "240", "320", midletClass});
        waitUntil(midletClass + " started", new Condition() {
            public boolean holds() {
                MIDlet current = MIDletBridge.getCurrentMIDlet();
                // Both the class and a current screen are required, so nothing is pressed before
                // the first screen shows.
                return current != null && current.getClass().getName().equals(midletClass)
                        && MIDletBridge.getMIDletAccess(current).getDisplayAccess().getCurrent() != null;
            }
        });
        midlet = MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** Starts the game and waits for its main menu. */
    static Object startGame() throws Exception {
        start("Midlet");
        waitState(4);
        frames(2);
        return game();
    }

    /** From the main menu or from play: a fresh start of the current level, through the level screen. */
    static void playFreshLevel() throws Exception {
        // State 11 is play: the pause menu's third item from the bottom restarts the level through
        // the level screen (5).
        if (state() == 11) {
            press(LEFT_SOFT, 13);
            press(UP);
            press(UP);
            press(LEFT_SOFT, 5);
        } else {
            press(FIRE, 5);
        }
        press(FIRE, 11);
    }

    /** From play: the pause menu's last item and its dialog lead back to the main menu. */
    static void leavePlay() throws Exception {
        press(LEFT_SOFT, 13);
        press(UP);
        press(LEFT_SOFT, 21);
        press(LEFT_SOFT, 4);
    }

    /** The cells of the board in play, [column][row]. */
    static int[][] board() throws Exception {
        return (int[][]) get(get(game(), "board"), "cells");
    }

    static Object game() throws Exception {
        // The game canvas is the MIDlet's menu field.
        return get(midlet, "menu");
    }

    static int state() throws Exception {
        return num(game(), "state");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key; the game loop sees it held for a frame or two. */
    static void press(int keyCode) throws Exception {
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        // Only the game has a frame clock to wait on; other MIDlets hold the key 50 ms.
        if (midlet.getClass().getName().equals("Midlet")) {
            frames(2);
        } else {
            Thread.sleep(50);
        }
        display.keyReleased(keyCode);
    }

    static void press(int keyCode, int expectedState) throws Exception {
        press(keyCode);
        waitState(expectedState);
    }

    /** Waits until the game loop has started the given number of new frames. */
    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // The first new frame may have begun before the key was pressed; waiting for a second
            // start makes sure one whole frame has run with the key down.
            final long frame = ((Long) get(game(), "frameStartTime")).longValue();
            waitUntil("a frame", new Condition() {
                public boolean holds() throws Exception {
                    return ((Long) get(game(), "frameStartTime")).longValue() != frame;
                }
            });
        }
    }

    static void waitState(final int expected) throws Exception {
        waitUntil("state " + expected, new Condition() {
            public boolean holds() throws Exception {
                return state() == expected;
            }
        });
    }

    static void waitUntil(String what, Condition condition) throws Exception {
        // Gives up after 20 seconds, polling every 5 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /** A class of the MIDlet, as its class loader has it. */
    static Class<?> type(String name) throws Exception {
        // The MIDlet's classes are loaded by the emulator's class loader; the same name on the
        // test's loader would be another class.
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    /** A field of an object, or a static field when the target is a Class. */
    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    static int num(Object target, String name) throws Exception {
        Object value = get(target, name);
        // Booleans read as 1 or 0, so one helper serves for flags and numbers.
        return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    /** Calls a method by name, static when the target is a Class. */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = owner(target); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first method with this name and parameter count wins, searched from the
                // class up through its superclasses; overloads with equal counts are not told
                // apart.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    // For a static method invoke ignores the target, so passing the Class works.
                    return open(m).invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object target, String name) throws Exception {
        for (Class<?> c = owner(target); c != null; c = c.getSuperclass()) {
            try {
                // The nearest class declaring the name wins over fields of the same name above it.
                return open(c.getDeclaredField(name));
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Class<?> owner(Object target) {
        return target instanceof Class ? (Class<?>) target : target.getClass();
    }

    private static <T extends AccessibleObject> T open(T member) {
        // Needed for the MIDlet's private members.
        member.setAccessible(true);
        return member;
    }
}
