/*
 * Base type for game objects and screens: public layout, selection, timing and text fields, plus
 * hooks that do nothing by default (isBlocked, onUpdate, render, onStart, save, load) for
 * subclasses to override. The getters return fields without checks. isVisible picks one of two
 * visibility flags through a static switch shared by every instance. reset sets GameCore.loadStage
 * on the first call only, and whenever dirty is set it queues the object with Scheduler.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class GameObject {

    public GameCore screen = null;

    /**
     * Starts at -1, which getFrame returns until a subclass assigns a frame.
     */
    public int frame = -1;
    public int lastFrame = -1;

    public int lastIndex = -1;
    public int focusIndex = -1;
    public int itemCount = -1;

    public byte status = -1;

    public int width = 0;
    public int height = 0;
    public int index = 0;

    /**
     * Static, so one change switches the visibility flag that isVisible reads for every object at
     * once.
     */
    public static boolean useAltLayout = false;

    public int selectedTab = -1;
    public int scrollOffset = 0;
    public int count = 0;
    public int level = 0;
    public boolean firstRun = true;
    public boolean visibleWhenActive = true;
    public boolean visibleWhenInactive = true;
    public boolean dirty = true;
    public boolean enabled = true;

    public int offsetX = 0;
    public int offsetY = 0;
    public int anchorX = 0;
    public int anchorY = 0;
    public int minIndex = -1;
    public int maxIndex = -1;

    public boolean busy = false;
    public int padLeft = 0;
    public int padTop = 0;
    public int padRight = 0;
    public int padBottom = 0;
    public int delay = 0;
    public int targetIndex = -1;
    public int pendingIndex = -1;
    public boolean visible = false;
    public int startX = 0;
    public int startY = 0;
    public int endX = 0;
    public int endY = 0;
    public int speed = 0;
    public int minValue = -1;
    public int maxValue = -1;

    public boolean paused = false;
    public int timer = 0;
    public int elapsed = 0;
    public int duration = 0;
    public int repeatCount = 0;

    public String[] labels = null;
    public String[] hints = null;
    public String[] titles = null;
    public String[] tooltips = null;
    public int[][] grid = null;

    public boolean loaded = false;
    public boolean modified = false;


    /**
     * Never blocks by default; the three arguments are not read.
     */
    public boolean isBlocked(boolean flag, boolean flag1, int j) {
        return false;
    }

    public void onUpdate() {
    }

    public void render(Graphics g) {
    }

    public void onStart() {
    }

    public final int getIndex() {
        return index;
    }

    /**
     * Returns focusIndex when focused is true and lastIndex when it is false.
     */
    public int selectIndex(boolean focused) {
        return !focused ? lastIndex : focusIndex;
    }

    public int getItemCount() {
        return itemCount;
    }

    /**
     * The argument is not read; the current frame comes back whatever j is.
     */
    public int getFrame(int j) {
        return frame;
    }

    public final int getScrollOffset() {
        return scrollOffset;
    }

    public int getNextCount() {
        // There is no bound check, so at Integer.MAX_VALUE this wraps to Integer.MIN_VALUE.
        return count + 1;
    }

    public final boolean isVisible() {
        // For example, with useAltLayout true and visibleWhenActive false, the object reports
        // hidden even if visibleWhenInactive is true.
        return !useAltLayout ? visibleWhenInactive : visibleWhenActive;
    }

    /**
     * Writes nothing by default; a subclass that overrides save and load must read fields back in
     * the same order it wrote them.
     */
    public void save(DataOutputStream dos)
            throws IOException {
    }

    public void load(DataInputStream dis)
            throws IOException {
    }

    public final void reset() {
        // Clearing firstRun means loadStage is set to 2 on the first reset only.
        if (firstRun) {
            GameCore.loadStage = 2;
            firstRun = false;
        }
        // dirty is not cleared here, so every call made while it is true passes the object to
        // Scheduler again and resets offsetX.
        if (dirty) {
            Scheduler.add(this);
            offsetX = 0;
        }
    }

}
