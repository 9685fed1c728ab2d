package com.sonyericsson.photomate;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the app in MicroEmulator's Headless host, in this JVM, with its record stores and file
 * system under a home folder of the test's own, and sends keys to the screen shown.
 */
final class Harness {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7,
            CLEAR = -8;

    static File home(String name) {
        File home = new File("target/home/" + name).getAbsoluteFile();
        delete(home);
        new File(home, ".microemulator/filesystem/root1").mkdirs();
        return home;
    }

    static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    /** Starts the app with the phone's locale and waits until it shows its first screen. */
    static PhotoMate start(File home, String locale, String... extraArgs) throws Exception {
        launch(home, locale, extraArgs);
        waitFor(() -> Gui.getInstance() != null && Gui.getInstance().moduleView != null && current() != null
                && !(current() instanceof PhotoMate.SplashCanvas) && Gui.getInstance().moduleList.isActive(0)
                && Gui.getInstance().moduleList.getModule(0).isCached(0));
        return PhotoMate.getInstance();
    }

    static void launch(File home, String locale, String... extraArgs) throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", home.getPath());
        System.setProperty("microedition.locale", locale);
        String[] args = {"--appclassloader", "system", "--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem", "--impl", "host.KeepOpenHttp",
            "--device", "org/microemu/device/large/device.xml", "--propertiesjad", "PhotoMate.jad",
            "com.sonyericsson.photomate.PhotoMate"};
        String[] all = new String[extraArgs.length + args.length];
        System.arraycopy(extraArgs, 0, all, 0, extraArgs.length);
        System.arraycopy(args, 0, all, extraArgs.length, args.length);
        Headless.main(all);
    }

    static Displayable current() {
        return PhotoMate.getDisplay(PhotoMate.getInstance()).getCurrent();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** Presses and releases a key on the screen shown, then lets the app settle. */
    static void press(int key) throws Exception {
        Displayable screen = current();
        if (screen instanceof Language) {
            ((Language) screen).keyPressed(key);
            ((Language) screen).keyReleased(key);
        } else {
            Gui.getInstance().keyPressed(key);
            Gui.getInstance().keyReleased(key);
        }
        settle();
    }

    /** Moves down to a menu's entry and selects it. */
    static void pick(int entry) throws Exception {
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** Opens the options menu and picks its entry. */
    static void choose(int entry) throws Exception {
        press(LEFT_SOFT);
        pick(entry);
    }

    /** Waits for the loader and for a paint of the screen shown. */
    static void settle() throws Exception {
        Thread.sleep(250);
        waitFor(() -> !ModuleLoader.busy);
        if (!quit(PhotoMate.getInstance())) {
            Gui.getInstance().serviceRepaints();
        }
    }

    static boolean quit(PhotoMate app) {
        return MIDletBridge.getCurrentMIDlet() != app;
    }

    static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** The label of the soft key that acts: the centre one on a three-key phone. */
    static String action() throws Exception {
        return (String) Gui.getInstance().labels.elementAt(((Integer) field(Gui.getInstance(), "rightLabelIndex")).intValue());
    }

    /** The colour at x, y of the module screen as it paints now. */
    static int pixel(int x, int y) {
        Image image = Image.createImage(240, 320);
        Gui.getInstance().paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * Runs a start in a JVM of its own: home, locale, then the keys to press. Returns the state the
     * module screen ends in, or 100 when the app has quit.
     */
    static int startElsewhere(File home, String locale, int... keys) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Harness.class.getName(), home.getPath(), locale));
        for (int key : keys) {
            command.add("" + key);
        }
        File log = new File(home.getParentFile(), home.getName() + ".log");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
        if (process.exitValue() > 100) {
            String output = new String(Files.readAllBytes(log.toPath()), "UTF-8");
            throw new AssertionError("the earlier start failed:\n" + output.substring(Math.max(0, output.length() - 6000)));
        }
        return process.exitValue();
    }

    /** The other JVM of startElsewhere: ends with 101 on an error, or with every stack when stuck. */
    public static void main(String[] args) throws Exception {
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(50000);
            } catch (InterruptedException e) {
            }
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                System.out.println(thread.getKey() + " " + Arrays.toString(thread.getValue()));
            }
            Runtime.getRuntime().halt(102);
        });
        watchdog.setDaemon(true);
        watchdog.start();
        int code = 101;
        try {
            PhotoMate app = start(new File(args[0]), args[1]);
            for (int i = 2; i < args.length; i++) {
                press(Integer.parseInt(args[i]));
            }
            Thread.sleep(500);
            code = quit(app) ? 100 : Gui.getInstance().state;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        System.out.flush();
        Runtime.getRuntime().halt(code);
    }
}
