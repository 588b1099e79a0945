/*
 * Tests MainMenu and GameFlow through the Phone harness. The scenarios cover name entry into the
 * high-score tables and their record-store persistence (checked by changing memory and calling
 * GameFlow.load), keeping a game quit from its pause screen for Continue, and games in their
 * ending neither pausing nor being kept. They also check the sound toggle and its persistence, the
 * cheat flags read from the JAD, and Exit destroying the midlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The menu and GameFlow: high scores, the kept game, sound, the JAD's cheats and Exit. */
public class MenuTest {

    private static String[] table(int game) {
        // Picks the name and score in row 1 and the name in row 9 of a game's table.
        return new String[] {GameFlow.games[game].highScoreNames[1], GameFlow.games[game].highScoreValues[1],
                GameFlow.games[game].highScoreNames[9]};
    }

    @Test
    public void aGoodScoreTakesThreeLettersAndTheTableLastsAcrossRestarts() throws Exception {
        Phone.fresh();
        GameFlow.game = 0;
        GameFlow.games[0].score = 24000;
        // Opens the name-entry screen, with the table after it as the later asserts show.
        GameFlow.showScreen(MainMenu.NAME, MainMenu.TABLE, true, false);
        assertEquals(MainMenu.NAME, Phone.getInt(GameCore.menu, "screenId"));
        // These keys enter the name ZBA, which then shows with 24000 in row 1.
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.press('5');
        assertEquals(MainMenu.TABLE, Phone.getInt(GameCore.menu, "screenId"));
        assertArrayEquals(new String[] {"ZBA", "24000", "YAY"}, table(0));
        // The in-memory name is overwritten so that load must bring ZBA back from storage.
        GameFlow.games[0].highScoreNames[1] = "KID";
        GameFlow.load();
        assertArrayEquals("read back from the record store", new String[] {"ZBA", "24000", "YAY"}, table(0));
        Phone.press(Phone.SELECT);
        // SELECT leaves the table, and screenId becomes -1.
        assertEquals(-1, Phone.getInt(GameCore.menu, "screenId"));
    }

    @Test
    public void aLowScoreGoesStraightToTheTable() throws Exception {
        Phone.fresh();
        GameFlow.game = 1;
        GameFlow.games[1].score = 10;
        GameFlow.showScreen(MainMenu.NAME, MainMenu.TABLE, true, false);
        assertEquals(MainMenu.TABLE, Phone.getInt(GameCore.menu, "screenId"));
        // A score of 10 is below the last row's 1000, so no name is asked for.
        assertEquals("1000", GameFlow.games[1].highScoreValues[9]);
    }

    @Test
    public void aGameQuitFromItsPauseScreenContinuesFromTheList() throws Exception {
        Phone.fresh();
        Phone.choose(21);
        BaseScreen game = GameFlow.games[1];
        Phone.frames(40);
        game.lives = 2;
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(MainMenu.PAUSE, Phone.getInt(GameCore.menu, "screenId"));
        // Item 19 quits to the menu and keeps game 1; the first menu item becomes 11, Continue.
        Phone.choose(19);
        assertFalse(GameCore.miniGameActive);
        assertEquals(1, GameFlow.keptGame);
        assertEquals(11, ((int[]) Phone.get(GameCore.menu, "items"))[0]);
        // Continue restores the 2 lives the game was quit with, not the 3 set afterwards.
        game.lives = 3;
        Phone.choose(11);
        assertSame(game, GameCore.current);
        assertTrue(GameCore.miniGameActive);
        assertTrue("its challenge goes on", BaseScreen.challengeMode);
        assertEquals(2, game.lives);
    }

    @Test
    public void aGameInItsEndingIsNeitherPausedNorKeptAndGoesOnToTheMenu() throws Exception {
        for (int ending = 0; ending < 6; ending++) {
            int index = ending % 3;
            // Endings 0 to 2 are wins and 3 to 5 are losses, for games index 0 to 2.
            boolean won = ending < 3;
            Phone.fresh();
            GameFlow.cheatsEnabled = GameFlow.levelSkipCheat = won;
            Phone.choose(20 + index);
            BaseScreen game = GameFlow.games[index];
            // Won: the last challenge level, passed with the skip key. Lost: the last life.
            if (won) {
                game.level = new int[] {2, 2, 4}[index];
            } else {
                // PDA's loss shows once lives drop below 0, the others' once below 1, which
                // matches the loop's end test.
                game.lives = index == 2 ? 0 : 1;
                Phone.press(Phone.SOFT_LEFT);
                assertEquals("the last life still pauses", MainMenu.PAUSE, Phone.getInt(GameCore.menu, "screenId"));
                Phone.choose(18);
            }
            // A key each frame closes any message; 0 skips, 5 jumps PDA's player into a solid row,
            // 3 does nothing else. A missile meets MissileMastar's player.
            Phone.until(() -> {
                if (!won && index == 1 && Phone.getInt(MissileMastar.class, "phase") == 2) {
                    MissileMastarTest.fireAtPlayer();
                } else if (!won && index == 2) {
                    java.util.Arrays.fill(((int[][]) Phone.get(PDA.class, "cells"))[1], 1);
                }
                Phone.press(won ? '0' : index == 2 ? '5' : '3');
                // A win ends the loop once a game is unlocked; a loss once lives fall below the
                // starting value.
                return won ? GameFlow.unlockedGames != 0 : game.lives < (index == 2 ? 0 : 1);
            }, 300);
            // A soft key during the ending must not open the pause screen.
            Phone.press(Phone.SOFT_LEFT);
            assertSame("no pause screen in the ending " + ending, game, GameCore.current);
            // After shutdown and load, keptGame is -1, so nothing was kept in memory or in the
            // store.
            Phone.core.shutdown();
            GameFlow.load();
            assertEquals("nothing kept nor stored", -1, GameFlow.keptGame);
            Phone.until(() -> GameCore.current == GameCore.menu, 300);
            assertFalse(GameCore.miniGameActive);
            assertNotEquals("no Continue", 11, ((int[]) Phone.get(GameCore.menu, "items"))[0]);
        }
    }

    @Test
    public void soundOffSilencesTheGamesAndIsKept() throws Exception {
        Phone.fresh();
        // Item 13 toggles sound; the first choice turns it off.
        Phone.choose(13);
        assertFalse(GameCore.soundOn);
        GameCore.sound.playSound((byte) 3, 128, 1);
        assertFalse(GameCore.sound.isPlaying());
        GameCore.soundOn = true;
        // Load replaces the in-memory true with the stored off setting.
        GameFlow.load();
        assertFalse("read back from the record store", GameCore.soundOn);
        Phone.choose(13);
        assertTrue(GameCore.soundOn);
    }

    @Test
    public void theCheatsComeFromTheJad() throws Exception {
        Phone.start();
        // Phone.start reads the three cheat flags from the JAD.
        assertArrayEquals(new boolean[] {true, true, false}, Phone.jadCheats);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.fresh();
        GameMidlet midlet = Phone.core.midlet;
        Phone.choose(16);
        assertNull(GameMidlet.gameCanvas);
        // Reads the MIDlet field named destroyed by reflection to see that the midlet ended.
        java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue("notifyDestroyed was called", destroyed.getBoolean(midlet));
        // Puts the canvas back so later tests still have one.
        GameMidlet.gameCanvas = Phone.core;
    }
}
