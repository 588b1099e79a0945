import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * How the program goes between its menu and its games: the three games and the one being played,
 * the cheats from the JAD, and what lasts across runs in the record store (the sound setting,
 * the unlocked games, the high-score tables and a game kept to continue).
 */
public class GameFlow {

    private static final String STORE = "settings";

    /** JAD attributes: "true" turns a cheat on; the two cheats need Cheats-Enabled as well. */
    public static boolean cheatsEnabled = false;
    public static boolean infiniteLivesCheat = false;
    public static boolean levelSkipCheat = false;

    /** One bit a game (1 << gameIndex): its challenge has been won. */
    public static int unlockedGames = 0;

    public static BaseScreen[] games = null;
    /** The index of the game being played, or last played. */
    public static int game = -1;

    /** The game kept to continue, or -1; its mode and what its save() wrote. */
    public static int keptGame = -1;
    private static boolean keptChallenge = false;
    private static byte[] keptData = null;

    /** Creates the three games and reads the cheats and what the record store keeps. */
    public static void init(GameMidlet midlet) {
        cheatsEnabled = "true".equals(midlet.getAppProperty("Cheats-Enabled"));
        infiniteLivesCheat = "true".equals(midlet.getAppProperty("Cheat-Infinite-Lives"));
        levelSkipCheat = "true".equals(midlet.getAppProperty("Cheat-Level-Skip"));
        games = new BaseScreen[] {new ChickenLickin(), new MissileMastar(), new PDA()};
        for (int i = 0; i < games.length; i++) {
            games[i].gameIndex = i;
        }
        load();
    }

    /** Starts a game: its challenge until that is won, else a normal game; or continues the kept one. */
    public static void start(int index, boolean resume) {
        BaseScreen screen = games[index];
        game = index;
        SpriteEngine.clearObjects();
        try {
            if (resume) {
                BaseScreen.challengeMode = keptChallenge;
                screen.load(new DataInputStream(new ByteArrayInputStream(keptData)));
            } else {
                screen.level = 0;
                screen.enter(true, (unlockedGames & 1 << index) == 0, 0);
            }
        } catch (IOException e) {
            screen.enter(true, BaseScreen.challengeMode, 0);
        }
        keptGame = -1;
        keptData = null;
        GameCore.miniGameActive = true;
        screen.reset();
    }

    /** Keeps the game being played to continue later, and stores it; an ended game is not kept. */
    public static void keepGame() {
        if (game < 0 || games[game].ended()) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            games[game].save(new DataOutputStream(bytes));
            keptData = bytes.toByteArray();
            keptChallenge = BaseScreen.challengeMode;
            keptGame = game;
        } catch (IOException e) {
        }
        save();
    }

    /**
     * Leaves a game for a menu screen: gameOver ends the game, and the kept game is dropped
     * unless keep is set.
     */
    public static void showScreen(int screen, int back, boolean gameOver, boolean keep) {
        if (gameOver) {
            GameCore.miniGameActive = false;
        }
        if (!keep) {
            keptGame = -1;
            keptData = null;
        }
        GameCore.menu.open(screen, back);
    }

    /** The row the score takes in the game's table, or -1 when it is too low. */
    public static int rank(BaseScreen screen, int score) {
        for (int i = 0; i < screen.highScoreValues.length; i++) {
            if (score > Integer.parseInt(screen.highScoreValues[i])) {
                return i;
            }
        }
        return -1;
    }

    /** Puts name and score in at row, moving the rows below it down and dropping the last. */
    public static void insertScore(BaseScreen screen, int row, String name, int score) {
        for (int i = screen.highScoreValues.length - 1; i > row; i--) {
            screen.highScoreNames[i] = screen.highScoreNames[i - 1];
            screen.highScoreValues[i] = screen.highScoreValues[i - 1];
        }
        screen.highScoreNames[row] = name;
        screen.highScoreValues[row] = String.valueOf(score);
        save();
    }

    public static void save() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(GameCore.soundOn);
            out.writeInt(unlockedGames);
            for (int g = 0; g < games.length; g++) {
                for (int i = 0; i < games[g].highScoreNames.length; i++) {
                    out.writeUTF(games[g].highScoreNames[i]);
                    out.writeUTF(games[g].highScoreValues[i]);
                }
            }
            out.writeInt(keptGame);
            if (keptGame >= 0) {
                out.writeBoolean(keptChallenge);
                out.writeInt(keptData.length);
                out.write(keptData);
            }
            byte[] record = bytes.toByteArray();
            store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    /** Reads what save() stored; with nothing stored the defaults stay. */
    public static void load() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            GameCore.soundOn = in.readBoolean();
            unlockedGames = in.readInt();
            for (int g = 0; g < games.length; g++) {
                for (int i = 0; i < games[g].highScoreNames.length; i++) {
                    games[g].highScoreNames[i] = in.readUTF();
                    games[g].highScoreValues[i] = in.readUTF();
                }
            }
            keptGame = in.readInt();
            if (keptGame >= 0) {
                keptChallenge = in.readBoolean();
                keptData = new byte[in.readInt()];
                in.readFully(keptData);
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
