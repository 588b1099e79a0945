/*
 * Runs a minigame screen as a phase machine, using the phase codes listed above the phase field.
 * enter resets progress, update advances one tick and paint draws whatever the current phase
 * shows. startLevel spawns the player, launcher, bar, target, hunter and clouds into SpriteEngine
 * and builds the difficulty values from difficultyTable. During play, updateEnemies spawns enemies
 * and clouds on timers kept on the player sprite, findCollision checks the player's box, and
 * distance moves the target along the bottom line. save and load keep level, lives and score; load
 * returns to the countdown phase.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class MissileMastar extends BaseScreen
{
	/**
	 * SpriteEngine object indices for this screen's sprites; -1 means not spawned yet, and
	 * startLevel resets timerSprite, overlaySprite and explosionSprite to -1.
	 */
	private static int playerSprite = -1;
	private static int explosionSprite = -1;
	private static int barSprite = -1;
	private static int launcherSprite = -1;
	private static int targetSprite = -1;
	private static int hunterSprite = -1;
	private static int overlaySprite = -1;
	private static int timerSprite = -1;
	
	// 0 = countdown, 1 = player enters, 2 = playing, 3 = life lost, 4 = level cleared, 5 = all levels done
	private static int phase = 0;
	/**
	 * distance counts the living play ticks in the current level and is reset by startLevel; score
	 * keeps counting across levels.
	 */
	private static int distance;
	private static int score;
	/**
	 * Set when the player collides with the hunter. It stops cloud and enemy spawning and makes
	 * the explosion end in phase 4 instead of 3.
	 */
	private static boolean bossDown = false;
	/**
	 * Set once the win or lose overlay animation has finished and its 2000 timer has started;
	 * paint then slides the marker using that timer.
	 */
	private static boolean overlayDone = false;
	
	/**
	 * Width and height of the frame of animation 61, cached by resetScene: the height of the top
	 * band and the spacing of its tiles.
	 */
	private static int bandHeight;
	private static int stepWidth;
	
	
	// Rows: start value, step, levels per step, limit.
	// Columns: track length, enemy kinds, min shot delay, max shot delay.
	private static final int[][] difficultyTable = 
		{
			{ 200, 1, 3000, 5000 },
			{ 50, 1, -200, -200 },
			{ 1, 2, 1, 1 },
			{ 10000, 3, 1000, 3000 }
		};

	/**
	 * Current values for the four difficultyTable columns, rebuilt by startLevel from row 0 for
	 * each level.
	 */
	private static int[] difficulty = new int[4];
	/**
	 * In challenge mode the level index picks a number of difficulty steps: level 0 gets 0, level
	 * 1 gets 2, level 2 gets 4.
	 */
	private static final int[] fullModeLevels = { 0, 2, 4 };
	
	
	private static final int playAreaRight = GameCore.screenWidth - 13 - 2;
	private static final int groundY = GameCore.screenHeight - 6 - 2;
	private static final int rowY = groundY;
	private static final int bottomLineY = groundY;
	/**
	 * Length of the white track line, which starts at x = 13; the target's progress is scaled onto
	 * this width.
	 */
	private static final int lineWidth = playAreaRight - 11 - 4;
	
	// Positions and speeds use 10-bit fixed point.
	private static final int maxFixedY = (groundY - 16) << 10;
	/**
	 * Midway between the top limit of 29 pixels and maxFixedY, in fixed point, so the player
	 * starts at mid-height.
	 */
	private static final int startY = 29 * (1 << 10) + ((maxFixedY - 29 * (1 << 10)) >> 1);
	private static int maxClouds = 6;
	/**
	 * 91136 is 89 << 10, so the result is screenWidth / 89 pixels in 10-bit fixed point. For
	 * example, width 176 gives 2025, about 1.98 pixels. The divisors 60416 and 37888 below are 59
	 * << 10 and 37 << 10.
	 */
	private static final int spawnSpeedMin = ( ( GameCore.screenWidth << 10 << 10 ) / 91136 );
	private static final int spawnSpeedMax = ( ( GameCore.screenWidth << 10 << 10 ) / 60416 );
	private static final int hunterSpeed = ( ( GameCore.screenWidth << 10 << 10 ) / 60416 );
	/**
	 * Shifting left before dividing by 29 << 10 keeps fixed point, giving a step of one 29th of
	 * the vertical range, so holding a key crosses from 29 pixels to maxFixedY in 29 ticks.
	 */
	private static final int moveStep = ((maxFixedY - 29 * (1 << 10)) << 10) / (29 * (1 << 10));
	private static final int midY = ( GameCore.screenHeight >> 1 );
	private static final int bottomMargin = GameCore.screenHeight - 2;
	
	// Collision boxes (x, y, width, height): straight, diving, waving, hunter, player.
	private static final int[][] hitBoxes = 
		{
			{ -19 * (1 << 10), -1 * (1 << 10), 12 * (1 << 10), 5 * (1 << 10) },
			{ -12 * (1 << 10), -3 * (1 << 10), 12 * (1 << 10), 5 * (1 << 10) },
			{ -9 * (1 << 10), -4 * (1 << 10), 9 * (1 << 10), 4 * (1 << 10) },
			{ 14 * (1 << 10), -16 * (1 << 10), 5 * (1 << 10), 32 * (1 << 10) },
			{ -17 * (1 << 10), -4 * (1 << 10), 16 * (1 << 10), 7 * (1 << 10) }
		};
	
	public static final int maxScreenY = maxFixedY >> 10;
	public static final int minSpawnX = GameCore.screenWidth - GameCore.screenWidth / 3;
	public static final int maxSpawnX = GameCore.screenWidth;
	public static final int maxWavingY = maxFixedY >> 10;
	public static final int straightSpeed = ( ( GameCore.screenWidth << 10 << 10 ) / 37888 );
	public static final int divingSpeedX = ( ( GameCore.screenWidth << 10 << 10 ) / 60416 );
	public static final int divingSpeedY = ( ( GameCore.screenHeight << 10 << 10 ) / 60416 );
	public static final int wavingSpeedX = ( ( GameCore.screenWidth << 10 << 10 ) / 60416 );
	public static final int wavingSpeedY = ( ( GameCore.screenHeight << 10 << 10 ) / 91136 );
	public static final int areaWidth = GameCore.screenWidth;
	public static final int areaHeight = GameCore.screenHeight;
	
	public MissileMastar()
	{
		this.softKeyLeft = 0;
		this.softKeyRight = 0;
		this.speedFactor = 8192;
		this.paused = false;
		this.livesPanelWidth = 64;
		this.timerPanelWidth = 45;
		this.scorePanelWidth = 45;
		this.livesVisible = true;
		this.timerVisible = true;
		this.highScoreNames = new String[]{ "KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS" };
		this.highScoreValues = new String[]{ "7750", "7000", "6250", "5500", "4750", "4000", "3250", "2500", "1750", "1000" };
		defaultScoreNames = new String[]{ "KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS" };
		defaultScoreValues = new String[]{ "7750", "7000", "6250", "5500", "4750", "4000", "3250", "2500", "1750", "1000" };
	}
	
	
	
	/**
	 * Always returns true. Only resetProgress restores 3 lives, level 0, score 0 and the countdown
	 * phase; otherwise the current progress is kept.
	 */
	public final boolean enter( boolean resetProgress, boolean fullMode, int startMode )
	{
		BaseScreen.challengeMode = fullMode;
		this.resetScene();
		if ( resetProgress )
		{
			distance = 0;
			score = 0;
			this.lives = 3;
			this.level = 0;
			phase = 0;
			timerSprite = -1;
		}
		return true;
	}

	public final void paint( Graphics graphics )
	{
		graphics.setColor( 11141120 );
		graphics.setClip( 0, 0, areaWidth, areaHeight );
		graphics.fillRect( 0, 0, areaWidth, areaHeight );
		// The background is drawn only below the top band, which phases 1 and 2 fill with tiles.
		SpriteEngine.drawBackground( graphics, 0, bandHeight, areaWidth, areaHeight - bandHeight );
		switch (phase)
		{
			case 0:
			case 3:
			case 4:
			{
				final short iconWidth = SpriteEngine.frameData[SpriteEngine.animData[65][2]][4];
				// Spacing is computed for lives - 1 gaps. The subtraction binds before >> 1, so
				// the row is centred. For example, icon width 10 and 3 lives give rowWidth 24 and
				// rowX = (W - 24) / 2.
				final int rowWidth = ( iconWidth + 2 ) * ( this.lives - 1 );
				final int rowX = GameCore.screenWidth - rowWidth >> 1;
				int iconX = rowX;
				final int iconY = ( phase == 0 ) ? midY : bottomMargin;
				for (int i = 0; i < this.lives; ++i)
				{
					SpriteEngine.drawFrame( graphics, 65, 0, iconX, iconY, 0, false, SpriteEngine.NO_CLIP, SpriteEngine.NO_CLIP, SpriteEngine.NO_CLIP, SpriteEngine.NO_CLIP );
					iconX += iconWidth + 2;
				}
				// The marker is hidden when no lives are left and after the final challenge level
				// is cleared.
				if ( this.lives > 0 && ( !BaseScreen.challengeMode || phase != 4 || this.level < 2 ) )
				{
					final int markerBaseX = rowX - SpriteEngine.frameData[SpriteEngine.animData[66][2]][4];
					final int markerShift = 8;
					int markerX;
					if (phase == 0)
					{
						if (timerSprite > -1)
						{
							// The marker slides right as the 2000 countdown falls: offset -8 at
							// 2000, -4 at 1000, 0 at 0.
							markerX = markerBaseX - markerShift * SpriteEngine.getTimer( timerSprite, 1 ) / 2000;
						}
						else
						{
							markerX = markerBaseX - markerShift;
						}
					}
					else if (overlayDone)
					{
						markerX = markerBaseX - markerShift * SpriteEngine.getTimer( overlaySprite, 1 ) / 2000;
					}
					else
					{
						markerX = markerBaseX - markerShift;
					}
					SpriteEngine.drawFrame( graphics, 66, 0, markerX, iconY, 0, false, SpriteEngine.NO_CLIP, SpriteEngine.NO_CLIP, SpriteEngine.NO_CLIP, SpriteEngine.NO_CLIP );
				}
				break;
			}
			case 1:
			case 2:
			{
				final int barY = bandHeight >> 1;
				for (int tileX = 0; tileX < GameCore.screenWidth; tileX += stepWidth)
				{
					SpriteEngine.drawFrame( graphics, 61, 0, tileX, 0, 0, true, SpriteEngine.NO_CLIP, SpriteEngine.NO_CLIP, SpriteEngine.NO_CLIP, SpriteEngine.NO_CLIP );
				}
				final int leftX = 2;
				// drawNumber returns the digit width, so the frame after the distance sits 2
				// pixels past its last digit.
				SpriteEngine.drawFrame( graphics, 51, 1, leftX + ( drawNumber( graphics, distance, leftX, barY, false ) + 2 ), barY, 0, false, SpriteEngine.NO_CLIP, SpriteEngine.NO_CLIP, SpriteEngine.NO_CLIP, SpriteEngine.NO_CLIP );
				final int rightX = GameCore.screenWidth - 2;
				SpriteEngine.drawFrame( graphics, 51, 1, rightX, barY, 8, false, SpriteEngine.NO_CLIP, SpriteEngine.NO_CLIP, SpriteEngine.NO_CLIP, SpriteEngine.NO_CLIP );
				final int scoreX = rightX - ( SpriteEngine.frameData[SpriteEngine.animData[51][2] + 1][4] + 2 );
				// The score is right-aligned to the left of the icon drawn at the right edge, and
				// frame 0 of animation 51 goes 2 pixels left of its digits.
				SpriteEngine.drawFrame( graphics, 51, 0, scoreX - ( drawNumber( graphics, score, scoreX, barY, true ) + 2 ), barY, 8, false, SpriteEngine.NO_CLIP, SpriteEngine.NO_CLIP, SpriteEngine.NO_CLIP, SpriteEngine.NO_CLIP );
				graphics.setColor( 16777215 );
				graphics.setClip( 13, bottomLineY, lineWidth, 1 );
				graphics.fillRect( 13, bottomLineY, lineWidth, 1 );
				break;
			}
		}
	}
	
	/**
	 * Counts digits first, then draws from the least significant digit leftwards at a 5-pixel
	 * pitch, and returns the total width. Example: n = 305, x = 2, left-aligned draws 5 at 12, 0
	 * at 7 and 3 at 2, and returns 15. Right alignment starts the last digit at x - 5. Zero draws
	 * one digit.
	 */
	public static int drawNumber( Graphics graphics, int n, int x, int y, boolean rightAlign )
	{
		int digits = 0;
		int rest = n;
		do
		{
			++digits;
		}
		while ( ( rest /= 10 ) != 0 );
		int digitX = x + ( digits - 1 ) * 5;
		if ( rightAlign )
		{
			digitX -= digits * 5;
		}
		int remaining = n;
		do
		{
			SpriteEngine.drawFrame( graphics, 50, remaining % 10, digitX, y, 0, false, SpriteEngine.NO_CLIP, SpriteEngine.NO_CLIP, SpriteEngine.NO_CLIP, SpriteEngine.NO_CLIP );
			digitX -= 5;
		}
		while ( ( remaining /= 10 ) != 0 );
		return digits * 5;
	}
	
	public final void resetScene()
	{
		// The viewport covers the whole screen with scrolling off, so pixel positions match screen
		// positions; the camera is centred in fixed point.
		SpriteEngine.setViewport( 0, 0, areaWidth, areaHeight );
		SpriteEngine.scrollX = 0;
		SpriteEngine.autoScroll = false;
		SpriteEngine.shaking = false;
		SpriteEngine.worldWidth = SpriteEngine.viewportWidth;
		SpriteEngine.worldHeight = SpriteEngine.viewportHeight;
		SpriteEngine.scrollY = 0;
		stepWidth = SpriteEngine.frameData[SpriteEngine.animData[61][2]][4];
		bandHeight = SpriteEngine.frameData[SpriteEngine.animData[61][2]][5];
		SpriteEngine.centerCamera( areaWidth >> 1 << 10, areaHeight >> 1 << 10, false );
	}
	
	public final void startLevel()
	{
		// Clearing first means every stored index below is freshly spawned, and the old ones must
		// not be reused.
		SpriteEngine.clearObjects();
		playerSprite = SpriteEngine.spawn( 54, 0, 0, SpriteEngine.animPlayer, 0, 0, 0 );
		SpriteEngine.posX[playerSprite] = 0;
		SpriteEngine.posY[playerSprite] = startY;
		launcherSprite = SpriteEngine.spawn( 63, playAreaRight, groundY, SpriteEngine.animDefault, 1, 0, 0 );
		barSprite = SpriteEngine.spawn( 59, 11, rowY, SpriteEngine.animDefault, 1, 0, 0 );
		targetSprite = SpriteEngine.spawn( 62, 13, groundY, SpriteEngine.animTargetIdle, 1, 0, 0 );
		SpriteEngine.setAnim( targetSprite, SpriteEngine.animTargetIdle, 0, true );
		// The hunter starts at the right edge, at mid-height of the view, moving left at
		// hunterSpeed.
		hunterSprite = SpriteEngine.spawn( 58, 0, 0, SpriteEngine.animDefault, 25, 0, 0 );
		SpriteEngine.velX[hunterSprite] = -hunterSpeed;
		SpriteEngine.posX[hunterSprite] = (SpriteEngine.viewX + SpriteEngine.viewportWidth) * ( 1 << 10 );
		SpriteEngine.posY[hunterSprite] = ( SpriteEngine.viewY + ( SpriteEngine.viewportHeight >> 1 ) ) * ( 1 << 10 );
		timerSprite = -1;
		overlaySprite = -1;
		explosionSprite = -1;
		// The starting clouds are scattered over two screen widths, so some drift in later.
		for (int i = 0; i < maxClouds; ++i)
		{
			final int cloud = SpriteEngine.spawn( 60, 0, 0, SpriteEngine.animCloud + GameCore.random( 3 ), 0, 0, 0 );
			SpriteEngine.posX[cloud] = GameCore.random( GameCore.screenWidth << 1 ) * ( 1 << 10 );
			SpriteEngine.posY[cloud] = GameCore.randomRange( 29 * ( 1 << 10 ), maxFixedY );
			SpriteEngine.velX[cloud] = -GameCore.randomRange( spawnSpeedMin, spawnSpeedMax );
		}
		for (int i = 0; i < 4; ++i)
		{
			MissileMastar.difficulty[i] = difficultyTable[0][i];
		}
		// steps is how many times the difficulty increments apply. Normal mode uses the level
		// itself; challenge mode maps the level through fullModeLevels.
		int steps = this.level;
		if ( BaseScreen.challengeMode )
		{
			steps = MissileMastar.fullModeLevels[this.level];
		}
		if ( this.level > 0 )
		{
			for (int step = 1; step <= steps; ++step)
			{
				for (int j = 0; j < 4; ++j)
				{
					// A column grows on every step that is a multiple of its levels-per-step,
					// clamped at the limit in the direction of growth. Example, level 2 in normal
					// mode: track 300, kinds 2 (it grows only on step 2), shot delays 2600 to
					// 4600.
					if ( difficultyTable[1][j] != 0 && difficultyTable[2][j] > 0 && step % difficultyTable[2][j] == 0 )
					{
						difficulty[j] += difficultyTable[1][j];
						if ( difficultyTable[1][j] > 0 )
						{
							difficulty[j] = Math.min( difficulty[j], difficultyTable[3][j] );
						}
						else if ( difficultyTable[1][j] < 0 )
						{
							difficulty[j] = Math.max( difficulty[j], difficultyTable[3][j] );
						}
					}
				}
			}
		}
		distance = 0;
		bossDown = false;
		overlayDone = false;
		// Player timer 1 paces clouds and starts at 0, so a cloud spawns at once; timer 2 delays
		// the first enemy by 1000.
		SpriteEngine.setTimer( playerSprite, 1, 0 );
		SpriteEngine.setTimer( playerSprite, 2, 1000 );
		phase = 1;
		GameCore.textBuffers[3].delete( 0, GameCore.textBuffers[3].length() );
		// Shows string 66 followed by the 1-based level number as the level caption.
		GameCore.textBuffers[3].append( LocaleStrings.strings[66] );
		GameCore.textBuffers[3].append( this.level + 1 );
		SpriteEngine.showMessage( bandHeight + ( bandHeight >> 1 ), 16, bandHeight + ( bandHeight >> 1 ), 16, -1, 1, true );
	}
	
	public final void update()
	{
		// With the skip cheat active, the key with bit 0x8000 clears the level while playing once
		// nothing is busy.
		if ( GameFlow.cheatsEnabled && GameFlow.levelSkipCheat && ( GameCore.keyState & 0x8000 ) != 0x0 && phase == 2 && !SpriteEngine.isBusy() )
		{
			phase = 4;
			GameCore.clearKeys( 32768 );
		}
		if ( phase == 1 || phase == 2 )
		{
			// Enemies move in phases 1 and 2. New enemies come only in phase 2, while the hunter
			// has flag 0x8.
			updateEnemies( phase == 2 && ( SpriteEngine.flags[hunterSprite] & 0x8 ) != 0x0 );
		}
		switch ( phase )
		{
			case 0:
			{
				// The first tick of the countdown spawns the marker sprite with a 2000 timer; the
				// next ticks wait for it to reach 0.
				if ( timerSprite < 0 )
				{
					timerSprite = SpriteEngine.spawn( 66, 0, 0, SpriteEngine.animDefault, 8, 0, 0 );
					SpriteEngine.setTimer( timerSprite, 1, 2000 );
					break;
				}
				if ( SpriteEngine.getTimer( timerSprite, 1 ) <= 0 )
				{
					this.startLevel();
					break;
				}
				break;
			}
			case 1:
			{
				// The player slides in by 1165 per tick, about 1.14 pixels, and reaches x = 33
				// after 30 ticks; play begins once SpriteEngine is no longer busy.
				SpriteEngine.posX[playerSprite] += 1165;
				if ( SpriteEngine.posX[playerSprite] >= 33 * ( 1 << 10 ) )
				{
					SpriteEngine.posX[playerSprite] = 33 * ( 1 << 10 );
					if ( !SpriteEngine.isBusy() )
					{
						phase = 2;
						break;
					}
					break;
				}
				else
				{
					break;
				}
			}
			case 2:
			{
				if ( ( SpriteEngine.flags[playerSprite] & 0x8 ) != 0x0 )
				{
					// After a hit the player is flagged 0x8, and the phase changes only when the
					// explosion animation reaches its END marker.
					if ( SpriteEngine.animFrames[SpriteEngine.anim[explosionSprite]][SpriteEngine.animFrame[explosionSprite] + 2] == SpriteEngine.END )
					{
						phase = ( bossDown ? 4 : 3 );
						break;
					}
					break;
				}
				else
				{
					++distance;
					++score;
					// The base-class score field mirrors the static score each tick.
					super.score = score;
					final boolean up = (GameCore.keyState & 0x400) != 0x0;
					final boolean dn = (GameCore.keyState & 0x800) != 0x0;
					// Pressing both keys cancels out. The position is clamped to between 29 pixels
					// and maxFixedY.
					if ( up && !dn )
					{
						SpriteEngine.posY[playerSprite] -= moveStep;
						if ( SpriteEngine.posY[playerSprite] < 29 * ( 1 << 10 ) )
						{
							SpriteEngine.posY[playerSprite] = 29 * ( 1 << 10 );
						}
					}
					else if ( dn && !up )
					{
						SpriteEngine.posY[playerSprite] += moveStep;
						if ( SpriteEngine.posY[playerSprite] > maxFixedY )
						{
							SpriteEngine.posY[playerSprite] = maxFixedY;
						}
					}
					final int hit = findCollision();
					if ( hit > -1 )
					{
						SpriteEngine.flags[playerSprite] |= 0x8;
						// The explosion is placed at the player's fixed x of 33 pixels, shifted
						// left by half the width of the player frame.
						explosionSprite = SpriteEngine.spawn( 53, 33 - ( SpriteEngine.frameData[SpriteEngine.animData[54][2]][4] >> 1 ), SpriteEngine.posY[playerSprite] >> 10, SpriteEngine.animExplosion, 1, 0, 0 );
						if ( hit == hunterSprite )
						{
							// Touching the hunter ends the level as a win and freezes the hunter
							// and every cloud.
							bossDown = true;
							SpriteEngine.velX[hunterSprite] = 0;
							for (int obj = SpriteEngine.firstObject; obj > -1; obj = SpriteEngine.nextObject[obj])
							{
								if ( SpriteEngine.objectType[obj] == 60 )
								{
									SpriteEngine.velX[obj] = 0;
								}
							}
						}
						else
						{
							if ( !GameFlow.cheatsEnabled || !GameFlow.infiniteLivesCheat )
							{
								--this.lives;
							}
							// Flags 0x18 on the enemy, the same flags set on all objects when the
							// overlay starts.
							SpriteEngine.flags[hit] |= 0x18;
						}
					}
					if ( distance >= difficulty[0] )
					{
						// On the first tick at full distance the hunter loses flags 0x8 and 0x10.
						// This stops enemy spawning, makes clouds accelerate and moves the target
						// to the launcher with its hit animation.
						if ( ( SpriteEngine.flags[hunterSprite] & 0x18 ) != 0x0 )
						{
							// Clears flags 0x8 and 0x10.
							SpriteEngine.flags[hunterSprite] &= ~0x18;
							SpriteEngine.posX[targetSprite] = SpriteEngine.posX[launcherSprite] + 6 * ( 1 << 10 );
							SpriteEngine.posY[targetSprite] = SpriteEngine.posY[launcherSprite] + 4 * ( 1 << 10 );
							SpriteEngine.setAnim( targetSprite, SpriteEngine.animTargetHit, 0, true );
							break;
						}
						// On later ticks, once the hunter's right edge passes x < 0 without being
						// touched, a life is lost and the phase becomes 3.
						if ( SpriteEngine.posX[hunterSprite] + ( SpriteEngine.frameData[SpriteEngine.animData[58][2]][4] << 10 ) < 0 )
						{
							if ( !GameFlow.cheatsEnabled || !GameFlow.infiniteLivesCheat )
							{
								--this.lives;
							}
							phase = 3;
							break;
						}
						break;
					}
					else
					{
						// Example: lineWidth 146, track length 200, distance 100 gives progress
						// 73, so the target sits at x = 86 pixels.
						final int progress = lineWidth * distance / difficulty[0];
						SpriteEngine.posX[targetSprite] = ( 13 + progress ) << 10;
						break;
					}
					
				}
			}
			case 3:
			case 4:
			{
				if ( overlayDone )
				{
					// The overlay timer, set to 2000 or to 0 when out of lives, must run out
					// before anything else happens.
					if ( SpriteEngine.getTimer( overlaySprite, 1 ) <= 0 )
					{
						if ( this.lives <= 0 )
						{
							// When out of lives, the game waits for the message to finish, then
							// returns to the menu in challenge mode or otherwise switches screens.
							if ( !SpriteEngine.isBusy() )
							{
								if ( BaseScreen.challengeMode )
								{
									GameCore.miniGameActive = false;
									GameCore.menu.open( -1, -1 );
								}
								else
								{
									GameFlow.showScreen( 103, 102, true, false );
								}
							}
							
							break;
						}
						if ( phase == 4 )
						{
							// Only a win moves on a level; after a lost life startLevel replays
							// the same level.
							++this.level;
						}
						// Challenge mode ends after three levels, sets this game's bit in
						// unlockedGames, shows string 67 and goes to phase 5.
						if ( BaseScreen.challengeMode && this.level >= 3 )
						{
							if ( ( GameFlow.unlockedGames & 1 << this.gameIndex ) == 0x0 )
							{
								GameFlow.unlockedGames |= 1 << this.gameIndex;
							}
							SpriteEngine.stopAll();
							GameCore.textBuffers[3].delete( 0, GameCore.textBuffers[3].length() );
							GameCore.textBuffers[3].append( LocaleStrings.strings[67] );
							SpriteEngine.showMessage( bandHeight + ( bandHeight >> 1 ), 16, bandHeight + ( bandHeight >> 1 ), 16, -1, 6, false );
							phase = 5;
							break;
						}
						this.startLevel();
						break;
					}
					
					break;
				}
				else
				{
					if ( overlaySprite < 0 )
					{
						// The first overlay tick clears the objects, flags any that remain with
						// 0x18, and spawns the lose or win overlay at the centre of the view with
						// its sound.
						SpriteEngine.clearObjects();
						for (int obj = SpriteEngine.firstObject; obj > -1; obj = SpriteEngine.nextObject[obj])
						{
							SpriteEngine.flags[obj] |= 0x18;
						}
						overlaySprite = SpriteEngine.spawn( 52, SpriteEngine.viewX + ( SpriteEngine.viewportWidth >> 1 ), SpriteEngine.viewY + ( SpriteEngine.viewportHeight >> 1 ), ( phase == 3 ) ? SpriteEngine.animLose : SpriteEngine.animWin, ( phase == 0 ) ? 8 : 0, 0, 0 );
						GameCore.sound.playSound( ( phase == 3 ) ? (byte) 10 : (byte) 11, 128, 1 );
						break;
					}
					final int anim = SpriteEngine.anim[overlaySprite];
					final int frame = SpriteEngine.animFrame[overlaySprite];
					if ( SpriteEngine.animFrames[anim][frame + 2] == SpriteEngine.END )
					{
						// The 2000 timer also drives the marker slide in paint.
						SpriteEngine.setTimer( overlaySprite, 1, 2000 );
						if ( phase == 4 )
						{
							final int bonus = SpriteEngine.spawn( 64, 0, 0, SpriteEngine.animBonus, 1, 0, 0 );
							SpriteEngine.posX[bonus] = SpriteEngine.posX[overlaySprite];
							SpriteEngine.posY[bonus] = SpriteEngine.posY[overlaySprite];
						}
						else if ( this.lives <= 0 )
						{
							// At game over the timer is zeroed so the message can appear at once.
							// The text is string 69 in challenge mode, otherwise strings 70 and 98
							// around the score.
							SpriteEngine.setTimer( overlaySprite, 1, 0 );
							GameCore.textBuffers[3].delete( 0, GameCore.textBuffers[3].length() );
							if ( BaseScreen.challengeMode )
							{
								GameCore.textBuffers[3].append( LocaleStrings.strings[69] );
							}
							else
							{
								GameCore.textBuffers[3].append( LocaleStrings.strings[70] );
								GameCore.textBuffers[3].append( score );
								GameCore.textBuffers[3].append( LocaleStrings.strings[98] );
							}
							SpriteEngine.showMessage( areaHeight, 32, areaHeight, 32, -1, BaseScreen.challengeMode ? 2 : 3, false );
						}
						overlayDone = true;
					}
					
					break;
				}
			}
			case 5:
			{
				// Leaves the screen once the completion message is no longer busy.
				if ( !SpriteEngine.isBusy() )
				{
					SpriteEngine.exitScreen();
					break;
				}
				break;
			}
		}
	}
	
	private static void updateEnemies( final boolean hunterShooting )
	{
		int cloudCount = 0;
		boolean spawnCloud = false;
		// Player timer 1 lets one cloud spawn every 1000, and only if fewer than maxClouds exist.
		if ( !bossDown && SpriteEngine.getTimer( playerSprite, 1 ) <= 0 )
		{
			spawnCloud = true;
			SpriteEngine.setTimer( playerSprite, 1, 1000 );
		}
		if ( hunterShooting && !bossDown && SpriteEngine.getTimer( playerSprite, 2 ) <= 0 )
		{
			// The next enemy is delayed by a random amount between the level's minimum and maximum
			// shot delay.
			final int delay = GameCore.randomRange( difficulty[2], difficulty[3] );
			SpriteEngine.setTimer( playerSprite, 2, delay );
			int type = 0;
			int anim = 0;
			int x = 0;
			int y = 0;
			int velX = 0;
			int velY = 0;
			// The value drawn with difficulty[1] as its bound picks the kind: 0 straight, 1
			// diving, anything else waving.
			switch ( GameCore.random( difficulty[1] ) )
			{
				case 0:
				{
					type = 55;
					anim = SpriteEngine.animStraight;
					// Straight shots enter past the right edge at the player's pixel height, plus
					// or minus four times the player frame height, clamped to between 29 and
					// maxScreenY.
					final int spread = SpriteEngine.frameData[SpriteEngine.animData[54][2]][5] << 2;
					x = GameCore.screenWidth + SpriteEngine.frameData[SpriteEngine.animData[55][2]][4];
					y = ( SpriteEngine.posY[playerSprite] >> 10 ) + GameCore.randomRange( -spread, spread );
					y = Math.min( maxScreenY, Math.max( y, 29 ) );
					velX = -straightSpeed;
					velY = 0;
					break;
				}
				case 1:
				{
					type = 56;
					anim = SpriteEngine.animDiving;
					// Diving enemies start somewhere in the right third of the screen. They either
					// drop from just under the top band or rise from below the screen.
					x = GameCore.randomRange( minSpawnX, maxSpawnX );
					velX = -divingSpeedX;
					if ( GameCore.random( 2 ) == 0 )
					{
						velY = divingSpeedY;
						y = bandHeight - SpriteEngine.frameData[SpriteEngine.animData[56][2]][5];
						break;
					}
					velY = -divingSpeedY;
					y = GameCore.screenHeight + SpriteEngine.frameData[SpriteEngine.animData[56][2]][5];
					break;
				}
				default:
				{
					type = 57;
					anim = SpriteEngine.animWaving;
					x = GameCore.screenWidth + SpriteEngine.frameData[SpriteEngine.animData[57][2]][4];
					// Waving enemies start past the right edge at a random height and head up or
					// down at random.
					y = GameCore.randomRange( 29, maxWavingY );
					velX = -wavingSpeedX;
					velY = ( ( GameCore.random( 2 ) == 0 ) ? -wavingSpeedY : wavingSpeedY );
					break;
				}
			}
			final int enemy = SpriteEngine.spawn( type, x, y, anim, 0, 0, 0 );
			SpriteEngine.velX[enemy] = velX;
			SpriteEngine.velY[enemy] = velY;
		}
		// Enemies and clouds past the left edge get flag 0x4.
		for (int obj = SpriteEngine.firstObject; obj > -1; obj = SpriteEngine.nextObject[obj])
		{
			switch ( SpriteEngine.objectType[obj] )
			{
				case 55:
				case 56:
				case 57:
				{
					if ( SpriteEngine.posX[obj] < 0 )
					{
						SpriteEngine.flags[obj] |= 0x4;
						break;
					}
					// Waving enemies flip their vertical speed only while moving outward past 29
					// pixels or maxFixedY, so they cannot flip back and forth at the edge.
					if ( SpriteEngine.objectType[obj] == 57 && ( ( SpriteEngine.posY[obj] < 29 * ( 1 << 10 ) && SpriteEngine.velY[obj] < 0 ) || ( SpriteEngine.posY[obj] > maxFixedY && SpriteEngine.velY[obj] > 0 ) ) )
					{
						SpriteEngine.velY[obj] = -SpriteEngine.velY[obj];
						break;
					}
					break;
				}
				case 60:
				{
					++cloudCount;
					if ( SpriteEngine.posX[obj] < 0 )
					{
						SpriteEngine.flags[obj] |= 0x4;
						break;
					}
					// Once the hunter has lost flag 0x8, each cloud speeds up leftward by
					// spawnSpeedMin / 16 every tick.
					if ( ( SpriteEngine.flags[hunterSprite] & 0x8 ) == 0x0 )
					{
						SpriteEngine.velX[obj] -= spawnSpeedMin >> 4;
						break;
					}
					break;
				}
			}
		}
		// At most maxClouds clouds exist at once. A new cloud starts just past the right edge.
		if ( spawnCloud && cloudCount < maxClouds )
		{
			final int cloud = SpriteEngine.spawn( 60, 0, 0, SpriteEngine.animCloud + GameCore.random( 3 ), 0, 0, 0 );
			// The addition happens before << 10, so the cloud starts one frame width past the
			// right edge, in fixed point.
			SpriteEngine.posX[cloud] = GameCore.screenWidth + SpriteEngine.frameData[SpriteEngine.animData[60][2]][4] << 10;
			SpriteEngine.posY[cloud] = GameCore.randomRange( 29 * ( 1 << 10 ), maxFixedY );
			SpriteEngine.velX[cloud] = -GameCore.randomRange( spawnSpeedMin, spawnSpeedMax );
		}
	}
	
	/**
	 * Checks the player's box against every object with a box row and returns the first overlap in
	 * list order, or -1 if none overlaps. Objects of other types, including clouds, are ignored.
	 */
	private static int findCollision()
	{
		final int x = hitBoxes[4][0] + SpriteEngine.posX[playerSprite];
		final int y = hitBoxes[4][1] + SpriteEngine.posY[playerSprite];
		final int width = hitBoxes[4][2];
		final int height = hitBoxes[4][3];
		for (int obj = SpriteEngine.firstObject; obj > -1; obj = SpriteEngine.nextObject[obj])
		{
			int box;
			switch ( SpriteEngine.objectType[obj] )
			{
				case 55:
				{
					box = 0;
					break;
				}
				case 56:
				{
					box = 1;
					break;
				}
				case 57:
				{
					box = 2;
					break;
				}
				case 58:
				{
					box = 3;
					break;
				}
				default:
				{
					box = -1;
					break;
				}
			}
			if ( box > -1 && SpriteEngine.intersects( x, y, width, height, hitBoxes[box][0] + SpriteEngine.posX[obj], hitBoxes[box][1] + SpriteEngine.posY[obj], hitBoxes[box][2], hitBoxes[box][3] ) )
			{
				return obj;
			}
		}
		return -1;
	}

	@Override
	public void save( DataOutputStream dos ) throws IOException
	{
		// Writes level, lives and score as ints in the order that load reads them.
		if ( dos != null )
		{
			dos.writeInt( this.level );
			dos.writeInt( this.lives );
			dos.writeInt( score );			
		}
	}

	@Override
	public void load( DataInputStream dis ) throws IOException
	{
		// The scene is reset even without a stream. With a stream, progress is restored and play
		// restarts from the countdown with a fresh marker timer.
		resetScene();
		if ( dis != null )
		{
			this.level = dis.readInt();
			this.lives = dis.readInt();
			score = dis.readInt();
			this.softKeysChanged = true;
			phase = 0;
			timerSprite = -1;
		}
	}
}
