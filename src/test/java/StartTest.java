/*
 * Drives the MIDlet through the Phone helper and checks start-up loading, placeholder expansion in
 * LocaleStrings, the pause from pauseApp and startApp, and keeping a running game across
 * destroyApp and a later load. The tests share static state in GameCore, LocaleStrings,
 * SpriteEngine and GameFlow, so each one begins with Phone.start or Phone.fresh.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The MIDlet's start under MicroEmulator, its language file and sounds, the phone's pause, exit. */
public class StartTest {

    @Test
    public void loadsTheLanguageFileAndSoundsThenOpensTheMenu() throws Exception {
        Phone.start();
        assertTrue("loading showed its progress", Phone.progressShown);
        assertTrue(GameCore.initialized);
        assertEquals(2, GameCore.loadStage);
        assertEquals(1, LocaleStrings.langCount);
        assertEquals("/en.lng", LocaleStrings.values[0]);
        assertEquals("LEVEL ", LocaleStrings.strings[66]);
        Phone.fresh();
        assertSame(GameCore.menu, GameCore.current);
        // The items array can be longer than the menu's count, so only its first itemTotal entries
        // are compared.
        assertArrayEquals("the games, high scores, sound, the link and exit", new int[] {20, 21, 22, 12, 13, 15, 16},
                Arrays.copyOf((int[]) Phone.get(GameCore.menu, "items"), Phone.getInt(GameCore.menu, "itemTotal")));
        assertEquals("CHICKEN LICKIN", LocaleStrings.strings[20]);
        GameCore.sound.playSound((byte) 9, 128, 1);
        assertTrue("a played sound reaches STARTED", GameCore.sound.isPlaying());
        GameCore.sound.stopCurrent();
    }

    @Test
    public void expandStringsPutsEachTagsStringInItsPlace() throws Exception {
        Phone.start();
        // With tag "{1}" bound to index 22, every "{1}" becomes strings[22], so "a{1}b{1}" turns
        // into "aPDAbPDA".
        LocaleStrings.strings[3] = "a{1}b{1}";
        LocaleStrings.tags[1] = "{1}";
        LocaleStrings.indexes[1] = 22;
        LocaleStrings.expandStrings();
        assertEquals("aPDAbPDA", LocaleStrings.strings[3]);
        // Reloading language 0 brings back the file's own strings, which undoes the edits above
        // before expanding again.
        LocaleStrings.loadLanguage(0);
        LocaleStrings.expandStrings();
        assertEquals("", LocaleStrings.strings[3]);
        assertEquals("MENU", LocaleStrings.strings[1]);
    }

    @Test
    public void theMidletsPauseStopsAGameUntilAKeyWithTheSoundMuted() throws Exception {
        Phone.fresh();
        Phone.choose(20);
        Phone.press(Phone.SELECT);
        Phone.frames(3);
        int chicken = Phone.find(42);
        Phone.core.midlet.pauseApp();
        // The chicken's y is read after pauseApp, so any movement in the next ten frames would
        // show the game still running.
        int y = SpriteEngine.posY[chicken];
        Phone.frames(10);
        assertEquals("the game stands still", y, SpriteEngine.posY[chicken]);
        GameCore.sound.playSound((byte) 9, 128, 1);
        assertFalse("muted", GameCore.sound.isPlaying());
        Phone.core.midlet.startApp();
        Phone.frames(5);
        assertEquals("and shows that it is paused until a key", y, SpriteEngine.posY[chicken]);
        int cannon = Phone.find(44);
        // The press that ends the pause is held for three frames and released, and the cannon must
        // stay idle through all of it.
        Phone.core.keyPressed(Phone.SELECT);
        Phone.frames(3);
        Phone.core.keyReleased(Phone.SELECT);
        assertTrue(SpriteEngine.posY[chicken] > y);
        assertEquals("the key that ends the pause, held, does not fire", SpriteEngine.stateCannonIdle,
                SpriteEngine.anim[cannon]);
        // A new press after the release is needed to fire.
        Phone.press(Phone.SELECT);
        assertEquals("a key after it does", SpriteEngine.stateCannonFire, SpriteEngine.anim[cannon]);
        GameCore.sound.playSound((byte) 9, 128, 1);
        assertTrue("the sound is back", GameCore.sound.isPlaying());
        GameCore.sound.stopCurrent();
    }

    @Test
    public void aGameLeftRunningAtExitContinuesAtTheNextStart() throws Exception {
        Phone.fresh();
        Phone.choose(22);
        PDA game = (PDA) GameFlow.games[2];
        game.lives = 3;
        game.score = 777;
        Phone.core.midlet.destroyApp(true);
        // The canvas is set to the test's core after destroyApp so the steps below use it.
        GameMidlet.gameCanvas = Phone.core;
        assertEquals(2, GameFlow.keptGame);
        // The next start reads the record store again.
        GameFlow.keptGame = -1;
        // Zeroing the score means a 777 after load can only come from the stored game.
        game.score = 0;
        GameFlow.load();
        GameCore.miniGameActive = false;
        GameCore.menu.open(-1, -1);
        assertEquals("Continue heads the list", 11, ((int[]) Phone.get(GameCore.menu, "items"))[0]);
        // Selecting Continue, item 11, resumes game 2 and clears keptGame.
        Phone.press(Phone.SELECT);
        assertSame(game, GameCore.current);
        assertEquals(3, game.lives);
        assertEquals(777, game.score);
        assertEquals(-1, GameFlow.keptGame);
    }
}
