/*
 * Checks the sprite engine's pool, stepping, animation, camera, message box, angles and drawing on
 * their own, emptying the pool after Phone.fresh before each test. Objects are linked from
 * firstObject through nextObject in spawn order, and a freed slot is reused. Positions and
 * velocities are in 1/1024 of a pixel. The tests use flag 4 to remove an object at the next step,
 * 8 to hide it, 0x10 to hold it still and 0x10000000 to let gravity act on it.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules the games rest on in the sprite engine. */
public class SpriteEngineTest {

    @Before
    public void emptyPool() throws Exception {
        Phone.fresh();
        SpriteEngine.clearObjects();
        // keysHit is cleared so that no key from the menu reaches the message tests.
        GameCore.keysHit = 0;
    }

    @Test
    public void objectsListInSpawnOrderAndLeaveTheListWhenRemoved() {
        int a = SpriteEngine.spawn(43, 1, 2, SpriteEngine.animDefault, 0, 0, 0);
        int b = SpriteEngine.spawn(43, 3, 4, SpriteEngine.animDefault, 0, 0, 0);
        int c = SpriteEngine.spawn(43, 5, 6, SpriteEngine.animDefault, 0, 0, 0);
        // spawn takes pixels: y 2 is stored as 2 << 10.
        assertEquals(2 << 10, SpriteEngine.posY[a]);
        assertEquals(a, SpriteEngine.firstObject);
        assertEquals(b, SpriteEngine.nextObject[a]);
        // Removing b links a straight to c; the next spawn reuses b's slot but appends it after c,
        // not in b's old place.
        SpriteEngine.removeObject(b);
        assertEquals(c, SpriteEngine.nextObject[a]);
        assertEquals(b, SpriteEngine.spawn(43, 0, 0, SpriteEngine.animDefault, 0, 0, 0));
        assertEquals("a new object goes last", b, SpriteEngine.nextObject[c]);
        // Spawning until the index is negative fills the pool, and a further spawn still answers
        // negative.
        while (SpriteEngine.spawn(43, 0, 0, SpriteEngine.animDefault, 0, 0, 0) >= 0) {
        }
        assertTrue("a full pool answers negative", SpriteEngine.spawn(43, 0, 0, SpriteEngine.animDefault, 0, 0, 0) < 0);
    }

    @Test
    public void aStepMovesFallsOnlyWithTheGravityFlagHoldsStillAndRemoves() {
        int falling = SpriteEngine.spawn(42, 0, 0, SpriteEngine.stateChicken, 0x10000000, 1024, 0);
        int gliding = SpriteEngine.spawn(42, 0, 0, SpriteEngine.stateChicken, 0, 1024, 0);
        int still = SpriteEngine.spawn(42, 0, 0, SpriteEngine.stateChicken, 0x10000010, 1024, 0);
        int gone = SpriteEngine.spawn(42, 0, 0, SpriteEngine.stateChicken, 4, 0, 0);
        SpriteEngine.gravity = -512;
        SpriteEngine.setTimer(falling, 2, 100);
        SpriteEngine.step();
        assertEquals(1024, SpriteEngine.posX[falling]);
        // With gravity at -512, velY goes from 0 to 512 in one step, so the step subtracts gravity
        // from velY only when the gravity flag is set.
        assertEquals(512, SpriteEngine.velY[falling]);
        assertEquals(0, SpriteEngine.velY[gliding]);
        // The still object keeps x 0 despite velX 1024, while the falling one has moved to 1024.
        assertEquals(0, SpriteEngine.posX[still]);
        assertEquals(0, SpriteEngine.velY[still]);
        assertEquals(-1, SpriteEngine.objectType[gone]);
        // Timer 2 set to 100 reads 33 after one step, and 0 after the next, never below.
        assertEquals(33, SpriteEngine.getTimer(falling, 2));
        SpriteEngine.step();
        assertEquals("timers stop at zero", 0, SpriteEngine.getTimer(falling, 2));
        SpriteEngine.clearObjects();
        // clearObjects also resets gravity, to -2048.
        assertEquals("gravity back to its default", -2048, SpriteEngine.gravity);
    }

    @Test
    public void animationsGoOnHoldHideOrRemoveAsTheirDataSays() {
        int cannon = SpriteEngine.spawn(44, 0, 0, SpriteEngine.stateCannonFire, 0, 0, 0);
        int target = SpriteEngine.spawn(48, 0, 0, SpriteEngine.stateTargetHit, 0, 0, 0);
        int blast = SpriteEngine.spawn(53, 0, 0, SpriteEngine.animExplosion, 0, 0, 0);
        int debris = SpriteEngine.spawn(46, 0, 0, SpriteEngine.stateDebris, 0, 0, 0);
        // Setting the animation it already plays does not restart it: animFrame stays at 2 after
        // the step.
        SpriteEngine.setAnim(cannon, SpriteEngine.stateCannonFire, 0, false);
        SpriteEngine.step();
        assertEquals("advanced one entry", 2, SpriteEngine.animFrame[cannon]);
        SpriteEngine.setAnim(cannon, SpriteEngine.stateCannonFire, 0, false);
        assertEquals("playing on without restart", 2, SpriteEngine.animFrame[cannon]);
        for (int i = 0; i < 10; i++) {
            SpriteEngine.step();
        }
        // After ten more steps the cannon's firing animation has passed to the idle one, and the
        // hit target is hidden.
        assertEquals(SpriteEngine.stateCannonIdle, SpriteEngine.anim[cannon]);
        assertTrue((SpriteEngine.flags[target] & 8) != 0);
        // The blast is held on its current entry, and the test checks the exact values of its
        // animation data there.
        assertEquals(65539, SpriteEngine.animFrames[SpriteEngine.anim[blast]][SpriteEngine.animFrame[blast] + 2]);
        assertEquals(3, SpriteEngine.animFrames[SpriteEngine.anim[blast]][SpriteEngine.animFrame[blast]]);
        // The cannon's width, 27, comes from its animation frame.
        assertEquals(27, SpriteEngine.width[cannon]);
        for (int i = 0; i < 15; i++) {
            SpriteEngine.step();
        }
        assertEquals(-1, SpriteEngine.objectType[debris]);
    }

    @Test
    public void theCameraStaysInTheWorldAndTravelsWhenSmooth() {
        // The viewport is 204 high in a world 827 high: centring on y 0 clamps cameraY to 0, and
        // on 900 to 827 - 204 = 623.
        SpriteEngine.setViewport(0, 16, 176, 204);
        SpriteEngine.worldWidth = 176;
        SpriteEngine.worldHeight = 827;
        SpriteEngine.centerCamera(0, 0, false);
        assertEquals(0, SpriteEngine.cameraY);
        SpriteEngine.centerCamera(0, 900 << 10, false);
        assertEquals(827 - 204, SpriteEngine.cameraY);
        // Smooth centring on y 102 moves only part of the way; repeated calls reach 102 - 204 / 2
        // = 0 and clear cameraMoving.
        SpriteEngine.centerCamera(88 << 10, 102 << 10, true);
        assertTrue(SpriteEngine.cameraMoving);
        assertTrue(SpriteEngine.cameraY > 0 && SpriteEngine.cameraY < 623);
        for (int i = 0; i < 60 && SpriteEngine.cameraMoving; i++) {
            SpriteEngine.centerCamera(88 << 10, 102 << 10, true);
        }
        assertFalse(SpriteEngine.cameraMoving);
        assertEquals(0, SpriteEngine.cameraY);
    }

    @Test
    public void aMessageEndsWhenItsTimeIsUpOrAtAKeyPressedAfterItOpenedWhichIsUsedUp() {
        SpriteEngine.showMessage(26, 16, 220, 16, 200, 1, false);
        GameCore.frameCount++;
        GameCore.keysHit = 0x4000;
        // A key hit in a later frame leaves this message open for two steps, and it ends at the
        // third.
        SpriteEngine.step();
        SpriteEngine.step();
        assertTrue("a key does not close it", SpriteEngine.isBusy());
        SpriteEngine.step();
        assertFalse(SpriteEngine.isBusy());
        SpriteEngine.showMessage(26, 16, 220, 16, -1, 1, true);
        SpriteEngine.setMessageMode(-1, 2);
        SpriteEngine.step();
        // Keys hit in the frame the message opened do not close it; frameCount must advance first.
        assertTrue("the key of the frame it opened in does not close it", SpriteEngine.isBusy());
        GameCore.frameCount++;
        GameCore.keysHit = GameCore.SOFT_LEFT;
        for (int i = 0; i < 100; i++) {
            SpriteEngine.step();
        }
        assertTrue("no time limit, and a soft key does not close it", SpriteEngine.isBusy());
        // Hit key 0x400 closes the message and is cleared from keyState, while held 0x2000 stays:
        // 0x2400 becomes 0x2000.
        GameCore.keyState = 0x2000 | 0x400;
        GameCore.keysHit = 0x400;
        SpriteEngine.step();
        assertFalse(SpriteEngine.isBusy());
        assertEquals("the closing key is used up, a held one is not", 0x2000, GameCore.keyState);
    }

    @Test
    public void launchesByAngleAndWavesByPhase() {
        int ghost = SpriteEngine.spawn(37, 0, 0, SpriteEngine.animGhost, 0, 0, 0);
        // Angles run 256 to a turn: 192 with speed 2048 gives velX 0 and velY -2048, wave(64) is
        // 1024 and 192 + 256 wraps back to -1024.
        SpriteEngine.launchAtAngle(ghost, 192, 2048, 0x10000000, -1, -1);
        assertEquals(0, SpriteEngine.velX[ghost]);
        assertEquals(-2048, SpriteEngine.velY[ghost]);
        assertEquals(SpriteEngine.animGhost, SpriteEngine.anim[ghost]);
        assertTrue((SpriteEngine.flags[ghost] & 0x10000000) != 0);
        assertEquals(1024, SpriteEngine.wave(64));
        assertEquals(-1024, SpriteEngine.wave(192 + 256));
        // Boxes are x, y, width, height: one starting at x 10 only touches a box ending there, but
        // one at 9, 9 overlaps.
        assertFalse("touching edges do not meet", SpriteEngine.intersects(0, 0, 10, 10, 10, 0, 10, 10));
        assertTrue(SpriteEngine.intersects(0, 0, 10, 10, 9, 9, 10, 10));
    }

    @Test
    public void hiddenObjectsAreNotDrawn() {
        SpriteEngine.setViewport(0, 0, 176, 220);
        SpriteEngine.worldWidth = 176;
        SpriteEngine.worldHeight = 220;
        // Centring on the middle of a world the size of the viewport leaves the camera at 0, 0, so
        // world pixels are screen pixels.
        SpriteEngine.centerCamera(88 << 10, 110 << 10, false);
        int shown = SpriteEngine.spawn(39, 20, 20, SpriteEngine.animStill, 0, 0, 0);
        SpriteEngine.spawn(39, 60, 20, SpriteEngine.animStill, 8, 0, 0);
        javax.microedition.lcdui.Graphics g = Phone.screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        SpriteEngine.drawObjects(g, 0, 0, 176, 220);
        // An object at 20, 20 is drawn standing on its bottom centre, so pixel 20, 15 takes its
        // colour, while the hidden one at x 60 leaves black.
        assertEquals("standing on its bottom centre", 0x00C000, Phone.pixel(20, 15));
        assertEquals(0, Phone.pixel(60, 15));
        assertEquals(SpriteEngine.posX[shown], 20 << 10);
    }
}
