/*
 * Runs one screen of a vertical platform game. setupLevel builds a stack of scrolling rows of
 * 16-pixel cells, places pickup sprites, and spawns the player and a closed exit on the bottom
 * row. update runs once per frame as a state machine (0 standing, 1 rising, 2 falling, 3 game
 * over, 4 challenge finished, 5 level complete, 6 dying, 7 and 8 camera pans), then handles
 * collisions, scoring and per-type sprite upkeep; paint draws the rows and then the sprites. All
 * level data sits in static arrays shared by every instance, and positions are fixed point with 10
 * fractional bits, so 1024 is one pixel.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class PDA extends BaseScreen
{
  /**
   * Difficulty values used in challenge mode for levels 0 to 4; challenge play ends once level
   * reaches 5 (case 5 in update), so only these five entries are read.
   */
  private static final int[] speedSteps = { 0, 2, 4, 6, 7 };

  /**
   * Per-column rules for rowCounts: row 0 is the base value, row 1 the increment, row 2 the period
   * (the increment applies on steps that are multiples of it), row 3 the cap, a ceiling for
   * positive increments and a floor for negative ones. Columns are row count, lowest and highest
   * rowPatterns index, type 40 count, type 39 count, and slowest and fastest row speed.
   */
  private static final int[][] stepRules = {
      { 1, 0, 4, 1, 0, 1024, 1024 }, 
      { 2, 1, 1, 1, 1, 102, 102 },
      { 1, 1, 1, 1, 2, 1, 1 }, 
      { 25, 7, 14, 15, 5, 1024, 2048 } };

  /**
   * Level parameters computed by setupLevel from stepRules; index 0 is the number of rows,
   * including the static bottom and top rows.
   */
  private static int[] rowCounts = null;

  /**
   * Entry 0 is the percentage of usable columns a row may alter, and entry 1 holds flag bits: 0x2
   * allows sinking cells and holes, and 0x4 allows traps.
   */
  private static final int[][] rowPatterns = { { 0, 0 }, { 4, 1 },
      { 8, 1 }, { 12, 2 }, { 16, 3 }, { 20, 3 }, { 24, 3 }, { 28, 4 },
      { 32, 5 }, { 36, 5 }, { 40, 7 }, { 44, 3 }, { 48, 5 },
      { 52, 7 }, { 56, 7 } };

  /**
   * Type 40 sprites not yet touched; when it reaches zero, update starts the pan to the exit.
   */
  private static int enemyCount;
  /**
   * Fixed-point x that a touched type 40 sprite slides right to before it rises off the top;
   * moveStep is its per-frame move on either axis.
   */
  private static int rightLimit;
  private static int moveStep;
  /**
   * Current update state; savedState holds the state to return to after the exit pan (states 7
   * then 8).
   */
  private static int state = 0;
  private static int savedState = 0;
  private static int playerSprite = -1;
  private static int exitSprite = -1;

  public static final int viewWidth = GameCore.screenWidth;
  public static final int viewHeight = GameCore.screenHeight - 16;
  private static int currentRow;
  /**
   * Set when the stun now running should end with a lost life.
   */
  private static boolean warned;
  /**
   * Flips the direction of every moving row.
   */
  private static boolean reversed;

  /**
   * Per-lane top speed and per-frame acceleration of the player; lane runs from 0 to 2 and changes
   * only through type 39 pickups.
   */
  private static final int[] maxSpeed = { 2048, 2560, 3072 };
  private static final int[] speedStep = { 1024, 2048, 3072 };
  private static int lane;
  private static final int cellSize = GameCore.unitSize >> 2;
  /**
   * Two more columns than fit on screen, so a wrapping row always covers the view while it
   * scrolls.
   */
  private static final int columns = viewWidth / 16 + 2;
  /**
   * Scratch list of candidate columns used by fillCells.
   */
  private static int[] freeCells = null;
  private static int[] rowSpeed = null;
  private static int[] rowOffset = null;
  private static int[] rowY = null;
  /**
   * Per-row arrays hold 27 rows because rowCounts[0] is capped at 25 and then raised by 2. Cell
   * values: 0 hole, 1 solid, 2 trap, 3 sinking but not yet stepped on, 4 to 32 sinking in
   * progress.
   */
  private static int[][] cells = null;
  /**
   * Minus half the row overhang beyond the view, in fixed point; the shift binds after the
   * subtraction. With viewWidth 176 there are 13 columns, (208 - 176) >> 1 = 16, giving -16
   * pixels.
   */
  private static final int minOffset = -(columns * 16 - viewWidth
      >> 1) << 10;
  /**
   * View width plus the same overhang, so the player's x wraps a full row width once it passes
   * half the overhang on either side.
   */
  private static final int maxOffset = (viewWidth << 10) - minOffset;

  private static int[] slots = null;
  private static int[] slotValues = null;
  /**
   * Row recorded when a fall begins; the landing row is subtracted from it to count rows fallen.
   */
  private static int targetRow;
  /**
   * While true, the player is held still until timer 1 runs out.
   */
  private static boolean waiting;
  /**
   * Set when a trap is touched; the life is taken on the next solid landing.
   */
  private static boolean pending;
  /**
   * Launch speed of the next dying bounce.
   */
  private static int bounceSpeed;
  /**
   * Highest row reached this level; each new row above it scores 100.
   */
  private static int bestRow = 0;

  /**
   * The static arrays are allocated only on first construction, so later instances reuse the same
   * storage, and each level overwrites the parts it uses.
   */
  public PDA()
  {
    if (freeCells == null) {
      freeCells = new int[columns];
    }
    if (rowSpeed == null) {
      rowSpeed = new int[27];
    }
    if (rowOffset == null) {
      rowOffset = new int[27];
    }
    if (rowY == null) {
      rowY = new int[27];
    }
    if (cells == null) {
      cells = new int[27][columns];
    }
    if (slots == null) {
      slots = new int[4];
    }
    if (slotValues == null) {
      slotValues = new int[4];
    }
    if (rowCounts == null) {
      rowCounts = new int[7];
    }
    playerSprite = -1;

    super.softKeyLeft = 51;
    super.softKeyRight = GameCore.defaultResource;
    super.speedFactor = 3072;

    hudEnabled = true;

    primaryBaseColor = -6399;
    primaryFillColor = 2132000;
    primaryHighlightColor = 16772096;
    primaryTextColor = -1;
    primaryAlertColor = 16711680;

    secondaryBaseColor = -254;
    secondaryFillColor = 2132000;
    secondaryHighlightColor = 16772096;
    secondaryTextColor = -1;
    secondaryAlertColor = 16711680;

    tertiaryBaseColor = -7038;
    tertiaryFillColor = 2132000;
    tertiaryHighlightColor = 16772096;
    tertiaryTextColor = -1;
    tertiaryAlertColor = 16711680;

    livesPanelWidth = 63;
    super.timerPanelWidth = 44;
    scorePanelWidth = 44;
    livesVisible = true;
    timerVisible = true;

    highScoreNames = new String[] { "KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN",
        "EML", "JON", "EXS" };

    highScoreValues = new String[] { "36000", "33000", "30000", "27000", "24000",
        "21000", "18000", "15000", "12000", "9000" };

    defaultScoreNames = new String[] { "KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN",
        "EML", "JON", "EXS" };

    defaultScoreValues = new String[] { "36000", "33000", "30000", "27000", "24000",
        "21000", "18000", "15000", "12000", "9000" };
  }

  /**
   * The viewport is set before setupLevel, which reads worldWidth and viewportWidth. Only a new
   * game resets lives, level and score and builds a level; otherwise this method builds nothing.
   */
  public final boolean enter(boolean newGame, boolean challenge,
      int option)
  {
    BaseScreen.challengeMode = challenge;

    SpriteEngine.setViewport(0, 16, viewWidth, viewHeight);

    SpriteEngine.worldWidth = SpriteEngine.viewportWidth;
    SpriteEngine.autoScroll = false;

    if (newGame) {
      super.lives = 2;
      super.level = 0;
      super.score = 0;

      if (!setupLevel()) {
        return false;
      }

    }

    return true;
  }

  public final boolean setupLevel()
  {
    // With w as entry 4 of the frame info for type 40, rightLimit is (worldWidth - 2 * w) << 10
    // and moveStep is (w >> 1) << 10; the shift binds after the subtraction.
    rightLimit = SpriteEngine.worldWidth
        - (SpriteEngine.frameData[SpriteEngine.animData[40][2]][4] << 1) << 10;
    moveStep = SpriteEngine.frameData[SpriteEngine.animData[40][2]][4] >> 1 << 10;

    SpriteEngine.clearObjects();

    // In challenge mode the level is mapped through speedSteps; otherwise the difficulty equals the
    // level.
    int difficulty = BaseScreen.challengeMode ? speedSteps[super.level] : super.level;
    for (int i = 0; i < 7; i++) {
      rowCounts[i] = stepRules[0][i];
    }

    // Each column starts from its base value. For every step i from 1 to difficulty that is a
    // multiple of its period, it adds its increment and clamps to its cap. Level 1 example: rows
    // become 3, patterns 0..4 become 1..5, and the type 40 count becomes 2; the slowest speed 1126
    // is clamped back to 1024, and the fastest becomes 1126.
    if (difficulty > 0) {
      for (int i = 1; i <= difficulty; i++) {
        for (int j = 0; j < 7; j++) {
          if ((stepRules[1][j] == 0)
              || (stepRules[2][j] <= 0)
              || (i % stepRules[2][j] != 0))
            continue;
          rowCounts[j] += stepRules[1][j];

          if (stepRules[1][j] > 0)
            rowCounts[j] = Math.min(rowCounts[j], stepRules[3][j]);
          else if (stepRules[1][j] < 0) {
            rowCounts[j] = Math.max(rowCounts[j], stepRules[3][j]);
          }
        }
      }
    }
    // Adds the static bottom and top rows, so level 0 has 3 rows and level 1 has 5.
    rowCounts[0] += 2;

    if (super.lives < 2) {
      super.lives = 2;
    }
    state = 0;
    reversed = false;
    currentRow = 0;
    warned = false;

    waiting = false;
    pending = false;
    lane = 0;
    bestRow = 0;

    // Row 0 is the bottom row at the largest y, and each higher row is 48 pixels up, so the top
    // row sits at y 0 and the world ends 16 pixels below the bottom row.
    int y = 48 * (rowCounts[0] - 1);
    SpriteEngine.worldHeight = y + 16;

    playerSprite = SpriteEngine.spawn(37, 40, y, SpriteEngine.animIntro, 0, 0, 0);
    exitSprite = SpriteEngine.spawn(41, 24, y, SpriteEngine.animExitClosed, 0, 0, 0);

    // Only a failed player spawn aborts the level; a failed exit spawn is not checked.
    if (playerSprite < 0) {
      return false;
    }
    for (int k = 0; k < rowCounts[0]; k++) {
      rowOffset[k] = 0;
      rowY[k] = y;

      initRow(k);

      y -= 48;
    }

    // Five evenly spaced x positions per row, from 16 to viewportWidth - 16. A taken position is
    // set to -1, so no two pickups share a slot.
    int[][] slotX = new int[rowCounts[0]][5];

    int slotGap = (SpriteEngine.viewportWidth - 32) / 4;

    int slotStart = 16;
    for (int row = 0; row < slotX.length; row++) {
      for (int slot = 0; slot < 5; slot++) {
        slotX[row][slot] = (slotStart + slotGap * slot);
      }

    }

    // Type 39 sprites go on the third row from the top and then on every rowStep-th row below it,
    // each at a random free slot, 8 pixels above the row.
    if (rowCounts[4] > 0) {
      int rowStep = (rowCounts[0] - 3) / rowCounts[4];
      if (rowStep < 1) {
        rowStep = 1;
      }
      int row = rowCounts[0] - 3;

      for (int n = 0; n < rowCounts[4]; n++) {
        int slot;
        do {
          slot = GameCore.random(5);
        }while (slotX[row][slot] == -1);

        SpriteEngine.spawn(39, slotX[row][slot], rowY[row] - 8, SpriteEngine.animStill, 0,
            0, 0);

        slotX[row][slot] = -1;

        row -= rowStep;
      }

    }

    enemyCount = rowCounts[3];

    if (rowCounts[3] > 0) {
      for (int n = 0; n < rowCounts[3]; n++) {
        // This draw's value is unused, but it still advances the random sequence.
        if (n >= 2) {
          GameCore.random(rowCounts[0] - 2);
        }

        // The first type 40 goes on the row just below the top and the second on row 1; the rest
        // go on random interior rows that still have a free slot. Each is 12 pixels above its row.
        int row = 0;

        if (n < 2) {
          row = n == 0 ? rowCounts[0] - 2 : 1;
        } else {
          int freeSlots;
          do {
            row = 1 + GameCore.random(rowCounts[0] - 2);

            freeSlots = 0;
            for (int slot = 0; slot < 5; slot++) {
              if (slotX[row][slot] > -1) {
                freeSlots++;
              }
            }
          }
          while (freeSlots == 0);
        }

        int slot;
        do {
          slot = GameCore.random(5);
        }while (slotX[row][slot] == -1);

        SpriteEngine.spawn(40, slotX[row][slot], rowY[row] - 8 - 4, SpriteEngine.animStill, 0,
            0, 0);

        slotX[row][slot] = -1;
      }

    }

    // Banner text is string 66 followed by the one-based level number.
    GameCore.textBuffers[3].delete(0, GameCore.textBuffers[3].length());
    GameCore.textBuffers[3].append(LocaleStrings.strings[66]);
    GameCore.textBuffers[3].append(super.level + 1);

    SpriteEngine.showMessage(26, 16, GameCore.screenHeight, 16, -1, 1, true);

    // A world shorter than the view is centred on the view; otherwise the camera starts on the
    // player.
    if (SpriteEngine.worldHeight < SpriteEngine.viewportHeight)
      SpriteEngine.centerCamera(SpriteEngine.viewportWidth >> 1 << 10, SpriteEngine.viewportHeight >> 1 << 10, false);
    else {
      SpriteEngine.centerCamera(SpriteEngine.posX[playerSprite], SpriteEngine.posY[playerSprite],
          false);
    }

    shownLives = super.lives;
    if (BaseScreen.challengeMode)
      shownScore = HIDDEN;
    else {
      shownScore = super.score;
    }
    // When no type 40 sprites remain, string 10 is shown in place of the count.
    shownTimer = (enemyCount <= 0 ? LABEL | 10 : enemyCount);

    // Bits 1, 2 and 4 are set in update alongside changes to lives, score and the counter
    // respectively; 7 marks all three.
    super.hudDirty = 7;

    return true;
  }

  public final void paint(Graphics graphics)
  {
    graphics.setColor(8421504);
    graphics.setClip(0, 16, viewWidth, viewHeight);
    graphics.fillRect(0, 16, viewWidth, viewHeight);

    // Each row's screen x comes from its scroll offset in whole pixels, shifted by the camera.
    for (int row = 0; row < rowCounts[0]; row++) {
      int x = (rowOffset[row] >> 10) - SpriteEngine.cameraX + SpriteEngine.viewX;
      int y = rowY[row] - SpriteEngine.cameraY + SpriteEngine.viewY;

      for (int col = 0; col < columns; col++) {
        int cell = cells[row][col];

        if (cell != 0) {
          // Sinking cells are clipped from below, with sink = 20 - cell: a cell of 4 shows all 16
          // pixels and one of 20 shows none. clipHeight turns that bottom edge into a clip height
          // measured from the view top at 16.
          if (cell >= 3) {
            int sink = 16 - (cell - 3) + 1;

            int clipHeight = y + sink;
            int visible = 1;

            if (clipHeight <= 16)
              visible = 0;
            else if (clipHeight > 16 + viewHeight)
              clipHeight = viewHeight;
            else {
              clipHeight = y + sink - 16;
            }
            if (visible != 0)
              SpriteEngine.drawFrame(graphics, 36, 1, x, y, 20, true, 0, 16, viewWidth, clipHeight);
          }
          else {
            SpriteEngine.drawFrame(graphics, 36, cell == 1 ? 0 : 2, x, y, 20, true, 0, 16,
                viewWidth, viewHeight);
          }

        }

        // A column that passes the right edge of the view is drawn one full row width to the left,
        // matching the wraps in update and cellAt.
        x += 16;
        if (x > viewWidth)
          x -= 16 * columns;
      }
      y -= 48;
    }
    SpriteEngine.drawObjects(graphics, 0, 16, viewWidth, viewHeight);
  }

  public final void update()
  {
    // Rows freeze during the exit pan. Only interior rows move, since the bottom and top rows have
    // speed 0.
    if ((state != 7) && (state != 8)) {
      for (int i = 1; i < rowCounts[0] - 1; i++) {
        if (!reversed)
          rowOffset[i] += rowSpeed[i];
        else rowOffset[i] -= rowSpeed[i];

        // Offsets wrap by one row width once they pass -16 pixels or the screen width, keeping the
        // columns covering the view.
        if (rowOffset[i] < -16384)
          rowOffset[i] += 16 * columns << 10;
        else if (rowOffset[i] > GameCore.screenWidth << 10)
          rowOffset[i] -= 16 * columns << 10;
      }
      // A stepped-on sinking cell counts up one per frame from 4 and becomes a hole when it passes
      // 32, 29 frames later.
      for (int i = 1; i < rowCounts[0] - 1; i++) {
        for (int col = 0; col < columns; col++) {
          if ((cells[i][col] > 3) && (++cells[i][col] > 32)) {
            cells[i][col] = 0;
          }
        }
      }
      int wrapWidth = columns * 16 << 10;

      // Wraps the player's fixed-point x by one row width so it follows the wrapped columns.
      if (SpriteEngine.posX[playerSprite] > maxOffset)
        SpriteEngine.posX[playerSprite] -= wrapWidth;
      else if (SpriteEngine.posX[playerSprite] < minOffset) {
        SpriteEngine.posX[playerSprite] += wrapWidth;
      }
    }
    // Nothing else runs while a banner shows or the intro animation plays.
    if ((SpriteEngine.isBusy()) || (SpriteEngine.anim[playerSprite] == SpriteEngine.animIntro)) {
      return;
    }
    // While timer 2 runs, bit 8 toggles every frame so the player flickers; type 38 labels toggle
    // the same bit to blink.
    if ((SpriteEngine.getTimer(playerSprite, 2) > 0) && ((SpriteEngine.flags[playerSprite] & 8) == 0)) {
      SpriteEngine.flags[playerSprite] |= 8;
    } else {
      SpriteEngine.flags[playerSprite] &= ~8;
    }

    if ((GameFlow.cheatsEnabled) && (GameFlow.levelSkipCheat) && ((GameCore.keyState & 0x8000) != 0) && (!SpriteEngine.isBusy())) {
      state = 5;
    }
    switch (state) {
    case 0:
    {
      int row = findCurrentRow(playerSprite);
      if (row != -1) {
        currentRow = row;
        SpriteEngine.posY[playerSprite] = (rowY[currentRow] << 10);
        SpriteEngine.velY[playerSprite] = 0;
        // A touched trap launches a hop at half the normal jump speed; the life itself is taken
        // after the next landing, in the pending block after the switch.
        if ((pending) && (!waiting)) {
          SpriteEngine.launch(playerSprite, 0, -7168, SpriteEngine.GRAVITY_FLAG, SpriteEngine.animJump, -1);

          state = 1;

          targetRow = row;
        }
        else if (!waiting) {
          if ((GameCore.keyState & 0x1000) != 0) {
            SpriteEngine.velX[playerSprite] -= speedStep[lane];
            if (SpriteEngine.velX[playerSprite] < -maxSpeed[lane])
              SpriteEngine.velX[playerSprite] = (-maxSpeed[lane]);
            SpriteEngine.setAnim(playerSprite, SpriteEngine.animWalkLeft, 0, false);
          } else if ((GameCore.keyState & 0x2000) != 0) {
            SpriteEngine.velX[playerSprite] += speedStep[lane];
            if (SpriteEngine.velX[playerSprite] > maxSpeed[lane])
              SpriteEngine.velX[playerSprite] = maxSpeed[lane];
            SpriteEngine.setAnim(playerSprite, SpriteEngine.animWalkRight, 0, false);
          }
          else if (Math.abs(SpriteEngine.velX[playerSprite]) < 2048) {
            SpriteEngine.velX[playerSprite] = 0;
            SpriteEngine.setAnim(playerSprite, SpriteEngine.animStand, 0, false);
          } else if (SpriteEngine.velX[playerSprite] > 0) {
            SpriteEngine.velX[playerSprite] -= 2048;
          } else if (SpriteEngine.velX[playerSprite] < 0) {
            SpriteEngine.velX[playerSprite] += 2048;
          }

          // Any of the jump bits in 0x20420 starts a jump and is cleared.
          if ((GameCore.keyState & 0x20420) != 0) {
            GameCore.clearKeys(0x20420);
            SpriteEngine.launch(playerSprite, 0, -14336, SpriteEngine.GRAVITY_FLAG, SpriteEngine.animJump, -1);

            state = 1;

            GameCore.sound.playSound((byte)3, 128, 1);
          }
        }
      }
      else {
        // No solid cell is under the feet, so the player falls; targetRow records the row being
        // left.
        state = 2;
        targetRow = rowAt(SpriteEngine.posY[playerSprite] >> 10, true);

        int fallAnim = SpriteEngine.animFallRight;
        if (SpriteEngine.velX[playerSprite] < 0) {
          fallAnim = SpriteEngine.animFallLeft;
        }
        SpriteEngine.setAnim(playerSprite, fallAnim, 0, false);
      }
      break;
    }
    case 1:
    {
      // Once the player moves down, targetRow becomes the row whose platform is at most 31 pixels
      // below the feet, so landing back on it counts as no fall.
      if (SpriteEngine.velY[playerSprite] > 0) {
        targetRow = rowAt(SpriteEngine.posY[playerSprite] >> 10, false);
        state = 2;
      }
      else {
        // While the player is still rising, meeting a solid cell with the head stops the jump. The
        // player then falls with targetRow set to the row that was hit, so the landing counts one
        // row and stuns; warned makes that stun cost a life unless timer 2 is running.
        int row = findLandingRow();
        if (row != -1) {
          SpriteEngine.velY[playerSprite] = 0;
          state = 2;
          targetRow = row;

          SpriteEngine.setTimer(playerSprite, 1, 500);
          if (SpriteEngine.getTimer(playerSprite, 2) <= 0) {
            warned = true;
          }
        }
      }
      break;
    }
    case 2:
    {
      if (SpriteEngine.velY[playerSprite] > 15360) {
        SpriteEngine.velY[playerSprite] = 15360;
      }

      int row = findCurrentRow(playerSprite);
      if (row != -1) {
        currentRow = row;
        SpriteEngine.velX[playerSprite] = 0;
        SpriteEngine.velY[playerSprite] = 0;

        int rowsFallen = 0;

        // Rows are numbered upwards, so falling from row 3 to row 1 gives 2. One row only stuns
        // for 500 ms; two or more also set warned, so the stun ends with a lost life unless a trap
        // is already pending.
        if (targetRow != -1) {
          rowsFallen = targetRow - row;
        }

        state = 0;

        if (rowsFallen > 0) {
          waiting = true;

          SpriteEngine.setTimer(playerSprite, 1, 500);
          if ((rowsFallen > 1) && (!pending))
            warned = true;
        }
      }
      break;
    }
    // After the game over banner, challenge mode stops the game and opens the menu; normal play
    // moves on to another screen.
    case 3:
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
    case 4:
      if ((BaseScreen.challengeMode) && (!SpriteEngine.isBusy())) {
        SpriteEngine.exitScreen();
        return;
      }
      break;
    case 5:
    {
      // Normally waits until the celebrate animation reaches a frame whose data entry is END and
      // no banner shows; the skip cheat key bypasses the wait.
      boolean skip = (GameFlow.cheatsEnabled) && (GameFlow.levelSkipCheat) && ((GameCore.keyState & 0x8000) != 0);

      int anim = SpriteEngine.anim[playerSprite];
      int frame = SpriteEngine.animFrame[playerSprite] + 2;

      if ((!skip) && ((anim != SpriteEngine.animCelebrateEnd) || (SpriteEngine.animFrames[anim][frame] != SpriteEngine.END) || (SpriteEngine.isBusy()))) {
        break;
      }
      if (skip) {
        GameCore.clearKeys(32768);
      }
      super.level += 1;

      // In challenge mode, finishing the fifth level sets this game's unlock bit, shows the closing
      // banner and moves to state 4; otherwise the next level is built at once.
      if ((BaseScreen.challengeMode) && (super.level >= 5)) {
        if ((GameFlow.unlockedGames & 1 << gameIndex) == 0) {
          GameFlow.unlockedGames |= 1 << gameIndex;
        }

        SpriteEngine.stopAll();

        GameCore.textBuffers[3].delete(0, GameCore.textBuffers[3].length());
        GameCore.textBuffers[3].append(LocaleStrings.strings[67]);

        SpriteEngine.showMessage(26, 16, GameCore.screenHeight, 16, -1, 6, false);

        state = 4;
      }
      else {
        setupLevel();
      }

      break;
    }
    case 6:
    {
      // While dying, the player rides its row at the row's speed.
      int row = findCurrentRow(playerSprite);
      if (row != -1) {
        currentRow = row;
        SpriteEngine.posY[playerSprite] = (rowY[currentRow] << 10);
        SpriteEngine.velY[playerSprite] = 0;
        if (!reversed)
          SpriteEngine.velX[playerSprite] = rowSpeed[row];
        else {
          SpriteEngine.velX[playerSprite] = (-rowSpeed[row]);
        }

      }

      if (SpriteEngine.velY[playerSprite] > 30720) {
        SpriteEngine.velY[playerSprite] = 30720;
      }
      else if (SpriteEngine.velY[playerSprite] == 0) {
        // Each time the player lands on a marked animation frame it bounces again, at three
        // quarters of the last speed: 7168, 5376, 4032, 3024, 2268, 1701, 1276. Then 957 >> 10 is
        // 0, and the game over banner appears.
        if (bounceSpeed >> 10 == 0) {
          state = 3;

          SpriteEngine.flags[playerSprite] &= ~SpriteEngine.GRAVITY_FLAG;

          GameCore.textBuffers[3].delete(0, GameCore.textBuffers[3].length());
          if (BaseScreen.challengeMode)
            GameCore.textBuffers[3].append(LocaleStrings.strings[69]);
          else {
            GameCore.textBuffers[3].append(LocaleStrings.strings[70]);
            GameCore.textBuffers[3].append(super.score);
          }
          SpriteEngine.showMessage(26, 16, GameCore.screenHeight, 16, -1, BaseScreen.challengeMode ? 2 : 3,
              false);
        }
        else if (SpriteEngine.animFrames[SpriteEngine.anim[playerSprite]][SpriteEngine.animFrame[playerSprite] + 2] == SpriteEngine.END) {
          SpriteEngine.launchAtAngle(playerSprite, 192 + GameCore.random(20) - 10,
              bounceSpeed, SpriteEngine.GRAVITY_FLAG, -1, -1);

          bounceSpeed -= (bounceSpeed >> 2);
        }
      }
      break;
    }
    // Pans to the exit, opens it, waits 1000 ms, then moves to state 8. The return skips
    // collisions and scoring during the pan.
    case 7:
      if (SpriteEngine.worldHeight < SpriteEngine.viewportHeight)
        SpriteEngine.centerCamera(SpriteEngine.viewportWidth >> 1 << 10, SpriteEngine.viewportHeight >> 1 << 10, false);
      else {
        SpriteEngine.centerCamera(SpriteEngine.posX[exitSprite], SpriteEngine.posY[exitSprite], true);
      }

      if (!SpriteEngine.cameraMoving) {
        if (SpriteEngine.anim[exitSprite] == SpriteEngine.animExitClosed) {
          SpriteEngine.setAnim(exitSprite, SpriteEngine.animExitOpen, 0, true);
          SpriteEngine.setTimer(exitSprite, 1, 1000);
        }
        else if (SpriteEngine.getTimer(exitSprite, 1) <= 0) {
          state = 8;
        }
      }
      return;
    // Pans back to the player, restores the state saved when the pan began, and clears bit 0x10
    // that was set then.
    case 8:
      if (SpriteEngine.worldHeight < SpriteEngine.viewportHeight)
        SpriteEngine.centerCamera(SpriteEngine.viewportWidth >> 1 << 10, SpriteEngine.viewportHeight >> 1 << 10, false);
      else {
        SpriteEngine.centerCamera(SpriteEngine.posX[playerSprite], SpriteEngine.posY[playerSprite],
            true);
      }

      if (!SpriteEngine.cameraMoving) {
        state = savedState;
        SpriteEngine.flags[playerSprite] &= ~0x10;
      }
      return;
    default:
      break;
    }

    // A pending trap costs its life on the first solid landing after the hop, with timer 2
    // restarted.
    if ((pending) && (state == 0)) {
      int row = findCurrentRow(playerSprite);

      if (row != -1) {
        currentRow = row;

        SpriteEngine.posY[playerSprite] = (rowY[currentRow] << 10);
        SpriteEngine.velX[playerSprite] = 0;
        SpriteEngine.velY[playerSprite] = 0;

        SpriteEngine.setTimer(playerSprite, 2, 3000);

        pending = false;

        loseLife();
      }
    } else if (waiting) {
      if ((state != 2) && (state != 1)) {
        SpriteEngine.setAnim(playerSprite, SpriteEngine.animHurt, 0, false);
      }
      int row = findCurrentRow(playerSprite);
      if (row != -1) {
        currentRow = row;

        SpriteEngine.posY[playerSprite] = (rowY[currentRow] << 10);
        SpriteEngine.velX[playerSprite] = 0;
        SpriteEngine.velY[playerSprite] = 0;

        if (SpriteEngine.getTimer(playerSprite, 1) <= 0) {
          waiting = false;
          state = 0;
          if (warned) {
            loseLife();
          }

        }

      }

    }

    if (SpriteEngine.worldHeight < SpriteEngine.viewportHeight) {
      SpriteEngine.centerCamera(SpriteEngine.viewportWidth >> 1 << 10, SpriteEngine.viewportHeight >> 1 << 10, false);
    }
    else {
      // Follows the player with the target 8 pixels (8192) below its position.
      SpriteEngine.centerCamera(SpriteEngine.posX[playerSprite], SpriteEngine.posY[playerSprite] + 8192,
          true);
    }
    // Collisions are skipped while dying and while the game over or challenge-finished banners show.
    if ((state != 6) && (state != 3) && (state != 4)) {
      int hitCount = 0;

      // Sprite boxes are anchored at bottom centre: left is x minus half the width and top is y
      // minus the height, all in fixed point.
      int left = SpriteEngine.posX[playerSprite] - (SpriteEngine.width[playerSprite] >> 1 << 10);
      int top = SpriteEngine.posY[playerSprite] - (SpriteEngine.height[playerSprite] << 10);
      int boxWidth = SpriteEngine.width[playerSprite] << 10;
      int boxHeight = SpriteEngine.height[playerSprite] << 10;

      for (int i = SpriteEngine.firstObject; i > -1; i = SpriteEngine.nextObject[i])
      {
        boolean hit;
        switch (SpriteEngine.objectType[i])
        {
        case 39:
        case 40:
        case 41:
          hit = SpriteEngine.intersects(left, top, boxWidth, boxHeight, SpriteEngine.posX[i] - (SpriteEngine.width[i] >> 1 << 10),
            SpriteEngine.posY[i] - (SpriteEngine.height[i] << 10), SpriteEngine.width[i] << 10,
            SpriteEngine.height[i] << 10);

          break;
        default:
          hit = false;
          break;
        }

        if (!hit)
          continue;
        switch (SpriteEngine.objectType[i])
        {
        // Scores 250 and applies one random effect: a faster lane, a slower lane, an extra life up
        // to 4, or reversed rows. The draw repeats until an effect applies, and reversing always
        // applies, so the loop ends. The label frame is bonus * 3.
        case 39:
        {
          SpriteEngine.flags[i] |= 4;

          super.score += 250;
          super.hudDirty |= 2;

          int bonus = -1;
          while (bonus < 0)
          {
            switch (GameCore.random(4)) {
            case 0:
              if (lane < 2) {
                lane += 1;
                bonus = 0;
              }

              break;
            case 1:
              if (lane > 0) {
                lane -= 1;
                bonus = 1;
              }

              break;
            case 2:
              if (super.lives < 4) {
                super.lives += 1;
                bonus = 2;

                super.hudDirty |= 1;
              }

              break;
            case 3:
              reversed = !reversed;
              bonus = 3;
              break;
            default:
              break;
            }
          }

          int label = SpriteEngine.spawn(38, SpriteEngine.posX[i] >> 10, SpriteEngine.posY[i] >> 10,
            SpriteEngine.animBonusText, 1, 0, 0);

          if (label >= 0) {
            SpriteEngine.setAnim(label, SpriteEngine.animBonusText, bonus * 3, true);
            SpriteEngine.setTimer(label, 1, 2000);
          }

          break;
        }
        case 40:
          // Bit 0x40 marks a type 40 as taken so it counts only once; taking the last one saves
          // the state and starts the exit pan.
          if ((SpriteEngine.flags[i] & 0x40) == 0) {
            SpriteEngine.flags[i] |= 0x40;

            enemyCount -= 1;

            super.score += 500;
            super.hudDirty |= 2;
            super.hudDirty |= 4;

            if (enemyCount <= 0) {
              savedState = state;
              state = 7;

              SpriteEngine.flags[playerSprite] |= 0x10;
            }
          }

          break;
        case 41:
          // The exit counts only when it is open and the player is standing or walking in state 0.
          if (SpriteEngine.anim[i] != SpriteEngine.animExitOpen)
            break;
          if (state != 0)
            break;
          if ((SpriteEngine.anim[playerSprite] != SpriteEngine.animStand) && (SpriteEngine.anim[playerSprite] != SpriteEngine.animWalkLeft) && (SpriteEngine.anim[playerSprite] != SpriteEngine.animWalkRight)) {
            break;
          }
          super.score += 5000;

          super.hudDirty |= 2;

          findCurrentRow(playerSprite);

          SpriteEngine.flags[playerSprite] &= ~SpriteEngine.GRAVITY_FLAG;

          SpriteEngine.setAnim(playerSprite, SpriteEngine.animCelebrate, 0, true);

          SpriteEngine.velY[playerSprite] = (SpriteEngine.velX[playerSprite] = 0);

          state = 5;

          // Zeroing timer 2 stops the flicker at once.
          SpriteEngine.setTimer(playerSprite, 2, 0);

          break;
        default:
          break;
        }

      }
    }

    // Standing on a higher row than ever before this level scores 100 per row gained.
    if (state == 0) {
      int row = findCurrentRow(playerSprite);
      if ((row != -1) && (row > bestRow)) {
        super.score += (row - bestRow) * 100;

        bestRow = row;

        super.hudDirty |= 2;
      }
    }

    for (int i = SpriteEngine.firstObject; i >= 0; i = SpriteEngine.nextObject[i]) {
      switch (SpriteEngine.objectType[i])
      {
      case 37:
        // A ghost is removed once its bottom edge is above the top of the camera.
        if ((SpriteEngine.anim[i] == SpriteEngine.animGhost) && (
          (SpriteEngine.posY[i] >> 10) + SpriteEngine.height[i] - SpriteEngine.cameraY < 0))
        {
          SpriteEngine.flags[i] |= 4;
        }
        break;
      // A label blinks on bit 4 of the frame count and is removed when its 2000 ms timer runs out.
      case 38:
        if (SpriteEngine.getTimer(i, 1) <= 0)
        {
          SpriteEngine.flags[i] |= 4;
        }
        else if ((GameCore.frameCount & 0x4) == 0)
        {
          SpriteEngine.flags[i] &= ~8;
        }
        else {
          SpriteEngine.flags[i] |= 8;
        }

        break;
      case 40:
        // A taken type 40 slides right to rightLimit, then rises until it is fully above y 0, and
        // is then removed.
        if ((SpriteEngine.flags[i] & 0x40) == 0) {
          break;
        }
        if ((state == 7) || (state == 8))
          break;
        if (SpriteEngine.posX[i] < rightLimit)
          SpriteEngine.posX[i] = Math.min(rightLimit, SpriteEngine.posX[i] + moveStep);
        else if (SpriteEngine.posY[i] > -(SpriteEngine.height[i] << 10))
          SpriteEngine.posY[i] -= moveStep;
        else
          {
            SpriteEngine.flags[i] |= 4;
          }
        break;
      default:
        break;
      }
    }
    shownLives = super.lives;
    if (BaseScreen.challengeMode)
      shownScore = HIDDEN;
    else {
      shownScore = super.score;
    }
    shownTimer = (enemyCount <= 0 ? LABEL | 97 : enemyCount);
  }

  /**
   * Spawns a ghost copy that drifts upward and takes a life unless the infinite-lives cheat is on.
   * Below zero lives it starts dying with the first bounce speed; otherwise it gives 3000 ms on
   * timer 2, during which traps and head hits are not marked. Clearing warned means one stun costs
   * one life.
   */
  private final void loseLife()
  {
    int ghost = SpriteEngine.spawn(37, SpriteEngine.posX[playerSprite] >> 10,
      SpriteEngine.posY[playerSprite] >> 10, SpriteEngine.animGhost, 1, 0, 0);

    if (ghost >= 0) {
      SpriteEngine.launchAtAngle(ghost, 192 + GameCore.random(20) - 10, 2048, 0, -1, -1);
    }

    if ((!GameFlow.cheatsEnabled) || (!GameFlow.infiniteLivesCheat)) {
      super.lives -= 1;
    }

    if (super.lives < 0) {
      state = 6;
      bounceSpeed = 7168;

      SpriteEngine.setAnim(playerSprite, SpriteEngine.animDie, 0, true);

      SpriteEngine.setTimer(playerSprite, 2, 0);
    }
    else {
      SpriteEngine.setTimer(playerSprite, 2, 3000);
    }

    warned = false;

    GameCore.sound.playSound((byte)2, 128, 1);

    super.hudDirty |= 1;
  }

  /**
   * Returns the row whose 16-pixel platform band holds the sprite's feet, if the cell under it is
   * not a hole; otherwise -1. Stepping on a fresh sinking cell (3) starts its countdown, and a
   * trap (2) sets pending unless the player's timer 2 is running, even when another sprite is
   * passed.
   */
  private static final int findCurrentRow(int sprite)
  {
    int row = rowAt(SpriteEngine.posY[sprite] >> 10, true);

    if (row == -1) {
      return -1;
    }

    int col = cellAt(row, SpriteEngine.posX[sprite] >> 10);

    if (cells[row][col] <= 0) {
      return -1;
    }

    if (cells[row][col] == 3) {
      cells[row][col] += 1;
    }
    else if ((cells[row][col] == 2) && (SpriteEngine.getTimer(playerSprite, 2) <= 0)) {
      pending = true;
    }

    return row;
  }

  /**
   * Tests the head (y minus height) against the exact bands, and returns a row only when the cell
   * there is solid, so jumping through a hole gives -1.
   */
  private static final int findLandingRow()
  {
    int row = rowAt((SpriteEngine.posY[playerSprite] >> 10) - SpriteEngine.height[playerSprite],
        true);

    if (row == -1) {
      return -1;
    }

    int col = cellAt(row, SpriteEngine.posX[playerSprite] >> 10);

    if (cells[row][col] <= 0) {
      return -1;
    }

    return row;
  }

  /**
   * Scans from the top row down and returns the first row whose band [rowY - tolerance, rowY + 16)
   * holds y. Exact bands are 16 pixels with 32-pixel gaps between them; with tolerance 31 the
   * bands are 47 pixels and, being 48 apart, cover every y in the world. Example with rowY 96:
   * exact covers 96 to 111, loose 65 to 111.
   */
  private static final int rowAt(int y, boolean exact)
  {
    int found = -1;

    int tolerance = 0;

    if (!exact) {
      tolerance = 31;
    }
    int i = rowCounts[0] - 1;
    do
    {
      if ((y >= rowY[i] - tolerance) && (y < rowY[i] + 16)) {
        found = i;
      }
      i--; } while ((found == -1) && (i >= 0));

    return found;
  }

  /**
   * Finds the column whose span [cellX, cellX + 16] holds x; both ends are inclusive, so a
   * boundary x goes to the lower column. A column within 16 pixels of either wrap edge is also
   * tested at its copy one row width away, as paint draws it. Returns -1 if no column matches.
   */
  private static final int cellAt(int row, int x)
  {
    int rightEdge = (maxOffset >> 10) - 16;
    int leftEdge = (minOffset >> 10) + 16;

    for (int k = 0; k < columns; k++) {
      int cellX = (rowOffset[row] >> 10) + k * 16;

      if ((x >= cellX) && (x <= cellX + 16)) {
        return k;
      }
      if (cellX >= rightEdge) {
        cellX -= 16 * columns;
        if ((x >= cellX) && (x <= cellX + 16))
          return k;
      }
      else if (cellX <= leftEdge) {
        cellX += 16 * columns;
        if ((x >= cellX) && (x <= cellX + 16)) {
          return k;
        }
      }
    }
    return -1;
  }

  /**
   * Turns up to count solid cells into kind. Columns 0 to 2 are never chosen, and traps also skip
   * column 3 and the last column. Candidates are gathered once before any change, and count is cut
   * to their number, so the loop never draws from an empty list.
   */
  private static final void fillCells(int row, int kind, int count)
  {
    if (count <= 0) {
      return;
    }

    int first = 3;
    int end = columns;

    if (kind == 2) {
      first++;
      end--;
    }

    int freeCount = 0; int col;
    for (int m = first; m < end; m++) {
      if (cells[row][m] == 1) {
        freeCells[(freeCount++)] = m;
      }
    }
    if (count > freeCount) {
      count = freeCount;
    }
    while (count-- > 0)
    {
      for (col = -1; col == -1; col = freeCells[GameCore.random(freeCount)]);
      cells[row][col] = kind;
    }
  }

  private static final void initRow(int row)
  {
    for (int i = 0; i < columns; i++) {
      cells[row][i] = 1;
    }
    if ((row != 0) && (row != rowCounts[0] - 1)) {
      // Interpolates from rowCounts[1] at row 1 to rowCounts[2] at the top row, rounding down.
      // Level 1 (5 rows, patterns 1 to 5): row 3 gives 4 * 2 / 3 = 2, plus 1 is pattern 3.
      int pattern = (rowCounts[2] - rowCounts[1]) * (row - 1) / (rowCounts[0] - 2);

      pattern = rowCounts[1] + pattern;

      // Number of cells to alter, taken from the usable columns. With 13 columns and pattern 3
      // (12%), 10 * 12 / 100 = 1.
      int budget = (columns - 3) * rowPatterns[pattern][0] / 100;

      // Speed is interpolated the same way; on level 1, row 3 gets 1024 + 102 * 2 / 3 = 1092.
      int speed = rowCounts[5] + (rowCounts[6] - rowCounts[5]) * (row - 1) / (rowCounts[0] - 2);

      int sinking = 0;
      int traps = 0;
      int holes = 0;

      // Sinking cells take their share of the budget first and traps second; holes draw from what
      // is left, without reducing it.
      if (((rowPatterns[pattern][1] & 0x2) != 0) && (budget > 0)) {
        sinking = GameCore.random(budget + 1);

        budget -= sinking;
      }

      if (((rowPatterns[pattern][1] & 0x4) != 0) && (budget > 0)) {
        traps = GameCore.random(budget + 1);

        budget -= traps;
      }

      if (((rowPatterns[pattern][1] & 0x2) != 0) && (budget > 0)) {
        holes = GameCore.random(budget + 1);
      }

      // Even rows move right and odd rows move left.
      if ((row & 0x1) == 0)
        rowSpeed[row] = speed;
      else {
        rowSpeed[row] = (-speed);
      }

      // Column 1 is always a hole, so every interior row has at least one hole even when the
      // budget is 0.
      cells[row][1] = 0;

      fillCells(row, 3, Math.min(sinking, 4));
      fillCells(row, 0, Math.min(holes, 4));
      fillCells(row, 2, Math.min(traps, 3));

      rowOffset[row] = (GameCore.randomRange(-16, GameCore.screenWidth) << 10);
    }
    else
      rowSpeed[row] = 0;
  }

  /**
   * Writes mode, lives, level and score in that order; load reads them back in the same
   * order.
   */
  public void save(DataOutputStream stream)
    throws IOException
  {
    if (stream != null) {
      stream.writeBoolean(BaseScreen.challengeMode);
      stream.writeInt(super.lives);
      stream.writeInt(super.level);
      stream.writeInt(super.score);
    }
  }

  /**
   * Sets the viewport as enter does, then regenerates the saved level with setupLevel, so the row
   * layout and pickups are new rather than restored.
   */
  public void load(DataInputStream stream)
    throws IOException
  {
    SpriteEngine.setViewport(0, 16, viewWidth, viewHeight);

    SpriteEngine.worldWidth = SpriteEngine.viewportWidth;
    SpriteEngine.autoScroll = false;

    if (stream != null) {
      BaseScreen.challengeMode = stream.readBoolean();
      super.lives = stream.readInt();
      super.level = stream.readInt();
      super.score = stream.readInt();

      softKeysChanged = true;

      setupLevel();

      shownLives = super.lives;
      shownTime = 0;
      if (BaseScreen.challengeMode)
        shownScore = HIDDEN;
      else {
        shownScore = super.score;
      }
      shownTimer = (enemyCount <= 0 ? LABEL | 10 : enemyCount);
      super.hudDirty = 7;
    }
  }
}
