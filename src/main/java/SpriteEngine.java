import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The sprite engine the three mini-games run on: a pool of objects that move, fall, count down
 * their timers and play their animations once a frame (step), a viewport with its camera, the
 * drawing of frames and objects, and the message shown over a game.
 *
 * Positions and speeds are fixed point with 10 fractional bits. The art is a placeholder: every
 * frame is a flat block in its type's colour, a shade darker for each later frame.
 */
public class SpriteEngine {

    private static final int MAX_OBJECTS = 96;
    public static final int GRAVITY_FLAG = 0x10000000;
    public static final int NO_CLIP = 268435455;
    private static final int DEFAULT_GRAVITY = -2048;
    private static final int MESSAGE_MS = 2500;

    /** The entry that ends an animation; the int after it says what follows. */
    public static final int END = 65539;
    /** After END: stay on the last entry. */
    private static final int HOLD = -1;
    /** After END: stay on the last entry and hide the object (flag 8). */
    private static final int HIDE = -2;
    /** After END: remove the object (flag 4). Any value from 0 up goes on into that animation. */
    private static final int REMOVE = -3;

    public static final int[] posX = new int[MAX_OBJECTS];
    public static final int[] posY = new int[MAX_OBJECTS];
    public static final int[] velX = new int[MAX_OBJECTS];
    public static final int[] velY = new int[MAX_OBJECTS];
    public static final int[] objectType = new int[MAX_OBJECTS];
    public static final int[] flags = new int[MAX_OBJECTS];
    public static final int[] anim = new int[MAX_OBJECTS];
    /** The offset of the current entry in animFrames[anim]: two ints an entry. */
    public static final int[] animFrame = new int[MAX_OBJECTS];
    public static final int[] width = new int[MAX_OBJECTS];
    public static final int[] height = new int[MAX_OBJECTS];
    public static final int[] nextObject = new int[MAX_OBJECTS];
    private static final int[] previousObject = new int[MAX_OBJECTS];
    private static final int[] entryTime = new int[MAX_OBJECTS];
    private static final int[][] timers = new int[4][MAX_OBJECTS];
    public static int firstObject = -1;
    private static int lastObject = -1;

    /** Taken from velY each frame by objects with flag 0x10000000: negative pulls down. */
    public static int gravity = DEFAULT_GRAVITY;

    public static int viewX = 0;
    public static int viewY = 0;
    public static int viewportWidth = 0;
    public static int viewportHeight = 0;
    public static int worldWidth = 0;
    public static int worldHeight = 0;
    /** The world pixel at the viewport's top left corner. */
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static boolean cameraMoving = false;
    /** While set, the camera moves by scrollX and scrollY pixels each frame. */
    public static boolean autoScroll = false;
    public static int scrollX = 0;
    public static int scrollY = 0;
    /** While set, everything drawn shakes by up to two pixels. */
    public static boolean shaking = false;

    private static boolean messageShown = false;
    private static boolean messageClosable = false;
    private static int messageTime = 0;
    private static int messageFrame = 0;
    private static int messageKind = 0;
    private static int messageTop = 0;
    private static int messageBottom = 0;
    private static int messageMargin = 0;
    private static int messagePadding = 0;
    private static final int[] MESSAGE_COLORS = {0x204080, 0x206020, 0x802020, 0x404040, 0x204080,
            0x204080, 0x806000};

    /** Each frame: {x offset, y offset, shade, 0, width, height}. */
    public static short[][] frameData = null;
    /** Each object type: {frame count, colour, first frame in frameData}. */
    public static int[][] animData = null;

    // Object types, each with its colour and the size of its frames: {type, colour, frames,
    // x offset, y offset, width, height}. ChickenLickin 42 to 49 stand on their top left corner,
    // PDA 36 to 41 on their bottom centre.
    private static final int[][] TYPES = {
        {36, 0x8B5A2B, 3, 0, 0, 16, 16}, // PDA cells: solid, sinking, trap
        {37, 0x3060FF, 8, -6, -20, 12, 20}, // PDA player and ghost
        {38, 0xFFFFFF, 12, -12, -8, 24, 8}, // PDA bonus labels
        {39, 0x00C000, 1, -5, -10, 10, 10}, // PDA pickup
        {40, 0xFFD700, 1, -5, -10, 10, 10}, // PDA collectable
        {41, 0xA05000, 2, -10, -24, 20, 24}, // PDA exit: closed, open
        {42, 0xFFFFFF, 2, 0, 0, 16, 19}, // chicken
        {43, 0xF0F0F0, 4, 0, 0, 3, 3}, // feathers
        {44, 0x404040, 8, 0, 0, 27, 27}, // cannon: idle, firing
        {45, 0x6080A0, 1, -60, -1, 120, 2}, // lane line
        {46, 0xC08040, 3, 0, 0, 4, 4}, // debris
        {47, 0xFF0000, 1, -4, -6, 8, 6}, // cannon marker
        {48, 0xE03030, 4, 0, 0, 16, 16}, // target: idle, hit
        {49, 0xFFFF00, 4, -4, 0, 8, 3}, // target glow
        {50, 0xFFFFFF, 10, 0, -3, 5, 7}, // digits
        {51, 0xFFFF80, 2, 0, -3, 16, 7}, // labels: score, distance
        {52, 0xFFFFFF, 6, -30, -15, 60, 30}, // win and lose overlay
        {53, 0xFF8000, 4, -10, -10, 20, 20}, // explosion
        {54, 0x2040FF, 2, -18, -4, 18, 8}, // player
        {55, 0xFF4040, 2, -20, -2, 14, 5}, // straight missile
        {56, 0xFF8040, 2, -13, -3, 13, 6}, // diving missile
        {57, 0xFF40FF, 2, -10, -4, 10, 8}, // waving missile
        {58, 0x808080, 2, 0, -16, 20, 32}, // hunter
        {59, 0xFFFFFF, 1, -2, -4, 2, 8}, // track start
        {60, 0xE0E0E0, 3, 0, -5, 24, 10}, // clouds
        {61, 0x404080, 1, 0, 0, 16, 14}, // top band tile
        {62, 0xFFFF00, 4, -3, -6, 6, 6}, // track target: idle, hit
        {63, 0x606060, 1, 0, -8, 10, 8}, // launcher
        {64, 0xFFFF00, 1, -15, -5, 30, 10}, // bonus
        {65, 0x2040FF, 1, 0, -3, 9, 6}, // life icon
        {66, 0xFFFFFF, 1, 0, -3, 6, 6}, // marker
    };

    // Animation ids, the index of each in animFrames.
    public static final int stateChicken = 0;
    public static final int stateCannonIdle = 1;
    public static final int stateCannonFire = 2;
    public static final int stateTargetIdle = 3;
    public static final int stateTargetHit = 4;
    public static final int stateDebris = 5; // and the two after it
    public static final int stateFeather = 8; // and the three after it
    public static final int animDefault = 12;
    public static final int animStill = animDefault;
    public static final int animBonus = animDefault;
    public static final int animExitClosed = animDefault;
    public static final int animPlayer = 13;
    public static final int animTargetIdle = 14;
    public static final int animTargetHit = 15;
    public static final int animCloud = 16; // and the two after it
    public static final int animExplosion = 19;
    public static final int animWin = 20;
    public static final int animLose = 21;
    public static final int animStraight = 22;
    public static final int animDiving = 23;
    public static final int animWaving = 24;
    public static final int animIntro = 25;
    public static final int animStand = 26;
    public static final int animWalkLeft = 27;
    public static final int animWalkRight = 28;
    public static final int animJump = 29;
    public static final int animFallLeft = 30;
    public static final int animFallRight = 31;
    public static final int animHurt = 32;
    public static final int animCelebrate = 33;
    public static final int animCelebrateEnd = 34;
    public static final int animDie = 35;
    public static final int animGhost = 36;
    public static final int animBonusText = 37;
    public static final int animExitOpen = 38;

    /** Per animation, its entries {frame, milliseconds (0 holds)}, closed by END and what follows. */
    public static final int[][] animFrames = {
        {0, 200, 1, 200, END, stateChicken},
        {0, 0, END, HOLD},
        {0, 67, 1, 67, 2, 67, 3, 67, 4, 67, 5, 67, 6, 67, 7, 67, END, stateCannonIdle},
        {0, 200, 1, 200, END, stateTargetIdle},
        {2, 150, 3, 150, END, HIDE},
        {0, 1000, END, REMOVE},
        {1, 1000, END, REMOVE},
        {2, 1000, END, REMOVE},
        {0, 0, END, HOLD},
        {1, 0, END, HOLD},
        {2, 0, END, HOLD},
        {3, 0, END, HOLD},
        {0, 0, END, HOLD},
        {0, 100, 1, 100, END, animPlayer},
        {0, 200, 1, 200, END, animTargetIdle},
        {2, 200, 3, 200, END, animTargetHit},
        {0, 0, END, HOLD},
        {1, 0, END, HOLD},
        {2, 0, END, HOLD},
        {0, 100, 1, 100, 2, 100, 3, 100, END, HOLD},
        {0, 200, 1, 200, 2, 200, END, HOLD},
        {3, 200, 4, 200, 5, 200, END, HOLD},
        {0, 100, 1, 100, END, animStraight},
        {0, 100, 1, 100, END, animDiving},
        {0, 100, 1, 100, END, animWaving},
        {5, 300, 0, 300, 5, 300, 0, 300, END, animStand},
        {0, 0, END, HOLD},
        {1, 150, 2, 150, END, animWalkLeft},
        {1, 150, 2, 150, END, animWalkRight},
        {3, 0, END, HOLD},
        {3, 0, END, HOLD},
        {3, 0, END, HOLD},
        {4, 0, END, HOLD},
        {5, 200, 0, 200, 5, 200, 0, 200, END, animCelebrateEnd},
        {5, 400, END, HOLD},
        {6, 200, END, HOLD},
        {7, 0, END, HOLD},
        {0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 0, 11, 0, END, HOLD},
        {1, 0, END, HOLD},
    };

    private static final int[] sine = new int[256];

    /** Builds frameData and animData from the type table. */
    public static void loadData() {
        int frames = 0;
        for (int i = 0; i < TYPES.length; i++) {
            frames += TYPES[i][2];
        }
        frameData = new short[frames][];
        animData = new int[67][];
        int next = 0;
        for (int i = 0; i < TYPES.length; i++) {
            int[] t = TYPES[i];
            animData[t[0]] = new int[] {t[2], t[1], next};
            for (int f = 0; f < t[2]; f++) {
                frameData[next++] = new short[] {(short) t[3], (short) t[4], (short) f, 0, (short) t[5], (short) t[6]};
            }
        }
        for (int i = 0; i < 256; i++) {
            sine[i] = (int) (Math.sin(i * Math.PI / 128) * 1024);
        }
        clearObjects();
    }

    /** Empties the pool, ends any message and puts gravity back to its default. */
    public static void clearObjects() {
        messageShown = false;
        for (int i = 0; i < MAX_OBJECTS; i++) {
            objectType[i] = -1;
        }
        firstObject = -1;
        lastObject = -1;
        gravity = DEFAULT_GRAVITY;
    }

    /** Places a new object at (x, y) in pixels; returns its index, or -1 when the pool is full. */
    public static int spawn(int type, int x, int y, int animation, int objectFlags, int speedX, int speedY) {
        for (int i = 0; i < MAX_OBJECTS; i++) {
            if (objectType[i] < 0) {
                objectType[i] = type;
                posX[i] = x << 10;
                posY[i] = y << 10;
                velX[i] = speedX;
                velY[i] = speedY;
                flags[i] = objectFlags;
                timers[1][i] = timers[2][i] = timers[3][i] = 0;
                nextObject[i] = -1;
                previousObject[i] = lastObject;
                if (lastObject < 0) {
                    firstObject = i;
                } else {
                    nextObject[lastObject] = i;
                }
                lastObject = i;
                setAnim(i, animation, 0, true);
                return i;
            }
        }
        return -1;
    }

    public static void removeObject(int i) {
        if (i < 0 || objectType[i] < 0) {
            return;
        }
        if (previousObject[i] < 0) {
            firstObject = nextObject[i];
        } else {
            nextObject[previousObject[i]] = nextObject[i];
        }
        if (nextObject[i] < 0) {
            lastObject = previousObject[i];
        } else {
            previousObject[nextObject[i]] = previousObject[i];
        }
        objectType[i] = -1;
    }

    /** Starts an animation at the given entry; unless restart, one already playing goes on. */
    public static void setAnim(int i, int animation, int entry, boolean restart) {
        if (!restart && anim[i] == animation) {
            return;
        }
        anim[i] = animation;
        animFrame[i] = entry << 1;
        showEntry(i);
    }

    private static void showEntry(int i) {
        int[] entries = animFrames[anim[i]];
        short[] frame = frameData[animData[objectType[i]][2] + entries[animFrame[i]]];
        width[i] = frame[4];
        height[i] = frame[5];
        entryTime[i] = entries[animFrame[i] + 1];
    }

    public static void launch(int i, int speedX, int speedY, int addFlags, int animation, int entry) {
        velX[i] = speedX;
        velY[i] = speedY;
        flags[i] |= addFlags;
        if (animation >= 0) {
            setAnim(i, animation, entry < 0 ? 0 : entry, true);
        }
    }

    /** Launches at an angle from 0 to 255 (0 right, 64 down, 192 up) with the given speed. */
    public static void launchAtAngle(int i, int angle, int speed, int addFlags, int animation, int entry) {
        launch(i, speed * wave(angle + 64) >> 10, speed * wave(angle) >> 10, addFlags, animation, entry);
    }

    /** The sine of a phase from 0 to 255, times 1024. */
    public static int wave(int phase) {
        return sine[phase & 255];
    }

    public static boolean intersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah;
    }

    public static int getTimer(int i, int slot) {
        return i < 0 ? 0 : timers[slot][i];
    }

    public static void setTimer(int i, int slot, int ms) {
        if (i >= 0) {
            timers[slot][i] = ms;
        }
    }

    /**
     * One frame of the running game: the message's time, the camera's scroll, then each object's
     * timers, movement, gravity and animation; objects flagged 4 go.
     */
    public static void step() {
        if (messageShown) {
            // Only a key pressed after the frame the message opened in closes it, and is used up.
            int hit = messageClosable && GameCore.frameCount != messageFrame
                    ? GameCore.keysHit & ~GameCore.SOFT_KEYS : 0;
            if (hit != 0 || messageTime >= 0 && (messageTime -= GameCore.FRAME_MS) <= 0) {
                GameCore.clearKeys(hit);
                messageShown = false;
            }
        }
        if (autoScroll) {
            moveCamera(cameraX + scrollX, cameraY + scrollY);
        }
        int next;
        for (int i = firstObject; i > -1; i = next) {
            next = nextObject[i];
            for (int slot = 1; slot < 4; slot++) {
                if (timers[slot][i] > 0) {
                    timers[slot][i] = Math.max(0, timers[slot][i] - GameCore.FRAME_MS);
                }
            }
            if ((flags[i] & 0x10) == 0) {
                posX[i] += velX[i];
                posY[i] += velY[i];
                if ((flags[i] & GRAVITY_FLAG) != 0) {
                    velY[i] -= gravity;
                }
            }
            animate(i);
            if ((flags[i] & 4) != 0) {
                removeObject(i);
            }
        }
    }

    private static void animate(int i) {
        if (entryTime[i] <= 0 || (entryTime[i] -= GameCore.FRAME_MS) > 0) {
            return;
        }
        int[] entries = animFrames[anim[i]];
        int next = animFrame[i] + 2;
        if (entries[next] != END) {
            animFrame[i] = next;
            showEntry(i);
        } else if (entries[next + 1] >= 0) {
            setAnim(i, entries[next + 1], 0, true);
        } else if (entries[next + 1] == HIDE) {
            flags[i] |= 8;
        } else if (entries[next + 1] == REMOVE) {
            flags[i] |= 4;
        }
    }

    public static void setViewport(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        viewportWidth = w;
        viewportHeight = h;
    }

    /** Puts the camera's centre on (x, y), fixed point; smooth moves a part of the way a frame. */
    public static void centerCamera(int x, int y, boolean smooth) {
        int targetX = (x >> 10) - (viewportWidth >> 1);
        int targetY = (y >> 10) - (viewportHeight >> 1);
        if (smooth) {
            targetX = cameraX + towards(targetX - cameraX);
            targetY = cameraY + towards(targetY - cameraY);
        }
        int oldX = cameraX;
        int oldY = cameraY;
        moveCamera(targetX, targetY);
        cameraMoving = smooth && (cameraX != oldX || cameraY != oldY);
    }

    private static int towards(int distance) {
        int move = distance / 4;
        return move != 0 ? move : distance > 0 ? 1 : distance < 0 ? -1 : 0;
    }

    private static void moveCamera(int x, int y) {
        cameraX = Math.max(0, Math.min(x, worldWidth - viewportWidth));
        cameraY = Math.max(0, Math.min(y, worldHeight - viewportHeight));
    }

    /** Draws frame number frame of type; anchor 0 places it by its offsets, else by the anchor. */
    public static void drawFrame(Graphics g, int type, int frame, int x, int y, int anchor, boolean opaque,
            int clipX, int clipY, int clipWidth, int clipHeight) {
        short[] f = frameData[animData[type][2] + frame];
        int w = f[4];
        int h = f[5];
        if (anchor == 0) {
            x += f[0];
            y += f[1];
        } else {
            x -= (anchor & Graphics.HCENTER) != 0 ? w >> 1 : (anchor & Graphics.RIGHT) != 0 ? w : 0;
            y -= (anchor & Graphics.VCENTER) != 0 ? h >> 1 : (anchor & Graphics.BOTTOM) != 0 ? h : 0;
        }
        if (clipX == NO_CLIP) {
            g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        } else {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        if (shaking) {
            x += GameCore.randomRange(-2, 2);
            y += GameCore.randomRange(-2, 2);
        }
        int color = animData[type][1];
        int shade = f[2] * 0x18;
        g.setColor(Math.max(0, (color >> 16) - shade), Math.max(0, (color >> 8 & 255) - shade),
                Math.max(0, (color & 255) - shade));
        g.fillRect(x, y, w, h);
    }

    /** Draws every object not hidden by flag 8 through the camera, clipped to the rectangle. */
    public static void drawObjects(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight) {
        for (int i = firstObject; i > -1; i = nextObject[i]) {
            if ((flags[i] & 8) == 0) {
                drawFrame(g, objectType[i], animFrames[anim[i]][animFrame[i]], (posX[i] >> 10) - cameraX + viewX,
                        (posY[i] >> 10) - cameraY + viewY, 0, false, clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    /** The placeholder background: a flat sky. */
    public static void drawBackground(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.setColor(0x6699CC);
        g.fillRect(x, y, w, h);
    }

    /**
     * Shows GameCore.textBuffers[3] in a box centred between the rows top and bottom, margin
     * pixels in from the sides with padding around the text, for duration ms (-1: the default),
     * its colour by kind; a closable message also ends at a key.
     */
    public static void showMessage(int top, int margin, int bottom, int padding, int duration, int kind,
            boolean closable) {
        messageTop = top;
        messageMargin = margin;
        messageBottom = bottom;
        messagePadding = padding;
        messageClosable = closable;
        messageShown = true;
        messageFrame = GameCore.frameCount;
        setMessageMode(duration < 0 ? MESSAGE_MS : duration, kind);
    }

    /** Sets the showing message's time (-1: until a key closes it) and its kind. */
    public static void setMessageMode(int duration, int kind) {
        messageTime = duration;
        messageKind = kind;
    }

    public static boolean isBusy() {
        return messageShown;
    }

    public static void drawMessage(Graphics g) {
        if (!messageShown) {
            return;
        }
        Font font = Font.getDefaultFont();
        int boxWidth = GameCore.screenWidth - (messageMargin << 1);
        String text = GameCore.textBuffers[3].toString();
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int fit = start;
            while (end < text.length() && font.substringWidth(text, start, end - start + 1) <= boxWidth - 8) {
                end++;
                if (end == text.length() || text.charAt(end) == ' ') {
                    fit = end;
                }
            }
            if (fit == start) {
                fit = Math.max(end, start + 1);
            }
            lines.addElement(text.substring(start, fit).trim());
            start = fit;
        }
        int lineHeight = font.getHeight();
        int boxHeight = lines.size() * lineHeight + (messagePadding >> 1);
        int y = ((messageTop + messageBottom) >> 1) - (boxHeight >> 1);
        y = Math.max(0, Math.min(y, GameCore.screenHeight - boxHeight));
        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        g.setColor(MESSAGE_COLORS[messageKind % MESSAGE_COLORS.length]);
        g.fillRect(messageMargin, y, boxWidth, boxHeight);
        g.setColor(0xFFFFFF);
        g.drawRect(messageMargin, y, boxWidth - 1, boxHeight - 1);
        y += messagePadding >> 2;
        for (int n = 0; n < lines.size(); n++, y += lineHeight) {
            GameCore.drawText(g, font, (String) lines.elementAt(n), GameCore.screenWidth >> 1, y,
                    Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0, false, 0, GameCore.screenHeight);
        }
    }

    /** A challenge is won: every object holds still for the closing message. */
    public static void stopAll() {
        for (int i = firstObject; i > -1; i = nextObject[i]) {
            flags[i] |= 0x10;
            velX[i] = velY[i] = 0;
        }
        cameraMoving = false;
    }

    /** After the closing message: the game is over and the menu opens. */
    public static void exitScreen() {
        GameCore.miniGameActive = false;
        GameCore.menu.open(-1, -1);
    }
}
