import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The base of the three mini-games. Set going by reset() like any screen, it runs its game each
 * frame (update, then the sprite engine's step) and draws it (paint, then the message, the HUD
 * in the top 16 pixels and the soft-key labels). A soft key opens the pause screen, until the
 * game has ended.
 */
public abstract class BaseScreen extends GameObject {

    /** Shown in a HUD panel: 0x10000000 with a string index draws that string; 0x20000000 hides it. */
    protected static final int LABEL = 0x10000000;
    protected static final int HIDDEN = 0x20000000;

    public static boolean challengeMode = false;

    public int gameIndex = 0;
    public int lives = 0;
    public int score = 0;

    public int softKeyLeft = 0;
    public int softKeyRight = 0;
    public boolean softKeysChanged = true;
    public int speedFactor = 0;

    public boolean hudEnabled = false;
    public boolean livesVisible = false;
    public boolean timerVisible = false;
    public int livesPanelWidth = 0;
    public int timerPanelWidth = 0;
    public int scorePanelWidth = 0;
    public int shownLives = 0;
    public int shownTimer = 0;
    public int shownTime = 0;
    public int shownScore = 0;
    /** Which panels to draw again: 1 lives, 2 timer, 4 score. */
    public int hudDirty = 7;

    public int primaryBaseColor, primaryFillColor, primaryHighlightColor, primaryTextColor, primaryAlertColor;
    public int secondaryBaseColor, secondaryFillColor, secondaryHighlightColor, secondaryTextColor, secondaryAlertColor;
    public int tertiaryBaseColor, tertiaryFillColor, tertiaryHighlightColor, tertiaryTextColor, tertiaryAlertColor;

    /** Ten rows, best first; GameFlow keeps them in the record store. */
    public String[] highScoreNames = null;
    public String[] highScoreValues = null;
    public String[] defaultScoreNames = null;
    public String[] defaultScoreValues = null;

    private Image hud = null;

    public abstract boolean enter(boolean newGame, boolean challenge, int option);

    public abstract void paint(Graphics g);

    public abstract void update();

    public void onStart() {
        hudDirty = 7;
        softKeysChanged = true;
    }

    public void onUpdate() {
        if ((GameCore.keysHit & GameCore.SOFT_KEYS) != 0 && !ended()) {
            GameCore.menu.open(MainMenu.PAUSE, -1);
            return;
        }
        update();
        SpriteEngine.step();
    }

    /**
     * Whether the game has reached its end, where it is neither paused nor kept: its last life
     * lost (PDA plays on at 0 lives) or its challenge won.
     */
    public boolean ended() {
        return lives < (this instanceof PDA ? 0 : 1)
                || challengeMode && (GameFlow.unlockedGames & 1 << gameIndex) != 0;
    }

    public void render(Graphics g) {
        paint(g);
        if (!hudEnabled) {
            // A game without the HUD (MissileMastar) paints the whole screen and leaves its
            // objects to be drawn over it here.
            SpriteEngine.drawObjects(g, SpriteEngine.viewX, SpriteEngine.viewY, SpriteEngine.viewportWidth,
                    SpriteEngine.viewportHeight);
        }
        SpriteEngine.drawMessage(g);
        if (hudEnabled) {
            drawHud(g);
        }
        int bottom = GameCore.screenHeight;
        if (softKeyLeft != 0) {
            GameCore.drawText(g, null, LocaleStrings.strings[softKeyLeft], 2, bottom - 1,
                    Graphics.LEFT | Graphics.BOTTOM, 0xFFFFFF, 0, true, 0, bottom);
        }
        if (softKeyRight != 0) {
            GameCore.drawText(g, null, LocaleStrings.strings[softKeyRight], GameCore.screenWidth - 2, bottom - 1,
                    Graphics.RIGHT | Graphics.BOTTOM, 0xFFFFFF, 0, true, 0, bottom);
        }
        softKeysChanged = false;
    }

    private void drawHud(Graphics g) {
        int w = GameCore.screenWidth;
        if (hud == null) {
            hud = Image.createImage(w, 16);
            hudDirty = 7;
        }
        if (hudDirty != 0) {
            Graphics h = hud.getGraphics();
            h.setColor(0);
            h.fillRect(0, 0, w, 16);
            if (livesVisible) {
                drawPanel(h, 0, livesPanelWidth, primaryBaseColor, primaryFillColor, primaryHighlightColor,
                        shownLives <= 1 ? primaryAlertColor : primaryTextColor, shownLives);
            }
            if (timerVisible) {
                drawPanel(h, (w - timerPanelWidth) >> 1, timerPanelWidth, secondaryBaseColor, secondaryFillColor,
                        secondaryHighlightColor, (shownTimer & LABEL) != 0 ? secondaryAlertColor : secondaryTextColor,
                        shownTimer);
            }
            drawPanel(h, w - scorePanelWidth, scorePanelWidth, tertiaryBaseColor, tertiaryFillColor,
                    tertiaryHighlightColor, tertiaryTextColor, shownScore);
            hudDirty = 0;
        }
        g.setClip(0, 0, w, 16);
        g.drawImage(hud, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawPanel(Graphics g, int x, int w, int base, int fill, int highlight, int text, int value) {
        g.setColor(base);
        g.fillRect(x, 0, w, 16);
        g.setColor(fill);
        g.fillRect(x + 1, 1, w - 2, 14);
        g.setColor(highlight);
        g.drawRect(x + 1, 1, w - 3, 13);
        if ((value & HIDDEN) == 0) {
            String shown = (value & LABEL) != 0 ? LocaleStrings.strings[value & 0xFFFF] : String.valueOf(value);
            GameCore.drawText(g, null, shown, x + (w >> 1), 8, Graphics.HCENTER | Graphics.VCENTER, text, 0,
                    false, 0, 16);
        }
    }
}
