import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ChickenLickin extends MiniGame {

    public static final int screenWidth = GameCanvas.screenWidth;
    public static final int playHeight = GameCanvas.screenHeight - 16;
    private static final int[] scoreThresholds;
    private static final int centerX;
    private static int[] laneYs;
    private static int playerIndex = -1;
    private static int cannonIndex = -1;
    private static int stage;
    private static final int[][] hitBoxes;
    private static final int[] hitBoxOffsets;
    private static int pendingAction;
    private static boolean landed;
    private static int bonusTimer;
    private static final int groundY;
    private static String[] multiplierLabels;
    // Positions are fixed point with 10 fractional bits
    private static final int startX = (((screenWidth - 16) >> 1) << 10);
    private static final int startY = (((827 - playHeight) - 27 + 8) << 10);
    private static final int maxX = (screenWidth - 16) << 10;
    private static int targetOffsetX;
    private static int targetOffsetY;
    private static final int lowX = (((screenWidth - 27) >> 1) << 10);
    private static final int maxCannonY = (screenWidth - 27) << 10;
    private static final int fallStep = (playHeight >> 2) << 10;
    private static int[] shotIds;
    private static int[] shotPhases;

    public ChickenLickin() {

        // These arrays are static, so all instances share them and they are allocated only once.
        if (shotIds == null) {
            shotIds = new int[12];
        }
        if (shotPhases == null) {
            shotPhases = new int[12];
        }
        if (multiplierLabels == null) {

            multiplierLabels = new String[7];
        }
        for (int i = 0; i < 7; i++) {
            multiplierLabels[i] = "x" + (i + 1);
        }
        softKeyLeft = 0;
        this.softKeyRight = 0;
        speedFactor = 4096;
        hudEnabled = true;
        panelColor = -6399;
        livesBgColor = 2132000;
        livesFrameColor = 16772096;
        livesTextColor = -1;
        livesAlertColor = 16711680;
        livesShadowColor = -256;
        timerBgColor = 2132000;
        timerFrameColor = 16772096;
        timerTextColor = -1;
        timerAlertColor = 16711680;
        timerShadowColor = -254;
        scoreBgColor = 2132000;
        scoreFrameColor = 16772096;
        scoreTextColor = -1;
        scoreAlertColor = 16711680;
        livesPanelWidth = 65;
        timerPanelWidth = 46;
        scorePanelWidth = 46;
        livesVisible = true;
        timerVisible = false;
        highScoreNames = new String[]{"KID", "ZAP", "ACE", "FBI", "PRO", "KGB", "TOP", "WIN", "YAY", "EXS"};
        highScores = new String[]{"25000", "23000", "21000", "19000", "17000", "15000", "13000", "11000", "9000", "7000"};
        challengeHighScoreNames = new String[]{"KID", "ZAP", "ACE", "FBI", "PRO", "KGB", "TOP", "WIN", "YAY", "EXS"};
        challengeHighScores = new String[]{"25000", "23000", "21000", "19000", "17000", "15000", "13000", "11000", "9000", "7000"};
    }

    public final boolean startGame(boolean newGame, boolean challenge, int i) {
        MiniGame.challengeMode = challenge;
        Engine.setViewport(0, 16, screenWidth,
                playHeight);
        Engine.worldWidth = Engine.viewWidth;
        Engine.worldHeight = 827;
        Engine.freeScroll = false;
        // Only a new game resets lives and score and builds the level. Otherwise just the world
        // and viewport are set.
        if (newGame) {
            lives = 3;
            super.score = 0;
            boolean result = startLevel();
            if (!result) {
                return false;
            }
        }
        return true;
    }

    public final boolean startLevel() {
        Engine.clearObjects();
        Engine.gravity = -512;
        stage = 1;
        int minX = Engine.worldWidth - Engine.frameData[Engine.typeFrames[48][2]][4];
        int padding = Engine.frameData[Engine.typeFrames[48][2]][5];
        int row = 0;
        // Runs i = 6..2, giving five 100-pixel rows of 3, 2, 2, 1 and 1 targets from the top down.
        for (int i = 7; --i > 1; row++) {
            int y = (row * 100) + 27;
            // Spreads the row's targets evenly inside its 100-pixel band, with equal gaps above,
            // between and below them.
            int step = (100 - (i >> 1) * padding) / ((i >> 1) + 1);
            y += step;
            for (int j = 0; j < (i >> 1); j++) {
                int x = Engine.spawn(48, GameCanvas.random(minX), y,
                        Engine.stateTargetIdle,
                        0, 0, 0);

                // Neighbouring targets in a row start moving in opposite directions.
                Engine.velX[x] = (((j % 2) == 0) ? 1024 : -1024);
                y += step + padding;
            }
        }
        short width = Engine.frameData[Engine.typeFrames[48][2]][4];
        short height = Engine.frameData[Engine.typeFrames[48][2]][5];
        short offsetX = Engine.frameData[Engine.typeFrames[48][2]][0];
        short offsetY = Engine.frameData[Engine.typeFrames[48][2]][1];
        // The glow sprite is placed at the target frame's horizontal centre and bottom row.
        targetOffsetX = (width >> 1) + offsetX;
        targetOffsetY = ((height + offsetY) - 1);
        playerIndex = Engine.spawn(42, startX >> 10, startY >> 10,
                Engine.stateChicken, 268435456, 0, 0);

        // A failed player or cannon spawn gives a negative index; the level then reports failure.
        if (playerIndex < 0) {
            return false;
        }
        cannonIndex = Engine.spawn(44, lowX >> 10, 800,
                Engine.stateCannonIdle, 0, 0, 0);

        if (cannonIndex < 0) {
            return false;
        }
        Engine.velX[playerIndex] = (Engine.velY[playerIndex] = 0);
        bonusTimer = 3000;
        for (int k = 0; k < 12; k++) {
            shotIds[k] = -1;
        }
        landed = false;
        Engine.focusCamera(Engine.posX[playerIndex], groundY,
                false);
        // Flag 16 is set on every object while the intro message is shown. Stage 0 clears it once
        // the engine is no longer busy.
        for (int k = Engine.firstObject; k > -1; k = Engine.nextObject[k]) {
            Engine.objectFlags[k] |= 16L;
        }
        stage = 0;
        this.shownLives = lives;
        // HUD dirty bits: 1 lives, 2 timer, 4 score.
        hudDirty |= 1;
        shownTimer = 50;
        hudDirty |= 2;
        shownScore = super.score;
        hudDirty |= 4;
        GameCanvas.textBuffers[3].delete(0,
                GameCanvas.textBuffers[3].length());
        if (MiniGame.challengeMode) {
            GameCanvas.textBuffers[3].append(LocaleStrings.strings[100]);
            GameCanvas.textBuffers[3].append(scoreThresholds[challengeLevel]);
            GameCanvas.textBuffers[3].append(LocaleStrings.strings[101]);
        }
        GameCanvas.textBuffers[3].append(LocaleStrings.strings[99]);
        Engine.showMessage(26, 16, GameCanvas.screenHeight,
                16, -1, 1, true);

        Engine.setMessageMode(-1, 2);
        return true;
    }

    public final void paint(Graphics g) {
        g.setColor(10921688);
        g.setClip(0, 16, screenWidth, playHeight);

        g.fillRect(0, 16, screenWidth, playHeight);

        int topY = 800;
        int lineCount = 0;
        // Counting the lines skipped below the view keeps every tenth (white) line fixed to a
        // world height rather than to the screen, so the ruler scrolls with the camera.
        for (; topY > Engine.cameraY + Engine.viewHeight; topY -= 10) {
            lineCount++;
        }
        for (int lineY = topY; lineY > topY - Engine.viewHeight; lineY -= 10, lineCount++) {
            int screenY = lineY - Engine.cameraY + Engine.viewTop;
            if (lineCount % 10 == 0) {
                g.setColor(16777215);
                g.fillRect(0, screenY - 0, screenWidth, 1);
                continue;

            }
            g.setColor(14540253);
            g.drawLine(0, screenY, 5, screenY);
            g.drawLine(screenWidth - 5, screenY, screenWidth, screenY);

        }
        for (int n = 0; n < 7; n++) {
            int laneY = laneYs[n] - Engine.cameraY + Engine.viewTop;
            Engine.drawSprite(g, 45,
                    0, centerX,
                    laneY, 0, false, 0, 16, screenWidth, playHeight);

        }
        for (int n = 0; n < 7; n++) {
            GameCanvas.drawText(g, null,
                    multiplierLabels[n],
                    centerX, laneYs[n] - Engine.cameraY + Engine.viewTop, 3, 0, 3, false, 16, 16 + playHeight);

        }
        for (int n = Engine.firstObject; n > -1; n = Engine.nextObject[n]) {
            // Targets in their hit state (flag 8) get no overlay.
            if (Engine.objectType[n] != 48
                    || (Engine.objectFlags[n] & 8L) != 0L) {
                continue;
            }
            Engine.drawSprite(g, 49,
                    ((Engine.velX[n] > 0) ? 0 : 2) + GameCanvas.random(2),
                    (Engine.posX[n] >> 10) + targetOffsetX - Engine.cameraX, (Engine.posY[n] >> 10) + targetOffsetY - Engine.cameraY + Engine.viewTop,
                    0, false, 0, 16, screenWidth,
                    playHeight);

        }
        Engine.drawObjects(g, 0, 16, screenWidth, playHeight);
        // When the view bottom is above the cannon row (pixel 800), a marker at the bottom edge
        // shows where the cannon is.
        if (Engine.cameraY < 827 - playHeight - 27) {
            Engine.drawSprite(g, 47,
                    0, (Engine.posX[cannonIndex] >> 10) + 13, 16 + playHeight, 0, false, 268435455, 268435455, 268435455, 268435455);

        }

    }

    public final void update() {
        boolean bounced = false;
        Engine.gravity = -512;
        if (laneYs == null) {
            int total = 100;
            int half = total >> 1;
            laneYs = new int[7];
            // Seven lanes 100 pixels apart, from 650 up to 50 in world pixels, with 827 as the
            // world height.
            int y = (827 - ((total * 3) >> 1)) - 27;
            for (int i = 0; i < 7; i++) {
                laneYs[i] = y;
                y -= total;
            }
        }
        if (!Engine.isBusy()) {
            if ((GameCanvas.keyStates & 4096) != 0) {
                Engine.posX[cannonIndex] -= 6144;
            } else if ((GameCanvas.keyStates & 8192) != 0) {
                Engine.posX[cannonIndex] += 6144;
            }
            if (Engine.posX[cannonIndex] < 0) {
                Engine.posX[cannonIndex] = 0;
            } else if (Engine.posX[cannonIndex] > maxCannonY) {
                Engine.posX[cannonIndex] = maxCannonY;
            }
        }
        switch (stage) {
            case 0:
                if (!Engine.isBusy()) {
                    for (int i = Engine.firstObject; i > -1; i = Engine.nextObject[i]) {
                        Engine.objectFlags[i] &= ~16L;
                    }
                    Engine.posX[playerIndex] = startX;
                    Engine.posY[playerIndex] = startY;
                    Engine.velX[playerIndex] = (Engine.velY[playerIndex] = 0);
                    pendingAction = 1;
                    landed = false;
                    stage = 1;
                }
                break;
            case 1:
                // Timer 2 is a firing cooldown of 1000. The key bits are cleared so a held key
                // does not fire again.
                if (Engine.objectState[cannonIndex] == Engine.stateCannonIdle
                        && (GameCanvas.keyStates & 147456) != 0 && Engine.getTimer(cannonIndex, 2) <=
                        0) {
                    GameCanvas.clearKeys(147456);

                    Engine.setState(cannonIndex, Engine.stateCannonFire, 0, true);

                    Engine.setTimer(cannonIndex, 2, 1000);

                }
                for (int i = Engine.firstObject; i > -1; i = Engine.nextObject[i]) {
                    if (Engine.objectType[i] != 48
                            || Engine.objectState[i] != Engine.stateTargetIdle) {
                        continue;
                    }
                    if (Engine.intersects(hitBoxOffsets[0] + Engine.posX[i], hitBoxOffsets[1] + Engine.posY[i], hitBoxOffsets[2], hitBoxOffsets[3], Engine.posX[playerIndex], Engine.posY[playerIndex], 16384, 19456)) {

                        Engine.setState(i, Engine.stateTargetHit, 0, true);

                        Engine.setTimer(i, 1, 10000);

                        Engine.velY[playerIndex] = 0;
                        int k = GameCanvas.randomRange(3, 6);
                        for (int n = 0; n < k; n++) {
                            int debris = Engine.spawn(46, (Engine.posX[i] >> 10)
                                    + GameCanvas.random(Engine.frameData[Engine.typeFrames[48][2]][4]), (Engine.posY[i] >> 10)
                                    + GameCanvas.random(Engine.frameData[Engine.typeFrames[48][2]][5]), Engine.stateDebris + GameCanvas.random(3), 268435456, 0, 0);

                            Engine.velX[debris] = GameCanvas.random((n % 2 == 0) ? 3072 : -3072);
                            Engine.velY[debris] = -5120;
                        }
                        // Higher targets pay more. A target at pixel y 427 gives 427 / 100 = 4, so
                        // it scores 1000 * (8 - 4 - 1) = 3000.
                        super.score += 1000
                                * (8 - (Engine.posY[i] >> 10) / 100 - 1);
                    }
                }
                // Only a falling chicken is tested, so a chicken still rising through the cannon
                // is not bounced twice. The box is chosen per pair of animation frames; a width of
                // -1 (box 0) means that frame cannot bounce.
                if (Engine.objectState[cannonIndex] == Engine.stateCannonFire
                        && Engine.velY[playerIndex] > 0) {
                    int k = Engine.animFrame[cannonIndex] >> 1;
                    if (hitBoxes[k][2] > -1 && Engine.intersects(Engine.posX[cannonIndex] + hitBoxes[k][0], Engine.posY[cannonIndex]
                            + hitBoxes[k][1], hitBoxes[k][2], hitBoxes[k][3], Engine.posX[playerIndex], Engine.posY[playerIndex], 16384, 19456)) {

                        pendingAction = 2;

                        // Maps the chicken's left edge, relative to the cannon, onto a 43-pixel
                        // span in percent, shifted by 16 pixels. For example, a chicken 5 pixels
                        // left of the cannon gives 100 * 11 / 43 = 25.
                        int percent = 100 * ((Engine.posX[playerIndex] - Engine.posX[cannonIndex] >> 10) + 16) / 43;

                        int kick = 0;
                        // The outer 40% on each side push sideways, the middle 20% does not. With
                        // integer division, 20 gives -2, 39 gives -4, 80 gives 2 and 100 gives 5.
                        // A random -4..3 is then added.
                        if (percent < 40) {
                            kick = -(5 * percent) / 40;
                        } else if (percent > 60) {
                            kick = 5 * (40 - (100 - percent)) / 40;
                        }
                        kick += -4 + GameCanvas.random(8);
                        Engine.velX[playerIndex] += kick << 10;
                        // Each bounce reverses the fall and adds 10%: a downward speed of 10240
                        // leaves at -11264.
                        Engine.velY[playerIndex] = -(110
                                * Engine.velY[playerIndex] / 100);
                        bounced = true;
                        GameCanvas.sound.play((byte) 9, 128, 1);

                    }
                }
                // Side walls reverse and halve horizontal speed. The position is not clamped, so
                // the chicken can sit past the edge for a frame.
                if (Engine.posX[playerIndex] < 0 && Engine.velX[playerIndex] < 0
                        || Engine.posX[playerIndex] > maxX && Engine.velX[playerIndex] > 0) {
                    Engine.velX[playerIndex] = -(50
                            * Engine.velX[playerIndex] / 100);
                }
                // 846848 is 827 << 10, the bottom of the world.
                if (Engine.posY[playerIndex] > 846848) {
                    stage = 3;

                    Engine.setTimer(cannonIndex, 1, 1000);

                    // A life is lost unless both cheats and infinite lives are on.
                    if ((!Settings.cheatsEnabled) || !Settings.infiniteLives) {
                        lives--;
                    }
                } else {
                    if (Engine.posY[playerIndex] < 0) {
                        Engine.posY[playerIndex] = 0;
                        Engine.velY[playerIndex] = 0;
                    }
                    if (landed) {
                        // Once landed, each update adds 10 points per full 100-pixel band above
                        // the ground line. At pixel y 327 that is 40 points.
                        int k = (827 - (Engine.posY[playerIndex] >> 10) - 27) / 100;
                        super.score += 10 * k;
                    }
                }
                // 1 means a launch (burst at the chicken's top) and 2 means a bounce (19 pixels
                // higher). Up to ten feathers are spawned, fewer when the 12 slots are full.
                if (pendingAction != 0) {
                    int offsetY = -19;
                    if (pendingAction == 1) {
                        offsetY = 0;
                    }
                    pendingAction = 0;
                    for (int i = 0; i < 10; i++) {
                        int index;
                        if ((index = findFreeShot()) != -1) {
                            shotIds[index] = Engine.spawn(43, (Engine.posX[playerIndex] >> 10) + GameCanvas.random(32), (Engine.posY[playerIndex] >> 10)
                                    + offsetY + GameCanvas.random(38), Engine.stateFeather + GameCanvas.random(4), 65, 0, 0);
                            Engine.setTimer(shotIds[index], 1, GameCanvas.randomRange(1000, 2000));
                            shotPhases[index] = GameCanvas.random(256);
                        }
                    }
                }
                // Despite the name, this is the right-hand X limit for targets: world width minus
                // target width, in fixed point.
                int maxY = (Engine.worldWidth - Engine.frameData[Engine.typeFrames[48][2]][4]) << 10;
                for (int i = Engine.firstObject; i > -1; i = Engine.nextObject[i]) {
                    if (Engine.objectType[i] != 48) {
                        continue;
                    }
                    // A hit target (flag 8) comes back to idle only on an update with a bounce and
                    // only after its 10000 timer has run out, so it can stay down longer than the
                    // timer.
                    if (bounced) {
                        if ((Engine.objectFlags[i] & 8L) != 0L
                                && Engine.getTimer(i, 1) <= 0) {
                            Engine.setState(i, Engine.stateTargetIdle, 0, true);

                            Engine.objectFlags[i] &= ~8L;
                        }
                    }
                    if (Engine.velX[i] < 0 && Engine.posX[i] < 0) {
                        Engine.posX[i] = 0;
                        Engine.velX[i] = -Engine.velX[i];
                    } else if (Engine.velX[i] > 0 && Engine.posX[i] > maxY) {
                        Engine.posX[i] = maxY;
                        Engine.velX[i] = -Engine.velX[i];
                    }
                }
                break;
            case 3:
                if (Engine.getTimer(cannonIndex, 1) <= 0) {
                    GameCanvas.textBuffers[3].delete(0,
                            GameCanvas.textBuffers[3].length());
                    int flags = 0;
                    boolean closable = true;
                    // With no lives left, stage 4 shows a message that cannot be closed. Otherwise
                    // the level restarts from stage 0 with the cannon centred.
                    if (lives <= 0) {
                        stage = 4;
                        if (MiniGame.challengeMode) {
                            GameCanvas.textBuffers[3].append(LocaleStrings.strings[69]);
                            flags = 2;
                        } else {
                            GameCanvas.textBuffers[3].append(LocaleStrings.strings[70]);
                            GameCanvas.textBuffers[3].append(super.score);
                            flags = 3;
                        }
                        closable = false;
                    } else {
                        stage = 0;
                        GameCanvas.textBuffers[3].append(LocaleStrings.strings[99]);
                        flags = 1;
                        Engine.posX[cannonIndex] = lowX;
                    }

                    Engine.showMessage(26, 16, GameCanvas.screenHeight,
                            16, -1, flags, closable);

                }
                break;
            case 4:
                if (!Engine.isBusy()) {
                    if (MiniGame.challengeMode) {
                        GameCanvas.inGame = false;
                        GameCanvas.menu.open(-1, -1);
                    } else {
                        Settings.showScreen(103, 102, true, false);
                    }
                    return;
                }
                break;
            case 5:
                // startLevel reads challengeLevel for its goal text before lives and score are
                // reset, so each challenge level counts from zero.
                if ((MiniGame.challengeMode) && !Engine.isBusy()) {
                    startLevel();
                    lives = 3;
                    super.score = 0;
                    return;
                }
                break;
            case 6:
                if ((MiniGame.challengeMode) && !Engine.isBusy()) {
                    Engine.quitGame();
                    return;
                }
                break;
        }
        // Timer 3 drops one trailing feather every 250..500 while play or the end delay runs.
        if (stage != 0
                && Engine.getTimer(cannonIndex, 3) <= 0) {
            int slot;
            Engine.setTimer(cannonIndex, 3,
                    GameCanvas.randomRange(250, 500));
            if ((slot = findFreeShot()) != -1) {
                shotIds[slot] = Engine.spawn(43, (Engine.posX[playerIndex] >> 10) + 8, (Engine.posY[playerIndex] >> 10)
                        + 9, Engine.stateFeather + GameCanvas.random(4), 65, 0, 0);
                Engine.setTimer(shotIds[slot], 1, GameCanvas.randomRange(1000, 2000));
                shotPhases[slot] = GameCanvas.random(256);
            }
        }
        for (int i = 0; i < 12; i++) {
            if (shotIds[i] != -1) {
                // Feathers drift down 1 pixel and sideways by the wave each update, and are
                // removed and their slot freed when timer 1 runs out.
                if (Engine.getTimer(shotIds[i], 1) > 0) {
                    Engine.posX[shotIds[i]] += Engine.wave(
                            shotPhases[i]);
                    shotPhases[i] += 12;
                    // The phase resets to 0 rather than wrapping by modulo, so 252 + 12 gives 0,
                    // not 8.
                    if (shotPhases[i] >= 256) {
                        shotPhases[i] = 0;
                    }
                    Engine.posY[shotIds[i]] += 1024;
                } else {
                    Engine.removeObject(shotIds[i]);
                    shotIds[i] = -1;
                }
            }
        }
        // landed becomes true on the first upward movement, which comes from a bounce, and stays
        // true until the chicken is reset.
        if (!landed && Engine.velY[playerIndex] < 0) {
            landed = true;
        }
        // After the first upward move, the camera leads the chicken by a quarter of the play
        // height. It never goes lower than groundY, and it holds there before the first bounce.
        int focusY = (landed && Engine.posY[playerIndex] + fallStep <= groundY) ? (Engine.posY[playerIndex]
                + fallStep) : groundY;
        Engine.focusCamera(Engine.posX[playerIndex], focusY, false);

        if (MiniGame.challengeMode && stage == 1) {
            boolean skip = false;
            if (Settings.cheatsEnabled) {
                if (Settings.levelSkip) {
                    if ((GameCanvas.keyStates & 32768) != 0 && !Engine.isBusy()) {
                        GameCanvas.clearKeys(32768);

                        skip = true;

                    }
                }
            }
            // The goals are 1000, 2500 and 5000 for challenge levels 0..2.
            if (super.score >= scoreThresholds[challengeLevel] || skip) {
                GameCanvas.textBuffers[3].delete(0,
                        GameCanvas.textBuffers[3].length());
                boolean closable = true;
                int flags = 0;
                // After the third threshold the game's bit is set in unlockedGames and the
                // challenge ends.
                if (++challengeLevel >= 3) {
                    if ((Settings.unlockedGames & 1 << gameId) == 0) {
                        Settings.unlockedGames |= 1 << gameId;
                    }
                    Engine.completeChallenge();
                    GameCanvas.textBuffers[3].append(LocaleStrings.strings[67]);
                    stage = 6;
                    flags = 6;
                    closable = false;

                } else {
                    GameCanvas.textBuffers[3].append(LocaleStrings.strings[68]);
                    stage = 5;

                }

                Engine.showMessage(26, 16, GameCanvas.screenHeight,
                        16, -1, flags, closable);

            }
        }
        // Soft keys change only while the engine is not busy, and softKeysChanged is raised only
        // on a real change.
        if (stage == 1) {
            if (!Engine.isBusy()) {
                if (softKeyLeft != 50
                        || this.softKeyRight != 1) {
                    softKeyLeft = 50;
                    this.softKeyRight = 1;
                    softKeysChanged = true;
                }
            }
        } else if (!Engine.isBusy()) {
            if (softKeyLeft != 0
                    || this.softKeyRight != 0) {
                softKeyLeft = 0;
                this.softKeyRight = 0;
                softKeysChanged = true;
            }
        }
        if (shownLives != lives) {
            shownLives = lives;
            hudDirty |= 1;
        }
        if (shownScore != super.score) {
            shownScore = super.score;
            hudDirty |= 4;
        }
    }

    private static final int findFreeShot() {
        for (int i = 0; i < 12; i++) {
            if (shotIds[i] == -1) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void save(DataOutputStream dataoutputstream)
            throws IOException {
        if (dataoutputstream != null) {
            // Lives then score. load reads them in the same order.
            dataoutputstream.writeInt(lives);

            dataoutputstream.writeInt(super.score);

        }
    }

    @Override
    public void load(DataInputStream datainputstream)
            throws IOException {
        Engine.setViewport(0, 16, screenWidth,
                playHeight);
        Engine.worldWidth = Engine.viewWidth;
        Engine.worldHeight = 827;
        Engine.freeScroll = false;
        if (datainputstream != null) {
            lives = datainputstream.readInt();
            super.score = datainputstream.readInt();

            // Loading restarts the level with the read lives and score. A null stream leaves the
            // level unstarted.
            softKeysChanged = true;
            startLevel();
        }
    }

    static {
        scoreThresholds = new int[]{1000, 2500, 5000};
        centerX = 0 + (screenWidth >> 1);
        stage = 0;
        hitBoxes = new int[][]{{-1, -1, -1, -1}, {5120, 8192, 13312, 8192}, {1024, 10240, 17408, 7168}, {3072, 2048, 15360, 15360}, {0, 7168, 17408, 20480}, {5120, 11264, 18432, 16384}, {21504, 10240, 13312, 14336}, {12288, 3072, 15360, 14336}};
        hitBoxOffsets = new int[]{2048, 3072, 11264, 13312};
        pendingAction = 0;
        groundY = (((827 - (playHeight >> 1)) << 10));
        multiplierLabels = null;
    }
}
