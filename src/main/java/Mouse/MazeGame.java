/*
 * Runs a tile-based puzzle level and a level-select map on a MIDP canvas. The map is an int grid
 * whose cells pack several bit layers, objects live in a fixed 100-row table, and a bit-packed
 * script interpreter drives level loading, messages and walker state. update is called once per
 * frame and dispatches on the mode byte in packedCounter slot 0: modes 2 and 1 run entry triggers
 * and lead into play mode 4, which ticks timers, handles keys and updates sprites, while mode 6 is
 * the map where a linked level is picked. paint draws that mode's view from the shared viewport,
 * clipRect and timers state. update does nothing until resetGame clears levelOver, which the
 * constructor sets.
 */
package Mouse;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MazeGame
{
    /**
     * Created from /1.mid in the constructor; if creation fails it stays null, and stopMusic and
     * startMusic then throw inside their try blocks, where the exception is swallowed, so music is
     * silently off.
     */
    private Player midi;
    byte[] tableData = {2, 74, 58, 64, 4, 0, -83, 38, -126, -87, 38, -126, 44, 32, 66, 8, 42, -110, 104, 34, -62, 4, 32, -126, -87, 44, -109, 8, 32, -61, 8, 32, -61, 9, 52, -125, 12, 32, 2, 12, 42, -125, 12, 52, -108, -111, 74, 13, 36, -62, 10, -80, -127, 8, 32, -86, 9, -80, -117, 8, 32, -62, 76, 36, -62, 74, -96, -101, 8, 16, -126, 10, -92, -102, 8, -80, -127, 8, 32, -86, 73, -96, -117, 8, 16, -126, 10, -92, -78, 76, 32, -125, 12, 32, -125, 12, 36, -46, 12, 48, -128, 8, 48, -86, 12, 48, -46, 82, 69, 40, 52, -109, 8, 42, -62, 4, 32, -126, -88, 38, -62, 44, 32, -126, 105, 42, -110, 104, 38, -62, 41, 0};
    protected GameCanvas resources;
    public static String EMPTY = "";
    public static boolean musicEnabled = true;
    private String gameName = "game";
    protected Vector sortedSprites;
    protected short[] levelImages;
    protected String label;
    /**
     * Layout parameters: [0] layout type (below 2 the camera computes a visible range, 5 offsets
     * rows by half a tile), [1]-[5] bit shifts of cell layers 0-4, [6]-[9] per-column and per-row
     * screen steps, [10]-[11] tile width and height in pixels.
     */
    protected byte[] tileConfig;
    /**
     * Tile size in the unclamped grid space used by findCollider and screenToTile; starts at 24 by
     * 24 and is recomputed from tileConfig[10..11] in loadLevelData.
     */
    protected byte[] tileSize;
    /**
     * One mask per cell layer, paired with shift tileConfig[layer + 1]: layer 0 is the tile, 1 the
     * object type plus one, 2 the sprite type plus one, 3 the walker behaviour. A zero mask makes
     * getCellBits return 0 and setCellBits refuse.
     */
    protected int[] bitMasks;
    /**
     * Pairs per tile value v, starting at 1: entry 2v-2 is the image drawn by drawBoard and entry
     * 2v-1 a four-bit blocking mask read by findCollider.
     */
    protected short[] tileImages;
    /**
     * [0] maps object types to animation ids for drawing and collision; [1][0] is the hero's
     * animation and [1][type - 1] each walker sprite type's.
     */
    protected byte[][] spriteIds;
    protected String[][] textTables;
    /**
     * Scripts of the loaded level; runTrigger runs only [0], and its length plus one sizes each
     * level's visitedFlags row.
     */
    protected int[][] eventTables;
    /**
     * Cells indexed [row][column], each an int packing the layers described at bitMasks; null
     * until a level is loaded, which loadLevel and restartLevel test to tell a first start apart.
     */
    protected int[][] board;
    /**
     * Shared scratch and camera state: [0..1] default output of the coordinate conversions, [2..5]
     * first column, first row, end column and end row to draw, [6..7] camera offset added to map
     * positions, [8..9] the map extents centerCamera clamps against, [10..11] map size in columns
     * and rows.
     */
    protected short[] viewport;
    /**
     * Bit flags: centerCamera sets bit 0, level entry in update sets bits 0-1, and paint draws the
     * hero only when bit 2 is set, then clears all of them.
     */
    protected byte redrawFlags;
    /**
     * Map drawing area {left, top, right, bottom}; the bottom 31 pixels of the screen are left
     * out, where drawInventory draws the item row.
     */
    private short[] clipRect;
    final static byte TILE_FLOOR = 0;
    final static byte TILE_WALL = 1;
    final static byte TILE_DOOR = 2;
    final static byte TILE_KEY = 3;
    final static byte TILE_CHEESE = 4;
    final static byte TILE_TRAP = 5;
    final static byte TILE_EXIT = 6;
    final static byte TILE_START = 7;
    final static byte TILE_BOX = 8;
    final static byte TILE_SWITCH = 9;
    final static byte TILE_ROCK = 10;
    final static byte TILE_GATE = 11;
    final static byte TILE_PORTAL = 12;
    final static byte STATE_NONE = -1;
    final static byte STATE_IDLE = 0;
    final static byte STATE_ACTIVE = 1;
    final static byte STATE_OPEN = 2;
    final static byte STATE_CLOSED = 3;
    final static byte STATE_BLOCKED = 4;
    final static byte STATE_MOVING = 5;
    final static byte STATE_DONE = 6;
    final static byte STATE_HIDDEN = 7;
    final static byte STATE_FALLING = 8;
    final static byte STATE_BROKEN = 9;
    final static byte STATE_LOCKED = 10;
    final static byte STATE_SPAWN = 11;
    final static byte STATE_WAIT = 12;
    final static byte STATE_RUN = 13;
    final static byte STATE_STOP = 14;
    /**
     * While true update returns at once; the constructor sets it, resetGame clears it, and
     * finishing the last level or a failed level load sets it again.
     */
    private boolean levelOver;
    private boolean hasTimer;
    /**
     * One flag row per level slot, created on first entry by loadLevelData and handed to that
     * level's walkers; script opcodes 3 and 8 and cellState read and write it, and resetGame drops
     * every row.
     */
    private byte[][] visitedFlags;
    /**
     * 32 words give 1024 bits, addressed by script opcode 10.
     */
    private int[] eventFlags;
    /**
     * [0] counts updates and drives animation and blinking; [1] and [2] hold the bytes and halves
     * read by packedCounter.
     */
    protected int[] timers;
    final static byte MODE_TITLE = 0;
    final static byte MODE_PLAY = 1;
    final static byte MODE_PAUSE = 2;
    final static byte MODE_MENU = 3;
    final static byte MODE_WIN = 4;
    final static byte MODE_LOSE = 5;
    final static byte MODE_OVER = 6;
    protected GameCanvasPanel hero;
    protected Vector sprites;
    private Random random;
    private boolean inTransition;
    /**
     * Column and row steps for cursor directions 0 left, 1 right, 2 up and 3 down, as chosen in
     * handleKey.
     */
    static byte[][] directions = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
    /**
     * [0..1] is the cell of the last type-16 or type-18 object found by loadObjects, which tryExit
     * compares against; [2..3] is the cell of the last type-11 object, where the hero and cursor
     * are placed.
     */
    private int[] exitAndStart;
    /**
     * Up to four teleport cells {column, row, pair id 0-3} filled by loadObjects; teleportAt links
     * ids 0 with 1 and 2 with 3, and -1 in the column marks a free row.
     */
    private int[][] tileSlots;
    /**
     * Cursor cell, moved by handleKey within the board; the held object in the last objects row
     * follows it.
     */
    protected int cursorX;
    protected int cursorY;
    private int spawnX;
    private int spawnY;
    /**
     * True while direction keys browse the inventory instead of moving the cursor.
     */
    private boolean inSelect;
    /**
     * Index of the level being played; resetGame sets 0 and a map selection sets the chosen level.
     */
    public static int level = 0;
    private int levelCount;
    private int selIndex;
    /**
     * Rows {object type, remaining count, third objectTable value} rebuilt by resetState for the
     * current level; placing an item lowers the count.
     */
    private short[][] inventory;
    private byte[][] objectTable;
    /**
     * Live object table; the last row is reserved for the object held by the cursor, so searches
     * over placed objects stop one short of it.
     */
    private short[][] objects;
    /**
     * Snapshot taken by saveObjects and restored by copySavedToObjects when loadLevel reloads a
     * level.
     */
    private short[][] savedObjects;
    private int[][] activeTimers;
    private int[][] clearTimers;
    private int lastObjectIndex;
    /**
     * bk0 below level 10, bk2 from level 10 on, bk1 for the map; a failed load leaves it null.
     */
    private Image background;

    public static int maxLevel = 20;

    private int scoreValue;
    private int selectedLevel;
    /**
     * Map entries {x, y, frame} per level, where frame -1 means no icon; paint adds offsetX or
     * offsetY plus 4 to each position.
     */
    private short[][] levelPositions;
    /**
     * Levels reachable on the map from each level id, indexed by currentLevel when browsing.
     */
    private byte[][] levelLinks;
    /**
     * Position of the map selection in levelLinks[currentLevel], -1 until the first browse key.
     */
    private int linkIndex;
    public static int currentLevel;
    /**
     * 1 marks a cleared level; resetGame without progress fills it with 19, which every check
     * treats as not cleared.
     */
    public static short[] levelCleared;
    private boolean started;
    private boolean ready;
    public static boolean introShown;
    public static boolean endingShown;
    public static boolean[] hintShown;
    /**
     * Rows {level, column, row, string index, shown}; play mode pans to the cell, shows the text,
     * and sets shown to 1 so it appears once per instance.
     */
    private int[][] scriptedEvents;
    /**
     * One flag per object type below 9, so showItemText explains each type once.
     */
    private int[] itemTextShown;

    /**
     * Added, with 4 more, to every map icon position in paint.
     */
    private int offsetX = 23;
    private int offsetY = 43;
    
    public MazeGame(GameCanvas resources, int levelSlots) {
        this.tileSize = new byte[]{24, 24};
        // Starts with bits 0-6 set, so the first paint draws the hero.
        this.redrawFlags = 127;
        // update does nothing until resetGame clears this.
        this.levelOver = true;
        this.hasTimer = false;
        this.eventFlags = new int[32];
        this.timers = new int[3];
        this.random = new Random();
        this.inTransition = false;
        this.exitAndStart = new int[]{0, 0, 0, 0};
        this.tileSlots = new int[][]{{-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}};
        this.levelCount = 21;
        this.inventory = null;
        // Inventory stock per level, rows {object type, count, third value, level}; resetState
        // copies the first three values of each row whose level matches. Level 18, for example,
        // gets four item kinds: types 0, 1, 2 and 8.
        this.objectTable = new byte[][]{{1, 1, 1, 0}, {7, 1, 1, 0}, {4, 2, 2, 1}, {0, 1, 1, 1}, {1, 2, 2, 2}, {4, 1, 1, 2}, {2, 1, 1, 2}, {0, 2, 2, 3}, {1, 1, 1, 4}, {7, 5, 5, 4}, {7, 2, 2, 5}, {4, 1, 1, 5}, {0, 4, 1, 6}, {1, 1, 3, 6}, {7, 3, 3, 6}, {8, 1, 1, 6}, {2, 2, 2, 7}, {0, 1, 1, 7}, {1, 2, 2, 8}, {2, 1, 1, 8}, {7, 2, 2, 8}, {4, 1, 1, 8}, {8, 2, 2, 9}, {0, 1, 1, 10}, {1, 1, 1, 10}, {5, 1, 1, 10}, {7, 3, 3, 10}, {1, 1, 1, 11}, {2, 1, 1, 11}, {7, 4, 4, 11}, {0, 3, 3, 12}, {2, 1, 1, 12}, {7, 1, 1, 12}, {1, 2, 2, 13}, {2, 1, 1, 13}, {8, 1, 1, 13}, {2, 4, 4, 14}, {1, 1, 1, 14}, {4, 1, 1, 14}, {7, 3, 3, 15}, {7, 1, 1, 16}, {8, 4, 4, 16}, {7, 1, 1, 17}, {0, 2, 2, 17}, {1, 2, 2, 17}, {0, 1, 1, 18}, {1, 3, 3, 18}, {2, 2, 2, 18}, {8, 1, 1, 18}, {6, 4, 4, 19}, {5, 1, 1, 19}, {0, 1, 1, 20}, {1, 1, 1, 20}, {7, 1, 1, 20}, {2, 2, 2, 20}};
        // Fresh rows read as type 0 at cell 0, 0 until clearObjects marks them -1, which
        // resetState does.
        this.objects = new short[100][5];
        this.savedObjects = new short[100][5];
        this.activeTimers = new int[4][3];
        this.clearTimers = new int[4][3];
        // Index 99, the held-object row.
        this.lastObjectIndex = this.objects.length - 1;
        this.scoreValue = 0;
        this.selectedLevel = 0;
        // 21 entries for levels 0-20; only levels 0, 7, 10, 19 and 20 carry an icon frame.
        this.levelPositions = new short[][] { { 104, 14, 6 }, { 87, 30, -1 }, { 63, 19, -1 }, { 80, 42, -1 }, { 12, 29, -1 }, { 38, 52, -1 }, { 70, 57, -1 }, { 60, 42, 8 }, { 37, 38, -1 }, { 44, 64, -1 }, { 20, 64, 7 }, { 88,65,-1 }, { 88,83,-1 }, { 70,76,-1 },{ 45, 81, -1 },{20,89,-1 }, {32,99,-1}, {52,109,-1}, {59,90,-1}, {83,99,10}, {102,112,11}};
        // 20 rows for levels 0-19; level 20 needs none, since finishing it ends the game in
        // nextLevel. Clearing level 13, for example, offers levels 14 and 19.
        this.levelLinks = new byte[][]{{1}, {2,3}, { 4,8 }, { 6 }, { 5 }, { 9 },{7,11},{8,9},{7,2},{10},{14},{12},{13},{14,19},{15, 13,18},{16},{17},{18,19},{17},{20}};
        this.linkIndex = -1;
        this.started = false;
        this.ready = false;
        // Level 7 has two rows at different cells; update shows at most one row per update, so
        // they appear on consecutive updates.
        this.scriptedEvents = new int[][] { { 5, 3, 4, 44, 0 },{6,7,5,43,0 },{7,4,3,46,0 },{7,7,1,39,0 },{13,2,10,45,0 } };
        this.itemTextShown = new int[9];
        this.resources = resources;
        this.viewport = new short[12];
        this.spriteIds = new byte[2][];
        this.clipRect = new short[4];
        this.clipRect[0] = 0;
        this.clipRect[1] = 0;
        this.clipRect[2] = GameCanvas.screenWidth;
        // 31 pixels are kept free at the bottom for the inventory row.
        this.clipRect[3] = (short) (GameCanvas.screenHeight - 31);
        // One row per level slot, filled lazily by loadLevelData.
        this.visitedFlags = new byte[levelSlots][];
        this.sprites = new Vector();
        this.sortedSprites = new Vector();
        this.hero = new GameCanvasPanel(this);
        this.random.setSeed(System.currentTimeMillis());
        try {
            this.midi = Manager.createPlayer(this.getClass().getResourceAsStream("/1.mid"), "audio/midi");
        }
        catch (Exception ex) {
        }
    }
    void stopMusic() {
        try {
            this.midi.stop();
        }
        catch (Exception ex) {
        }
    }
    void startMusic() {
        try {
            // start is skipped while the player is already playing.
            if (MazeGame.musicEnabled && this.midi.getState() != Player.STARTED) {
                this.midi.start();
            }
        }
        catch (Exception ex) {
        }
    }
    void loadLevel() {
        // With no board yet there is nothing to reload, so level MazeGame.level starts from
        // scratch: its background (bk0 below level 10, bk2 from 10), a fresh inventory, play mode
        // 4 and global trigger 0.
        if (this.board == null) {
            try {
                this.background = null;
                if (MazeGame.level < 10) {
                    this.background = Image.createImage("/bk0.png");
                }
                else {
                    this.background = Image.createImage("/bk2.png");
                }
            }
            catch (Exception ex) {
            }
            this.selIndex = 0;
            this.resetState();
            this.packedCounter(0, 4, true);
            this.runTrigger(0, false);
            return;
        }
        this.selIndex = 0;
        // Reloads the board but restores savedObjects instead of rebuilding objects from it, so
        // items placed before the last snapshot (taken by loadObjects or key '1') come back.
        this.resources.loadLevel(MazeGame.level, this, true);
        this.centerCamera(this.spawnX, this.spawnY, true, true);
        this.hero.reset();
        // Coming from the map (mode 6) switches back to the level background and play mode 4.
        if (this.packedCounter(0, 0, false) == 6) {
            this.background = null;
            try {
                if (MazeGame.level < 10) {
                    this.background = Image.createImage("/bk0.png");
                }
                else {
                    this.background = Image.createImage("/bk2.png");
                }
            }
            catch (Exception ex) {
            }
            this.packedCounter(0, 4, true);
        }
        // Restores the snapshot; the type-16 object's frame goes back to 0, undoing tryExit's
        // frame 1.
        this.copySavedToObjects();
        // Pending clears and object timers belong to the discarded state, so all their rows are
        // freed.
        for (int i = 0; i < this.clearTimers.length; ++i) {
            this.clearTimers[i][0] = -1;
        }
        for (int i = 0; i < this.activeTimers.length; ++i) {
            this.activeTimers[i][0] = -1;
        }
    }
    void restartLevel() {
        if (this.board == null) {
            try {
                this.background = null;
                if (MazeGame.level < 10) {
                    this.background = Image.createImage("/bk0.png");
                }
                else {
                    this.background = Image.createImage("/bk2.png");
                }
            }
            catch (Exception ex) {
            }
            this.selIndex = 0;
            this.resetState();
            this.packedCounter(0, 4, true);
            this.runTrigger(0, false);
            return;
        }
        // Unlike loadLevel, this empties objects and inventory and rebuilds them from the board's
        // object layer through loadObjects, which also takes a new snapshot.
        this.resetState();
        this.selIndex = 0;
        this.resources.loadLevel(MazeGame.level, this, true);
        this.loadObjects();
        this.centerCamera(this.spawnX, this.spawnY, true, true);
        this.hero.reset();
        if (this.packedCounter(0, 0, false) == 6) {
            this.background = null;
            try {
                if (MazeGame.level < 10) {
                    this.background = Image.createImage("/bk0.png");
                }
                else {
                    this.background = Image.createImage("/bk2.png");
                }
            }
            catch (Exception ex) {
            }
            this.packedCounter(0, 4, true);
        }
        for (int i = 0; i < this.clearTimers.length; ++i) {
            this.clearTimers[i][0] = -1;
        }
        for (int i = 0; i < this.activeTimers.length; ++i) {
            this.activeTimers[i][0] = -1;
        }
    }
    
    void showItemText(int type) {
        // Types 9 and above have no text; type 4, for example, shows strings[37] the first time
        // and nothing after.
        if (type < this.itemTextShown.length && this.itemTextShown[type] == 0) {
        	this.itemTextShown[type] = 1;

        	this.resources.showMessage(this.resources.strings[33 + type], null);
           
        	// The first item text shown also brings up the one-off hint strings[49]; handleKey
        	// reads hintShown[1] to show its follow-up hint.
        	if (!this.hintShown[1]) {
                this.resources.showMessage(this.resources.strings[49], null);
                this.hintShown[1] = true;
            }
        }
    }
    void resetTransient() {
    }
    int getScore() {
        return this.scoreValue;
    }
    void nextLevel() {

        // levelCount is 21, so finishing levels 0-19 opens the map, while finishing level 20 shows
        // the six closing strings 18-23 and ends the game.
        if (MazeGame.level + 1 < this.levelCount) {
            this.linkIndex = -1;

            MazeGame.currentLevel = MazeGame.level;
            this.selectedLevel = MazeGame.level;

            // Marks the finished level and makes it the map's origin, so browsing starts from its
            // levelLinks row.
            MazeGame.levelCleared[MazeGame.currentLevel] = 1;
            this.resources.clearGameState(this);
            this.background = null;
            try {
                this.background = Image.createImage("/bk1.png");
            }
            catch (Exception ex) {
            }
            // Mode 6 is the map; update and paint switch to it on the next frame.
            this.packedCounter(0, 6, true);
        }
        else {
            for (int i = 0; i < 6; ++i) {
                this.resources.showMessage(this.resources.strings[18 + i], null);
            }
            this.levelOver = true;
        }
    }
    void clearObjects() {
        for (int i = 0; i < this.objects.length; ++i) {
            this.objects[i][0] = -1;
        }
    }
    void clearSavedObjects() {
        for (int i = 0; i < this.savedObjects.length; ++i) {
            this.savedObjects[i][0] = -1;
        }
    }
    void resetState() {
        this.linkIndex = -1;
        for (int i = 0; i < this.tileSlots.length; ++i) {
            this.tileSlots[i][0] = -1;
        }
        this.clearObjects();
        this.clearSavedObjects();
        for (int i = 0; i < this.activeTimers.length; ++i) {
            this.activeTimers[i][0] = -1;
        }
        for (int i = 0; i < this.clearTimers.length; ++i) {
            this.clearTimers[i][0] = -1;
        }
        this.inSelect = false;
        this.inventory = null;
        // Two passes, one counting this level's objectTable rows and one copying them, so the
        // inventory is sized exactly; a level with no rows gets an empty inventory.
        int count = 0;
        for (int i = 0; i < this.objectTable.length; ++i) {
            if (this.objectTable[i][3] == MazeGame.level) {
                ++count;
            }
        }
        this.inventory = new short[count][3];
        count = 0;
        for (int i = 0; i < this.objectTable.length; ++i) {
            if (this.objectTable[i][3] == MazeGame.level) {
                this.inventory[count][0] = this.objectTable[i][0];
                this.inventory[count][1] = this.objectTable[i][1];
                this.inventory[count][2] = this.objectTable[i][2];
                ++count;
            }
        }
    }
    void startTimer(final int index, final int limit) {
        // A running timer for the same object makes this a no-op, so repeated triggers do not
        // restart it.
        for (int i = 0; i < this.activeTimers.length; ++i) {
            if (this.activeTimers[i][0] == index && this.activeTimers[i][1] > 0) {
                return;
            }
        }
        // A type-6 object toggles its frame between 0 and 1 and swaps every type-3 object with
        // type 9 and back, all at once on each activation.
        if (this.objects[index][0] == 6) {
            this.objects[index][2] = (short) (1 - this.objects[index][2]);
            for (int i = 0; i < this.objects.length; ++i) {
                if (this.objects[i][0] == 3) {
                    this.objects[i][0] = 9;
                }
                else if (this.objects[i][0] == 9) {
                    this.objects[i][0] = 3;
                }
            }
        }
        // Takes the first free of the four rows; when all are busy the object gets no timer,
        // though a type-6 swap above has already happened.
        for (int i = 0; i < this.activeTimers.length; ++i) {
            if (this.activeTimers[i][0] == -1) {
                this.activeTimers[i][0] = index;
                this.activeTimers[i][1] = 1;
                this.activeTimers[i][2] = limit;
                break;
            }
        }
    }
    void scheduleClear(final int column, final int row) {
        // A cell already pending is not scheduled twice, and with all four rows busy the request
        // is dropped.
        for (int i = 0; i < this.clearTimers.length; ++i) {
            if (this.clearTimers[i][0] != -1 && this.clearTimers[i][1] == column && this.clearTimers[i][2] == row) {
                return;
            }
        }
        for (int i = 0; i < this.clearTimers.length; ++i) {
            if (this.clearTimers[i][0] == -1) {
                this.clearTimers[i][0] = 0;
                this.clearTimers[i][1] = column;
                this.clearTimers[i][2] = row;
                break;
            }
        }
    }
    /**
     * Runs once per update in play mode. clearTimers rows are {ticks, column, row}, with -1 in
     * ticks marking a free row. activeTimers rows are {object index, ticks, limit}.
     */
    void tickTimers() {
        for (int i = 0; i < this.clearTimers.length; ++i) {
            if (this.clearTimers[i][0] != -1) {
                // A scheduled cell is cleared on the 17th tick after scheduleClear: the count runs
                // from 0 to 16, and one more tick fires it.
                if (this.clearTimers[i][0] < 16) {
                    ++this.clearTimers[i][0];
                }
                else {
                    this.clearTimers[i][0] = -1;
                    this.board[this.clearTimers[i][2]][this.clearTimers[i][1]] = 0;
                }
            }
        }
        // Ticks start at 1 and the timer fires on the call that finds them equal to the limit:
        // with limit 6, five calls count 2 to 6 and the sixth fires.
        for (int i = 0; i < this.activeTimers.length; ++i) {
            if (this.activeTimers[i][0] != -1) {
                if (this.activeTimers[i][1] < this.activeTimers[i][2]) {
                    ++this.activeTimers[i][1];
                }
                else {
                    final int index = this.activeTimers[i][0];
                    switch (this.objects[index][0]) {
                        // Types 0 and 1 return to frame 0 when their short timer ends.
                        case 0: 
                        case 1: {
                            this.objects[index][2] = 0;
                            break;
                        }
                        // Type 2 is removed and touches all eight neighbours; touchCell activates
                        // objects there, so a neighbouring type 2 starts its own 24-tick timer and
                        // the effect chains outward.
                        case 2: {
                            this.objects[index][0] = -1;
                            this.touchCell(this.objects[index][3] - 1, this.objects[index][4]);
                            this.touchCell(this.objects[index][3] + 1, this.objects[index][4]);
                            this.touchCell(this.objects[index][3], this.objects[index][4] - 1);
                            this.touchCell(this.objects[index][3], this.objects[index][4] + 1);
                            this.touchCell(this.objects[index][3] - 1, this.objects[index][4] - 1);
                            this.touchCell(this.objects[index][3] + 1, this.objects[index][4] - 1);
                            this.touchCell(this.objects[index][3] + 1, this.objects[index][4] + 1);
                            this.touchCell(this.objects[index][3] - 1, this.objects[index][4] + 1);
                            break;
                        }
                        // Type 8 is removed when its 16-tick timer ends.
                        case 8: {
                            this.objects[index][0] = -1;
                            break;
                        }
                    }
                    // The row is freed whatever the object type.
                    this.activeTimers[i][0] = -1;
                }
            }
        }
    }
    void activateAt(final int column, final int row) {
        for (int i = 0; i < this.objects.length; ++i) {
            // Every object on the cell is affected, not just the first: type 2 starts its timer as
            // in interact, other types below 11 are removed, and types 11 and above stay.
            if (this.objects[i][0] != -1 && this.objects[i][3] == column && this.objects[i][4] == row) {
                if (this.objects[i][0] == 2) {
                    this.objects[i][2] = 1;
                    this.timers[0] = 0;
                    this.startTimer(i, 24);
                }
                else if (this.objects[i][0] < 11) {
                    this.objects[i][0] = -1;
                }
            }
        }
    }
    void touchCell(final int column, final int row) {
        this.activateAt(column, row);
        // Tile values -1 (off the board or no board), 0, 2, 4 and 6 survive; any other value sets
        // the whole cell int to 0, which wipes its other layers too.
        switch (this.getCellBits(column, row, 0)) {
            case -1:
            case 0:
            case 2:
            case 4:
            case 6: {
                break;
            }
            default: {
                this.board[row][column] = 0;
            }
        }
    }
    /**
     * Row layout: [0] type (-1 free), [1] source (1 = placed from the inventory, the only kind
     * pickUpOrDrop lifts), [2] frame, [3] column, [4] row. Without flag, the first free row below
     * the last is used, and the object is dropped when all 99 are taken. With held, the last row,
     * which holds the object carried by the cursor, is overwritten.
     */
    void addObject(final int type, final int source, final int frame, final int column, final int row, final boolean held) {
        if (!held) {
            for (int i = 0; i < this.objects.length - 1; ++i) {
                if (this.objects[i][0] == -1) {
                    this.objects[i][0] = (short) type;
                    this.objects[i][1] = (short) source;
                    this.objects[i][2] = (short) frame;
                    this.objects[i][3] = (short) column;
                    this.objects[i][4] = (short) row;
                    return;
                }
            }
        }
        else {
            final int last = this.objects.length - 1;
            this.objects[last][0] = (short) type;
            this.objects[last][1] = (short) source;
            this.objects[last][2] = (short) frame;
            this.objects[last][3] = (short) column;
            this.objects[last][4] = (short) row;
        }
    }
    void loadObjects() {
        // Counts teleport cells found so far; tileSlots has room for four.
        int slot = 0;
        for (int row = 0; row < this.board.length; ++row) {
            for (int col = 0; col < this.board[row].length; ++col) {
                // Object layer values are type plus one, so 0 means none. Value 17 adds type 16
                // and records its cell in exitAndStart[0..1], value 12 adds type 11 as the start,
                // and values 13-16 become teleport pair ids 0-3.
                final int type = this.board[row][col] >> this.tileConfig[2] & this.bitMasks[1];
                if (type > 0) {
                    this.addObject(type - 1, 0, 0, col, row, false);
                    if (type - 1 == 16 || type - 1 == 18) {
                        this.exitAndStart[0] = col;
                        this.exitAndStart[1] = row;
                    }
                    if (type - 1 == 11) {
                        this.exitAndStart[2] = col;
                        this.exitAndStart[3] = row;
                    }
                    if (type - 1 > 11 && type - 1 < 16) {
                        this.tileSlots[slot][0] = col;
                        this.tileSlots[slot][1] = row;
                        this.tileSlots[slot][2] = type - 1 - 12;
                        ++slot;
                    }
                }
            }
        }
        // The snapshot taken here is what loadLevel restores.
        this.saveObjects();
    }
    
    
    /**
     * The exit opens only when no type-10 object (cheese) remains, and interact removes those on
     * contact.
     */
    boolean allowsExit() {
    	// The scan covers all 100 rows, the held row included.
    	for (int k = 0; k < objects.length; k++) {
			if(objects[k][0] == 10)
				return false;
			
		}
    	return true;
	}
    
    
    boolean tryExit(final int column, final int row) {
    	// Only the recorded cell with no type-10 object left succeeds; the first type-16 object is
    	// then set to frame 1, which copySavedToObjects resets to 0.
    	if (column == this.exitAndStart[0] && this.exitAndStart[1] == row && allowsExit()) {
            for (int i = 0; i < this.objects.length; ++i) {
                if (this.objects[i][0] == 16) {
                    this.objects[i][2] = 1;
                    break;
                }
            }
            return true;
        }
        return false;
    }
    void teleportAt(final int column, final int row) {
        for (int i = 0; i < this.tileSlots.length; ++i) {
            if (this.tileSlots[i][0] == column && this.tileSlots[i][1] == row) {
                // Pair ids 0 and 1, and 2 and 3, point at each other: a hero on the id-2 cell
                // moves to the id-3 cell, and with no partner recorded the hero stays put.
                int target = this.tileSlots[i][2];
                switch (target) {
                    case 0: {
                        target = 1;
                        break;
                    }
                    case 1: {
                        target = 0;
                        break;
                    }
                    case 2: {
                        target = 3;
                        break;
                    }
                    case 3: {
                        target = 2;
                        break;
                    }
                }
                int j = 0;
                while (j < this.tileSlots.length) {
                    if (this.tileSlots[j][0] != -1 && this.tileSlots[j][2] == target) {
                        // Places the hero in tile coordinates and screen position, recentres the
                        // camera on it and zeroes hero.state[14].
                        this.hero.state[0] = (byte) this.tileSlots[j][0];
                        this.hero.state[1] = (byte) this.tileSlots[j][1];
                        this.tileToScreen(this.tileSlots[j][0], this.tileSlots[j][1], this.hero.position);
                        this.centerCamera(this.tileSlots[j][0], this.tileSlots[j][1], true, true);
                        this.hero.state[14] = 0;
                        break;
                    }
                    else {
                        ++j;
                    }
                }
            }
        }
    }
    /**
     * Each entry is one int: bits 28-31 the trigger, bit 27 chooses altKey over key for the match,
     * bits 24-26 the condition (0 matches any value), bits 20-23 the opcode, and the lower bits
     * its operands. Matching entries run in array order. Key 7, which cellState returns for a
     * level without flags, suppresses the whole script. Returns true once a trigger-4 entry has
     * run.
     */
    boolean runScript(final int[] script, final int trigger, final int key, final int altKey, final String[] texts, final Walker walker) {
        boolean doJump = false;
        if (script != null && key != 7) {
            for (int i = 0; i < script.length; ++i) {
                if ((script[i] >> 28 & 0xF) == trigger) {
                    final int condition = script[i] >> 24 & 0x7;
                    if (condition == 0 || (((script[i] >> 27 & 0x1) != 0) ? (condition == altKey) : (condition == key))) {
                        // Trigger 4 first idles the hero and clears input, and the call then
                        // returns true.
                        if (trigger == 4) {
                            this.hero.setMode(this.hero.state[9], Walker.MODE_IDLE);
                            this.resources.resetInput();
                            doJump = true;
                        }
                        switch (script[i] >> 20 & 0xF) {
                            case 0: {
                                // Text index is bits 10-17. A line starting with '@' is shown with
                                // the walker's last frame and '^' with the hero's, the prefix
                                // stripped; every line needs at least one character, since
                                // charAt(0) is read.
                                final String[] lines = this.resources.splitLines(texts[script[i] >> 10 & 0xFF]);
                                for (int j = 0; j < lines.length; ++j) {
                                    int[] frame = null;
                                    final char first = lines[j].charAt(0);
                                    if (first == '@' && walker != null) {
                                        frame = walker.getLastFrame();
                                        lines[j] = lines[j].substring(1);
                                    }
                                    else if (first == '^') {
                                        frame = this.hero.getLastFrame();
                                        lines[j] = lines[j].substring(1);
                                    }
                                    this.resources.showMessage(lines[j], frame);
                                }
                                break;
                            }
                            case 1: {
                                // Operands: entry bits 7-11, column bits 2-6 and hero mode bits
                                // 0-1.
                                final int entry = script[i] >> 7 & 0x1F;
                                final int column = script[i] >> 2 & 0x1F;
                                final int mode = script[i] & 0x3;
                                final int previousLevel = MazeGame.level;
                                // Trigger 3 runs on the old level's scripts and sprites before the
                                // switch.
                                this.runTrigger(3, true);
                                this.notifySprites(3, 0);
                                this.inTransition = true;
                                // Loads the level id read before the trigger-3 scripts ran. The
                                // hero then starts on the type-11 object (exitAndStart[2..3])
                                // with the cursor one column to its right.
                                this.loadLevelData(previousLevel, entry, column, mode);
                                final int startX = this.exitAndStart[2];
                                final int startY = this.exitAndStart[3];
                                this.spawnX = startX;
                                this.spawnY = startY;
                                this.cursorX = startX + 1;
                                this.cursorY = startY;
                                this.centerCamera(startX, startY, true, true);
                                this.sortedSprites.removeAllElements();
                                this.insertSorted(this.hero);
                                // Returning here skips the remaining entries of this script, which
                                // belong to the level just left.
                                this.redrawFlags = 127;
                                return true;
                            }
                            case 2: {
                                // The low 20 bits are a countdown in updates: on a walker it goes
                                // to position[2], otherwise into counter slot 5 for the level
                                // table or slot 4 for any other script. update lowers those and
                                // fires trigger 8 at zero.
                                final int value = script[i] & 0xFFFFF;
                                if (walker != null) {
                                    walker.position[2] = (short) value;
                                    break;
                                }
                                if (script == this.eventTables[0]) {
                                    this.packedCounter(5, value, true);
                                    break;
                                }
                                this.packedCounter(4, value, true);
                                break;
                            }
                            case 3: {
                                // The level field stores id plus one, so 0 means the loaded level;
                                // bits 4-11 select the flag slot and bits 0-3 the value. Walkers
                                // on the loaded level bound to that slot through state[8] are told
                                // through onEnter.
                                final int levelId = (script[i] >> 12 & 0xFF) - 1;
                                final int slot = script[i] >> 4 & 0xFF;
                                final int value = script[i] & 0xF;
                                this.cellState(levelId, slot, value, true);
                                if (levelId < 0 || levelId == this.packedCounter(2, 0, false)) {
                                    for (int j = 0; j < this.sprites.size(); ++j) {
                                        final Walker other = (Walker) this.sprites.elementAt(j);
                                        if (other.state[8] == slot) {
                                            other.onEnter(value);
                                        }
                                    }
                                    break;
                                }
                                break;
                            }
                            case 4: {
                                // The low 8 bits select the hero frame.
                                this.hero.setFrame(script[i] & 0xFF);
                                break;
                            }
                            case 5: {
                                if (walker != null) {
                                    // Bits 12-19 and bits 8-15 less 25 feed setTimer, so a stored
                                    // 25 means 0, and bits 0-2 give the mode; with no walker
                                    // nothing happens.
                                    walker.setTimer(script[i] >> 12 & 0xFF, (script[i] >> 8 & 0xFF) - 25, this.hero.state[5]);
                                    walker.setMode(script[i] & 0x7, Walker.MODE_IDLE);
                                    break;
                                }
                                break;
                            }
                            case 6: {
                                final int itemId = script[i] >> 10 & 0x3FF;
                                // Amount is stored with a bias of 500: stored 503 passes 3, stored
                                // 497 passes -3.
                                final int amount = (script[i] & 0x3FF) - 500;
                                this.hero.isValid(itemId, amount, true);
                                break;
                            }
                            case 7: {
                                // Bits 14-19 and the low 10 bits are passed to hero.scroll.
                                final int first = script[i] >> 14 & 0x3F;
                                final int second = script[i] & 0x3FF;
                                this.hero.scroll(first, second);
                                break;
                            }
                            case 8: {
                                // levelId is in bits 10-17, slot in bits 0-4 and value in bits
                                // 5-9. A value of 0 leaves the flag unchanged, but walkers on the
                                // loaded level still get state[7] reset.
                                final int loadedLevel = this.packedCounter(2, 0, false);
                                final int levelId = script[i] >> 10 & 0xFF;
                                final int slot = script[i] & 0x1F;
                                final int value = script[i] >> 5 & 0x1F;
                                if (this.visitedFlags[levelId] != null) {
                                    if (value > 0) {
                                        this.visitedFlags[levelId][slot] = (byte) value;
                                    }
                                    if (levelId == loadedLevel) {
                                        for (int j = 0; j < this.sprites.size(); ++j) {
                                            final Walker other = (Walker) this.sprites.elementAt(j);
                                            if (other.state[8] == slot) {
                                                other.state[7] = -1;
                                            }
                                        }
                                        break;
                                    }
                                    break;
                                }
                                break;
                            }
                            case 9: {
                                this.hasRoom(script[i] & 0xFF);
                                break;
                            }
                            case 10: {
                                // Flag index is bits 1-10 and the value bit 0; index 70, for
                                // example, clears and then sets bit 6 of eventFlags[2].
                                final int flagIndex = script[i] >> 1 & 0x3FF;
                                final int flagValue = script[i] & 0x1;
                                final int wordIndex = flagIndex / 32;
                                final int bitIndex = flagIndex % 32;
                                this.eventFlags[wordIndex] &= ~(1 << bitIndex);
                                this.eventFlags[wordIndex] |= flagValue << bitIndex;
                                break;
                            }
                            case 11: {
                                // Text bits 14-19, item bits 8-13, amount bits 0-7. A yes runs
                                // this script's trigger-9 entries; a no runs trigger 10, and a
                                // failed item check skips the dialog and goes straight to trigger
                                // 10.
                                final int textIndex = script[i] >> 14 & 0x3F;
                                final int itemId = script[i] >> 8 & 0x3F;
                                final int amount = script[i] & 0xFF;
                                if ((amount <= 0 || this.hero.isValid(itemId, -amount, false)) && this.resources.showConfirm(texts[textIndex])) {
                                    this.runScript(script, 9, key, altKey, texts, walker);
                                }
                                else {
                                    this.runScript(script, 10, key, altKey, texts, walker);
                                }
                                break;
                            }
                            case 12: {
                                final int textIndex = script[i] >> 14 & 0x3F;
                                final int itemId = script[i] >> 8 & 0x3F;
                                final int amount = script[i] & 0xFF;
                                if (amount <= 0 || this.hero.isValid(itemId, amount, false)) {
                                    // The text's first line is the title and the rest the options.
                                    // A chosen index runs trigger-11 entries whose condition
                                    // equals it, and condition-0 entries run for every choice; a
                                    // negative choice, a single-line text or a failed item check
                                    // runs nothing.
                                    final String[] options = this.resources.splitLines(texts[textIndex]);
                                    if (options.length > 1) {
                                        final String title = options[0];
                                        final String[] choices = new String[options.length - 1];
                                        for (int j = 0; j < choices.length; ++j) {
                                            choices[j] = options[j + 1];
                                        }
                                        final int choice = this.resources.showChoice(title, choices);
                                        if (choice >= 0) {
                                            this.runScript(script, 11, choice, choice, texts, walker);
                                        }
                                        break;
                                    }
                                    break;
                                }
                                break;
                            }
                            case 13: {
                                // Fields: column in bits 10-15, row in bits 4-9.
                                final byte column = (byte) (script[i] >> 10 & 0x3F);
                                final byte row = (byte) (script[i] >> 4 & 0x3F);
                                this.hero.state[0] = column;
                                this.hero.state[1] = row;
                                // The hero's screen position follows the new cell, but the camera
                                // is not moved.
                                this.tileToScreen(column, row, this.hero.position);
                                break;
                            }
                            case 14: {
                                // Column bits 15-19, row bits 10-14, layer bits 7-9 and value bits
                                // 0-6; setCellBits rejects layers above 4 and cells off the board.
                                this.setCellBits(script[i] >> 15 & 0x1F, script[i] >> 10 & 0x1F, script[i] >> 7 & 0x7, script[i] & 0x7F);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }
        return doJump;
    }
    private boolean loadLevelData(final int levelId, final int placeHero, final int unused, final int heroMode) {
        // On failure the formatted strings[9] names the level id and levelOver stops the game.
        if (!this.resources.loadLevel(levelId, this, true)) {
            String[] args = {"" + levelId };
            this.resources.showMessage(this.resources.formatMessage(this.resources.strings[9], args), null);
            this.levelOver = true;
            return false;
        }
        this.loadObjects();
        // Tile size follows the layout type: with tileConfig[10] = 44, type 2 gives 44 * 24 / 44 =
        // 24. Type 5 uses tileConfig[10] for both sides, and unlisted types take width and height
        // from [10] and [11].
        switch (this.tileConfig[0]) {
            case 2: {
                this.tileSize[0] = (this.tileSize[1] = (byte) (this.tileConfig[10] * 24 / 44));
                break;
            }
            case 3: {
                this.tileSize[0] = (this.tileSize[1] = (byte) (this.tileConfig[10] * 24 / 42));
                break;
            }
            case 4: {
                this.tileSize[0] = (this.tileSize[1] = (byte) (this.tileConfig[10] * 24 / 33));
                break;
            }
            case 5: {
                this.tileSize[0] = (this.tileSize[1] = this.tileConfig[10]);
                break;
            }
            default: {
                this.tileSize[0] = this.tileConfig[10];
                this.tileSize[1] = this.tileConfig[11];
                break;
            }
        }
        // Records the loaded level in counter slot 2 and zeroes timers[2], which drops any pending
        // slot-4 or slot-5 countdown.
        this.packedCounter(2, levelId, true);
        this.timers[2] = 0;
        // An empty spriteIds[1] leaves the hero untouched.
        if (this.spriteIds[1].length > 0) {
            final byte animId = this.spriteIds[1][0];
            // A value of 0 or more puts the hero on exitAndStart[2..3] in the given mode. A
            // negative value only swaps the hero's animation.
            if (placeHero >= 0) {
                this.hero.reset(this.exitAndStart[2], this.exitAndStart[3],this.resources.animationFrames[animId], this.resources.animationConfigs[animId], 0, null);
                this.hero.setMode(heroMode, Walker.MODE_IDLE);
            }
            else {
                this.hero.frames = this.resources.animationFrames[animId];
                this.hero.config = this.resources.animationConfigs[animId];
            }
        }
        this.sprites.removeAllElements();
        // First entry creates the level's flag row with every entry 1 and sets mode 2, so update
        // runs trigger 0 and then trigger 1; later entries set mode 1, which runs only trigger 1.
        if (this.visitedFlags[levelId] == null) {
            this.visitedFlags[levelId] = new byte[this.eventTables.length + 1];
            for (int i = 0; i < this.visitedFlags[levelId].length; ++i) {
                this.visitedFlags[levelId][i] = 1;
            }
            this.packedCounter(0, 2, true);
        }
        else {
            this.packedCounter(0, 1, true);
        }
        // One walker per cell that has a sprite type or a behaviour; a behaviour-only cell gets a
        // walker with null frames and config 0, which findCollider handles apart when solidOnly is
        // set.
        for (int row = 0; row < this.board.length; ++row) {
            for (int col = 0; col < this.board[row].length; ++col) {
                final int spriteType = this.board[row][col] >> this.tileConfig[3] & this.bitMasks[2];
                final int behaviour = this.board[row][col] >> this.tileConfig[4] & this.bitMasks[3];
                if (spriteType > 0 || behaviour > 0) {
                    final Walker walker = new Walker(this, 0, 0);
                    int config = 0;
                    int[][] frames = null;
                    if (spriteType > 0) {
                        final byte animId = this.spriteIds[1][spriteType - 1];
                        config = this.resources.animationConfigs[animId];
                        frames = this.resources.animationFrames[animId];
                    }
                    walker.reset(col, row, frames, config, behaviour, this.visitedFlags[levelId]);
                    this.sprites.addElement(walker);
                }
            }
        }
        return true;
    }
    int interact(final int column, final int row) {
        int result = 0;
        // Only the first object on the cell counts, and the held row is excluded. Results per
        // type: 0 gives 5, 1 gives 6, 2 gives 7, 3 gives 8, 4 gives 3, 5 gives 4, 6 gives 9, 7
        // gives 1, 8 gives 2, type 10 is removed and gives 11, and every other case gives 0.
        for (int i = 0; i < this.objects.length - 1; ++i) {
            if (this.objects[i][0] != -1 && this.objects[i][3] == column && this.objects[i][4] == row) {
                switch (this.objects[i][0]) {
                    case 0: {
                        result = 5;
                        this.objects[i][2] = 1;
                        // After 6 ticks tickTimers puts the frame back to 0.
                        this.startTimer(i, 6);
                        break;
                    }
                    case 1: {
                        result = 6;
                        this.objects[i][2] = 1;
                        this.startTimer(i, 6);
                        break;
                    }
                    case 2: {
                        result = 7;
                        this.objects[i][2] = 1;
                        // Resets the shared update counter timers[0], which also drives every
                        // drawn animation.
                        this.timers[0] = 0;
                        this.startTimer(i, 24);
                        break;
                    }
                    case 3: {
                        result = 8;
                        break;
                    }
                    case 4: {
                        result = 3;
                        break;
                    }
                    case 5: {
                        result = 4;
                        break;
                    }
                    case 6: {
                        result = 9;
                        this.startTimer(i, 24);
                        break;
                    }
                    case 7: {
                        result = 1;
                        break;
                    }
                    case 8: {
                        result = 2;
                        this.startTimer(i, 16);
                        break;
                    }
                    case 9: {
                        result = 0;
                        break;
                    }
                    case 10: {
                        this.objects[i][0] = -1;
                        result = 11;
                        break;
                    }
                }
                break;
            }
        }
        return result;
    }
    int classifyCell(final int column, final int row) {
        if (this.board == null) {
            return -1;
        }
        // Reads the tile layer: 0 is open ground resolved by interact, non-zero values map to
        // fixed codes, and an off-board cell reads -1 and lands in the default 12.
        final int cell = this.getCellBits(column, row, 0);
        switch (cell) {
            case 0: {
                return this.interact(column, row);
            }
            case 1:
            case 2: {
                return 1;
            }
            case 3: {
                // Tile 3 returns 2 and schedules the cell to be cleared 17 ticks later.
                this.scheduleClear(column, row);
                return 2;
            }
            case 4:
            case 5: {
                return 3;
            }
            case 6:
            case 7: {
                return 4;
            }
            default: {
                return 12;
            }
        }
    }
    
    /**
     * Tests a box of the given half extents around screen point (x, y) against the map edge, the
     * hero, other walkers, board objects and tile masks. Returns walker itself when blocked by the
     * edge, an object or a tile, the hero or another walker on contact, and null when free. The
     * point is first mapped into unclamped grid space, so the box and the cell rectangles share
     * units with tileSize.
     */
    Walker findCollider(final int x, final int y, final int halfWidth, final int halfHeight, final Walker walker, final boolean solidOnly) {
        // tile is viewport[0..1]; px and py copy it before later calls can overwrite it.
        final short[] tile = this.screenToTile(x, y, null, false);
        final short px = tile[0];
        final short py = tile[1];
        final int tileX = tile[0] / this.tileSize[0];
        final int tileY = tile[1] / this.tileSize[1];
        final short[] box = { (short) (tile[0] - halfWidth), (short) (tile[1] - halfHeight), (short) (tile[0] + halfWidth), (short) (tile[1] + halfHeight) };
        // A box reaching past the map edge counts as blocked.
        if (box[0] < 0 || box[1] < 0 || box[2] >= this.viewport[10] * this.tileSize[0] || box[3] >= this.viewport[11] * this.tileSize[1]) {
            return walker;
        }
        if (walker != this.hero && this.hero.hitTest(box, tileX, tileY)) {
            return this.hero;
        }
        for (int i = 0; i < this.sprites.size(); ++i) {
            final Walker other = (Walker) this.sprites.elementAt(i);
            if (other != walker && other.hitTest(box, tileX, tileY)) {
                // Without solidOnly any overlap counts; with it, a frameless walker counts only
                // when update(4, 0) returns true.
                if (!solidOnly || other.frames != null) {
                    return other;
                }
                if (other.update(4, 0)) {
                    return other;
                }
            }
        }
        final byte halfW = (byte) (this.tileSize[0] >> 1);
        final byte halfH = (byte) (this.tileSize[1] >> 1);
        // dx and dy tell which half of its tile the point is in, choosing the 2x2 block of cells
        // to test. With 24-pixel tiles and px 30, tileX is 1, the centre 36 and dx -6, so columns
        // 0 and 1 are tested.
        final int dx = px - (tileX * this.tileSize[0] + halfW);
        final int dy = py - (tileY * this.tileSize[1] + halfH);
        int offsetCol = -1;
        int offsetRow = -1;
        int left = (tileX - 1) * this.tileSize[0];
        int top = (tileY - 1) * this.tileSize[1];
        if (dx > 0) {
            ++offsetCol;
            left += this.tileSize[0];
        }
        if (dy > 0) {
            ++offsetRow;
            top += this.tileSize[1];
        }

        final byte[][] corners = {{ 0, 0 },{ halfW, 0 },{ halfW, halfH },{ 0, halfH }};
        for (int r = 0; r < 2; ++r) {
            for (int c = 0; c < 2; ++c) {
                final int cx = tileX + offsetCol + c;
                if (cx >= 0 && cx < this.viewport[10]) {
                    final int cy = tileY + offsetRow + r;
                    if (cy >= 0 && cy < this.viewport[11]) {
                        final int obj = this.board[cy][cx] >> this.tileConfig[2] & this.bitMasks[1];
                        if (obj > 0) {
                            final byte spriteId = this.spriteIds[0][obj - 1];
                            final int info = this.resources.animationConfigs[spriteId];
                            // A config with zero in bits 4-9 blocks the full cell; otherwise bits
                            // 16-23 and 24-31 give the half width and height of a box around the
                            // cell centre.
                            if ((info >> 4 & 0x3F) == 0) {
                                final short[] objRect = { (short) (left + c * this.tileSize[0]), (short) top, 0, 0 };
                                objRect[2] = (short) (objRect[0] + this.tileSize[0]);
                                objRect[3] = (short) (objRect[1] + this.tileSize[1]);
                                if (GameCanvas.intersectRects(box, objRect)) {
                                    return walker;
                                }
                            }
                            else {
                                final int radiusX = info >> 16 & 0xFF;
                                final int radiusY = info >> 24 & 0xFF;
                                final int centerX = left + (this.tileSize[0] >> 1) + c * this.tileSize[0];
                                final int centerY = top + (this.tileSize[1] >> 1);
                                if (GameCanvas.intersectRects(box, new short[]{(short) (centerX - radiusX), (short) (centerY - radiusY), (short) (centerX + radiusX), (short) (centerY + radiusY)})) {
                                    return walker;
                                }
                            }
                        }
                        final short[] cellRect = { (short) (left + c * this.tileSize[0]), (short) top, 0, 0 };
                        cellRect[2] = (short) (cellRect[0] + this.tileSize[0]);
                        cellRect[3] = (short) (cellRect[1] + this.tileSize[1]);
                        if (GameCanvas.intersectRects(box, cellRect)) {
                            final int tileIndex = (this.board[cy][cx] >> this.tileConfig[1] & this.bitMasks[0]) * 2;
                            // A cell with tile value 0 blocks.
                            if (tileIndex < 2) {
                                return walker;
                            }
                            // second entry of a tile pair: one blocking bit per quarter, 15 blocks the whole cell
                            if (this.tileImages[tileIndex - 1] == 15) {
                                return walker;
                            }
                            if (this.tileImages[tileIndex - 1] != 0) {
                                for (int q = 0; q < 4; ++q) {
                                    if ((this.tileImages[tileIndex - 1] >> q & 1) != 0) {
                                        // Each set quarter bit blocks that quarter shrunk by 2
                                        // pixels on each side; with 24-pixel tiles, quarter 1
                                        // covers x 14 to 22 and y 2 to 10 within the cell.
                                        final short[] part = { (short) (left + c * this.tileSize[0] + corners[q][0] + 2), (short) (top + corners[q][1] + 2), 0, 0 };
                                        part[2] = (short) (part[0] + halfW - 4);
                                        part[3] = (short) (part[1] + halfH - 4);
                                        if (GameCanvas.intersectRects(box, part)) {
                                            return walker;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Moves to the second row of the 2x2 block.
            top += this.tileSize[1];
        }
        return null;
    }
    boolean setCellBits(final int column, final int row, final int layer, final int value) {
        if (layer < 0 || layer > 4) {
            return false;
        }
        final int mask = this.bitMasks[layer];
        if (mask == 0) {
            return false;
        }
        final byte shift = this.tileConfig[layer + 1];
        if (column < 0 || row < 0 || row >= this.board.length || column >= this.board[row].length) {
            return false;
        }
        // The value is masked to the layer width before the layer is replaced: with mask 7 and
        // shift 4, value 13 stores 5 << 4.
        final int bits = value & mask;
        this.board[row][column] &= ~(mask << shift);
        this.board[row][column] |= bits << shift;
        return true;
    }
    private void drawBoard(final Graphics g) {
        if (this.board == null) {
            return;
        }
        // Starts at the rightmost visible column of the first visible row and walks columns right
        // to left, stepping x by -tileConfig[6] and y by +tileConfig[7], which matches
        // tileToScreen for column - 1; each row then steps by tileConfig[9] and tileConfig[8].
        this.tileToScreen(this.viewport[4] - 1, this.viewport[3], this.viewport);
        int rowX = this.viewport[0] + this.viewport[6];
        int rowY = this.viewport[1] + this.viewport[7];
        final int halfW = this.tileConfig[10] >> 1;
        final int halfH = this.tileConfig[11] >> 1;
        for (int row = this.viewport[3]; row < this.viewport[5]; ++row) {
            int x = rowX;
            int y = rowY;
            // Layout 5 shifts even rows half a tile to the right.
            if (this.tileConfig[0] == 5 && row % 2 == 0) {
                x += this.tileConfig[10] >> 1;
            }
            for (int col = this.viewport[4] - 1; col >= this.viewport[2]; --col) {
                // Layouts below 2 are already limited to the visible range by centerCamera; other
                // layouts walk the whole map and skip tiles wholly outside the clip here.
                if (this.tileConfig[0] < 2 || (x + halfW > this.clipRect[0] && y + halfH > this.clipRect[1] && x - halfW < this.clipRect[2] && y - halfH < this.clipRect[3])) {
                    final int tile = (this.board[row][col] >> this.tileConfig[1] & this.bitMasks[0]) * 2;
                    // Tile value v draws tileImages[2v - 2]; values past the table are skipped.
                    if (tile > 0 && tile <= this.tileImages.length) {
                        this.resources.drawSprite(g, this.tileImages[tile - 2], x, y, this.clipRect, 0);
                    }
                }
                x -= this.tileConfig[6];
                y += this.tileConfig[7];
            }
            rowX += this.tileConfig[9];
            rowY += this.tileConfig[8];
        }
    }
    void drawObjects(final Graphics g) {
        for (int i = 0; i < this.objects.length; ++i) {
            if (this.objects[i][0] != -1) {
                final short type = this.objects[i][0];
                final short frame = this.objects[i][2];
                // pos is viewport[0..1], and the camera offset is added in place before drawing.
                final short[] pos = this.tileToScreen(this.objects[i][3], this.objects[i][4], null);
                pos[0] += this.viewport[6];
                pos[1] += this.viewport[7];
                // The object's frame picks which animation of its type's sprite is drawn.
                this.resources.drawSpriteGroup(g, this.resources.animationFrames[this.spriteIds[0][type]][frame], pos[0], pos[1], this.timers[0], -1, this.clipRect);
            }
        }
        // Walkers follow in ascending getDistance order from insertSorted, so higher values are
        // drawn over lower ones.
        for (int i = 0; i < this.sortedSprites.size(); ++i) {
            ((Walker) this.sortedSprites.elementAt(i)).draw(g, this.clipRect);
        }
    }
    int getCellBits(final int column, final int row, final int layer) {
        if (this.board == null) {
            return -1;
        }
        if (layer < 0 || layer > 4) {
            return 0;
        }
        final int mask = this.bitMasks[layer];
        if (mask == 0) {
            return 0;
        }
        final byte shift = this.tileConfig[layer + 1];
        // Off the board the result is -1, which classifyCell sends to its default case and
        // touchCell leaves alone.
        if (column < 0 || row < 0 || row >= this.board.length || column >= this.board[row].length) {
            return -1;
        }
        return this.board[row][column] >> shift & mask;
    }
    /**
     * Offsets (x, y) by distance steps along Walker.directionOffsets[direction], projected through the
     * tile steps and divided by tileConfig[11], which must be non-zero. Direction 6 adds half the
     * distance along the hero's facing. The result is written into viewport[0..1].
     */
    short[] screenPosFor(int x, final int y, final int distance, final int direction) {
        final int dx = distance * Walker.directionOffsets[direction][0];
        final int dy = distance * Walker.directionOffsets[direction][1];
        final int shiftX = dx * this.tileConfig[6] / this.tileConfig[11] + dy * this.tileConfig[9] / this.tileConfig[11];
        final int shiftY = dy * this.tileConfig[8] / this.tileConfig[11] + -dx * this.tileConfig[7] / this.tileConfig[11];
        if (direction == 6) {
            final int heroDirection = this.hero.getHeading();
            // For direction 6 only x moves, by the column offset of the hero's heading.
            x += distance / 2 * Walker.directionOffsets[heroDirection][0];
        }
        this.viewport[0] = (short) (x + shiftX);
        this.viewport[1] = (short) (y + shiftY);
        return this.viewport;
    }
    short[] tileToScreen(final int column, final int row, final short[] out) {
        short[] result = out;
        // Without out the result lands in viewport[0..1] and is overwritten by the next conversion
        // that also omits it.
        if (result == null) {
            result = this.viewport;
        }
        // x grows by tileConfig[6] per column and [9] per row; y grows by [8] per row and by [7]
        // per column counted from the right edge. The half-tile offsets give the tile centre: in a
        // square 24-pixel layout ([6] = [8] = 24, [7] = [9] = 0), column 3, row 2 maps to 84, 60.
        result[0] = (short) (this.tileConfig[6] * column + this.tileConfig[9] * row);
        result[1] = (short) (this.tileConfig[8] * row + this.tileConfig[7] * (this.viewport[10] - column - 1));
        if (this.tileConfig[0] == 5) {
            result[0] += (short) (this.tileConfig[10] >> 1);
        }
        result[0] += (short) (this.tileConfig[10] >> 1);
        result[1] += (short) (this.tileConfig[11] >> 1);
        return result;
    }
    short[] screenToTile(final int x, final int y, final short[] out, final boolean clamp) {
        short[] result = out;
        if (result == null) {
            result = this.viewport;
        }
        // Inverts the step part of tileToScreen by solving the two linear equations, with divisor
        // tileConfig[7]*[9] + [6]*[8]. In the square 24-pixel layout, x 100, y 50 gives column 4,
        // row 2 when clamping; unclamped, the numerator is scaled by tileSize and the result is
        // the point in grid pixels, here 100 and 50.
        int rowValue = this.tileConfig[7] * x + this.tileConfig[6] * y - this.viewport[10] * this.tileConfig[7] * this.tileConfig[6];
        if (!clamp) {
            rowValue *= this.tileSize[1];
        }
        // With clamp, a negative numerator gives -1 rather than a division rounded toward zero
        // that would read as row 0.
        if (rowValue >= 0 || !clamp) {
            result[1] = (short) (rowValue / (this.tileConfig[7] * this.tileConfig[9] + this.tileConfig[6] * this.tileConfig[8]));
        }
        else {
            result[1] = -1;
        }
        int adjustedX = x;
        if (this.tileConfig[0] == 5) {
            adjustedX -= this.tileConfig[10] >> 1;
        }
        int colValue = this.tileConfig[8] * adjustedX - this.tileConfig[9] * y + this.tileConfig[9] * this.tileConfig[7] * this.viewport[10];
        if (!clamp) {
            colValue *= this.tileSize[0];
        }
        if (colValue >= 0 || !clamp) {
            result[0] = (short) (colValue / (this.tileConfig[6] * this.tileConfig[8] + this.tileConfig[9] * this.tileConfig[7]));
        }
        else {
            result[0] = -1;
        }
        return result;
    }
    boolean centerCamera(final int x, final int y, final boolean fromTile, final boolean forced) {
        int targetX = x;
        int targetY = y;
        if (fromTile) {
            this.tileToScreen(x, y, this.viewport);
            targetX = this.viewport[0];
            targetY = this.viewport[1];
        }
        final short cachedMapX = this.viewport[6];
        final short cachedMapY = this.viewport[7];
        // Offset that puts the target at the clip centre, then clamped so the map leaves no gap:
        // at most clipRect[0], and at least clipRect[2] minus the map width viewport[8]. With a
        // 240-wide clip and target x 60, the raw offset 60 is clamped to 0.
        this.viewport[6] = (short) ((this.clipRect[2] + this.clipRect[0] >> 1) - targetX);
        if (this.viewport[6] > this.clipRect[0]) {
            this.viewport[6] = this.clipRect[0];
        }
        if (this.clipRect[2] - this.viewport[6] > this.viewport[8]) {
            this.viewport[6] = (short) (this.clipRect[2] - this.viewport[8]);
        }
        this.viewport[7] = (short) ((this.clipRect[3] + this.clipRect[1] >> 1) - targetY);
        if (this.viewport[7] > this.clipRect[1]) {
            this.viewport[7] = this.clipRect[1];
        }
        if (this.clipRect[3] - this.viewport[7] > this.viewport[9]) {
            this.viewport[7] = (short) (this.clipRect[3] - this.viewport[9]);
        }
        // Unforced calls return false and skip the range update when the camera did not move.
        if (!forced && cachedMapX == this.viewport[6] && cachedMapY == this.viewport[7]) {
            return false;
        }
        if (this.tileConfig[0] < 2) {
            // Visible columns for layouts 0 and 1: with offset -50, 24-pixel tiles and a 240-wide
            // clip, columns 2 through 12 are drawn, the end index 13 being exclusive.
            this.viewport[2] = (short) ((this.clipRect[0] - this.viewport[6]) / this.tileConfig[10]);
            this.viewport[4] = (short) ((this.clipRect[2] - this.viewport[6] + this.tileConfig[10] - 1) / this.tileConfig[10]);
            this.viewport[3] = (short) ((this.clipRect[1] - this.viewport[7]) / this.tileConfig[11]);
            this.viewport[5] = (short) ((this.clipRect[3] - this.viewport[7] + this.tileConfig[11] - 1) / this.tileConfig[11]);
            if (this.viewport[2] < 0) {
                this.viewport[2] = 0;
            }
            if (this.viewport[3] < 0) {
                this.viewport[3] = 0;
            }
            if (this.viewport[5] > this.viewport[11]) {
                this.viewport[5] = this.viewport[11];
            }
            if (this.viewport[4] > this.viewport[10]) {
                this.viewport[4] = this.viewport[10];
            }
        }
        else {
            this.viewport[2] = (this.viewport[3] = 0);
            this.viewport[4] = this.viewport[10];
            this.viewport[5] = this.viewport[11];
        }
        // Bit 0 of redrawFlags records the camera move.
        this.redrawFlags |= 0x1;
        return true;
    }
    private boolean insertSorted(final Walker sprite) {
        // Walkers outside the clip are left out of the draw list entirely.
        if (!sprite.checkInside(this.clipRect)) {
            return false;
        }
        if (this.sortedSprites.size() == 0) {
            this.sortedSprites.addElement(sprite);
        }
        else {
            // Keeps the list ascending by getDistance for the current layout; a tie with the first
            // element goes before it, other ties go after the matched element.
            final int depth = sprite.getDistance(this.tileConfig[0]);
            int low = 0;
            int high = this.sortedSprites.size() - 1;
            int mid = (low + high) / 2;
            if (depth <= ((Walker) this.sortedSprites.elementAt(low)).getDistance(this.tileConfig[0])) {
                this.sortedSprites.insertElementAt(sprite, low);
            }
            else if (depth >= ((Walker) this.sortedSprites.elementAt(high)).getDistance(this.tileConfig[0])) {
                this.sortedSprites.insertElementAt(sprite, high + 1);
            }
            else {
                // binary search for the insertion point by depth
                while (high - low > 1) {
                    final int midDepth = ((Walker) this.sortedSprites.elementAt(mid)).getDistance(this.tileConfig[0]);
                    if (depth == midDepth) {
                        low = mid;
                        break;
                    }
                    if (depth > midDepth) {
                        low = mid;
                    }
                    else {
                        high = mid;
                    }
                    mid = (low + high) / 2;
                }
                this.sortedSprites.insertElementAt(sprite, low + 1);
            }
        }
        return true;
    }
    private void notifySprites(final int eventType, final int param) {
        // Stops at the first walker whose update returns true, so later walkers miss the event.
        for (int i = 0; i < this.sprites.size(); ++i) {
            if (((Walker) this.sprites.elementAt(i)).update(eventType, param)) {
                break;
            }
        }
    }
    private void runTrigger(final int trigger, final boolean levelScript) {
        // Slot 1 of the packed counters is the match value for global scripts and the alternative
        // value for the level script, whose main key is flag slot 0 of the loaded level (7 when
        // the level has no flags, which blocks the script).
        final int currentLevel = this.packedCounter(1, 0, false);
        if (levelScript) {
            if (this.eventTables != null) {
                runScript(this.eventTables[0], trigger, this.cellState(-1, 0, 0, false), currentLevel, this.textTables[0], null);
            }
        }
        else {
            runScript(this.resources.globalEvents, trigger, currentLevel, currentLevel, this.resources.strings, null);
        }
    }
    
    void onTickNoop(int state){
    	
    }
    

    
    boolean canMoveHere() {
    	// A drop needs a cell whose tile layer is 0 and no placed object; the held row is not
    	// counted.
    	if((board[this.cursorY][this.cursorX] >> (int)this.tileConfig[1] & this.bitMasks[0])*2>0)return false;
    	if(hasObjectAtCursor())return false;
    	return true;
    }
    
    boolean hasObjectAtCursor() {
		for (int i = 0; i < this.objects.length - 1; i++) {
			if(objects[i][0]!=-1 && objects[i][3] == cursorX && objects[i][4] == cursorY)return true;
		}
		return false;
	}
    
    void pickUpOrDrop(boolean write) {
    	if(write==false) {
    		// Lifting: the first object placed from the inventory (source 1) at the cursor moves
    		// into the held row, while board objects (source 0) cannot be lifted.
    		for (int i = 0; i < this.objects.length - 1; i++) {
    			if(objects[i][0]!=-1&&objects[i][1]==1 && objects[i][3] == cursorX && objects[i][4] == cursorY) {
    				
    				addObject(objects[i][0],objects[i][1],objects[i][2],objects[i][3],objects[i][4],true);
    				objects[i][0]=-1;
    				break;
    			}
			}
    		
    	}else if(write==true) {
    		
    		// Dropping: the held object goes into the first free row; if all 99 are taken
    		// addObject stores nothing and the held row is still cleared.
    		addObject(objects[this.lastObjectIndex][0],objects[this.lastObjectIndex][1],objects[this.lastObjectIndex][2],objects[this.lastObjectIndex][3],objects[this.lastObjectIndex][4],false);
    		objects[this.lastObjectIndex][0]=-1;
    	}
    }

    void copySavedToObjects() {
        // All 100 rows are copied, the held row included, so an object held at snapshot time is
        // held again.
        for (int row = 0; row < this.savedObjects.length; ++row) {
            for (int col = 0; col < this.savedObjects[row].length; ++col) {
                this.objects[row][col] = this.savedObjects[row][col];
                if (this.objects[row][0] == 16) {
                    this.objects[row][2] = 0;
                }
            }
        }
    }
    void saveObjects() {
        for (int row = 0; row < this.objects.length; ++row) {
            for (int col = 0; col < this.objects[row].length; ++col) {
                this.savedObjects[row][col] = this.objects[row][col];
            }
        }
    }
    // key codes: negative values for the direction and soft keys, ASCII digits for the keypad
    void handleKey(final int key) {
        // Input is ignored unless the hero is idle or hiding.
        if (this.hero.state[10] != Walker.MODE_IDLE && this.hero.state[10] != Walker.MODE_HIDE) {
            return;
        }
        switch (key) {
            // The right soft key only clears pending input.
            case GameCanvas.KEY_RIGHT_SOFT: {
                this.resources.resetInput();
                break;
            }
            case 49: {
                // Key '1' while idle snapshots the objects for loadLevel and then calls
                // hero.alignToSide.
                if (this.hero.state[10] == Walker.MODE_IDLE) {
                    this.saveObjects();
                    this.hero.alignToSide();
                } 
                this.resources.resetInput();
                break;
            }
            case 51: {
                // Key '3' toggles inventory browsing once the first move hint was shown, and only
                // when nothing is held or browsing is already on; entering it explains the
                // selected kind if any are left.
                if (this.hintShown[0] && (this.inSelect || this.objects[this.lastObjectIndex][0] == -1)) {
                    this.inSelect = !this.inSelect;
                    if (this.inSelect && this.inventory[this.selIndex][1] > 0) {
                        this.showItemText(this.inventory[this.selIndex][0]);
                    }
                    this.resources.resetInput();
                    break;
                }
                break;
            }
        }
        if (this.inSelect) {
            switch (key) {
            case GameCanvas.KEY_RIGHT:case 54: {
                // Browsing wraps at both ends: with three kinds, right from index 2 goes to 0 and
                // left from 0 goes to 2.
                if (this.selIndex < this.inventory.length - 1) {
                    ++this.selIndex;
                }
                else {
                    this.selIndex = 0;
                }
                if (this.inventory[this.selIndex][1] > 0) {
                    this.showItemText(this.inventory[this.selIndex][0]);
                    break;
                }
                break;
            }
            case GameCanvas.KEY_LEFT:case 52: {
                if (this.selIndex > 0) {
                    --this.selIndex;
                }
                else {
                    this.selIndex = this.inventory.length - 1;
                }
                if (this.inventory[this.selIndex][1] > 0) {
                    this.showItemText(this.inventory[this.selIndex][0]);
                    break;
                }
                break;
            }
            case 53: {
                // Placing needs a remaining count; the item becomes the held object at the cursor
                // and browsing ends.
                if (this.inventory[this.selIndex][1] <= 0) {
                    break;
                }
                this.addObject(this.inventory[this.selIndex][0], 1, 0, this.cursorX, this.cursorY, true);
                this.inSelect = false;
                --this.inventory[this.selIndex][1];
                this.resources.resetInput();
                break;
            }
        }
        }
        else {
            int direction = -1;
            switch (key) {
            case GameCanvas.KEY_RIGHT:case 54: {
                direction = 1;
                break;
            }
            case GameCanvas.KEY_LEFT:case 52: {
                direction = 0;
                break;
            }
            case GameCanvas.KEY_UP:case 50: {
                direction = 2;
                break;
            }
            case GameCanvas.KEY_DOWN:case 56: {
                direction = 3;
                break;
            }
              case 53: {
                
                // Key '5' with something held shows hint strings[51] once and drops only on a free
                // cell; with nothing held it picks up an inventory-placed object at the cursor.
                if(this.objects[this.lastObjectIndex][0]!=-1) {
                	
                		if(hintShown[3]==false) {
                			 hintShown[3]=true;
                			this.resources.showMessage(this.resources.strings[51], null);
                		
                		}
                		if(canMoveHere()) {
                			this.pickUpOrDrop(true);
                		}
                	}
                	else if(hasObjectAtCursor()){
                		this.pickUpOrDrop(false);
             
                }
               this.resources.resetInput();
                break;
            }
            }
                         	
            // The cursor moves only if its target stays inside the board, taking row 0's length as
            // the width.
            if (direction != -1 && this.cursorX + MazeGame.directions[direction][0] >= 0 && this.cursorX + MazeGame.directions[direction][0] < this.board[0].length && this.cursorY + MazeGame.directions[direction][1] >= 0 && this.cursorY + MazeGame.directions[direction][1] < this.board.length) {
            	
                this.cursorX += MazeGame.directions[direction][0];
                this.cursorY += MazeGame.directions[direction][1];
                
                // The held object travels with the cursor.
                if(this.objects[this.lastObjectIndex][0]!=-1) {
                	this.objects[this.lastObjectIndex][3]= (short)this.cursorX;
                this.objects[this.lastObjectIndex][4]= (short)this.cursorY;
                }
                this.moveCamera();
                // The first move shows hint strings[48] and unlocks key '3'; after showItemText's
                // hint, the next move shows strings[50].
                if (!this.hintShown[0]) {
                    this.resources.showMessage(this.resources.strings[48], null);
                    this.hintShown[0] = true;
                }
                if (this.hintShown[1] && !this.hintShown[2]) {
                    this.hintShown[2] = true;
                    this.resources.showMessage(this.resources.strings[50], null);
                }
            }
        }
    }
    boolean hasUnlockable() {
        // True while some level linked from currentLevel is not cleared; map browsing uses it to
        // decide whether to show strings[55].
        for (int i = 0; i < this.levelLinks[MazeGame.currentLevel].length; ++i) {
            final byte target = this.levelLinks[MazeGame.currentLevel][i];
            if (MazeGame.levelCleared[target] != 1) {
                return true;
            }
        }
        return false;
    }
    boolean update(final int key) {
        // Returns true only while levelOver is set; otherwise it returns false, including the
        // early return in play mode that skips re-sorting and repainting.
        if (this.levelOver) {
            return true;
        }
        // Counts every update, map mode included.
        ++this.timers[0];
        final int mode = this.packedCounter(0, 0, false);
        // A level switch from script opcode 1 plays resources.runTransition(-1) and then (1) on
        // the next update; paint draws nothing while the flag is set.
        if (this.inTransition) {
            this.resources.runTransition(-1);
            this.inTransition = false;
            this.resources.runTransition(1);
            this.resources.resetInput();
        }
        // Cases 2, 1 and 3 have no break between them: mode 2 runs level trigger 0 and then
        // trigger 1, mode 1 only trigger 1, and both end in mode 3, which switches to play mode 4
        // for the next update.
        switch (mode) {
            case 2: {
                this.runTrigger(0, true);
                this.notifySprites(0, 0);
            }
            case 1: {
                this.runTrigger(1, true);
                this.notifySprites(1, 0);
                this.redrawFlags |= 3;
            }
            case 3: {
                this.packedCounter(0, 4, true);
                break;
            }
            case 4: {
                // The first play shows intro strings 16, 24 and 31, pans to the exitAndStart[0..1]
                // cell for strings 32 and 52, then returns the camera to the start cell.
                if (!MazeGame.introShown) {
                    this.resources.showMessage(this.resources.strings[16], null);
                    this.resources.showMessage(this.resources.strings[24], null);
                    this.resources.showMessage(this.resources.strings[31], null);
                    this.centerCamera(this.exitAndStart[0], this.exitAndStart[1], true, true);
                    this.resources.showMessage(this.resources.strings[32], null);
                    this.resources.showMessage(this.resources.strings[52], null);
                    this.centerCamera(this.exitAndStart[2], this.exitAndStart[3], true, true);
                    MazeGame.introShown = true;
                }
                // At most one pending note for this level is shown per update.
                for (int i = 0; i < this.scriptedEvents.length; ++i) {
                    if (this.scriptedEvents[i][0] == MazeGame.level && this.scriptedEvents[i][4] == 0) {
                        this.scriptedEvents[i][4] = 1;
                        final int textId = this.scriptedEvents[i][3];
                        this.centerCamera(this.scriptedEvents[i][1], this.scriptedEvents[i][2], true, true);
                        this.resources.showMessage(this.resources.strings[textId], null);
                        this.centerCamera(this.exitAndStart[2], this.exitAndStart[3], true, true);
                        break;
                    }
                }
                // Timers, keys and the hero run in that order; walkers update only when the hero's
                // update returns false, and otherwise this update ends at once.
                this.tickTimers();
                this.handleKey(key);
                this.resources.resetInput();
                if (!this.hero.update(-1, key)) {
                    this.notifySprites(-1, key);
                    break;
                }
                return false;
            }
            case 5: {
                return false;
            }
            case 6: {
            	  	
                // The five strings 26, 17, 25, 29 and 28 appear once, the first time map mode
                // runs.
                if (!MazeGame.endingShown) {
                    this.resources.showMessage(this.resources.strings[26], null);
                    
                    this.resources.showMessage(this.resources.strings[17], null);
                    this.resources.showMessage(this.resources.strings[25], null);
                    this.resources.showMessage(this.resources.strings[29], null);
                    this.resources.showMessage(this.resources.strings[28], null);
                    MazeGame.endingShown = true;
                }
                this.resources.resetInput();
                switch (key) {
                    case GameCanvas.KEY_RIGHT:
                    case GameCanvas.KEY_DOWN:
                    case 54:
                    case 56: {
                        // Right or down moves forward through levelLinks[currentLevel] with wrap,
                        // the first press taking its last entry. From level 14 with links {15, 13,
                        // 18}, presses select 18, 15, 13, then 18 again.
                        final int previous = this.selectedLevel;
                        if (this.linkIndex == -1) {
                            this.linkIndex = this.levelLinks[MazeGame.currentLevel].length - 1;
                        }
                        else if (this.linkIndex < this.levelLinks[MazeGame.currentLevel].length - 1) {
                            ++this.linkIndex;
                        }
                        else {
                            this.linkIndex = 0;
                        }
                        this.selectedLevel = this.levelLinks[MazeGame.currentLevel][this.linkIndex];
                        // Landing on the same level again shows strings[55] when every linked
                        // level is already cleared.
                        if (this.selectedLevel == previous) {
                            if (!this.hasUnlockable()) {
                                this.resources.showMessage(this.resources.strings[55], null);
                            }
                            break;
                        }
                        break;
                    }
                    case 53: {
                        // Cleared levels cannot be replayed (strings[53]), and level 19 also needs
                        // levels 7 and 10 cleared, or strings[54] is shown.
                        if (MazeGame.levelCleared[this.selectedLevel] == 1) {
                            this.resources.showMessage(this.resources.strings[53], null);
                            break;
                        }
                        if(selectedLevel==19) {
                        	System.out.println("selectLevel"+"=="+19);
                        	if(levelCleared[7]!=1||levelCleared[10]!=1){
                        		this.resources.showMessage(this.resources.strings[54], null);
                        		break;
                        	}
                        	
                        }
                        // Starts the chosen level the same way loadLevel does when there is no
                        // board.
                        MazeGame.level = this.selectedLevel;
                        this.background = null;
                        try {
                            this.background = null;
                            if (MazeGame.level < 10) {
                                this.background = Image.createImage("/bk0.png");
                            }
                            else {
                                this.background = Image.createImage("/bk2.png");
                            }
                        }
                        catch (Exception ex) {}
                        this.selIndex = 0;
                        this.resetState();
                        this.packedCounter(0, 4, true);
                        this.runTrigger(0, false);
                        break;
                    }
                    case GameCanvas.KEY_LEFT:
                    case GameCanvas.KEY_UP:
                    case 50:
                    case 52: {
                        // Left or up moves backward with wrap, the first press taking the first
                        // entry.
                        final int previous = this.selectedLevel;
                        if (this.linkIndex == -1) {
                            this.linkIndex = 0;
                        }
                        else if (this.linkIndex > 0) {
                            --this.linkIndex;
                        }
                        else {
                            this.linkIndex = this.levelLinks[MazeGame.currentLevel].length - 1;
                        }
                        this.selectedLevel = this.levelLinks[MazeGame.currentLevel][this.linkIndex];
                        if (this.selectedLevel == previous && !this.hasUnlockable()) {
                            this.resources.showMessage(this.resources.strings[55], null);
                        }
                        break;
                    }
                }
                break;
            }
        }
        // Slots 4 and 5 are countdowns set by script opcode 2: each update lowers a positive value
        // by one, and at zero runs trigger 8 on the global scripts for slot 4 or on the level
        // script for slot 5. A value of 3 fires on the third update.
        for (int slot = 4; slot <= 5; ++slot) {
            int counter = this.packedCounter(slot, 0, false);
            if (counter > 0) {
                --counter;
                this.packedCounter(slot, counter, true);
                if (counter <= 0) {
                    this.runTrigger(8, slot == 5);
                }
            }
        }
        // The draw list is rebuilt every update from the hero and all walkers.
        this.sortedSprites.removeAllElements();
        this.insertSorted(this.hero);
        for (int i = 0; i < this.sprites.size(); ++i) {
            final Walker sprite = (Walker) this.sprites.elementAt(i);
            this.insertSorted(sprite);
        }
        this.resources.repaintNow();
        return false;
    }
    
    void moveCamera() {
        // Unforced, so a camera that cannot move further keeps its visible range as it is.
        final short[] tileToScreen = this.tileToScreen(this.cursorX, this.cursorY, null);
        this.centerCamera(tileToScreen[0], tileToScreen[1], false, false);
    }
    protected boolean isPlaying() {
        // False in play mode 4 and map mode 6, true for every other mode value.
        return this.packedCounter(0, 0, false) != 4 && this.packedCounter(0, 0, false) != 6;
    }
    boolean resetGame(final boolean keepProgress) {
        // Without keepProgress every level becomes uncleared and currentLevel -1, which starts
        // level 0 directly; with progress the map opens from currentLevel.
        if (!keepProgress) {
            MazeGame.currentLevel = -1;
            for (int i = 0; i < MazeGame.levelCleared.length; ++i) {
                MazeGame.levelCleared[i] = 19;
            }
        }
        this.selectedLevel = MazeGame.currentLevel;
        this.background = null;
        MazeGame.level = 0;
        this.selIndex = 0;
        this.resetState();
        // Every level's flags are dropped, so each level counts as a first entry again.
        for (int i = 0; i < this.visitedFlags.length; ++i) {
            this.visitedFlags[i] = null;
        }
        for (int i = 0; i < this.eventFlags.length; ++i) {
            this.eventFlags[i] = 0;
        }
        for (int i = 0; i < this.timers.length; ++i) {
            this.timers[i] = 0;
        }
        this.hero.clear();
        // Clearing levelOver is what lets update run.
        this.levelOver = false;
        if (MazeGame.currentLevel == -1) {
            this.started = false;
            try {
                this.background = Image.createImage("/bk0.png");
            }
            catch (Exception ex) {}
            this.packedCounter(0, 4, true);
            this.runTrigger(0, false);
        }
        else {
            try {
                this.background = Image.createImage("/bk1.png");
            }
            catch (Exception ex) {}
            this.packedCounter(0, 6, true);
            if (!this.started) {
                this.started = true;
            }
        }
        return true;
    }
    boolean confirmStart(final boolean ask) {
        // After a yes, trigger 3 runs on the global and level scripts and on the walkers before
        // the game state is cleared; without ask the state is cleared directly.
        if (ask && this.resources.showConfirm(this.resources.getText(7, -1))) {
            this.runTrigger(3, false);
            this.runTrigger(3, true);
            this.notifySprites(3, 0);
            if (!this.hasRoom(0)) {
                this.resources.showMessage(this.resources.getText(4, 5), null);
                return false;
            }
        }
        this.resources.clearGameState(this);
        return true;
    }
    boolean hasRoom(final int amount) {
        return true;
    }
    boolean isAllowed(final boolean flag) {
        return true;
    }
    protected int nextRandom(final int bound) {
        // Math.abs leaves Integer.MIN_VALUE negative, so that one draw returns a negative value; a
        // bound of 0 or less returns the unreduced value.
        int value = Math.abs(this.random.nextInt());
        if (bound > 0) {
            value %= bound;
        }
        return value;
    }
    void drawInventory(final Graphics g) {
        final short[] clip = {0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight};
        // Items sit 16 pixels from the left and bottom, spaced by tileConfig[10] + 4; a used-up
        // kind leaves its slot empty but keeps the spacing.
        int x = 16;
        int y = GameCanvas.screenHeight - 16;
        for (int i = 0; i < this.inventory.length; ++i) {
            if (this.inventory[i][1] > 0) {
                final short type = this.inventory[i][0];
                this.resources.drawSpriteGroup(g, this.resources.animationFrames[this.spriteIds[0][type]][0], x, y, this.timers[0], -1, clip);
            }
            // The selected kind shows its count above it over frame 3 of sprite 17, and frame 2
            // blinks on even update counts.
            if (i == this.selIndex && this.inSelect) {
                if (this.inventory[i][1] > 0) {
                    this.resources.drawSpriteGroup(g, this.resources.animationFrames[this.spriteIds[0][17]][3], x, y - 16, this.timers[0], -1, clip);
                    this.resources.drawNumber(g, x - 4, y - 16 - 4, Integer.toString(this.inventory[i][1]), false, clip);
                }
                if (this.timers[0] % 2 == 0) {
                    this.resources.drawSpriteGroup(g, this.resources.animationFrames[this.spriteIds[0][17]][2], x, y, this.timers[0], 0, clip);
                }
            }
            x += this.tileConfig[10] + 4;
        }
        // Outside browsing the cursor is frame 0 of sprite 17 when empty-handed and frame 1 when
        // holding an object.
        final short[] cursor = this.tileToScreen(this.cursorX, this.cursorY, null);
        if (!this.inSelect) {
            if (this.objects[this.objects.length - 1][0] == -1) {
                this.resources.drawSpriteGroup(g, this.resources.animationFrames[this.spriteIds[0][17]][0], cursor[0] + this.viewport[6], cursor[1] + this.viewport[7], this.timers[0], -1, clip);
            }
            else {
                this.resources.drawSpriteGroup(g, this.resources.animationFrames[this.spriteIds[0][17]][1], cursor[0] + this.viewport[6], cursor[1] + this.viewport[7], this.timers[0], 0, clip);
            }
        }
    }
    void paint(final Graphics g) {
        if (this.inTransition) {
            return;
        }
        g.setColor(0);
        // The map clip is filled black, then the background is drawn from the top-left corner.
        g.fillRect(this.clipRect[0], this.clipRect[1], this.clipRect[2] - this.clipRect[0], this.clipRect[3] - this.clipRect[1]);
        g.drawImage(this.background, 0, 0, Graphics.LEFT | Graphics.TOP);
        switch (this.packedCounter(0, 0, false)) {
            case 4: {
                this.drawBoard(g);
                this.drawObjects(g);
                this.drawInventory(g);
                break;
            }
            case 6: {
            	 // Map mode: each level with a frame draws its icon, level 19 one frame lower once
            	 // levels 7 and 10 are cleared; cleared levels get frame 4 on top, and the
            	 // selection gets frame 5.
            	 for (int i = 0; i < MazeGame.levelCleared.length; ++i) {
                     if (this.levelPositions[i][2] != -1) {
                         if (i == 19) {
                        	 if(levelCleared[7]==1&&levelCleared[10]==1) {
                        		 this.resources.drawTileVector(g, this.resources.frameTiles, this.levelPositions[i][0] + 4 + offsetX, this.levelPositions[i][1] + 4 + offsetY, this.levelPositions[i][2] - 1, 0);
                        	 }else {
                        		 this.resources.drawTileVector(g, this.resources.frameTiles, this.levelPositions[i][0] + 4 + offsetX, this.levelPositions[i][1] + 4 + offsetY, this.levelPositions[i][2], 0);
                        	 }
                         }else {
                        	 this.resources.drawTileVector(g, this.resources.frameTiles, this.levelPositions[i][0] + 4 + offsetX, this.levelPositions[i][1] + 4 + offsetY, this.levelPositions[i][2], 0);
                         }
                     }
                     if (MazeGame.levelCleared[i] == 1) {
                         this.resources.drawTileVector(g, this.resources.frameTiles, this.levelPositions[i][0] + 4 + offsetX, this.levelPositions[i][1] + 4 + offsetY, 4, 0);
                     }
                 }
                 this.resources.drawTileVector(g, this.resources.frameTiles, this.levelPositions[this.selectedLevel][0] + 4 + offsetX, this.levelPositions[this.selectedLevel][1] + 4 + offsetY, 5, 0);
                break;
            }
        }
        if ((this.redrawFlags & 0x4) != 0x0) {
            this.hero.paint(g);
        }
        // Every redraw bit is consumed by this paint.
        this.redrawFlags = 0;
    }
    byte cellState(final int levelId, final int index, final int value, final boolean write) {
        // A negative levelId means the loaded level from counter slot 2. Returns 7 when that level
        // has no flag row or the index is out of range; writes return 0.
        final int id = (levelId < 0) ? this.packedCounter(2, 0, false) : levelId;
        final byte[] flags = this.visitedFlags[id];
        if (flags == null) {
            return 7;
        }
        if (index < 0 || index >= flags.length) {
            return 7;
        }
        if (flags == null) {
            return 0;
        }
        if (write) {
            flags[index] = (byte) value;
            return 0;
        }
        return flags[index];
    }
    // slots 0-3 are bytes of timers[1], higher slots are packed into timers[2]
    int packedCounter(final int slot, final int value, final boolean write) {
        int result = 0;
        if (write) {
            // Slots 0-3 are bytes of timers[1], slot 0 being the game mode and slot 2 the loaded
            // level; the value is not masked, so one above 255 spills into the slots above.
            if (slot < 4) {
                final int shift = slot * 8;
                this.timers[1] &= ~(255 << shift);
                this.timers[1] |= value << shift;
            }
            else {
                // slot * 16 is 64 or 80 for slots 4 and 5; Java uses only the low five bits of an
                // int shift count, giving 0 and 16, so slot 4 is the low half of timers[2] and
                // slot 5 the high half.
                final int shift = slot * 16;
                this.timers[2] &= ~(65535 << shift);
                this.timers[2] |= value << shift;
            }
        }
        else if (slot < 4) {
            result = (this.timers[1] >> slot * 8 & 0xFF);
        }
        else {
            result = (this.timers[2] >> slot * 16 & 0xFFFF);
        }
        return result;
    }
    int clamp(int value, final int min, final int max) {
        // If min exceeds max the result is max.
        if (value < min) {
            value = min;
        }
        if (value > max) {
            value = max;
        }
        return value;
    }
    
    static {
        MazeGame.level = 0;
        MazeGame.maxLevel = 20;
        MazeGame.currentLevel = -1;
        // One cleared flag per level 0-20.
        MazeGame.levelCleared = new short[21];
        MazeGame.introShown = false;
        MazeGame.endingShown = false;
        // One-shot hint flags; handleKey and showItemText use indexes 0-3.
        MazeGame.hintShown = new boolean[] { false, false, false, false, false };
    }
}
