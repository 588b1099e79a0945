import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts GameMidlet once under MicroEmulator's headless device, the way the phone starts it, then
 * takes its canvas off its thread so that the tests run it frame by frame.
 */
final class Phone {

    static GameCore core;
    private static Image screen;

    static synchronized GameCore start() throws Exception {
        if (core == null) {
            Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
            for (int i = 0; i < 200 && (GameMidlet.gameCanvas == null || GameMidlet.gameCanvas.thread == null); i++) {
                Thread.sleep(20);
            }
            core = GameMidlet.gameCanvas;
            Thread thread = core.thread;
            core.thread = null;
            thread.join();
            screen = Image.createImage(GameCore.screenWidth, GameCore.screenHeight);
            for (int i = 0; i < 100 && !GameCore.initialized; i++) {
                frame();
            }
        }
        return core;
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

    /** Presses and releases a key, with a frame between. */
    static void press(int keyCode) {
        core.keyPressed(keyCode);
        frame();
        core.keyReleased(keyCode);
    }

    static Graphics graphics() {
        return screen.getGraphics();
    }
}
