/*
 * Wraps the GameCore canvas in the MIDlet lifecycle. The constructor builds the canvas, the first
 * startApp shows it and starts the game, and later startApp and pauseApp calls become showNotify
 * and hideNotify on the canvas. Static flags keep these callbacks from re-entering, and destroyApp
 * acts only once. openUrl pauses the game and hands a link built from a locale string to the
 * platform.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    public static volatile GameCore gameCanvas = null;
    public static volatile boolean starting = false;
    public static volatile boolean pausing = false;
    public static volatile boolean destroyed = false;

    public GameMidlet() {
        gameCanvas = new GameCore(this);
    }

    public void startApp() {
        if (!starting) {
            // With nothing on screen yet, this is the first start, so the canvas is shown and the
            // game started; on later starts the canvas is only told it is shown again.
            if (Display.getDisplay(this).getCurrent() == null) {
                Display.getDisplay(this).setCurrent(gameCanvas);
                gameCanvas.startGame();
            } else {
                // starting stays true while showNotify runs, so a nested startApp call returns
                // without doing anything.
                starting = true;
                gameCanvas.showNotify();
                starting = false;
            }
        }
    }

    public void pauseApp() {
        if (!pausing) {
            // pausing stays true while hideNotify runs, so a nested pauseApp call returns without
            // doing anything.
            pausing = true;
            gameCanvas.hideNotify();
            pausing = false;
        }
    }
    
    /**
     * Runs at most once. The canvas is shut down only if GameCore finished initializing.
     */
    public void destroyApp(boolean unconditional) {
        if (!destroyed) {
            // destroyed is set before the initialization check, so later calls do nothing even
            // when shutdown was skipped.
            destroyed = true;
            if (GameCore.initialized) {
                gameCanvas.shutdown();
                gameCanvas = null;
            }
        }
    }

    public boolean openUrl() {
        boolean mustExit = true;
        StringBuffer buffer = new StringBuffer();

        // Only link type 0 adds anything to the buffer; any other type appends nothing.
        switch (GameState.linkType) {
            case 0:
                if (!LocaleStrings.strings[125].startsWith("http://")) {
                    buffer.append("http://");
                }

                buffer.append(LocaleStrings.strings[125]);
                break;

            default:
                break;
        }

        // openingUrl is true only for the pauseGame call, while urlOpened stays set afterwards.
        GameCore.openingUrl = true;
        gameCanvas.pauseGame();
        GameCore.openingUrl = false;
        GameCore.urlOpened = true;

        try {
            // Under MIDP, true means the MIDlet must exit before the platform handles the request;
            // an unreachable target gives false.
            mustExit = this.platformRequest(buffer.toString());
        } catch (ConnectionNotFoundException e) {
            mustExit = false;
        }

        return mustExit;
    }

    public void exitGame(boolean flag) {
        // flag is not read. The canvas is shut down here because the system does not call
        // destroyApp after notifyDestroyed.
        gameCanvas.shutdown();
        gameCanvas = null;
        this.notifyDestroyed();
    }
}
