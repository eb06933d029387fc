package Mouse;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for a maze actor.
 */
public class Walker
{
    /** Default script table, used when no script table index is set. */
    static int[] defaultScript = {273678753, 689963808, -1991245422};

    /** Object's screen position [x, y] and a countdown timer at index 2. */
    protected short[] position;

    /** The current object's state, as a packed byte vector. */
    protected byte[] state;

    /** The MazeGame that hosts the object. */
    protected MazeGame game;

    /** True if the object is inside its animation area on the screen, false if not. */
    protected boolean inside;

    /** A pointer to the object's animation frames. */
    protected int[][] frames;

    /** A pointer to the object's overlay animation frames. */
    protected int[] overlayFrames;

    /** Packed config word: frame speed, speed class, step size and hit box size. */
    protected int config;

    /** Object's actions in idle state. */
    public static final byte MODE_IDLE = 0;

    /** Object's actions in path-following state. */
    public static final byte MODE_WALK = 1;

    /** Object's actions in linear movement state. */
    public static final byte MODE_RUN = 2;

    /** Object's actions in turn interpolation state. */
    public static final byte MODE_TURN = 3;

    /** Object's actions when hiding towards its top region. */
    public static final byte MODE_HIDE = 4;

    /** Object's actions after it has reached an exit. */
    public static final byte MODE_CHASE = 5;


    /** Direction offsets: [dx, dy] pairs for 8 headings, index 8 = zero displacement. */
    public static int[][] directionOffsets = {
        {-1, 0}, {-1, -1}, {0, -1}, {1, -1},
        { 1, 0}, { 1,  1}, {0,  1}, {-1, 1},
        { 0, 0}
    };

    /** Reverse direction lookup table — current heading index to opposite heading index. */
    public static int[] oppositeDirections = {4, 5, 6, 7, 0, 1, 2, 3};

    /** Object's last heading index, 0-7. */
    private int heading = 0;

    /** Sub-step counter within the current movement cycle. */
    private int stepCounter = 0;

    /** Target steps per movement cycle. */
    private int stepLimit = 0;

    /** Number of ticks accumulated in the current movement mode. */
    protected int idleCount = 0;


    /**
     * Creates and initializes a new object.
     *
     * @param src The MazeGame that hosts the object.
     * @param posLen The position vector length.
     * @param stateLen The current state vector length.
     */
    public Walker(MazeGame src, int posLen, int stateLen)
    {
        game = src;
        // position needs at least 3 entries and state at least 15, because indexes 2 and 14 are
        // used directly. Only non-positive lengths fall back to these defaults.
        if (posLen <= 0)
            posLen = 3;
        if (stateLen <= 0)
            stateLen = 15;

        position = new short[posLen];
        state = new byte[stateLen];

        // A -1 at index 7 means no animation, and a -1 at index 14 means teleporting is ready.
        state[7] = state[14] = -1;
    }


    /**
     * Checks if the actor is stopped.
     *
     * @param strict True to also treat a speed class of 6 or more as stopped.
     * @return True if the object is stopped, false if not.
     */
    boolean isStopped(boolean strict)
    {
        // reset and stopAnimation set -1, and so does setMode when there are no frames. Frame-less
        // actors therefore count as stopped after those calls.
        if (state[7] < 0)
            return true;

        if (state[10] == MODE_HIDE)
            return true;

        if (strict && (((config >> 4) & 63) >= 6))
            return true;

        return false;
    }


    /**
     * Checks if the actor hits a given region on the screen.
     *
     * @param reg The region to check: [x1, y1, x2, y2].
     * @return True if hit is detected, false if not.
     */
    boolean hitTest(short[] reg, int xm, int ym)
    {
        // The half-extents come from config bits 16-23 and 24-31. The box spans each one on both
        // sides of the point screenToTile returns, so reg must use the same units.
        int width = (config >> 16) & 255;
        int height = (config >> 24) & 255;
        if (frames == null)
        {
            // Without frames, half of tileConfig[10] and [11] plus 2 is used (16 gives 10), and
            // the stopped check is skipped.
            width = (game.tileConfig[10] >> 1) + 2;
            height = (game.tileConfig[11] >> 1) + 2;
        }
        else
        {
            if (isStopped(false))
                return false;
        }

        short[] tileReg = game.screenToTile(position[0], position[1], null, false);
        short[] mainReg = new short[] {(short)(tileReg[0] - width), (short)(tileReg[1] - height), (short)(tileReg[0] + width), (short)(tileReg[1] + height)};

        return GameCanvas.intersectRects(reg, mainReg);
    }


    /**
     * Sets the actor's actions.
     *
     * @param mode The new side; values above 3 pick a random one.
     * @param move The new moving action: idle, walk, run, turn, hide or chase.
     */
    void setMode(int mode, int move)
    {
        if (mode > 3)
            mode = game.nextRandom(4);

        state[9] = (byte)mode;
        state[10] = (byte)move;

        overlayFrames = null;
        if (frames == null)
            state[7] = -1;
        else
        {
            state[6] = 0;
            // The animation index is 2 * move + side, so run mode (2) on side 1 selects frames[5].
            // The frame restarts at 0, so calling setMode every tick keeps an animation from ever
            // finishing a cycle.
            state[7] = (byte)((2 * move) + mode);
        }
    }


    /**
     * Toggles the actor's position side.
     */
    void toggleSide()
    {
        // The heading is kept. Only the side flips before walking or hiding restarts.
        state[9] = (byte)(1 - state[9]);
        refreshPosition();
    }


    /**
     * Gets the horizontal heading of the actor's side.
     *
     * @return The heading code.
     */
    int sideHeading()
    {
        // Side 0 maps to heading 0 and side 1 to heading 4, the two horizontal headings in
        // directionOffsets. Other side values are returned unchanged.
        byte side = state[9];
        if (side == 1)
            side = 4;

        return side;
    }


    /**
     * Gets the actor's last tile heading.
     *
     * @return The heading code.
     */
    int getHeading()
    {
        return heading;
    }


    /**
     * Sets the actor's script action timer.
     *
     * @param time Timer delay. If 0, use base and spread to pick random timer.
     * @param rand Timer spread. If non-zero, a random offset and the spread are added to the base.
     * @param base Timer base. Used when no timer delay is set.
     */
    void setTimer(int time, int rand, int base)
    {
        // The byte cast wraps values outside -128..127, so 200 becomes -56 and takes the base
        // path. Base 10, spread 3 and nextRandom(5) returning 2 give 10 + 1 + 3 = 14. A negative
        // spread adds the random offset but not the spread.
        state[5] = (byte)time;
        if (state[5] <= 0)
        {
            state[5] = (byte)base;
            if (rand != 0)
                state[5] += (game.nextRandom(5) - 1);

            if (rand < 1)
                rand = 1;
            else
                state[5] += rand;
        }
    }


    /**
     * Initializes the object.
     *
     * @param xStart The start tile column.
     * @param yStart The start tile row.
     * @param initFrames The animation frames, or null for none.
     * @param config_value Packed config word.
     * @param scriptIndex Script table index or 0 for default.
     * @param in_state Unused.
     */
    void reset(int xStart, int yStart, int[][] initFrames, int config_value, int scriptIndex, byte[] in_state)
    {
        // The start tile is kept in 2-3 and 12-13 as well as in the current tile 0-1. These are
        // set before tileToScreen reads indexes 2 and 3.
        state[12] = state[2] = state[0] = (byte)xStart;
        state[13] = state[3] = state[1] = (byte)yStart;
        inside = false;

        overlayFrames = null;
        game.tileToScreen(state[2], state[3], position);
        state[8] = (byte)scriptIndex;
        // Nothing is drawn until setMode picks an animation.
        state[7] = -1;

        // With null frames, the earlier frames and config are kept.
        if (initFrames != null)
        {
            config = config_value;
            frames = initFrames;
            state[11] = 2;
        }

        // This turns the event 8 countdown off.
        position[2] = 0;
    }


    /**
     * Gets a depth value for the actor.
     *
     * @param dir Below 2 to use the screen y position, otherwise a value derived from the tile.
     * @return The depth value.
     */
    int getDistance(int dir)
    {
        if (dir < 2)
            return position[1];

        // Row 3, column 5 gives 395. A larger row gives a larger value, and within a row a larger
        // column gives a smaller one while columns stay below 100.
        return ((100 * state[1]) + 100) - state[0];
    }


    /**
     * Checks if the actor is inside a specified region on the screen, and updates its state.
     *
     * @param inReg The region to check: [x1, y1, x2, y2].
     * @return True if inside, false if outside.
     */
    boolean checkInside(short[] inReg)
    {
        // A framed actor with no animation selected is always outside.
        boolean activeState = state[7] >= 0 || frames == null;
        if (activeState)
        {
            // Frame-less actors test their tile against viewport[2..5] with one tile of margin.
            // With viewport[2] = 4 and viewport[4] = 10, columns 3 to 10 count.
            if (frames == null)
                activeState = state[0] >= game.viewport[2] - 1 && state[0] < game.viewport[4] + 1 && state[1] >= game.viewport[3] - 1 && state[1] < game.viewport[5] + 1;
            else
            {
                short[] actReg = {0, 0, 0, 0};
                int shiftX = position[0] + game.viewport[6];
                int shiftY = position[1] + game.viewport[7];

                int[] frameData = frames[state[7]];
                // The index is clamped because state[6] can run past a shorter animation while a
                // longer overlay plays.
                int frameId = Math.min(state[6], (frameData.length - 1));
                game.resources.computeGroupBounds(shiftX, shiftY, frameData[frameId], actReg, -1);
                activeState = GameCanvas.intersectRects(inReg, actReg);
            }
        }

        if (inside != activeState)
        {
            // Enter event 5 and leave event 12 fire only for animation indexes above 0. Redraw
            // flag 4 is set on every change.
            if (state[7] > 0)
            {
                if (activeState)
                    update(5, 0);
                else
                    update(12, 0);
            }

            game.redrawFlags |= 4;
            inside = activeState;
        }

        return activeState;
    }


    /**
     * Gets the object's last animation frame.
     *
     * @return The actor's frame data, or null if no animation.
     */
    int[] getLastFrame()
    {
        if (frames == null)
            return null;

        return frames[frames.length - 1];
    }


    /**
     * Draws the object on a given Graphics context.
     *
     * @param g The Graphics context to draw on.
     * @param upd The invalidated region, or null if no gfx invalidation.
     */
    void draw(Graphics g, short[] upd)
    {
        if (state[7] < 0)
            return;

        int startX = position[0];
        int startY = position[1];
        startX += game.viewport[6];
        startY += game.viewport[7];

        game.resources.drawSpriteGroup(g, frames[state[7]], startX, startY, Math.min(state[6], frames[state[7]].length - 1), -1, upd);
        // This leaves the Graphics color white for whatever draws next.
        g.setColor(0x00ffffff);
    }


    /**
     * Draws the object's overlay on a given Graphics context.
     *
     * @param g The Graphics context to draw on.
     * @param upd The invalidated region, or null if no gfx invalidation.
     */
    void drawOverlay(Graphics g, short[] upd)
    {
        if (overlayFrames != null)
        {
            int xTile = position[0];
            int yTile = position[1];
            xTile += game.viewport[6];
            yTile += game.viewport[7];

            // The overlay shares the frame counter state[6] with the main animation.
            game.resources.drawSpriteGroup(g, overlayFrames, xTile, yTile, Math.min(state[6], overlayFrames.length - 1), -1, upd);
        }
    }


    /**
     * Action tick update method.
     * This method is called at the end of every frame update.
     *
     * @param message The extra argument passed to update.
     * @param animated True if the animation frame has advanced this tick, false otherwise.
     */
    void onTick(int message, boolean animated)
    {
    }


    /**
     * Cancels the actor's current animation.
     */
    void stopAnimation()
    {
        // Drawing and frame advance stop, but state[10] is kept, so the mode handler in update
        // still runs each tick.
        state[7] = -1;
    }


    /**
     * Loads walker properties from a serialized stream.
     *
     * @param win The input stream to load from.
     * @exception Exception If the file cannot be loaded.
     */
    void loadState(DataInputStream win)
        throws Exception
    {
        // This must mirror saveState: the position array first, then the raw state bytes. The byte
        // count read is the length of the existing state array, so the actor must use the stateLen
        // that was saved.
        position = (short[])game.resources.readArray(win, 0, 2);
        win.read(state);
    }


    /**
     * Saves the position of the walker to a serialized output stream.
     *
     * @param wout The output stream to save to.
     * @exception Exception If the file can't be saved.
     */
    void saveState(DataOutputStream wout)
        throws Exception
    {
        game.resources.writeArray(wout, position, 2);
        wout.write(state);
    }


    /**
     * Gets the actor's effective speed class bucket.
     *
     * @return 1 if the speed class is between 1 and 5, 0 otherwise.
     */
    int getSpeedClass()
    {
        int speed = (config >> 4) & 63;
        // Classes 0 and 6 and above give 0, matching isStopped(true) treating 6 and above as
        // stopped.
        if (speed > 0 && speed < 6)
            return 1;

        return 0;
    }


    /**
     * Main tick update callback.
     *
     * @param eventId The id of the trigger event, or -1 to do a frame update.
     * @param param An extra argument passed on to onTick.
     * @return The script result for events, or true when the countdown event fires; false otherwise.
     */
    boolean update(int eventId, int param)
    {
        int speed = (config >> 4) & 63;
        if (eventId >= 0)
        {
            // Framed actors with speed class 0 ignore every event, while actors without frames
            // always reach their script.
            if (speed <= 0 && frames != null)
                return false;

            // A positive script index selects that actor's event and text tables. Zero or negative
            // falls back to defaultScript with text table 0.
            if (state[8] > 0)
                return game.runScript(game.eventTables[state[8]], eventId, game.cellState(-1, state[8], 0, false), game.cellState(-1, 0, 0, false), game.textTables[state[8]], this);
            else
                return game.runScript(Walker.defaultScript, eventId, 1, game.cellState(-1, 0, 0, false), game.textTables[0], this);
        }

        int frameSpeed = config & 15;
        boolean animated = false;
        int cycleDone = 0;
        if (state[7] >= 0 && frames != null)
        {
            // A frame speed of 0 or 1 advances every tick and is tested first, so the modulo never
            // divides by zero. A speed of 4 advances one frame each time timers[0] is a multiple
            // of 4.
            if (frameSpeed < 2 || ((game.timers[0] % frameSpeed) == 0))
            {
                int maxFrame = frames[state[7]].length;
                if (overlayFrames != null && maxFrame < overlayFrames.length)
                    maxFrame = overlayFrames.length;

                // Frames wrap after the longer of the animation and the overlay, so a longer
                // overlay plays through. The wrap sets cycleDone, which hide and chase modes use
                // to act once per finished cycle. state[6] is a byte, so frame counts above 128 do
                // not fit.
                if (state[6] + 1 < maxFrame)
                {
                    state[6]++;
                }
                else
                {
                    state[6] = 0;
                    cycleDone = 1;
                }

                game.redrawFlags |= 1;
                animated = true;
            }
        }

        switch (state[10])
        {
            case MODE_IDLE:
                // state[4] counts down to 0 and stays there.
                if (state[4] > 0)
                    state[4]--;

                break;

            case MODE_WALK:
                stepMode();
                break;

            case MODE_RUN:
                tryMove();
                break;

            case MODE_TURN:
                advanceStep();
                break;

            case MODE_HIDE:
                // This fires at the end of a full cycle. stopAnimation then ends frame advance, so
                // it cannot fire again until an animation is set.
                if (cycleDone != 0)
                {
                    game.resources.showMessage(game.resources.strings[27], null);
                    stopAnimation();
                }

                break;

            case MODE_CHASE:
                if (cycleDone != 0)
                    game.nextLevel();

                break;
        }

        // This is skipped while chasing because setMode would reset the frame to 0 each tick. The
        // chase animation would then never finish the cycle that calls nextLevel.
        if (state[10] != MODE_CHASE)
        {
            if (game.tryExit(state[0], state[1]))
                setMode(state[9], MODE_CHASE);
        }

        // state[14] is a teleport cooldown where -1 means ready, and teleportAt is only asked
        // while walking. Any other value counts up to 12 and then returns to -1, so 0 holds off
        // teleporting for 13 ticks. A ready actor that is not walking also starts this count at 0.
        if (state[14] == -1 && state[10] == MODE_WALK)
            game.teleportAt(state[0], state[1]);
        else if (state[14] < 12)
            state[14]++;
        else
            state[14] = -1;

        // This enters hide mode when the current cell classifies as 12, or as 0 with a class 12
        // cell below while not running. Hide mode is excluded so hiding does not restart its own
        // animation each tick, and turn mode is also left alone. It runs after the exit check, so
        // a cell matching both ends in hide mode.
        if (((game.classifyCell(state[0], state[1]) == 12) || ((game.classifyCell(state[0], state[1]) == 0) && ((state[10] != MODE_RUN) && (game.classifyCell(state[0], state[1] + 1) == 12)))) && ((state[10] != MODE_HIDE) && (state[10] != MODE_TURN)))
            setMode(state[9], MODE_HIDE);

        onTick(param, animated);

        // Countdown that fires event 8 when it runs out
        if (position[2] > 0)
        {
            // Only a positive value counts down, and 0, as set by reset, keeps the countdown off.
            // Event 8 goes through the event branch, so no second frame tick runs.
            position[2]--;
            if (position[2] <= 0)
                return update(8, 0);
        }

        return false;
    }


    /**
     * Attempts to follow walls on its left side.
     */
    void followWallLeft()
    {
        // In the 0, 9, 10, 11 group, the cell below decides: the same group turns downward, class
        // 3 sets heading 7, and other classes go to turnAt. Classes 1-3 and 5-8 swap the side, and
        // class 4 sets heading 1.
        switch (game.classifyCell(state[0], state[1]))
        {
            case 0:
            case 9:
            case 10:
            case 11:
                int pathCls = game.classifyCell(state[0], state[1] + 1);
                switch (pathCls)
                {
                    case 0:
                    case 9:
                    case 10:
                    case 11:
                        turnAround();
                        break;

                    case 3:
                        heading = 7;
                        break;

                    default:
                        turnAt(pathCls);
                }

                break;

            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
                switchSide();
                break;

            case 4:
                heading = 1;
                break;
        }
    }


    /**
     * Turns into the diagonal adjacent to a given path class.
     *
     * @param pathCls The path class to turn into.
     */
    void turnAt(int pathCls)
    {
        // Class 5 turns over one and a half tiles and class 6 over two, so tileConfig[10] = 16
        // gives 24 and 32 pixels. Headings 0, 1 and 7 snap to 1, and 3, 4 and 5 snap to 3. Other
        // classes change neither heading nor mode.
        switch (pathCls)
        {
            case 5:
                switch (heading)
                {
                    case 0:
                    case 1:
                    case 7:
                        heading = 1;
                        break;

                    case 3:
                    case 4:
                    case 5:
                        heading = 3;
                        break;
                }

                startTurn(game.tileConfig[10] + (game.tileConfig[10] / 2), heading);
                break;

            case 6:
                switch (heading)
                {
                    case 0:
                    case 1:
                    case 7:
                        heading = 1;
                        break;

                    case 3:
                    case 4:
                    case 5:
                        heading = 3;
                        break;
                }

                startTurn(game.tileConfig[10] * 2, heading);
                break;
        }
    }


    /**
     * Attempts to follow walls on its right side.
     */
    void followWallRight()
    {
        // This mirrors followWallLeft. Class 4 below sets heading 5, class 4 here swaps the side,
        // and class 3 sets heading 3.
        switch (game.classifyCell(state[0], state[1]))
        {
            case 0:
            case 9:
            case 10:
            case 11:
                int pathCls = game.classifyCell(state[0], state[1] + 1);
                switch (pathCls)
                {
                    case 0:
                    case 9:
                    case 10:
                    case 11:
                        turnAround();
                        break;

                    case 4:
                        heading = 5;
                        break;

                    default:
                        turnAt(pathCls);
                }

                break;

            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                switchSide();
                break;

            case 3:
                heading = 3;
                break;
        }
    }


    /**
     * Follows maze paths in a right-side preference direction.
     */
    void followPath()
    {
        // Only class 0 looks at the cell below, so 9, 10 and 11 here do nothing. Classes 3 and 4
        // below are ignored, and heading 4 makes turnAt snap to 3.
        switch (game.classifyCell(state[0], state[1]))
        {
            case 0:
                int pathCls = game.classifyCell(state[0], state[1] + 1);
                switch (pathCls)
                {
                    case 0:
                    case 9:
                    case 10:
                    case 11:
                        turnAround();
                        break;

                    case 1:
                    case 2:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        heading = 4;
                        turnAt(pathCls);
                        break;
                }

                break;

            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                switchSide();
                break;

            case 3:
                heading = 3;
                break;
        }
    }


    /**
     * Follows the edges of maze paths in a right-side preference direction.
     */
    void followEdge()
    {
        // This works like followPath, but the 9, 10, 11 group also checks below, class 4 below
        // sets heading 5, and class 3 here does nothing.
        switch (game.classifyCell(state[0], state[1]))
        {
            case 0:
            case 9:
            case 10:
            case 11:
                int pathCls = game.classifyCell(state[0], state[1] + 1);
                switch (pathCls)
                {
                    case 0:
                    case 9:
                    case 10:
                    case 11:
                        turnAround();
                        break;

                    case 1:
                    case 2:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        heading = 4;
                        turnAt(pathCls);
                        break;

                    case 4:
                        heading = 5;
                        break;
                }

                break;

            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                switchSide();
                break;
        }
    }


    /**
     * Follows the edges of maze paths in a left-side preference direction.
     */
    void followEdgeLeft()
    {
        // Heading 0 makes turnAt snap to 1. Class 3 below sets heading 7, and class 4 here does
        // nothing.
        switch (game.classifyCell(state[0], state[1]))
        {
            case 0:
            case 9:
            case 10:
            case 11:
                int pathCls = game.classifyCell(state[0], state[1] + 1);
                switch (pathCls)
                {
                    case 0:
                    case 9:
                    case 10:
                    case 11:
                        turnAround();
                        break;

                    case 1:
                    case 2:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        heading = 0;
                        turnAt(pathCls);
                        break;

                    case 3:
                        heading = 7;
                        break;
                }

                break;

            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
                switchSide();
                break;
        }
    }


    /**
     * Follows the edges of maze paths, turning to heading 1 at class 4 cells.
     */
    void followEdgeRight()
    {
        // Heading 0 makes turnAt snap to 1. Class 4 below sets heading 1, and class 3 here does
        // nothing.
        switch (game.classifyCell(state[0], state[1]))
        {
            case 0:
            case 9:
            case 10:
            case 11:
                int pathCls = game.classifyCell(state[0], state[1] + 1);
                switch (pathCls)
                {
                    case 0:
                    case 9:
                    case 10:
                    case 11:
                        turnAround();
                        break;

                    case 1:
                    case 2:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        heading = 0;
                        turnAt(pathCls);
                        break;

                    case 4:
                        heading = 1;
                        break;
                }

                break;

            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                switchSide();
                break;
        }
    }


    /**
     * Tries to move along walls.
     */
    private void stepMode()
    {
        // idleCount is cleared whenever the cell below is not class 0.
        if (game.classifyCell(state[0], state[1] + 1) != 0)
            idleCount = 0;

        int step = (config >> 10) & 63;
        if (isPathClear(step))
            moveTo(step);
        else
        {
            // A blocked step still moves, then y is snapped back to the row before the heading
            // handler picks a direction. Headings 2 and 6 have no handler here.
            idleCount = 0;
            moveTo(step);

            short[] yPos = {0, 0};
            game.tileToScreen(state[0], state[1], yPos);
            position[1] = yPos[1];

            switch (heading)
            {
                case 0:
                    followWallLeft();
                    break;

                case 1:
                    followEdgeLeft();
                    break;

                case 3:
                    followEdge();
                    break;

                case 4:
                    followWallRight();
                    break;

                case 5:
                    followPath();
                    break;

                case 7:
                    followEdgeRight();
                    break;
            }
        }
    }


    /**
     * Switches the actor's movement side (left or right).
     */
    void switchSide()
    {
        // Unlike toggleSide, this also sets the heading to the horizontal one for the new side.
        state[9] = (byte)(1 - state[9]);
        heading = sideHeading();
        refreshPosition();
    }


    /**
     * Moves the actor down by one step.
     */
    void advancePosition()
    {
        int step = (config >> 10) & 63;
        // Only the screen y changes, and state[0] and state[1] are not updated.
        position[1] += step;
    }


    /**
     * Checks if the next movement position is one tile row away from the current one.
     *
     * @param step Movement step, in pixels per tick.
     * @return True if it is, false otherwise.
     */
    boolean isAdjacentVertically(int step)
    {
        short[] next = game.screenPosFor(position[0], position[1], step, heading);
        short xFut = next[0];
        short yFut = next[1];
        short[] xyFuture = game.screenToTile(xFut, yFut, null, true);
        return (Math.abs(xyFuture[1] - state[1]) == 1);
    }


    /**
     * Checks if the actor can move along its current heading.
     *
     * @param step Movement step, in pixels per tick.
     * @return True if it is, false if blocked by a corner.
     */
    boolean isPathClear(int step)
    {
        short[] next = game.screenPosFor(position[0], position[1], step, heading);
        short xFut = next[0];
        short yFut = next[1];
        // The probe point is half a tile (tileConfig[10] / 2) below the next screen position.
        short[] xyFuture = game.screenToTile(xFut, yFut + (game.tileConfig[10] / 2), null, true);

        // Horizontal and vertical headings count as blocked when the probe lands in another
        // column. Diagonals are blocked only when both column and row change.
        switch (heading)
        {
            case 0:
            case 4:
                if (Math.abs(xyFuture[0] - state[0]) == 1)
                    return false;

                break;

            case 1:
            case 3:
            case 5:
            case 7:
                if (Math.abs(xyFuture[0] - state[0]) == 1 && Math.abs(xyFuture[1] - state[1]) == 1)
                    return false;

                break;

            case 2:
            case 6:
                if (Math.abs(xyFuture[0] - state[0]) == 1)
                    return false;

                break;
        }

        return true;
    }


    /**
     * Advances the diagonal step along its heading.
     */
    void advanceStep()
    {
        int step = (config >> 10) & 63;
        int cls = 0;

        // stepCounter is reset by startTurn, so a stepLimit of 0 ends the turn on its first tick.
        if (stepCounter < stepLimit)
        {
            ++stepCounter;
            if (isPathClear(step))
                moveTo(step);
            else
            {
                // The actor moves even when blocked, and the next heading is then picked from the
                // class of the cell reached, or of the cell below it when that one is open.
                moveTo(step);
                cls = game.classifyCell(state[0], state[1]);
                switch (heading)
                {
                    case 1:
                        switch (cls)
                        {
                            case 0:
                            case 9:
                            case 10:
                            case 11:
                                switch (game.classifyCell(state[0], state[1] + 1))
                                {
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                        turnAround();
                                        break;

                                    case 4:
                                        heading = 1;
                                        refreshPosition();
                                        break;
                                }

                                break;

                            case 4:
                                heading = 1;
                                refreshPosition();
                                break;

                            default:
                                turnAround();
                        }

                        break;

                    case 3:
                        switch (cls)
                        {
                            case 0:
                            case 9:
                            case 10:
                            case 11:
                                switch (game.classifyCell(state[0], state[1] + 1))
                                {
                                    case 1:
                                    case 2:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                        turnAround();
                                        break;

                                    case 3:
                                        heading = 3;
                                        refreshPosition();
                                        break;
                                }

                                break;

                            case 3:
                                heading = 3;
                                refreshPosition();
                                break;

                            default:
                                turnAround();
                        }

                        break;
                }
            }
        }
        else
        {
            // Once stepLimit steps are done, the diagonal continues downward (1 becomes 7, 3
            // becomes 5), and run mode takes over with idleCount cleared.
            switch (heading)
            {
                case 1:
                    heading = 7;
                    break;

                case 3:
                    heading = 5;
                    break;
            }

            setMode(state[9], MODE_RUN);
            idleCount = 0;
        }
    }


    /**
     * Starts a diagonal step using the specified turn mode.
     *
     * @param xCoarse Coarse x offset to move during the turn.
     * @param hdg The heading direction of the turn.
     */
    void startTurn(int xCoarse, int hdg)
    {
        idleCount = 0;
        int step = (config >> 10) & 63;
        stepCounter = 0;
        // stepLimit is the turn distance in whole steps, with the remainder dropped: 24 pixels at
        // a step of 4 gives 6, and at a step of 5 gives 4. The step size in config bits 10-15 must
        // be non-zero here, or this integer division throws.
        stepLimit = xCoarse / step;

        // A turn only starts when the cell above is in the 0, 9, 10, 11 group. For heading 1, a
        // left neighbour in the listed classes flips the turn to heading 3 and swaps the side. If
        // the cell above is any other class, the turn is dropped and the actor walks horizontally.
        // Heading 3 mirrors this with the right neighbour and heading 4.
        int above = game.classifyCell(state[0], state[1] - 1);

        switch (hdg)
        {
            case 1:
                switch (above)
                {
                    case 0:
                    case 9:
                    case 10:
                    case 11:
                        switch (game.classifyCell(state[0] - 1, state[1]))
                        {
                            case 1:
                            case 2:
                            case 3:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                heading = 3;
                                state[9] = (byte)(1 - state[9]);
                                setMode(state[9], MODE_TURN);
                                return;
                        }

                        setMode(state[9], MODE_TURN);
                        break;

                    default:
                        heading = 0;
                        refreshPosition();
                }

                break;

            case 3:
                switch (above)
                {
                    case 0:
                    case 9:
                    case 10:
                    case 11:
                        switch (game.classifyCell(state[0] + 1, state[1]))
                        {
                            case 1:
                            case 2:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                heading = 1;
                                state[9] = (byte)(1 - state[9]);
                                setMode(state[9], MODE_TURN);
                                return;
                        }

                        setMode(state[9], MODE_TURN);
                        break;

                    default:
                        heading = 4;
                        refreshPosition();
                }

                break;

            default:
                setMode(state[9], MODE_TURN);
        }
    }


    /**
     * Starts moving the actor straight down in run mode.
     */
    void turnAround()
    {
        // Heading 6 has offset {0, 1} in directionOffsets, and in run mode update moves the actor
        // each tick through tryMove.
        heading = 6;

        setMode(state[9], MODE_RUN);
    }


    /**
     * Sets the heading from the current side and refreshes the walk state.
     */
    void alignToSide()
    {
        // Side 0 heads along {-1, 0} and side 1 along {1, 0} in directionOffsets.
        heading = ((state[9] == 0) ? 0 : 4);
        refreshPosition();
    }


    /**
     * Tries to continue moving along walls.
     */
    void tryMove()
    {
        int step = (config >> 10) & 63;

        if (isAdjacentVertically(step))
        {
            // state[9] holds the side, 0 or 1.
            switch (state[9])
            {
                case 0:
                    sideStepLeft();
                    break;

                case 1:
                    sideStepRight();
                    break;
            }
        }

        moveTo(step);
        // idleCount counts run ticks. The side steps reverse after more than 4, and
        // refreshPosition hides after more than 32.
        idleCount++;
    }


    /**
     * Side-steps the current tile when moving along its left wall.
     */
    void sideStepLeft()
    {
        switch (game.classifyCell(state[0], state[1]))
        {
            case 0:
            case 9:
            case 10:
            case 11:
                int yDown = game.classifyCell(state[0], state[1] + 1);
                switch (yDown)
                {
                    case 1:
                    case 2:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        setHeadingAndStep(sideHeading());
                        turnAt(yDown);
                        break;

                    case 3:
                        setHeadingAndStep(0);
                        break;

                    case 4:
                        setHeadingAndStep(1);
                        break;

                    default:
                        switch (game.classifyCell(state[0] - 1, state[1]))
                        {
                            case 1:
                            case 2:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                // The reversal happens only after more than 4 run ticks since
                                // idleCount was last cleared. Clearing it means the next reversal
                                // needs another 5 ticks.
                                if (idleCount > 4)
                                {
                                    idleCount = 0;
                                    state[9] = (byte)(1 - state[9]);
                                    turnAround();
                                }

                                break;
                        }

                        break;
                }

                break;

            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
                state[9] = (byte)(1 - state[9]);
                // yDown is declared in the first case group and shares the switch block's scope.
                // It is assigned here before use, so putting that case in its own braces would
                // break this line.
                yDown = game.classifyCell(state[0], state[1] + 1);
                idleCount = 0;

                switch (yDown)
                {
                    case 0:
                    case 9:
                    case 10:
                    case 11:
                        turnAround();
                        break;

                    default:
                        heading = sideHeading();
                        refreshPosition();
                }

                break;

            case 4:
                setHeadingAndStep(1);
                break;
        }
    }


    /**
     * Side-steps the current tile when moving along its right wall.
     */
    void sideStepRight()
    {
        switch (game.classifyCell(state[0], state[1]))
        {
            case 0:
            case 9:
            case 10:
            case 11:
                int yDown = game.classifyCell(state[0], state[1] + 1);

                switch (yDown)
                {
                    case 1:
                    case 2:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        setHeadingAndStep(sideHeading());
                        turnAt(yDown);
                        break;

                    case 3:
                        setHeadingAndStep(4);
                        break;

                    case 4:
                        setHeadingAndStep(5);
                        break;

                    default:
                        switch (game.classifyCell(state[0] + 1, state[1]))
                        {
                            case 1:
                            case 2:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                // As in sideStepLeft, this reverses only after more than 4 run
                                // ticks and then clears the count.
                                if (idleCount > 4)
                                {
                                    state[9] = (byte)(1 - state[9]);
                                    idleCount = 0;
                                    turnAround();
                                }

                                break;
                        }

                        break;
                }

                break;

            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                state[9] = (byte)(1 - state[9]);
                // yDown shares the switch block's scope with the first case group and is assigned
                // here before use.
                yDown = game.classifyCell(state[0], state[1] + 1);
                idleCount = 0;

                switch (yDown)
                {
                    case 0:
                    case 9:
                    case 10:
                    case 11:
                        turnAround();
                        break;

                    default:
                        heading = sideHeading();
                        refreshPosition();
                }

                break;

            case 3:
                setHeadingAndStep(3);
                break;
        }
    }


    /**
     * Sets the actor's position and heading with hardcoded adjustments.
     *
     * @param hd The target heading or position code.
     */
    void setHeadingAndStep(int hd)
    {
        heading = hd;
        // This starts from the current tile's screen position. Diagonal codes are then replaced by
        // a horizontal heading, with the position moved one tile against it: 1 or 7 become heading
        // 0 placed at column + 1, and 3 or 5 become heading 4 at column - 1. state[0] and state[1]
        // are not changed.
        game.tileToScreen(state[0], state[1], position);

        switch (hd)
        {
            case 1:
            case 7:
                heading = 0;
                game.tileToScreen(state[0] + 1, state[1], position);
                break;

            case 3:
            case 5:
                heading = 4;
                game.tileToScreen(state[0] - 1, state[1], position);
                break;
        }

        refreshPosition();
    }


    /**
     * Refreshes the actor's animation state.
     */
    void refreshPosition()
    {
        // More than 32 ticks without idleCount being cleared sends the actor into hide mode
        // instead of walking. Either way setMode restarts the animation. Only y is snapped to the
        // tile row, and x is kept.
        if (idleCount > 32)
            setMode(state[9], MODE_HIDE);
        else
            setMode(state[9], MODE_WALK);

        short[] yPos = {0, 0};
        game.tileToScreen(state[0], state[1], yPos);
        position[1] = yPos[1];
    }


    /**
     * Attempts to move character ahead using a predefined distance.
     *
     * @param step Movement step, in pixels per tick.
     */
    void moveTo(int step)
    {
        short[] next = game.screenPosFor(position[0], position[1], step, heading);
        position[0] = next[0];
        position[1] = next[1];

        // The tile is derived from the new screen position after it is stored, so state[0] and
        // state[1] match position after every move. The byte casts wrap tile coordinates above
        // 127.
        short[] tile = game.screenToTile(position[0], position[1], null, true);
        state[0] = (byte)tile[0];
        state[1] = (byte)tile[1];

        game.centerCamera(position[0], position[1], false, false);
        game.redrawFlags |= 2;
    }


    /**
     * Hook for subclasses; does nothing here.
     *
     * @param dir Unused.
     */
    void onEnter(int dir)
    {
    }
}
