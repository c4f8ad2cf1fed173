/*
 * Starts a MIDlet suite jar in MicroEmulator's Headless host on a daemon thread in the test JVM.
 * After that, every helper here goes through the MIDlet that MIDletBridge currently holds.
 * display, current, key and type only work once start has returned, because until then there is no
 * registered MIDlet or current displayable. get, set and call reach private members by reflection,
 * and type resolves classes from the running suite. waitFor polls a Condition every 20 ms for up
 * to 20 seconds, and it is how start and the callers keep in step with the emulator's own threads.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a MIDlet suite jar in MicroEmulator's headless host in this JVM, presses its keys and
 * reads its state by reflection through the suite's class loader.
 */
final class Emulator {
    private Emulator() {
    }

    static void start(String jar) throws Exception {
        // A relative jar name is resolved under the directory in the "suites" system property, or
        // "target" when it is unset. An absolute path, such as the temporary copy that
        // withResource returns, is used as it is.
        final String path = new File(jar).isAbsolute() ? jar : System.getProperty("suites", "target") + "/" + jar;
        // The host runs on its own thread so that start can poll below. As a daemon thread, it
        // does not keep the JVM alive after the tests finish.
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", path});
            }
        });
        host.setDaemon(true);
        host.start();
        // MIDletBridge has no MIDlet access until the suite registers one, so display() is checked
        // for null before getCurrent is asked.
        waitFor(new Condition() {
            public boolean holds() {
                return display() != null && display().getCurrent() != null;
            }
        });
    }

    /** A copy of the suite jar whose resource name holds data instead; returns its path. */
    static String withResource(String jar, String name, byte[] data) throws Exception {
        // Unlike start, this always resolves under the suites directory, so jar must be a relative
        // name here.
        File source = new File(System.getProperty("suites", "target"), jar);
        File copy = File.createTempFile("suite", ".jar");
        copy.deleteOnExit();
        JarInputStream in = new JarInputStream(new FileInputStream(source));
        // JarInputStream reads the manifest itself and does not return it from getNextJarEntry.
        // Without passing it to the output, the copy would have no manifest.
        JarOutputStream out = new JarOutputStream(new FileOutputStream(copy), in.getManifest());
        for (JarEntry e = in.getNextJarEntry(); e != null; e = in.getNextJarEntry()) {
            // Each kept entry is written as a fresh JarEntry that carries only its name, so the
            // output stream works out its size and checksum again.
            if (!e.getName().equals(name)) {
                out.putNextEntry(new JarEntry(e.getName()));
                copyStream(in, out);
            }
        }
        // The replacement is appended last, so it is added even when the source jar had no entry
        // with that name.
        out.putNextEntry(new JarEntry(name));
        out.write(data);
        out.close();
        in.close();
        return copy.getPath();
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        // JarInputStream.read returns -1 at the end of the current entry, so this loop copies one
        // entry and no more.
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Object current() {
        return display().getCurrent();
    }

    static void key(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
    }

    /**
     * Going through the class loader of the current displayable finds the suite's own classes, and
     * passing true initializes them.
     */
    static Class type(String name) throws Exception {
        return Class.forName(name, true, current().getClass().getClassLoader());
    }

    /** Instance field of target, or static field when target is a Class. */
    static Object get(Object target, String name) throws Exception {
        // getDeclaredField searches only the class itself, so fields inherited from a superclass
        // are not found.
        Class c = target instanceof Class ? (Class) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target instanceof Class ? null : target, value);
    }

    /**
     * The first declared method with this name and argument count is the one used, and invoke
     * unboxes the boxed arguments. Overloads with the same count can't be told apart, and
     * inherited methods are not searched.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Whether SoundManager was asked to play the sound of event, which no sound device plays. */
    static boolean soundAsked(int event) throws Exception {
        // Example: if eventMap[event] is 3, the result is true when soundData[3] is null or when
        // playingIndex is 3. If eventMap[event] is 0, the result is false.
        Class sound = type("SoundManager");
        int[] events = (int[]) get(sound, "eventMap");
        // Index 0 means the bank is not loaded yet, or is still being read.
        int index = events == null ? 0 : events[event];
        return index > 0 && (((Object[]) get(sound, "soundData"))[index] == null || (Integer) get(sound, "playingIndex") == index);
    }

    /**
     * Any exception that holds throws passes straight out of waitFor.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        // Because the condition is checked before the deadline, one that already holds returns at
        // once. Otherwise AssertionError is thrown once 20 seconds have passed.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
