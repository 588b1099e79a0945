/*
 * Runs a vertical bounce game: the player slides a cannon along the bottom of an 827-pixel-tall
 * world and fires it to knock a falling chicken back up, breaking targets that drift across five
 * 100-pixel rows for points that grow with height. All game objects live in SpriteEngine's shared
 * parallel arrays, addressed by handles that startLevel stores in static fields. update drives a
 * stage number through ready, play, life-lost, game-over and challenge steps, and moves the
 * cannon, feathers and camera. paint draws a height ruler, lane markers and target markers behind
 * the engine's objects. laneYs is filled on update's first call and read by paint.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Static fields hold the per-level state, so every instance works on the same chicken, cannon and
 * feather slots.
 */
public class ChickenLickin extends BaseScreen {

    public static final int screenWidth = GameCore.screenWidth;
    /**
     * Height of the play area below a 16-pixel HUD strip at the top of the screen.
     */
    public static final int playHeight = GameCore.screenHeight - 16;
    /**
     * Challenge goal score for each level index; level 0 needs 1000.
     */
    private static final int[] scoreThresholds;
    private static final int centerX;
    /**
     * World Y of the seven lane markers, lowest first, so index n is labelled "x(n+1)".
     */
    private static int[] laneYs;
    /**
     * SpriteEngine handles for the chicken and the cannon, set by startLevel; -1 until then.
     */
    private static int playerIndex = -1;
    private static int cannonIndex = -1;
    /**
     * 0 waits for the ready message, 1 is play, 3 waits after a lost life, 4 ends the game, 5 and
     * 6 follow a cleared challenge level.
     */
    private static int stage;
    /**
     * Cannon hitboxes as x, y, width and height in fixed point, chosen by firing animation frame
     * divided by two; a width of -1 turns collision off.
     */
    private static final int[][] hitBoxes;
    /**
     * Target hitbox relative to the target position, 2 by 3 pixels in and 11 by 13 pixels in size.
     */
    private static final int[] hitBoxOffsets;
    /**
     * Feather burst request read once per play update: 1 spawns around the chicken's position, 2
     * spawns 19 pixels higher; 0 means none.
     */
    private static int pendingAction;
    /**
     * Whether the chicken has moved upward since its last reset; gates height scoring and camera
     * following.
     */
    private static boolean hasBounced;
    private static int bonusTimer;
    /**
     * Camera focus Y that frames the bottom of the world, half a play area above its lower edge.
     */
    private static final int groundY;
    /**
     * Labels "x1" to "x7" drawn over the lane markers.
     */
    private static String[] multiplierLabels;
    // Positions are fixed point with 10 fractional bits
    private static final int startX = (((screenWidth - 16) >> 1) << 10);
    /**
     * Chicken start Y: eight pixels below the top of the lowest screen-high band minus the
     * 27-pixel cannon strip.
     */
    private static final int startY = (((827 - playHeight) - 27 + 8) << 10);
    /**
     * Right limit for the chicken's left edge, taking it as 16 pixels wide.
     */
    private static final int maxX = (screenWidth - 16) << 10;
    /**
     * Pixel offset from a target's position to the bottom centre of its frame, where paint draws
     * the target marker.
     */
    private static int targetOffsetX;
    private static int targetOffsetY;
    /**
     * Cannon X when centred, taking it as 27 pixels wide.
     */
    private static final int cannonCenterX = (((screenWidth - 27) >> 1) << 10);
    private static final int maxCannonX = (screenWidth - 27) << 10;
    /**
     * The camera focus sits a quarter of the play height below the chicken once it follows.
     */
    private static final int cameraLead = (playHeight >> 2) << 10;
    /**
     * Twelve feather slots: the engine handle of each live feather, or -1 when free, plus its sway
     * phase from 0 to 255.
     */
    private static int[] featherIds;
    private static int[] featherPhases;

    /**
     * The feather and label arrays are static, so they are allocated only when still null and
     * shared by later instances.
     */
    public ChickenLickin() {

        if (featherIds == null) {
            featherIds = new int[12];
        }
        if (featherPhases == null) {
            featherPhases = new int[12];
        }
        if (multiplierLabels == null) {

            multiplierLabels = new String[7];
        }
        for (int i = 0; i < 7; i++) {
            multiplierLabels[i] = "x" + (i + 1);
        }
        // Both soft keys start blank; update sets them once play begins.
        softKeyLeft = 0;
        this.softKeyRight = 0;
        speedFactor = 4096;
        hudEnabled = true;
        primaryBaseColor = -6399;
        primaryFillColor = 2132000;
        primaryHighlightColor = 16772096;
        primaryTextColor = -1;
        primaryAlertColor = 16711680;
        secondaryBaseColor = -256;
        secondaryFillColor = 2132000;
        secondaryHighlightColor = 16772096;
        secondaryTextColor = -1;
        secondaryAlertColor = 16711680;
        tertiaryBaseColor = -254;
        tertiaryFillColor = 2132000;
        tertiaryHighlightColor = 16772096;
        tertiaryTextColor = -1;
        tertiaryAlertColor = 16711680;
        livesPanelWidth = 65;
        timerPanelWidth = 46;
        scorePanelWidth = 46;
        livesVisible = true;
        timerVisible = false;
        // Built-in high score table and the defaults it can be reset to, paired by index.
        highScoreNames = new String[]{"KID", "ZAP", "ACE", "FBI", "PRO", "KGB", "TOP", "WIN", "YAY", "EXS"};
        highScoreValues = new String[]{"25000", "23000", "21000", "19000", "17000", "15000", "13000", "11000", "9000", "7000"};
        defaultScoreNames = new String[]{"KID", "ZAP", "ACE", "FBI", "PRO", "KGB", "TOP", "WIN", "YAY", "EXS"};
        defaultScoreValues = new String[]{"25000", "23000", "21000", "19000", "17000", "15000", "13000", "11000", "9000", "7000"};
    }

    /**
     * Sets up the viewport under the HUD and a world one screen wide and 827 pixels tall. A new
     * game starts with three lives and no score; it returns false only when startLevel cannot
     * spawn the chicken or cannon.
     */
    public final boolean enter(boolean newGame, boolean challenge, int option) {
        BaseScreen.challengeMode = challenge;
        SpriteEngine.setViewport(0, 16, screenWidth,
                playHeight);
        SpriteEngine.worldWidth = SpriteEngine.viewportWidth;
        SpriteEngine.worldHeight = 827;
        SpriteEngine.autoScroll = false;
        if (newGame) {
            lives = 3;
            super.score = 0;
            if (!startLevel()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a fresh level: targets, chicken and cannon, with the camera at the bottom. Every
     * object is frozen with flag 16 until stage 0 clears it after the ready message. Returns false
     * if the chicken or cannon cannot be spawned.
     */
    public final boolean startLevel() {
        SpriteEngine.clearObjects();
        SpriteEngine.gravity = -512;
        stage = 1;
        // Largest random X for a target: the world width less the target frame width.
        int minX = SpriteEngine.worldWidth - SpriteEngine.frameData[SpriteEngine.animData[48][2]][4];
        int padding = SpriteEngine.frameData[SpriteEngine.animData[48][2]][5];
        int row = 0;
        // i runs 6, 5, 4, 3, 2, so rows 0 to 4 get i/2 = 3, 2, 2, 1 and 1 targets.
        for (int i = 7; --i > 1; row++) {
            int y = (row * 100) + 27;
            // Splits the free height of the 100-pixel row into equal gaps around the targets; for
            // three 16-pixel targets that is (100 - 48) / 4 = 13 pixels.
            int step = (100 - (i >> 1) * padding) / ((i >> 1) + 1);
            y += step;
            for (int j = 0; j < (i >> 1); j++) {
                int x = SpriteEngine.spawn(48, GameCore.random(minX), y,
                        SpriteEngine.stateTargetIdle,
                        0, 0, 0);

                // Neighbouring targets in a row start moving in opposite directions at one pixel
                // per update.
                SpriteEngine.velX[x] = (((j % 2) == 0) ? 1024 : -1024);
                y += step + padding;
            }
        }
        short width = SpriteEngine.frameData[SpriteEngine.animData[48][2]][4];
        short height = SpriteEngine.frameData[SpriteEngine.animData[48][2]][5];
        short offsetX = SpriteEngine.frameData[SpriteEngine.animData[48][2]][0];
        short offsetY = SpriteEngine.frameData[SpriteEngine.animData[48][2]][1];
        // Centre of the target frame horizontally and its bottom row vertically, including the
        // frame's draw offsets.
        targetOffsetX = (width >> 1) + offsetX;
        targetOffsetY = ((height + offsetY) - 1);
        playerIndex = SpriteEngine.spawn(42, startX >> 10, startY >> 10,
                SpriteEngine.stateChicken, SpriteEngine.GRAVITY_FLAG, 0, 0);

        // A negative handle means the engine could not create the object, so the level cannot run.
        if (playerIndex < 0) {
            return false;
        }
        cannonIndex = SpriteEngine.spawn(44, cannonCenterX >> 10, 800,
                SpriteEngine.stateCannonIdle, 0, 0, 0);

        if (cannonIndex < 0) {
            return false;
        }
        SpriteEngine.velX[playerIndex] = (SpriteEngine.velY[playerIndex] = 0);
        bonusTimer = 3000;
        for (int k = 0; k < 12; k++) {
            featherIds[k] = -1;
        }
        hasBounced = false;
        SpriteEngine.centerCamera(SpriteEngine.posX[playerIndex], groundY,
                false);
        // Flag 16 is set on every object here and cleared in stage 0 once the ready message has
        // gone.
        for (int k = SpriteEngine.firstObject; k > -1; k = SpriteEngine.nextObject[k]) {
            SpriteEngine.flags[k] |= 16;
        }
        // stage was 1 only while objects were spawned; play waits in stage 0 for the message.
        stage = 0;
        this.shownLives = lives;
        hudDirty |= 1;
        shownTimer = 50;
        hudDirty |= 2;
        shownScore = super.score;
        hudDirty |= 4;
        // In challenge mode the ready text is prefixed with the goal score for the current level.
        GameCore.textBuffers[3].delete(0,
                GameCore.textBuffers[3].length());
        if (BaseScreen.challengeMode) {
            GameCore.textBuffers[3].append(LocaleStrings.strings[100]);
            GameCore.textBuffers[3].append(scoreThresholds[level]);
            GameCore.textBuffers[3].append(LocaleStrings.strings[101]);
        }
        GameCore.textBuffers[3].append(LocaleStrings.strings[99]);
        SpriteEngine.showMessage(26, 16, GameCore.screenHeight,
                16, -1, 1, true);

        SpriteEngine.setMessageMode(-1, 2);
        return true;
    }

    /**
     * Layers are drawn back to front: background, ruler, lane markers and labels, target markers,
     * engine objects, then the off-screen cannon marker.
     */
    public final void paint(Graphics g) {
        g.setColor(10921688);
        g.setClip(0, 16, screenWidth, playHeight);

        g.fillRect(0, 16, screenWidth, playHeight);

        int topY = 800;
        int lineCount = 0;
        // Skips ruler lines below the visible area while still counting them, so lineCount stays
        // tied to world height and every tenth line lands on y = 800, 700 and so on.
        for (; topY > SpriteEngine.cameraY + SpriteEngine.viewportHeight; topY -= 10) {
            lineCount++;
        }
        for (int lineY = topY; lineY > topY - SpriteEngine.viewportHeight; lineY -= 10, lineCount++) {
            int screenY = lineY - SpriteEngine.cameraY + SpriteEngine.viewY;
            // Every tenth line, one per 100 pixels, is a full-width white line; the others are
            // short ticks at both edges.
            if (lineCount % 10 == 0) {
                g.setColor(16777215);
                g.fillRect(0, screenY, screenWidth, 1);
                continue;

            }
            g.setColor(14540253);
            g.drawLine(0, screenY, 5, screenY);
            g.drawLine(screenWidth - 5, screenY, screenWidth, screenY);

        }
        for (int n = 0; n < 7; n++) {
            int laneY = laneYs[n] - SpriteEngine.cameraY + SpriteEngine.viewY;
            SpriteEngine.drawFrame(g, 45,
                    0, centerX,
                    laneY, 0, false, 0, 16, screenWidth, playHeight);

        }
        for (int n = 0; n < 7; n++) {
            GameCore.drawText(g, null,
                    multiplierLabels[n],
                    centerX, laneYs[n] - SpriteEngine.cameraY + SpriteEngine.viewY, 3, 0, 3, false, 16, 16 + playHeight);

        }
        // Only targets without flag 8, which play mode clears when they become active again, get a
        // marker.
        for (int n = SpriteEngine.firstObject; n > -1; n = SpriteEngine.nextObject[n]) {
            if (SpriteEngine.objectType[n] != 48
                    || (SpriteEngine.flags[n] & 8) != 0) {
                continue;
            }
            // Frames 0 and 1 face right and 2 and 3 face left; the random 0 or 1 makes the marker
            // flicker.
            SpriteEngine.drawFrame(g, 49,
                    ((SpriteEngine.velX[n] > 0) ? 0 : 2) + GameCore.random(2),
                    (SpriteEngine.posX[n] >> 10) + targetOffsetX - SpriteEngine.cameraX, (SpriteEngine.posY[n] >> 10) + targetOffsetY - SpriteEngine.cameraY + SpriteEngine.viewY,
                    0, false, 0, 16, screenWidth,
                    playHeight);

        }
        SpriteEngine.drawObjects(g, 0, 16, screenWidth, playHeight);
        // The cannon's top is at y 800, so this holds when it is scrolled below the view; its X is
        // then marked at the bottom edge, 13 pixels in to sit at its centre.
        if (SpriteEngine.cameraY < 827 - playHeight - 27) {
            SpriteEngine.drawFrame(g, 47,
                    0, (SpriteEngine.posX[cannonIndex] >> 10) + 13, 16 + playHeight, 0, false, SpriteEngine.NO_CLIP, SpriteEngine.NO_CLIP, SpriteEngine.NO_CLIP, SpriteEngine.NO_CLIP);

        }

    }

    /**
     * Each update moves the cannon, runs the current stage, keeps the feather trail going, follows
     * the chicken with the camera, checks the challenge goal and refreshes soft keys and HUD
     * values.
     */
    public final void update() {
        boolean bounced = false;
        SpriteEngine.gravity = -512;
        if (laneYs == null) {
            int total = 100;
            laneYs = new int[7];
            // Lanes start 150 pixels above the cannon strip and go up in 100-pixel steps: 650, 550
            // and so on down to 50.
            int y = (827 - ((total * 3) >> 1)) - 27;
            for (int i = 0; i < 7; i++) {
                laneYs[i] = y;
                y -= total;
            }
        }
        // While a message is busy the cannon cannot move; otherwise the left and right key bits
        // move it 6 pixels and clamp it inside the world.
        if (!SpriteEngine.isBusy()) {
            if ((GameCore.keyState & 4096) != 0) {
                SpriteEngine.posX[cannonIndex] -= 6144;
            } else if ((GameCore.keyState & 8192) != 0) {
                SpriteEngine.posX[cannonIndex] += 6144;
            }
            if (SpriteEngine.posX[cannonIndex] < 0) {
                SpriteEngine.posX[cannonIndex] = 0;
            } else if (SpriteEngine.posX[cannonIndex] > maxCannonX) {
                SpriteEngine.posX[cannonIndex] = maxCannonX;
            }
        }
        switch (stage) {
            // Waits for the ready message to close, then unfreezes all objects and puts the
            // chicken back at rest at its start point.
            case 0:
                if (!SpriteEngine.isBusy()) {
                    for (int i = SpriteEngine.firstObject; i > -1; i = SpriteEngine.nextObject[i]) {
                        SpriteEngine.flags[i] &= ~16;
                    }
                    SpriteEngine.posX[playerIndex] = startX;
                    SpriteEngine.posY[playerIndex] = startY;
                    SpriteEngine.velX[playerIndex] = (SpriteEngine.velY[playerIndex] = 0);
                    pendingAction = 1;
                    hasBounced = false;
                    stage = 1;
                }
                break;
            case 1:
                // Fire needs the idle cannon, one of the two fire key bits, and an expired
                // cooldown on timer 2; the keys are cleared so one press fires once.
                if (SpriteEngine.anim[cannonIndex] == SpriteEngine.stateCannonIdle
                        && (GameCore.keyState & 147456) != 0 && SpriteEngine.getTimer(cannonIndex, 2) <=
                        0) {
                    GameCore.clearKeys(147456);

                    SpriteEngine.setAnim(cannonIndex, SpriteEngine.stateCannonFire, 0, true);

                    SpriteEngine.setTimer(cannonIndex, 2, 1000);

                }
                for (int i = SpriteEngine.firstObject; i > -1; i = SpriteEngine.nextObject[i]) {
                    if (SpriteEngine.objectType[i] != 48
                            || SpriteEngine.anim[i] != SpriteEngine.stateTargetIdle) {
                        continue;
                    }
                    // The chicken is tested as a 16 by 19 pixel box at its position.
                    if (SpriteEngine.intersects(hitBoxOffsets[0] + SpriteEngine.posX[i], hitBoxOffsets[1] + SpriteEngine.posY[i], hitBoxOffsets[2], hitBoxOffsets[3], SpriteEngine.posX[playerIndex], SpriteEngine.posY[playerIndex], 16384, 19456)) {

                        SpriteEngine.setAnim(i, SpriteEngine.stateTargetHit, 0, true);

                        // Timer 1 keeps a hit target inactive; it is reactivated on a later bounce
                        // once this runs out.
                        SpriteEngine.setTimer(i, 1, 10000);

                        // Hitting a target stops the chicken's vertical motion, so it falls back
                        // from there.
                        SpriteEngine.velY[playerIndex] = 0;
                        int k = GameCore.randomRange(3, 6);
                        for (int n = 0; n < k; n++) {
                            int debris = SpriteEngine.spawn(46, (SpriteEngine.posX[i] >> 10)
                                    + GameCore.random(SpriteEngine.frameData[SpriteEngine.animData[48][2]][4]), (SpriteEngine.posY[i] >> 10)
                                    + GameCore.random(SpriteEngine.frameData[SpriteEngine.animData[48][2]][5]), SpriteEngine.stateDebris + GameCore.random(3), SpriteEngine.GRAVITY_FLAG, 0, 0);

                            SpriteEngine.velX[debris] = GameCore.random((n % 2 == 0) ? 3072 : -3072);
                            SpriteEngine.velY[debris] = -5120;
                        }
                        // Points are 1000 times (7 minus the target's 100-pixel band); a target at
                        // pixel y 340 is in band 3 and gives 4000.
                        super.score += 1000
                                * (8 - (SpriteEngine.posY[i] >> 10) / 100 - 1);
                    }
                }
                // The cannon only bounces the chicken while it fires and the chicken is moving
                // down.
                if (SpriteEngine.anim[cannonIndex] == SpriteEngine.stateCannonFire
                        && SpriteEngine.velY[playerIndex] > 0) {
                    int k = SpriteEngine.animFrame[cannonIndex] >> 1;
                    if (hitBoxes[k][2] > -1 && SpriteEngine.intersects(SpriteEngine.posX[cannonIndex] + hitBoxes[k][0], SpriteEngine.posY[cannonIndex]
                            + hitBoxes[k][1], hitBoxes[k][2], hitBoxes[k][3], SpriteEngine.posX[playerIndex], SpriteEngine.posY[playerIndex], 16384, 19456)) {

                        pendingAction = 2;

                        // Where the chicken lands across the cannon as a percentage over 43
                        // pixels, 16 for the chicken plus 27 for the cannon; a chicken 5 pixels
                        // right of the cannon gives (5 + 16) * 100 / 43 = 48, the middle, so no
                        // side kick.
                        int percent = 100 * ((SpriteEngine.posX[playerIndex] - SpriteEngine.posX[cannonIndex] >> 10) + 16) / 43;

                        int kick = 0;
                        // The outer 40% on each side push sideways, the middle 20% does not. With
                        // integer division, 0 gives -5, 20 gives -2, 80 gives 2 and 100 gives 5.
                        // A random -4..3 is then added.
                        if (percent < 40) {
                            kick = -(5 * (40 - percent)) / 40;
                        } else if (percent > 60) {
                            kick = 5 * (40 - (100 - percent)) / 40;
                        }
                        kick += -4 + GameCore.random(8);
                        SpriteEngine.velX[playerIndex] += kick << 10;
                        // Reverses the fall and adds 10 percent, so a downward 10240 becomes an
                        // upward 11264.
                        SpriteEngine.velY[playerIndex] = -(110
                                * SpriteEngine.velY[playerIndex] / 100);
                        bounced = true;
                        GameCore.sound.playSound((byte) 9, 128, 1);

                    }
                }
                // Past a side edge and still heading out, the chicken turns back at half its
                // horizontal speed; its position is left where it is.
                if (SpriteEngine.posX[playerIndex] < 0 && SpriteEngine.velX[playerIndex] < 0
                        || SpriteEngine.posX[playerIndex] > maxX && SpriteEngine.velX[playerIndex] > 0) {
                    SpriteEngine.velX[playerIndex] = -(50
                            * SpriteEngine.velX[playerIndex] / 100);
                }
                // 846848 is 827 pixels, the bottom of the world, so a life is lost and stage 3
                // waits on cannon timer 1 before the next message.
                if (SpriteEngine.posY[playerIndex] > 846848) {
                    stage = 3;

                    SpriteEngine.setTimer(cannonIndex, 1, 1000);

                    if ((!GameFlow.cheatsEnabled) || !GameFlow.infiniteLivesCheat) {
                        lives--;
                    }
                } else {
                    // The chicken cannot go above the top of the world, and stops rising there.
                    if (SpriteEngine.posY[playerIndex] < 0) {
                        SpriteEngine.posY[playerIndex] = 0;
                        SpriteEngine.velY[playerIndex] = 0;
                    }
                    if (hasBounced) {
                        // After the first bounce, each update adds 10 points per full 100-pixel band
                        // above the ground line. At pixel y 327 that is 40 points.
                        int k = (827 - (SpriteEngine.posY[playerIndex] >> 10) - 27) / 100;
                        super.score += 10 * k;
                    }
                }
                // The burst is consumed at once, so each reset or bounce gives at most one burst
                // of up to 10 feathers, limited by free slots.
                if (pendingAction != 0) {
                    int offsetY = -19;
                    if (pendingAction == 1) {
                        offsetY = 0;
                    }
                    pendingAction = 0;
                    for (int i = 0; i < 10; i++) {
                        int index;
                        if ((index = findFreeFeather()) != -1) {
                            featherIds[index] = SpriteEngine.spawn(43, (SpriteEngine.posX[playerIndex] >> 10) + GameCore.random(32), (SpriteEngine.posY[playerIndex] >> 10)
                                    + offsetY + GameCore.random(38), SpriteEngine.stateFeather + GameCore.random(4), 65, 0, 0);
                            SpriteEngine.setTimer(featherIds[index], 1, GameCore.randomRange(1000, 2000));
                            featherPhases[index] = GameCore.random(256);
                        }
                    }
                }
                // The right-hand X limit for targets: world width minus target width, in fixed
                // point.
                int maxTargetX = (SpriteEngine.worldWidth - SpriteEngine.frameData[SpriteEngine.animData[48][2]][4]) << 10;
                for (int i = SpriteEngine.firstObject; i > -1; i = SpriteEngine.nextObject[i]) {
                    if (SpriteEngine.objectType[i] != 48) {
                        continue;
                    }
                    // Inactive targets are only woken on an update in which a bounce happened, and
                    // only once their timer 1 has run out.
                    if (bounced) {
                        if ((SpriteEngine.flags[i] & 8) != 0
                                && SpriteEngine.getTimer(i, 1) <= 0) {
                            SpriteEngine.setAnim(i, SpriteEngine.stateTargetIdle, 0, true);

                            SpriteEngine.flags[i] &= ~8;
                        }
                    }
                    // Targets turn back at either side of the world, clamped to the edge so they
                    // cannot drift out.
                    if (SpriteEngine.velX[i] < 0 && SpriteEngine.posX[i] < 0) {
                        SpriteEngine.posX[i] = 0;
                        SpriteEngine.velX[i] = -SpriteEngine.velX[i];
                    } else if (SpriteEngine.velX[i] > 0 && SpriteEngine.posX[i] > maxTargetX) {
                        SpriteEngine.posX[i] = maxTargetX;
                        SpriteEngine.velX[i] = -SpriteEngine.velX[i];
                    }
                }
                break;
            case 3:
                // After the delay, with no lives left the game-over message cannot be closed and
                // stage 4 ends the game. Otherwise the ready message returns, with the cannon
                // recentred for stage 0.
                if (SpriteEngine.getTimer(cannonIndex, 1) <= 0) {
                    GameCore.textBuffers[3].delete(0,
                            GameCore.textBuffers[3].length());
                    int flags = 0;
                    boolean closable = true;
                    if (lives <= 0) {
                        stage = 4;
                        if (BaseScreen.challengeMode) {
                            GameCore.textBuffers[3].append(LocaleStrings.strings[69]);
                            flags = 2;
                        } else {
                            GameCore.textBuffers[3].append(LocaleStrings.strings[70]);
                            GameCore.textBuffers[3].append(super.score);
                            flags = 3;
                        }
                        closable = false;
                    } else {
                        stage = 0;
                        GameCore.textBuffers[3].append(LocaleStrings.strings[99]);
                        flags = 1;
                        SpriteEngine.posX[cannonIndex] = cannonCenterX;
                    }

                    SpriteEngine.showMessage(26, 16, GameCore.screenHeight,
                            16, -1, flags, closable);

                }
                break;
            // Once the final message is done, challenge mode leaves the mini game for the menu;
            // otherwise another screen is shown. The return skips the rest of the update.
            case 4:
                if (!SpriteEngine.isBusy()) {
                    if (BaseScreen.challengeMode) {
                        GameCore.miniGameActive = false;
                        GameCore.menu.open(-1, -1);
                    } else {
                        GameFlow.showScreen(103, 102, true, false);
                    }
                    return;
                }
                break;
            case 5:
                // startLevel reads level for its goal text before lives and score are
                // reset, so each challenge level counts from zero.
                if ((BaseScreen.challengeMode) && !SpriteEngine.isBusy()) {
                    startLevel();
                    lives = 3;
                    super.score = 0;
                    return;
                }
                break;
            case 6:
                // After the last challenge level the screen is left once its message is done.
                if ((BaseScreen.challengeMode) && !SpriteEngine.isBusy()) {
                    SpriteEngine.exitScreen();
                    return;
                }
                break;
        }
        // Outside stage 0, cannon timer 3 spawns one feather near the chicken every 250 to 500
        // units of time, while a slot is free.
        if (stage != 0
                && SpriteEngine.getTimer(cannonIndex, 3) <= 0) {
            int slot;
            SpriteEngine.setTimer(cannonIndex, 3,
                    GameCore.randomRange(250, 500));
            if ((slot = findFreeFeather()) != -1) {
                featherIds[slot] = SpriteEngine.spawn(43, (SpriteEngine.posX[playerIndex] >> 10) + 8, (SpriteEngine.posY[playerIndex] >> 10)
                        + 9, SpriteEngine.stateFeather + GameCore.random(4), 65, 0, 0);
                SpriteEngine.setTimer(featherIds[slot], 1, GameCore.randomRange(1000, 2000));
                featherPhases[slot] = GameCore.random(256);
            }
        }
        for (int i = 0; i < 12; i++) {
            if (featherIds[i] != -1) {
                if (SpriteEngine.getTimer(featherIds[i], 1) > 0) {
                    SpriteEngine.posX[featherIds[i]] += SpriteEngine.wave(
                            featherPhases[i]);
                    // Phase steps by 12 and drops to 0 at 256 or above, so 252 goes to 0 rather
                    // than 8.
                    featherPhases[i] += 12;
                    if (featherPhases[i] >= 256) {
                        featherPhases[i] = 0;
                    }
                    // Each feather also sinks one pixel per update until its timer 1 runs out and
                    // its slot is freed.
                    SpriteEngine.posY[featherIds[i]] += 1024;
                } else {
                    SpriteEngine.removeObject(featherIds[i]);
                    featherIds[i] = -1;
                }
            }
        }
        // hasBounced becomes true on the first upward movement, which comes from a bounce, and
        // stays true until the chicken is reset.
        if (!hasBounced && SpriteEngine.velY[playerIndex] < 0) {
            hasBounced = true;
        }
        // Before the first bounce, and whenever following would look below the ground framing, the
        // camera stays at groundY, so it never shows past the world bottom.
        int focusY = (hasBounced && SpriteEngine.posY[playerIndex] + cameraLead <= groundY) ? (SpriteEngine.posY[playerIndex]
                + cameraLead) : groundY;
        SpriteEngine.centerCamera(SpriteEngine.posX[playerIndex], focusY, false);

        // In challenge play, reaching the level goal or using the level-skip cheat key moves to
        // the next level; after level index 2 the game is marked unlocked and stage 6 ends it.
        if (BaseScreen.challengeMode && stage == 1) {
            boolean skip = false;
            if (GameFlow.cheatsEnabled) {
                if (GameFlow.levelSkipCheat) {
                    if ((GameCore.keyState & 32768) != 0 && !SpriteEngine.isBusy()) {
                        GameCore.clearKeys(32768);

                        skip = true;

                    }
                }
            }
            if (super.score >= scoreThresholds[level] || skip) {
                GameCore.textBuffers[3].delete(0,
                        GameCore.textBuffers[3].length());
                boolean closable = true;
                int flags = 0;
                if (++level >= 3) {
                    if ((GameFlow.unlockedGames & 1 << gameIndex) == 0) {
                        GameFlow.unlockedGames |= 1 << gameIndex;
                    }
                    SpriteEngine.stopAll();
                    GameCore.textBuffers[3].append(LocaleStrings.strings[67]);
                    stage = 6;
                    flags = 6;
                    closable = false;

                } else {
                    GameCore.textBuffers[3].append(LocaleStrings.strings[68]);
                    stage = 5;

                }

                SpriteEngine.showMessage(26, 16, GameCore.screenHeight,
                        16, -1, flags, closable);

            }
        }
        // Soft keys show 50 and 1 during play and are blank otherwise; softKeysChanged is set only
        // when they differ, and not while a message is busy.
        if (stage == 1) {
            if (!SpriteEngine.isBusy()) {
                if (softKeyLeft != 50
                        || this.softKeyRight != 1) {
                    softKeyLeft = 50;
                    this.softKeyRight = 1;
                    softKeysChanged = true;
                }
            }
        } else if (!SpriteEngine.isBusy()) {
            if (softKeyLeft != 0
                    || this.softKeyRight != 0) {
                softKeyLeft = 0;
                this.softKeyRight = 0;
                softKeysChanged = true;
            }
        }
        // HUD copies are refreshed and their dirty bits set only when lives or score changed: bit
        // 1 for lives and bit 4 for score.
        if (shownLives != lives) {
            shownLives = lives;
            hudDirty |= 1;
        }
        if (shownScore != super.score) {
            shownScore = super.score;
            hudDirty |= 4;
        }
    }

    /**
     * Returns the first free feather slot, or -1 when all 12 hold feathers.
     */
    private static final int findFreeFeather() {
        for (int i = 0; i < 12; i++) {
            if (featherIds[i] == -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes lives then score as two ints; load reads them in the same order.
     */
    @Override
    public void save(DataOutputStream dos)
            throws IOException {
        if (dos != null) {
            dos.writeInt(lives);

            dos.writeInt(super.score);

        }
    }

    /**
     * Repeats the viewport and world setup from enter, restores lives and score, and rebuilds the
     * level from scratch. A null stream leaves everything unchanged.
     */
    @Override
    public void load(DataInputStream dis)
            throws IOException {
        SpriteEngine.setViewport(0, 16, screenWidth,
                playHeight);
        SpriteEngine.worldWidth = SpriteEngine.viewportWidth;
        SpriteEngine.worldHeight = 827;
        SpriteEngine.autoScroll = false;
        if (dis != null) {
            lives = dis.readInt();
            super.score = dis.readInt();

            softKeysChanged = true;
            startLevel();
        }
    }

    static {
        scoreThresholds = new int[]{1000, 2500, 5000};
        centerX = screenWidth >> 1;
        stage = 0;
        // Eight entries cover fire animation frames 0 to 15, two frames each; entry 0 is never
        // solid.
        hitBoxes = new int[][]{{-1, -1, -1, -1}, {5120, 8192, 13312, 8192}, {1024, 10240, 17408, 7168}, {3072, 2048, 15360, 15360}, {0, 7168, 17408, 20480}, {5120, 11264, 18432, 16384}, {21504, 10240, 13312, 14336}, {12288, 3072, 15360, 14336}};
        hitBoxOffsets = new int[]{2048, 3072, 11264, 13312};
        pendingAction = 0;
        // The world height less half the play height, in fixed point.
        groundY = (((827 - (playHeight >> 1)) << 10));
        multiplierLabels = null;
    }
}
