/*
 * open fills items with the label indices of the chosen screen and resets the selection, then
 * reset() hands the menu to the canvas. Each frame, onUpdate reads GameCore.keysHit to move the
 * selection, change the shown table or edit the name letters, and passes a picked item to choose.
 * choose either starts or resumes a game through GameFlow, or reopens this menu on another screen.
 * render draws from the same fields. The name letters are not reset by open, so a later high-score
 * entry starts from the letters last typed.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The main menu, GameCore.menu, and the screens that lead from it: the main list (-1), the
 * high-score table (102), the three letters of a new high score (103) and the pause screen of a
 * running game (PAUSE). Every label is a string of the language file.
 */
public class MainMenu extends GameObject {

    public static final int TABLE = 102;
    public static final int NAME = 103;
    public static final int PAUSE = 104;

    // The items of the lists, each the index of its label in LocaleStrings.strings.
    private static final int CONTINUE = 11;
    private static final int SCORES = 12;
    private static final int SOUND = 13;
    private static final int LINK = 15;
    private static final int EXIT = 16;
    private static final int RESUME = 18;
    private static final int QUIT = 19;
    private static final int FIRST_GAME = 20;

    /**
     * Fire, key 5 or the left soft key pick an item, going by the bits GameCore.keyBits gives.
     */
    private static final int SELECT = 0x4000 | 0x20000 | GameCore.SOFT_LEFT;

    private int screenId = -1;
    private int back = -1;
    private final int[] items = new int[9];
    private int itemTotal = 0;
    private int selected = 0;
    /** The game whose table shows, and on screen 103 the row the new score takes. */
    private int tableGame = 0;
    private int row = -1;
    private final char[] name = {'A', 'A', 'A'};
    private int letter = 0;

    /** Opens a screen; back is where the name entry leads (-1: the main list). */
    public void open(int screen, int back) {
        screenId = screen;
        this.back = back;
        selected = 0;
        itemTotal = 0;
        if (screen == NAME) {
            tableGame = GameFlow.game;
            BaseScreen played = GameFlow.games[tableGame];
            // rank gives the table row this score would take, or -1 when it beats no row.
            row = GameFlow.rank(played, played.score);
            letter = 0;
            // With no row, the screen id becomes back directly, and back's items are not built
            // here.
            if (row < 0) {
                screenId = back;
            }
        } else if (screen == PAUSE) {
            items[itemTotal++] = RESUME;
            items[itemTotal++] = QUIT;
        } else if (screen == -1) {
            if (GameFlow.keptGame >= 0) {
                items[itemTotal++] = CONTINUE;
            }
            for (int i = 0; i < GameFlow.games.length; i++) {
                items[itemTotal++] = FIRST_GAME + i;
            }
            items[itemTotal++] = SCORES;
            items[itemTotal++] = SOUND;
            if (GameState.linkType == 0) {
                items[itemTotal++] = LINK;
            }
            items[itemTotal++] = EXIT;
            // Coming back to the main list stores the sound setting, the tables and any kept game.
            GameFlow.save();
        }
        reset();
    }

    public void onUpdate() {
        int hit = GameCore.keysHit;
        if (hit == 0) {
            return;
        }
        if (screenId == TABLE) {
            if ((hit & 0x3000) != 0) {
                // Left (0x1000) adds 2, which with three games steps back one; right adds 1. From
                // game 0, left gives (0 + 2) % 3 = 2. Any other key returns to the main list.
                tableGame = (tableGame + ((hit & 0x1000) != 0 ? 2 : 1)) % GameFlow.games.length;
            } else {
                open(-1, -1);
            }
        } else if (screenId == NAME) {
            if ((hit & 0xC00) != 0) {
                // Up adds 25, which is one step back modulo 26, and down adds 1. From 'A' going
                // up, c = 0 + 25, giving 'Z'.
                int c = name[letter] - 'A' + ((hit & 0x400) != 0 ? 25 : 1);
                name[letter] = (char) ('A' + c % 26);
            } else if ((hit & 0x1000) != 0 && letter > 0) {
                letter--;
            } else if ((hit & (SELECT | 0x2000)) != 0 && ++letter == 3) {
                BaseScreen played = GameFlow.games[tableGame];
                GameFlow.insertScore(played, row, new String(name), played.score);
                open(back, -1);
            }
        } else if ((hit & 0x400) != 0) {
            // Adding itemTotal - 1 instead of subtracting 1 keeps the value non-negative, so with
            // six items the selection wraps from 0 to 5.
            selected = (selected + itemTotal - 1) % itemTotal;
        } else if ((hit & 0x800) != 0) {
            selected = (selected + 1) % itemTotal;
        } else if ((hit & SELECT) != 0) {
            choose(items[selected]);
        } else if (screenId == PAUSE && (hit & GameCore.SOFT_RIGHT) != 0) {
            choose(RESUME);
        }
    }

    private void choose(int item) {
        switch (item) {
            case CONTINUE:
                GameFlow.start(GameFlow.keptGame, true);
                break;
            case SCORES:
                // The table opens on the last game played, or on game 0 when GameFlow.game is
                // still -1.
                tableGame = Math.max(0, GameFlow.game);
                open(TABLE, -1);
                break;
            case SOUND:
                GameCore.soundOn = !GameCore.soundOn;
                if (!GameCore.soundOn) {
                    GameCore.sound.stopCurrent();
                }
                GameFlow.save();
                break;
            case LINK:
                // openUrl pauses the canvas; unless the MIDlet must exit, it is shown again.
                if (GameCore.instance.midlet.openUrl()) {
                    GameCore.instance.midlet.exitGame(true);
                } else {
                    GameCore.instance.showNotify();
                }
                break;
            case EXIT:
                GameCore.instance.midlet.exitGame(true);
                break;
            case RESUME:
                // reset hands the canvas back to the paused game's screen.
                GameFlow.games[GameFlow.game].reset();
                break;
            case QUIT:
                // The game is kept so that Continue is offered; keepGame does not keep a game that
                // has ended.
                GameFlow.keepGame();
                GameCore.miniGameActive = false;
                open(-1, -1);
                break;
            default:
                // Game items are FIRST_GAME plus the game's index, so item 21 starts game 1.
                GameFlow.start(item - FIRST_GAME, false);
                break;
        }
    }

    public void render(Graphics g) {
        int w = GameCore.screenWidth;
        int h = GameCore.screenHeight;
        g.setClip(0, 0, w, h);
        g.setColor(0x102040);
        g.fillRect(0, 0, w, h);
        int center = w >> 1;
        int anchor = Graphics.HCENTER | Graphics.TOP;
        if (screenId == TABLE || screenId == NAME) {
            BaseScreen shown = GameFlow.games[tableGame];
            GameCore.drawText(g, null, LocaleStrings.strings[FIRST_GAME + tableGame], center, 4, anchor, 0xFFFF00, 0,
                    false, 0, h);
            if (screenId == NAME) {
                GameCore.drawText(g, null, LocaleStrings.strings[23], center, 24, anchor, 0xFFFFFF, 0, false, 0, h);
                for (int i = 0; i < 3; i++) {
                    // The three letters are 20 pixels apart around the centre, and only the
                    // current one is boxed and yellow.
                    GameCore.drawText(g, null, String.valueOf(name[i]), center - 20 + i * 20, 50, anchor,
                            i == letter ? 0xFFFF00 : 0xFFFFFF, 0x404080, i == letter, 0, h);
                }
                GameCore.drawText(g, null, String.valueOf(shown.score), center, 80, anchor, 0xFFFFFF, 0, false, 0, h);
                return;
            }
            for (int i = 0; i < shown.highScoreNames.length; i++) {
                // Rows start at y 24 and are 16 pixels apart.
                int y = 24 + i * 16;
                GameCore.drawText(g, null, (i + 1) + ". " + shown.highScoreNames[i], 20, y, Graphics.LEFT | Graphics.TOP,
                        0xFFFFFF, 0, false, 0, h);
                GameCore.drawText(g, null, shown.highScoreValues[i], w - 20, y, Graphics.RIGHT | Graphics.TOP, 0xFFFFFF,
                        0, false, 0, h);
            }
            return;
        }
        if (screenId == PAUSE) {
            GameCore.drawText(g, null, LocaleStrings.strings[17], center, 20, anchor, 0xFFFF00, 0, false, 0, h);
        }
        for (int i = 0; i < itemTotal; i++) {
            // When sound is off, the sound item shows the next string, 14, in place of 13.
            int label = items[i] == SOUND && !GameCore.soundOn ? SOUND + 1 : items[i];
            GameCore.drawText(g, null, LocaleStrings.strings[label], center, 50 + i * 18, anchor,
                    i == selected ? 0xFFFF00 : 0xFFFFFF, 0x404080, i == selected, 0, h);
        }
    }
}
