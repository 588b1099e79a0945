/*
 * Drives PDA through Phone from menu item 22, rewriting its private fields to set up each case. A
 * level is rows at the heights in rowY, 48 pixels apart, and cells holds a kind for each cell,
 * which the tests use as 0 a hole, 1 solid, 2 a trap and 3 a sinking cell. state follows the
 * player: 0 standing, 1 jumping, 2 falling, 5 celebrating, 6 dying and 7 panning to the exit, with
 * 3 and 4 at the end of the game. standOn places the player directly, and finishLevel collects
 * every type 40 object so that the type 41 exit opens.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** PDA, started from the menu and played with its keys. */
public class PDATest {

    private PDA game;

    @Before
    public void chooseFromTheMenu() throws Exception {
        Phone.fresh();
        Phone.choose(22);
        game = (PDA) GameFlow.games[2];
    }

    private static int state() {
        return Phone.getInt(PDA.class, "state");
    }

    private static int player() {
        return Phone.getInt(PDA.class, "playerSprite");
    }

    private static int[] rowY() {
        return (int[]) Phone.get(PDA.class, "rowY");
    }

    private static int[][] cells() {
        return (int[][]) Phone.get(PDA.class, "cells");
    }

    /** Through the banner and the intro to play. */
    private void play() {
        Phone.press(Phone.SELECT);
        // Play begins once no message is open and the player's animation has gone from the intro
        // to standing.
        Phone.until(() -> !SpriteEngine.isBusy() && SpriteEngine.anim[player()] == SpriteEngine.animStand, 40);
    }

    /** A normal game at the given level, in play. */
    private void normalGame(int level) {
        GameFlow.unlockedGames = 4;
        GameCore.menu.open(-1, -1);
        Phone.choose(22);
        assertFalse(BaseScreen.challengeMode);
        // Setting the level and then calling setupLevel rebuilds the rows for that level before
        // play.
        game.level = level;
        game.setupLevel();
        play();
    }

    /** Stands the player on a row, as a jump up to it leaves it: falling where no cell holds it. */
    private void standOn(int row) {
        // Bit 0x10000000 lets gravity act, so with velY at 0 the player falls unless a cell of the
        // row holds it.
        SpriteEngine.flags[player()] |= 0x10000000;
        SpriteEngine.posY[player()] = rowY()[row] << 10;
        SpriteEngine.velY[player()] = 0;
        // state 0 with currentRow makes the game take the player as standing on that row; the next
        // frame checks the cells under it.
        Phone.set(PDA.class, "state", 0);
        Phone.set(PDA.class, "currentRow", row);
    }

    /** Takes every type 40, walks to the opened exit and waits for what follows the celebration. */
    private void finishLevel() {
        // Moving every type 40 object onto the player collects them all in the next frame, and the
        // last one taken starts the pan to the exit, state 7.
        for (int i = SpriteEngine.firstObject; i > -1; i = SpriteEngine.nextObject[i]) {
            if (SpriteEngine.objectType[i] == 40) {
                SpriteEngine.posX[i] = SpriteEngine.posX[player()];
                SpriteEngine.posY[i] = SpriteEngine.posY[player()];
            }
        }
        Phone.frame();
        assertEquals("the last one pans to the exit", 7, state());
        int exit = Phone.find(41);
        Phone.until(() -> SpriteEngine.anim[exit] == SpriteEngine.animExitOpen, 60);
        // After the pan the player stands again, and holding LEFT until state 5 walks it into the
        // open exit.
        Phone.until(() -> state() == 0, 60);
        Phone.core.keyPressed(Phone.LEFT);
        Phone.until(() -> state() == 5, 40);
        Phone.core.keyReleased(Phone.LEFT);
        assertEquals(SpriteEngine.animCelebrate, SpriteEngine.anim[player()]);
        // State leaves 5 for the next level's banner or, after the fifth level of the challenge,
        // for state 4.
        Phone.until(() -> state() != 5, 60);
    }

    @Test
    public void challengeRunsFiveLevelsWithTheScoreHidden() throws Exception {
        assertSame(game, GameCore.current);
        assertTrue(BaseScreen.challengeMode);
        assertEquals("LEVEL 1", GameCore.textBuffers[3].toString());
        assertEquals(SpriteEngine.animIntro, SpriteEngine.anim[player()]);
        play();
        // Row 1 sits 48 pixels above row 0, so rowY falls as the row number rises.
        assertEquals(48, rowY()[0] - rowY()[1]);
        int offset = ((int[]) Phone.get(PDA.class, "rowOffset"))[1];
        Phone.frame();
        assertNotEquals("the inner rows scroll", offset, ((int[]) Phone.get(PDA.class, "rowOffset"))[1]);
        // In challenge mode shownScore holds this fixed value instead of the score.
        assertEquals("the score is hidden", 536870912, game.shownScore);
        // rowCounts[0] grows with the level: 3, 7, 11, 15 and 17.
        int[] rows = {3, 7, 11, 15, 17};
        for (int level = 0; level < 5; level++) {
            assertEquals(rows[level], ((int[]) Phone.get(PDA.class, "rowCounts"))[0]);
            int score = game.score;
            finishLevel();
            // Each finished level adds at least 5500 points.
            assertTrue(game.score >= score + 500 + 5000);
            if (level < 4) {
                assertEquals(level + 1, game.level);
                assertEquals("LEVEL " + (level + 2), GameCore.textBuffers[3].toString());
                play();
            }
        }
        assertEquals(4, state());
        assertEquals("CHALLENGE COMPLETE!", GameCore.textBuffers[3].toString());
        assertEquals(4, GameFlow.unlockedGames);
        Phone.until(() -> GameCore.current == GameCore.menu, 100);
    }

    @Test
    public void walkingAcceleratesToTheLaneSpeedAndJumpingLeavesTheRow() throws Exception {
        play();
        Phone.core.keyPressed(Phone.RIGHT);
        Phone.frame();
        // One frame of RIGHT gives 1024, one pixel a frame; three more frames reach 2048, and two
        // frames after release velX is back to 0.
        assertEquals(1024, SpriteEngine.velX[player()]);
        assertEquals(SpriteEngine.animWalkRight, SpriteEngine.anim[player()]);
        Phone.frames(3);
        assertEquals(2048, SpriteEngine.velX[player()]);
        Phone.core.keyReleased(Phone.RIGHT);
        Phone.frames(2);
        assertEquals(0, SpriteEngine.velX[player()]);
        // '5' jumps: state 1, with the player above row 0's line.
        Phone.press('5');
        assertEquals(1, state());
        assertTrue(SpriteEngine.posY[player()] < rowY()[0] << 10);
    }

    @Test
    public void aHoleDropsThePlayerOneRowWithAStunAndNoLostLife() throws Exception {
        normalGame(1);
        // An empty row 1 under a player placed there makes it fall one row to row 0, with state 2
        // on the first frame.
        Arrays.fill(cells()[1], 0);
        standOn(1);
        Phone.frame();
        assertEquals(2, state());
        Phone.until(() -> Phone.getInt(PDA.class, "currentRow") == 0 && state() == 0, 30);
        // waiting is set after the drop, and lives stay at 2 through the stun.
        assertTrue(Phone.get(PDA.class, "waiting") == Boolean.TRUE);
        Phone.frames(10);
        assertEquals(2, game.lives);
    }

    @Test
    public void aFallOfTwoRowsCostsALifeWithAGhostAndAFlicker() throws Exception {
        normalGame(2);
        Arrays.fill(cells()[1], 0);
        Arrays.fill(cells()[2], 0);
        standOn(2);
        // Two empty rows make a fall of two rows, which takes lives from 2 to 1.
        Phone.until(() -> game.lives == 1, 60);
        assertEquals("a ghost goes up", 2, Phone.count(37));
        // The player's timer 2 is set above 2900 on the loss, and while it runs bit 8, which
        // hides, changes from frame to frame.
        assertTrue(SpriteEngine.getTimer(player(), 2) > 2900);
        Phone.frame();
        int hidden = SpriteEngine.flags[player()] & 8;
        Phone.frame();
        assertNotEquals("the player flickers", hidden, SpriteEngine.flags[player()] & 8);
    }

    @Test
    public void aHeadAgainstASolidCellStunsAndCostsALife() throws Exception {
        play();
        // A solid row 1 is what the head meets on a jump from row 0.
        Arrays.fill(cells()[1], 1);
        Phone.press('5');
        Phone.until(() -> game.lives == 1, 40);
    }

    @Test
    public void aTrapCostsALifeAfterTheNextLanding() throws Exception {
        play();
        // A trap under the player sets pending at once, but the life goes only later, after the
        // next landing.
        Arrays.fill(cells()[0], 2);
        Phone.frame();
        assertTrue(Phone.get(PDA.class, "pending") == Boolean.TRUE);
        assertEquals(2, game.lives);
        Phone.until(() -> game.lives == 1, 40);
    }

    @Test
    public void aSinkingCellGivesWayAfterItIsSteppedOn() throws Exception {
        normalGame(1);
        Arrays.fill(cells()[1], 3);
        ((int[]) Phone.get(PDA.class, "rowSpeed"))[1] = 0;
        standOn(1);
        // One frame for the step and 28 more leave the player standing; the 29th after the step
        // gives way, and state becomes 2.
        Phone.frame();
        Phone.frames(28);
        assertEquals(0, state());
        Phone.frame();
        assertEquals("29 frames after the step", 2, state());
    }

    @Test
    public void aPickupScoresWithOneEffectAndABlinkingLabel() throws Exception {
        normalGame(2);
        int pickup = Phone.find(39);
        SpriteEngine.posX[pickup] = SpriteEngine.posX[player()];
        SpriteEngine.posY[pickup] = SpriteEngine.posY[player()];
        boolean reversed = (Boolean) Phone.get(PDA.class, "reversed");
        int lives = game.lives;
        int score = game.score;
        Phone.frame();
        assertEquals(-1, Phone.find(39));
        assertTrue(game.score >= score + 250);
        // One effect is enough: lane set to 1, a life added or reversed flipped.
        assertTrue("one effect", Phone.getInt(PDA.class, "lane") == 1 || game.lives == lives + 1
                || (Boolean) Phone.get(PDA.class, "reversed") != reversed);
        // Type 38 is the label: its bit 8 differs after four frames, and it is gone 34 frames
        // after the pickup.
        int label = Phone.find(38);
        int shown = SpriteEngine.flags[label] & 8;
        Phone.frames(4);
        assertNotEquals("the label blinks", shown, SpriteEngine.flags[label] & 8);
        Phone.frames(30);
        assertEquals(-1, Phone.find(38));
    }

    @Test
    public void eachNewRowScoresAHundred() throws Exception {
        normalGame(1);
        Arrays.fill(cells()[1], 1);
        Arrays.fill(cells()[2], 1);
        // Reaching row 2 for the first time scores 100 for row 1 and 100 for row 2, 200 in all;
        // standing on row 1 again adds nothing.
        standOn(2);
        Phone.frame();
        assertEquals(200, game.score);
        standOn(1);
        Phone.frame();
        assertEquals(200, game.score);
    }

    @Test
    public void theLastLifeBouncesIntoTheGameOverAndTheHighScores() throws Exception {
        normalGame(0);
        // Lives at 0 is the last life, so the next loss ends the game.
        game.lives = 0;
        Arrays.fill(cells()[1], 1);
        Phone.press('5');
        // The loss brings state 6 with the dying animation, then state 3 with the game-over text.
        Phone.until(() -> state() == 6, 40);
        assertEquals(SpriteEngine.animDie, SpriteEngine.anim[player()]);
        Phone.until(() -> state() == 3, 200);
        assertTrue(GameCore.textBuffers[3].toString().startsWith("GAME OVER! SCORE: "));
        Phone.until(() -> GameCore.current == GameCore.menu, 100);
        assertEquals(MainMenu.TABLE, Phone.getInt(GameCore.menu, "screenId"));
    }

    @Test
    public void cheatsKeepTheLivesAndTheSkipKeyFinishesTheLevel() throws Exception {
        GameFlow.cheatsEnabled = GameFlow.infiniteLivesCheat = GameFlow.levelSkipCheat = true;
        play();
        Arrays.fill(cells()[1], 1);
        Phone.press('5');
        // Timer 2 set shows the hit happened, yet with the cheat lives stay at 2.
        Phone.until(() -> SpriteEngine.getTimer(player(), 2) > 0, 40);
        assertEquals(2, game.lives);
        // With the skip cheat, '0' finishes the level within a frame.
        Phone.press('0');
        Phone.frame();
        assertEquals(1, game.level);
    }

    @Test
    public void saveAndLoadKeepModeLivesLevelAndScoreAndBuildTheLevelAnew() throws Exception {
        play();
        game.level = 2;
        game.lives = 3;
        game.score = 4321;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        game.save(new DataOutputStream(bytes));
        game.enter(true, false, 0);
        game.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertTrue(BaseScreen.challengeMode);
        assertEquals(3, game.lives);
        assertEquals(2, game.level);
        assertEquals(4321, game.score);
        // load builds level 2 anew: rowCounts[0] is 11, as in the challenge's third level, and the
        // banner reads LEVEL 3.
        assertEquals(11, ((int[]) Phone.get(PDA.class, "rowCounts"))[0]);
        assertEquals("LEVEL 3", GameCore.textBuffers[3].toString());
    }
}
