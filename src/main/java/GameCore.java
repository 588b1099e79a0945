import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas that GameMidlet shows. Its thread loads the program over the first
 * frames behind a progress bar, then runs the screen that Scheduler handed it once a frame, about
 * every 67 ms.
 */
public class GameCore extends Canvas implements Runnable {

    public static final int FRAME_MS = 67;
    /** Bits of GameCore.keysHit for the two soft keys; no game tests them in keyState. */
    public static final int SOFT_LEFT = 0x40000;
    public static final int SOFT_RIGHT = 0x80000;
    public static final int SOFT_KEYS = SOFT_LEFT | SOFT_RIGHT;
    private static final int ANY_KEY = 0x1;

    public static int screenWidth = 176;
    public static int screenHeight = 220;
    /** PDA takes unitSize >> 2 as its 16-pixel cell. */
    public static final int unitSize = 64;
    /** The language file's index of PDA's right soft-key label. */
    public static final int defaultResource = 2;

    public static volatile int keyState = 0;
    /** The keys pressed during the last frame, as keyState bits, the soft-key bits and ANY_KEY. */
    public static int keysHit = 0;
    private static volatile int pendingHits = 0;

    public static final StringBuffer[] textBuffers = {new StringBuffer(), new StringBuffer(),
            new StringBuffer(), new StringBuffer()};
    public static final StringBuffer workBuffer = new StringBuffer();
    public static final StringBuffer scratchBuffer = new StringBuffer();

    public static SoundPlayer sound = null;
    public static boolean soundOn = true;
    public static MainMenu menu = null;
    public static boolean miniGameActive = false;
    public static int frameCount = 0;
    public static GameCore instance = null;
    public static volatile boolean initialized = false;
    /** Set by GameMidlet.openUrl only while it pauses the game for the platform's request. */
    public static volatile boolean openingUrl = false;
    /** Set by GameMidlet.openUrl once the platform has been asked to open the link. */
    public static volatile boolean urlOpened = false;
    /** 2 once a screen runs (GameObject.reset sets it); below that the program is loading. */
    public static int loadStage = 0;

    /** The screen that runs each frame, handed over by Scheduler.add. */
    static GameObject current = null;
    /** A mini-game stopped by the MIDlet's pause: it goes on at a key press. */
    static boolean paused = false;

    final GameMidlet midlet;
    volatile Thread thread = null;
    private int loadStep = 0;
    private static final int LOAD_STEPS = 6;
    private static final Random rng = new Random();

    public GameCore(GameMidlet midlet) {
        this.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        sound = new SoundPlayer(this);
    }

    public void startGame() {
        thread = new Thread(this);
        thread.start();
    }

    public void run() {
        Thread me = Thread.currentThread();
        while (thread == me) {
            long start = System.currentTimeMillis();
            runFrame();
            repaint();
            serviceRepaints();
            long left = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 1 ? left : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame: a loading step, or the current screen's update; then the sound's tick. */
    public synchronized void runFrame() {
        keysHit = pendingHits;
        pendingHits = 0;
        if (loadStage != 2) {
            load();
        } else if (paused) {
            if (keysHit != 0) {
                // The key that ends the pause is used up, as at a screen handover.
                clearKeys(keysHit);
                paused = false;
                sound.unmute();
            }
        } else if (current != null) {
            GameObject screen = current;
            screen.onUpdate();
            if (current != screen) {
                // A screen handed over during this frame runs once before it is drawn; the key
                // that opened it is used up.
                clearKeys(keysHit);
                keysHit = 0;
                current.onUpdate();
            }
        }
        sound.tick();
        frameCount++;
    }

    private void load() {
        switch (loadStep) {
            case 0:
                LocaleStrings.loadLocale();
                break;
            case 1:
                LocaleStrings.loadLanguage(0);
                break;
            case 2:
                LocaleStrings.expandStrings();
                break;
            case 3:
                // One player a frame until every sound is loaded.
                if (!sound.loadNextPlayer()) {
                    return;
                }
                break;
            case 4:
                SpriteEngine.loadData();
                break;
            default:
                GameFlow.init(midlet);
                menu = new MainMenu();
                initialized = true;
                menu.open(-1, -1);
                break;
        }
        loadStep++;
    }

    protected synchronized void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (loadStage != 2) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xFFFFFF);
            int barWidth = screenWidth - 40;
            g.drawRect(20, screenHeight >> 1, barWidth, 8);
            g.fillRect(20, screenHeight >> 1, barWidth * loadStep / LOAD_STEPS, 8);
            return;
        }
        if (current != null) {
            current.render(g);
        }
        if (paused) {
            g.setClip(0, 0, screenWidth, screenHeight);
            drawText(g, null, LocaleStrings.strings[17], screenWidth >> 1, (screenHeight >> 1) - 8,
                    Graphics.HCENTER | Graphics.VCENTER, 0xFFFFFF, 0, true, 0, screenHeight);
            drawText(g, null, LocaleStrings.strings[26], screenWidth >> 1, (screenHeight >> 1) + 8,
                    Graphics.HCENTER | Graphics.VCENTER, 0xFFFFFF, 0, true, 0, screenHeight);
        }
    }

    /** Stops a running mini-game and mutes the sound. */
    public void pauseGame() {
        if (miniGameActive) {
            paused = true;
        }
        sound.mute();
    }

    protected void hideNotify() {
        pauseGame();
    }

    /** A paused game waits for a key, which brings the sound back; otherwise it returns now. */
    protected void showNotify() {
        if (!paused && sound != null) {
            sound.unmute();
        }
    }

    /** Keeps a mini-game in progress and the settings, then stops the sound and the thread. */
    public void shutdown() {
        if (miniGameActive) {
            GameFlow.keepGame();
        }
        GameFlow.save();
        sound.stopCurrent();
        thread = null;
    }

    protected void keyPressed(int keyCode) {
        int bits = keyBits(keyCode);
        keyState |= bits & ~SOFT_KEYS;
        pendingHits |= bits | ANY_KEY;
    }

    protected void keyReleased(int keyCode) {
        keyState &= ~keyBits(keyCode);
    }

    private int keyBits(int keyCode) {
        switch (keyCode) {
            case -6:
                return SOFT_LEFT;
            case -7:
                return SOFT_RIGHT;
            case KEY_NUM0:
                return 0x8000;
            case KEY_NUM1:
                return 0x20;
            case KEY_NUM2:
                return 0x400;
            case KEY_NUM4:
                return 0x1000;
            case KEY_NUM5:
                return 0x20000;
            case KEY_NUM6:
                return 0x2000;
            case KEY_NUM8:
                return 0x800;
            default:
                break;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
            case UP:
                return 0x400;
            case DOWN:
                return 0x800;
            case LEFT:
                return 0x1000;
            case RIGHT:
                return 0x2000;
            case FIRE:
                return 0x4000;
            default:
                return 0;
        }
    }

    public static void clearKeys(int mask) {
        keyState &= ~mask;
    }

    /** 0 up to n, n left out; a negative n gives 0 down to n. */
    public static int random(int n) {
        if (n == 0) {
            return 0;
        }
        int value = (rng.nextInt() >>> 1) % Math.abs(n);
        return n < 0 ? -value : value;
    }

    /** a up to b, both included. */
    public static int randomRange(int a, int b) {
        return a + random(b - a + 1);
    }

    /**
     * Draws text at (x, y) by the anchor (HCENTER, VCENTER, RIGHT and BOTTOM are honoured), on a
     * box of backColor when boxed, clipped to the rows from clipTop to clipBottom.
     */
    public static void drawText(Graphics g, Font font, String text, int x, int y, int anchor,
            int color, int backColor, boolean boxed, int clipTop, int clipBottom) {
        if (text == null) {
            return;
        }
        if (font == null) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        }
        int w = font.stringWidth(text);
        int h = font.getHeight();
        int left = (anchor & Graphics.HCENTER) != 0 ? x - (w >> 1) : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
        int top = (anchor & Graphics.VCENTER) != 0 ? y - (h >> 1) : (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
        g.setClip(0, clipTop, screenWidth, clipBottom - clipTop);
        if (boxed) {
            g.setColor(backColor);
            g.fillRect(left - 2, top, w + 4, h);
        }
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, left, top, Graphics.TOP | Graphics.LEFT);
    }
}
