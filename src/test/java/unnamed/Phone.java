package unnamed;

import static org.junit.Assert.fail;

import com.eldevik.nt.NTApp;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * The MIDlet running in MicroEmulator with no display, once for each test class (each has a JVM
 * of its own), played through its canvas as the phone's keys play it; and a level loaded and
 * ticked as NTApp's worker and game loop do.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** The masks of NTApp.run for Level.update. */
    static final int HELD_LEFT = 1, HELD_RIGHT = 2, KEY_DOWN = 4, KEY_2 = 8, KEY_3 = 16, KEY_5 = 0x20, KEY_1 = 0x40,
            KEY_7 = 0x80, KEY_9 = 0x100;

    static NTApp app;
    static LoadingCanvas canvas;

    /** Starts the MIDlet on the default phone, or on the one that MicroEmulator's options give. */
    static void launch(String... phone) {
        String[] args = Arrays.copyOf(phone, phone.length + 3);
        System.arraycopy(new String[] {"--appclassloader", "system", "com.eldevik.app.NTMIDlet"}, 0, args, phone.length, 3);
        Headless.main(args);
    }

    /** Starts the MIDlet unless it runs, and waits for the main menu. */
    static void start(String... phone) throws InterruptedException {
        if (app == null) {
            launch(phone);
            waitFor(() -> NTApp.instance != null && NTApp.currentMenu == 0);
            app = NTApp.instance;
            canvas = app.canvas;
            onEventThread(() -> { });
        }
    }

    /** Runs r where the phone delivers its key events, after what runs there now. */
    static void onEventThread(Runnable r) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        canvas.display.callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) fail("the event thread is stuck");
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }
    }

    /** Waits for NTApp to enter menu state n and finish what it does there. */
    static void waitForState(int n) throws InterruptedException {
        waitFor(() -> app.menuState == n);
        onEventThread(() -> { });
    }

    static void key(int code) throws InterruptedException {
        onEventThread(() -> {
            canvas.keyPressed(code);
            canvas.keyReleased(code);
        });
    }

    static void keys(int... codes) throws InterruptedException {
        for (int code : codes) key(code);
    }

    /** The main menu with item i chosen. */
    static void choose(int item) throws InterruptedException {
        mainMenu();
        while (canvas.selectedIndex != item) key(DOWN);
        key(FIRE);
    }

    /** Back to the main menu from wherever the menus are. */
    static void mainMenu() throws InterruptedException {
        start();
        for (int i = 0; i < 10 && (app.menuState != 0 || app.paused); i++) {
            if (app.menuState == 6) key(SOFT_LEFT);
            else if (app.menuState == 0) {
                keys(UP, FIRE);
            } else key(SOFT_RIGHT);
        }
        if (app.menuState != 0 || app.paused) fail("no way back to the main menu from state " + app.menuState);
    }

    /** From the main menu through the level select and the objective into level n's game. */
    static void enterLevel(int n) throws InterruptedException {
        choose(0);
        while (canvas.selectedIndex != n) key(DOWN);
        keys(FIRE, FIRE);
        waitForState(6);
    }

    /** What the screen shows now. */
    static Image screen() {
        Image image = Image.createImage(canvas.screenWidth, canvas.screenHeights[0]);
        canvas.paint(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Loads a level on this thread as the worker does, the menus standing still meanwhile. */
    static Player load(int level, int mode) throws InterruptedException {
        mainMenu();
        Level.requestLoad(level, mode);
        Level.instance.run();
        if (!Level.loaded) fail("level " + level + " did not load: " + Level.loadError);
        return Level.player;
    }

    static void tick(int held, int pressed) {
        Level.instance.tick(held, pressed);
    }

    static void ticks(int n, int held) {
        for (int i = 0; i < n; i++) tick(held, 0);
    }

    static void press(int key) {
        tick(0, key);
    }

    static Area area() {
        return Level.levels[Level.player.level];
    }

    /** What the last message over the game said. */
    static String message() {
        return canvas.items[0];
    }

    /** Walks the player into area a up to x on the floor, facing right, idle. */
    static void place(Player player, int a, int x) {
        player.level = (byte) a;
        player.posX = (short) (x - 14);
        player.posY = 82;
        player.facingRight = true;
        player.setState(0, 0);
        tick(HELD_RIGHT, 0);
        tick(0, 0);
    }
}
