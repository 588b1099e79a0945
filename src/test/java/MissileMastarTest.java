/*
 * Drives MissileMastar through the Phone harness: each test resets the program, picks menu item 21
 * so that game opens, then runs frames and reads the game's private fields by reflection. The
 * phase field is what the tests watch: 0 for the countdown, 1 for the banner, 2 for play, 3 after
 * a lost life, 4 while meeting the hunter and 5 at the close. For each level, play, coverTrack and
 * meetHunter must run in that order. Missiles are objects of types 55 to 57, and positions are
 * held shifted left by ten bits.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

/** MissileMastar, started from the menu and played with its keys. */
public class MissileMastarTest {

    /**
     * The game at slot 1 of GameFlow.games, checked against GameCore.current and used for its
     * level, lives and score.
     */
    private BaseScreen game;

    @Before
    public void chooseFromTheMenu() throws Exception {
        // With nothing unlocked, choosing 21 opens the game in challenge mode, as the first test
        // asserts.
        Phone.fresh();
        Phone.choose(21);
        game = GameFlow.games[1];
    }

    private static int phase() {
        return Phone.getInt(MissileMastar.class, "phase");
    }

    private static int player() {
        return Phone.getInt(MissileMastar.class, "playerSprite");
    }

    /** Sends a straight missile at the player from close by. */
    static void fireAtPlayer() {
        // Spawns a type 55 object at x 60 on the player's row; posY is shifted right by ten
        // because spawn takes whole pixels and stores them shifted left, as SpriteEngineTest shows
        // with 2 becoming 2 << 10.
        int missile = SpriteEngine.spawn(55, 60, SpriteEngine.posY[player()] >> 10, SpriteEngine.animStraight, 0, 0, 0);
        // -20 pixels a frame in the shifted units sends it left toward the player at x 33, 27
        // pixels away, so it arrives in a couple of frames.
        SpriteEngine.velX[missile] = -20 * 1024;
    }

    /** Through the countdown and the banner to play. */
    private void play() {
        // The banner, phase 1, waits for SELECT before play, phase 2.
        Phone.until(() -> phase() == 1, 40);
        Phone.press(Phone.SELECT);
        Phone.until(() -> phase() == 2, 40);
    }

    /** Plays the track out of the missiles' way, up to where the hunter comes in. */
    private void coverTrack() {
        // difficulty[0] is the distance that must be passed before the hunter comes in; the levels
        // use 200, 300 and 400.
        int track = ((int[]) Phone.get(MissileMastar.class, "difficulty"))[0];
        Phone.until(() -> {
            for (int type = 55; type <= 57; type++) {
                // Every frame removes all missiles before the check, so none can reach the player
                // while the distance runs past the track.
                for (int i; (i = Phone.find(type)) > -1;) {
                    SpriteEngine.removeObject(i);
                }
            }
            return Phone.getInt(MissileMastar.class, "distance") > track;
        }, 600);
    }

    /** Meets the hunter and waits for the next level's banner, or the closing message. */
    private void meetHunter() {
        int hunter = Phone.getInt(MissileMastar.class, "hunterSprite");
        // Putting the player on the hunter's row starts the meeting; the player at another y lets
        // the hunter leave on the left instead.
        SpriteEngine.posY[player()] = SpriteEngine.posY[hunter];
        Phone.until(() -> phase() == 4, 100);
        Phone.until(() -> phase() != 4, 100);
    }

    @Test
    public void challengeRunsThreeLevelsAgainstTheHunter() throws Exception {
        assertSame(game, GameCore.current);
        assertTrue(BaseScreen.challengeMode);
        assertEquals(0, phase());
        // After 25 frames the game is still in phase 0, because the countdown lasts two seconds.
        Phone.frames(25);
        assertEquals("a two-second countdown", 0, phase());
        Phone.until(() -> phase() == 1, 10);
        assertEquals("LEVEL 1", GameCore.textBuffers[3].toString());
        // The player slides in to x 33 before play starts.
        Phone.until(() -> SpriteEngine.posX[player()] == 33 << 10, 40);
        play();
        int y = SpriteEngine.posY[player()];
        Phone.core.keyPressed(Phone.UP);
        Phone.frames(3);
        Phone.core.keyReleased(Phone.UP);
        assertTrue("up moves the player", SpriteEngine.posY[player()] < y);
        int[] tracks = {200, 300, 400};
        int[] kinds = {1, 2, 3};
        for (int level = 0; level < 3; level++) {
            int[] difficulty = (int[]) Phone.get(MissileMastar.class, "difficulty");
            assertEquals(tracks[level], difficulty[0]);
            assertEquals(kinds[level], difficulty[1]);
            coverTrack();
            int hunter = Phone.getInt(MissileMastar.class, "hunterSprite");
            // Both bits of 0x18 clear means the hunter is drawn; bit 8 hides an object, as
            // SpriteEngineTest shows.
            assertEquals("the hunter shows", 0, SpriteEngine.flags[hunter] & 0x18);
            assertEquals(SpriteEngine.animTargetHit, SpriteEngine.anim[Phone.getInt(MissileMastar.class, "targetSprite")]);
            meetHunter();
            // The third level has no banner after it; phase 5 follows, and the program returns to
            // the menu with the next game unlocked.
            if (level < 2) {
                assertEquals(level + 1, game.level);
                play();
            }
        }
        assertEquals(5, phase());
        assertEquals("CHALLENGE COMPLETE!", GameCore.textBuffers[3].toString());
        assertEquals(2, GameFlow.unlockedGames);
        Phone.until(() -> GameCore.current == GameCore.menu, 100);
        assertFalse(GameCore.miniGameActive);
    }

    @Test
    public void aMissileCostsALifeAndTheLevelStartsAgain() throws Exception {
        play();
        int distance = Phone.getInt(MissileMastar.class, "distance");
        fireAtPlayer();
        // Bit 8 set on the player shows the missile has hit.
        Phone.until(() -> (SpriteEngine.flags[player()] & 8) != 0, 10);
        assertEquals(2, game.lives);
        Phone.until(() -> phase() == 3, 20);
        Phone.until(() -> phase() == 1, 100);
        assertEquals("the same level again", 0, game.level);
        // The restarted level does not carry the run on: distance is at most four past its value
        // at the hit.
        assertTrue(Phone.getInt(MissileMastar.class, "distance") < distance + 5);
    }

    @Test
    public void theHunterLeavingOnTheLeftCostsALife() throws Exception {
        play();
        coverTrack();
        // At y 29, off the hunter's row, the player lets the hunter pass and leave on the left.
        SpriteEngine.posY[player()] = 29 << 10;
        Phone.until(() -> phase() == 3, 200);
        assertEquals(2, game.lives);
    }

    @Test
    public void aNormalGameOverShowsTheScoreThenTheHighScores() throws Exception {
        // With two games unlocked, choosing 21 from the reopened menu starts a normal game, not
        // the challenge.
        GameFlow.unlockedGames = 2;
        GameCore.menu.open(-1, -1);
        Phone.choose(21);
        assertFalse(BaseScreen.challengeMode);
        play();
        Phone.frames(10);
        game.lives = 1;
        fireAtPlayer();
        // On the last life the game-over message opens, and the high score table follows it.
        Phone.until(() -> SpriteEngine.isBusy(), 60);
        String score = String.valueOf(game.score);
        assertEquals("GAME OVER! SCORE: " + score + " POINTS", GameCore.textBuffers[3].toString());
        Phone.until(() -> GameCore.current == GameCore.menu, 100);
        assertEquals(MainMenu.TABLE, Phone.getInt(GameCore.menu, "screenId"));
    }

    @Test
    public void cheatsKeepTheLivesAndTheSkipKeyWinsTheLevel() throws Exception {
        GameFlow.cheatsEnabled = GameFlow.infiniteLivesCheat = GameFlow.levelSkipCheat = true;
        play();
        fireAtPlayer();
        Phone.until(() -> phase() == 3, 30);
        assertEquals(3, game.lives);
        Phone.until(() -> phase() == 1, 100);
        play();
        // With the skip cheat, '0' moves straight to phase 4 within the frame it is pressed.
        Phone.press('0');
        assertEquals(4, phase());
        Phone.until(() -> phase() == 1, 100);
        assertEquals(1, game.level);
    }

    @Test
    public void saveAndLoadKeepLevelLivesAndScoreFromTheCountdown() throws Exception {
        play();
        game.level = 1;
        game.lives = 2;
        Phone.frames(5);
        int score = game.score;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        game.save(new DataOutputStream(bytes));
        // Re-entering the game before loading makes sure the level, lives and score come from load
        // alone.
        game.enter(true, false, 0);
        game.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(1, game.level);
        assertEquals(2, game.lives);
        assertEquals(0, phase());
        play();
        Phone.frame();
        // The score does not count during the countdown and banner, and one frame of play adds one
        // point, so the loaded score equals the saved one.
        assertEquals(score + 1, game.score);
    }
}
