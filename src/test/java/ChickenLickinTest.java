/*
 * Plays ChickenLickin through the Phone harness. Setup chooses menu item 20, which starts it in
 * challenge mode, and stores the object indices of the chicken (type 42) and the cannon (type 44)
 * for use in the SpriteEngine arrays. normalGame restarts it as a normal game. play closes the
 * intro, and bounce lines the cannon up and fires at the moment of landing. The tests cover
 * bouncing, targets, lives, level goals, cheats and save/load.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

/** ChickenLickin, started from the menu and played with its keys. */
public class ChickenLickinTest {

    private ChickenLickin game;
    private int chicken;
    private int cannon;

    @Before
    public void chooseFromTheMenu() throws Exception {
        Phone.fresh();
        Phone.choose(20);
        game = (ChickenLickin) GameFlow.games[0];
        chicken = Phone.find(42);
        cannon = Phone.find(44);
    }

    /** Starts a normal game from the menu instead: the challenge has been won. */
    private void normalGame() throws Exception {
        // Setting unlockedGames to 1 marks the challenge as won, so reopening the menu and
        // choosing 20 starts a normal game.
        GameFlow.unlockedGames = 1;
        GameCore.menu.open(-1, -1);
        Phone.choose(20);
        chicken = Phone.find(42);
        cannon = Phone.find(44);
        assertFalse(BaseScreen.challengeMode);
    }

    /** Closes the intro and runs until the chicken is in play. */
    private void play() throws Exception {
        Phone.press(Phone.SELECT);
        // Waits at most 20 frames for stage 1, where the chicken is in play.
        Phone.until(() -> Phone.getInt(ChickenLickin.class, "stage") == 1, 20);
    }

    /** Fires as the chicken comes down on the cannon; returns its speed just before the bounce. */
    private int bounce() {
        // Positions use 1024 units per pixel, so this puts the cannon 5 pixels left of the
        // chicken.
        SpriteEngine.posX[cannon] = SpriteEngine.posX[chicken] - 5 * 1024;
        // Operator precedence makes this (posY + velY) >> 10, the next frame's pixel row, so the
        // key is pressed once the chicken is falling and about to pass row 790.
        Phone.until(() -> SpriteEngine.velY[chicken] > 0
                && SpriteEngine.posY[chicken] + SpriteEngine.velY[chicken] >> 10 > 790, 200);
        Phone.press(Phone.SELECT);
        int speed = SpriteEngine.velY[chicken];
        // Keeps the last downward speed before velY turns negative, checking at most 10 frames.
        for (int i = 0; i < 10 && SpriteEngine.velY[chicken] > 0; i++) {
            speed = SpriteEngine.velY[chicken];
            Phone.frame();
        }
        return speed;
    }

    @Test
    public void challengePlaysFromIntroToBounceAndScore() throws Exception {
        assertSame(game, GameCore.current);
        assertTrue(BaseScreen.challengeMode);
        assertEquals("SCORE 1000 POINTS TO PASS. GET READY!", GameCore.textBuffers[3].toString());
        int y = SpriteEngine.posY[chicken];
        Phone.frames(60);
        assertTrue("the intro waits for a key", SpriteEngine.isBusy());
        assertEquals("objects stay still under the intro", y, SpriteEngine.posY[chicken]);
        play();
        assertTrue("feathers burst at the launch", Phone.count(43) > 0);
        int x = SpriteEngine.posX[cannon];
        Phone.core.keyPressed(Phone.LEFT);
        Phone.frames(3);
        Phone.core.keyReleased(Phone.LEFT);
        // Holding LEFT for three frames moves the cannon 6144 units, or 6 pixels, per frame: 18432
        // units in all.
        assertEquals(x - 3 * 6144, SpriteEngine.posX[cannon]);
        int fall = bounce();
        assertTrue("the chicken bounced up", SpriteEngine.velY[chicken] < 0);
        // For example, a fall speed of 10000 gives -(110 * 10000 / 100) + 512 = -10488.
        assertEquals("ten percent faster, less one frame of gravity", -(110 * fall / 100) + 512,
                SpriteEngine.velY[chicken]);
        Phone.frames(10);
        assertTrue("height scores once bounced", game.score > 0);
        // The camera's top is now above 827 less the viewport height, so it has scrolled up after
        // the chicken.
        assertTrue("the camera follows it up", SpriteEngine.cameraY < 827 - SpriteEngine.viewportHeight);
    }

    @Test
    public void aTargetMetBreaksScoresByRowAndComesBackAfterItsTimer() throws Exception {
        normalGame();
        play();
        int target = Phone.find(48);
        // Pixel height divided by 100 gives the row; a target at pixel 350 is row 3 and scores
        // 1000 * (8 - 3 - 1) = 4000.
        int row = (SpriteEngine.posY[target] >> 10) / 100;
        SpriteEngine.posX[chicken] = SpriteEngine.posX[target];
        SpriteEngine.posY[chicken] = SpriteEngine.posY[target];
        // A zero velocity keeps the chicken on the target for the one frame that checks the hit.
        SpriteEngine.velY[chicken] = 0;
        int score = game.score;
        Phone.frame();
        assertEquals(SpriteEngine.stateTargetHit, SpriteEngine.anim[target]);
        assertEquals(1000 * (8 - row - 1), game.score - score);
        assertTrue("debris", Phone.count(46) >= 3);
        Phone.frames(10);
        // Flag bit 8 marks the target as hidden.
        assertTrue("hidden once its hit animation is over", (SpriteEngine.flags[target] & 8) != 0);
        // Resets the target's timer so that it comes back during the following bounce, which the
        // two asserts after it check.
        SpriteEngine.setTimer(target, 1, 0);
        // 700 << 10 places the chicken at pixel 700, at rest, ready for bounce.
        SpriteEngine.posY[chicken] = 700 << 10;
        SpriteEngine.velY[chicken] = 0;
        bounce();
        assertEquals(SpriteEngine.stateTargetIdle, SpriteEngine.anim[target]);
        assertEquals(0, SpriteEngine.flags[target] & 8);
    }

    @Test
    public void aFallCostsALifeAndTheLastEndsTheChallengeOnTheMenu() throws Exception {
        play();
        // Without firing, the chicken falls and lives go from 3 to 2.
        Phone.until(() -> game.lives == 2, 200);
        Phone.until(() -> SpriteEngine.isBusy(), 30);
        assertEquals("GET READY!", GameCore.textBuffers[3].toString());
        // With one life left, SELECT closes the message and the next fall leaves 0.
        game.lives = 1;
        Phone.press(Phone.SELECT);
        Phone.until(() -> game.lives == 0, 200);
        Phone.until(() -> SpriteEngine.isBusy(), 30);
        assertEquals("CHALLENGE FAILED", GameCore.textBuffers[3].toString());
        Phone.until(() -> GameCore.current == GameCore.menu, 100);
        assertFalse(GameCore.miniGameActive);
        // A failed challenge leaves the game locked.
        assertEquals(0, GameFlow.unlockedGames);
    }

    @Test
    public void aNormalGameOverLeadsToTheHighScores() throws Exception {
        normalGame();
        play();
        // One life left, so the next fall ends the game.
        game.lives = 1;
        Phone.until(() -> SpriteEngine.isBusy(), 300);
        assertTrue(GameCore.textBuffers[3].toString().startsWith("GAME OVER! SCORE: "));
        Phone.until(() -> GameCore.current == GameCore.menu, 100);
        // A normal game over goes to the high-score table screen of the menu.
        assertEquals(MainMenu.TABLE, Phone.getInt(GameCore.menu, "screenId"));
    }

    @Test
    public void threeGoalsWinTheChallengeAndUnlockTheGame() throws Exception {
        play();
        for (int goal : new int[] {1000, 2500, 5000}) {
            // Each goal is read from scoreThresholds, indexed by the current level.
            assertEquals(goal, ((int[]) Phone.get(ChickenLickin.class, "scoreThresholds"))[game.level]);
            game.score = goal;
            Phone.frame();
            assertTrue(SpriteEngine.isBusy());
            if (goal < 5000) {
                assertEquals("LEVEL PASSED!", GameCore.textBuffers[3].toString());
                // Waits for the message to close, then one more frame resets the score before the
                // next intro.
                Phone.until(() -> !SpriteEngine.isBusy(), 60);
                Phone.frame();
                assertEquals("each level counts from zero", 0, game.score);
                play();
            }
        }
        assertEquals("CHALLENGE COMPLETE!", GameCore.textBuffers[3].toString());
        assertEquals(1, GameFlow.unlockedGames);
        Phone.until(() -> GameCore.current == GameCore.menu, 100);
        Phone.choose(20);
        assertFalse("the next start is a normal game", BaseScreen.challengeMode);
    }

    @Test
    public void cheatsKeepTheLivesAndSkipALevel() throws Exception {
        // The chained assignment sets all three cheat flags to true.
        GameFlow.cheatsEnabled = GameFlow.infiniteLivesCheat = GameFlow.levelSkipCheat = true;
        play();
        // Stage 3 follows a fall; with infinite lives the count stays at 3.
        Phone.until(() -> Phone.getInt(ChickenLickin.class, "stage") == 3, 200);
        assertEquals(3, game.lives);
        Phone.until(() -> Phone.getInt(ChickenLickin.class, "stage") == 0, 60);
        play();
        // With the skip cheat on, key '0' passes the level at once.
        Phone.press('0');
        assertEquals(1, game.level);
        assertEquals("LEVEL PASSED!", GameCore.textBuffers[3].toString());
    }

    @Test
    public void saveAndLoadKeepLivesAndScore() throws Exception {
        play();
        game.lives = 2;
        game.score = 1234;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writes the state to a byte array, overwrites the fields, then reads the bytes back into
        // the same game.
        game.save(new DataOutputStream(bytes));
        game.lives = 3;
        game.score = 0;
        game.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(2, game.lives);
        assertEquals(1234, game.score);
        assertTrue("the level starts again from its intro", SpriteEngine.isBusy());
    }
}
