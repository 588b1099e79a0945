/*
 * Drives the three mini-games, chosen from the menu as items 20 to 22, through the Phone harness.
 * It checks the HUD by sampling screen pixels and the games' shown fields, and checks that the
 * left soft key pauses each game and that item 18 resumes it. Phone.fresh() resets the shared
 * static state before each scenario.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The mini-games' base: its HUD and its soft keys. */
public class BaseScreenTest {

    /** Whether any pixel inside a HUD panel differs from its fill colour: a value is drawn. */
    private static boolean drawnIn(int left, int width) {
        // Skips three pixels of border on each side and samples rows 3 to 12; for left 130 and
        // width 46, x runs from 133 to 172.
        for (int x = left + 3; x < left + width - 3; x++) {
            for (int y = 3; y < 13; y++) {
                if (Phone.pixel(x, y) != 0x208820) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theHudShowsLivesAndScoreAndPdasCounterAsTheGamesChangeThem() throws Exception {
        Phone.fresh();
        Phone.choose(20);
        BaseScreen chicken = GameFlow.games[0];
        assertEquals("the lives panel", 0x208820, Phone.pixel(3, 3));
        // Only the fill colour counts as a panel, so a 0 pixel at x 88 means ChickenLickin draws
        // no middle panel.
        assertEquals("no middle panel", 0, Phone.pixel(88, 3));
        chicken.lives = 1;
        // One frame redraws the HUD from the new lives value, so shownLives follows it and
        // hudDirty returns to 0.
        Phone.frame();
        assertEquals(1, chicken.shownLives);
        assertEquals("drawn again, then clean", 0, chicken.hudDirty);
        // The right-hand panel starts at 176 - 46 = 130.
        assertTrue(drawnIn(176 - 46, 46));

        Phone.fresh();
        Phone.choose(22);
        PDA pda = (PDA) GameFlow.games[2];
        // SELECT closes the intro, and the 20 frames let the timer panel be drawn.
        Phone.press(Phone.SELECT);
        Phone.frames(20);
        assertEquals("the middle panel", 0x208820, Phone.pixel(68, 3));
        assertEquals(1, pda.shownTimer);
        assertFalse("the challenge hides the score", drawnIn(176 - 44, 44));
        int item = Phone.find(40);
        // Puts the object of type 40 on the player's position, so the next frame counts it as
        // collected.
        SpriteEngine.posX[item] = SpriteEngine.posX[Phone.getInt(PDA.class, "playerSprite")];
        SpriteEngine.posY[item] = SpriteEngine.posY[Phone.getInt(PDA.class, "playerSprite")];
        Phone.frame();
        // After the pickup, shownTimer holds this label value instead of the counter.
        assertEquals("the counter gives way to a label", 268435553, pda.shownTimer);
        assertTrue(drawnIn(66, 44));
    }

    @Test
    public void missileMastarShowsItsOwnBandAndNoHud() throws Exception {
        Phone.fresh();
        Phone.choose(21);
        // Waits at most 40 frames for phase 1, the point where the band is drawn.
        Phone.until(() -> Phone.getInt(MissileMastar.class, "phase") == 1, 40);
        assertEquals("the band's tile", 0x404080, Phone.pixel(3, 3));
    }

    @Test
    public void aSoftKeyPausesEachGameWhichGoesOnFromThePauseScreen() throws Exception {
        for (int game = 0; game < 3; game++) {
            Phone.fresh();
            Phone.choose(20 + game);
            Phone.frames(5);
            // Sampled after 5 frames, so any movement has begun before the pause.
            int frame = SpriteEngine.animFrame[SpriteEngine.firstObject];
            int x = SpriteEngine.posX[SpriteEngine.firstObject];
            Phone.press(Phone.SOFT_LEFT);
            assertEquals(MainMenu.PAUSE, Phone.getInt(GameCore.menu, "screenId"));
            Phone.frames(20);
            // Twenty frames on the pause screen leave position and animation frame untouched.
            assertEquals(x, SpriteEngine.posX[SpriteEngine.firstObject]);
            assertEquals(frame, SpriteEngine.animFrame[SpriteEngine.firstObject]);
            // Item 18 on the pause screen resumes the same game object.
            Phone.choose(18);
            assertSame(GameFlow.games[game], GameCore.current);
            assertTrue(GameCore.miniGameActive);
        }
    }
}
