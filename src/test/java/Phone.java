import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts GameMidlet once under MicroEmulator's headless device, the way the phone starts it, then
 * takes its canvas off its thread so that the tests run it frame by frame and press its keys.
 */
final class Phone {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = -5;
    static final int SOFT_LEFT = -6;

    static GameCore core;
    static Image screen;
    /** The cheats GameFlow read from the JAD it was started with (src/test/resources/cheats.jad). */
    static boolean[] jadCheats;
    /** Whether the first frame showed the loading progress: a bar a sixth filled. */
    static boolean progressShown;

    static synchronized GameCore start() throws Exception {
        if (core == null) {
            String jad = new java.io.File("src/test/resources/cheats.jad").getAbsolutePath();
            Headless.main(new String[] {"--appclassloader", "system", "GameMidlet", "--propertiesjad", jad});
            for (int i = 0; i < 500 && (GameMidlet.gameCanvas == null || GameMidlet.gameCanvas.thread == null); i++) {
                Thread.sleep(20);
            }
            core = GameMidlet.gameCanvas;
            Thread thread = core.thread;
            core.thread = null;
            thread.join();
            screen = Image.createImage(GameCore.screenWidth, GameCore.screenHeight);
            frame();
            int bar = GameCore.screenHeight >> 1;
            progressShown = !GameCore.initialized && pixel(25, bar + 4) == 0xFFFFFF && pixel(100, bar + 4) == 0;
            until(() -> GameCore.initialized, 100);
            jadCheats = new boolean[] {GameFlow.cheatsEnabled, GameFlow.infiniteLivesCheat, GameFlow.levelSkipCheat};
        }
        return core;
    }

    /** Starts the phone if need be and puts the program back on its main menu, nothing kept. */
    static void fresh() throws Exception {
        start();
        GameCore.paused = false;
        GameCore.miniGameActive = false;
        GameCore.soundOn = true;
        GameCore.clearKeys(-1);
        GameFlow.unlockedGames = 0;
        GameFlow.keptGame = -1;
        GameFlow.cheatsEnabled = GameFlow.infiniteLivesCheat = GameFlow.levelSkipCheat = false;
        GameCore.menu.open(-1, -1);
        frame();
    }

    /** One frame, drawn as the canvas draws it. */
    static void frame() {
        core.runFrame();
        core.paint(screen.getGraphics());
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Runs frames until the condition holds; fails after max frames. */
    static void until(BooleanSupplier condition, int max) {
        for (int i = 0; i < max && !condition.getAsBoolean(); i++) {
            frame();
        }
        assertTrue("condition not met in " + max + " frames", condition.getAsBoolean());
    }

    /** Presses a key for one frame. */
    static void press(int keyCode) {
        core.keyPressed(keyCode);
        frame();
        core.keyReleased(keyCode);
    }

    /** On the menu's list, moves to the item with that label and chooses it. */
    static void choose(int label) {
        for (int i = 0; i < 10 && ((int[]) get(GameCore.menu, "items"))[(Integer) get(GameCore.menu, "selected")] != label; i++) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** The colour of a pixel of the last frame drawn. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Reads a field the class keeps to itself: an instance's, or a static one of a class. */
    static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object owner, String name) {
        return (Integer) get(owner, name);
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The first object of the type, or -1. */
    static int find(int type) {
        for (int i = SpriteEngine.firstObject; i > -1; i = SpriteEngine.nextObject[i]) {
            if (SpriteEngine.objectType[i] == type) {
                return i;
            }
        }
        return -1;
    }

    static int count(int type) {
        int n = 0;
        for (int i = SpriteEngine.firstObject; i > -1; i = SpriteEngine.nextObject[i]) {
            n += SpriteEngine.objectType[i] == type ? 1 : 0;
        }
        return n;
    }
}
