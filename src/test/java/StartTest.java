import static org.junit.Assert.*;

import org.junit.Test;

/** The MIDlet's start under MicroEmulator, its language file and sounds, pausing and exiting. */
public class StartTest {

    @Test
    public void loadsTheLanguageFileAndSoundsThenOpensTheMenu() throws Exception {
        Phone.start();
        assertTrue(GameCore.initialized);
        assertSame(GameCore.menu, GameCore.current);
        assertEquals(2, GameCore.loadStage);
        assertEquals("CHICKEN LICKIN", LocaleStrings.strings[20]);
        assertEquals("LEVEL ", LocaleStrings.strings[66]);
        assertEquals(1, LocaleStrings.langCount);
        assertEquals("/en.lng", LocaleStrings.values[0]);
        GameCore.soundOn = true;
        GameCore.sound.playSound((byte) 9, 128, 1);
        assertTrue("a played sound reaches STARTED", GameCore.sound.isPlaying());
        GameCore.sound.stopCurrent();
    }
}
