/*
 * Runs a full-screen MIDP canvas for a tile-based game. The constructor reads a packed data
 * resource into one byte buffer and indexes its sections by byte offset, then starts a thread
 * whose run loop shows a splash countdown and afterwards alternates between a main menu and a
 * MazeGame polled every 50 ms. Levels, tile layers and frame sets are parsed on demand from that
 * buffer with readArray, while images are decoded from a second buffer and kept alive by per-image
 * reference counts in adjustImageRefs. Modal menus and dialogs run their own loops on the game
 * thread and draw through paint(), which reads shared fields such as cursor, menuItems and
 * wrappedLines. Key events go into heldKey and its timers, which pollKey turns into presses with a
 * repeat delay, and progress flags are kept in a record store.
 */
package Mouse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

	static final byte PIECE_TOP_LEFT = 0;

	static final byte PIECE_TOP_RIGHT = 1;

	static final byte PIECE_BOTTOM_RIGHT = 2;

	static final byte PIECE_BOTTOM_LEFT = 3;

	/**
	 * Packed data resource read once by the constructor: header, per-section offset tables, global
	 * tables, optional device settings and all level, layer and frame-set records.
	 */
	private String dataResource = "/res.png";

	/**
	 * Second resource, holding the image blobs; each blob is a short length followed by encoded
	 * image bytes, and its position comes from sectionOffsets[3].
	 */
	private String imageResource = "/resimg.png";

	protected Image[] images;

	private boolean showProgress = true;

	/**
	 * One counter per entry of images. An image stays decoded while its count is above zero, and a
	 * pass of adjustImageRefs with bit 2 drops it once the count reaches zero or less.
	 */
	private byte[] imageRefCounts;

	/**
	 * One offset table per section: 1 frame sets, 2 raw blocks, 3 images (into imageBuffer), 4
	 * tile layers and 5 levels; every other section indexes dataBuffer from its very first byte.
	 */
	private int[][] sectionOffsets;

	/**
	 * Two ints per sprite cell. The first packs the image index in bits 24-31 and the source left
	 * and top, each a 12-bit field biased by 2048; the second packs a flip code in bits 24-31 and
	 * a 12-bit width and height.
	 */
	private int[] spriteCells;

	/**
	 * Placement lists reached through a sprite reference whose top bit is set; each placement
	 * packs a cell index in bits 20-30 and x and y offsets as 10-bit fields biased by 512.
	 */
	protected int[][] spriteGroups;

	/**
	 * One array of frames per animation, read in the constructor; animationConfigs holds the
	 * single int read before each animation's frames.
	 */
	protected int[][][] animationFrames;

	protected int[] animationConfigs;

	/**
	 * Global text table. Several entries hold several lines joined by '\n' and are read with
	 * getLine or splitLines: entry 0 is the main menu, entry 1 the in-game menu, entry 4 the
	 * status messages and entry 5 the dialog button labels.
	 */
	protected String[] strings;

	protected int[] globalEvents;

	static final byte ITEM_NONE = 0;

	static final byte ITEM_KEY = 1;

	static final byte ITEM_DOOR = 2;

	static final byte ITEM_COIN = 3;

	static final byte ITEM_BOX = 4;

	static final byte ITEM_EXIT = 5;

	static final byte ITEM_PLAYER = 6;

	static final byte ITEM_WALL = 7;

	public static final int KEY_LEFT_SOFT = -6;

	public static final int KEY_RIGHT_SOFT = -7;

	public static final int KEY_FIRE = -5;

	public static final int KEY_UP = -1;

	public static final int KEY_DOWN = -2;

	public static final int KEY_LEFT = -3;

	public static final int KEY_RIGHT = -4;

	static final int KEY_BACK = -8;

	static final int KEY_EXTRA = -9;

	/**
	 * Default logical screen size. The data header replaces it when its settings flag is set, and
	 * all layout and clipping in this class uses these values rather than the canvas size.
	 */
	static short screenWidth = 128;

	static short screenHeight = 128;

	static byte loadMode = 0;

	/**
	 * Pairs of raw key code and replacement code that keyPressed applies before anything else;
	 * null when the header defines no pairs. Both codes must fit in a byte.
	 */
	private byte[] keyMap = null;

	private Thread gameThread;

	/**
	 * Key code that pollKey reports; 0 when no key is held.
	 */
	private int heldKey = 0;

	/**
	 * Polls left before a held key repeats. The value -1 marks a fresh press that must be reported
	 * on the very next poll.
	 */
	private byte keyRepeatTimer = 0;

	/**
	 * Polls left after a release. A new key pressed during this window repeats on every poll
	 * without the initial delay.
	 */
	private byte keyIdleTimer = 0;

	/**
	 * Set by keyReleased and applied by the next pollKey after it has reported the key, so even a
	 * very short press is seen once.
	 */
	private int keyReleaseFlag = 0;

	/**
	 * Serves as a splash countdown in run, then as the animation tick for menus, dialogs and
	 * tiles.
	 */
	private int frameCounter = 0;

	/**
	 * Selection or scroll position shared with paint: the menu row in showMenu, the first visible
	 * line in dialogs and help, and -1 after a cancelled menu.
	 */
	private int cursor;

	/**
	 * Number of scroll positions of the current text view; 0 when everything fits on screen.
	 */
	private int pageCount;

	private int menuX;

	private int menuY;

	/**
	 * Percentage drawn by the progress bar while images decode. paint draws the bar only above 0,
	 * and -1 hides it once loading ends.
	 */
	private byte loadProgress;

	/**
	 * Number of visible menu rows passed from showMenu to drawMenu; 0 makes drawMenu show every
	 * row.
	 */
	private byte menuLength;

	protected Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_MEDIUM);

	/**
	 * Row pitch for all text: font height plus 2 px of spacing.
	 */
	protected byte lineHeight = (byte) (font.getHeight() + 2);

	/**
	 * Screen selector that both paint and run switch on: STATE_INIT, STATE_SPLASH, 2 for the
	 * screen built from strings[2] and titleTiles, 3 for scrolling help, STATE_MENU and
	 * STATE_GAME.
	 */
	private byte state;

	/**
	 * Tile layer 2. Its sprite list supplies, by index, the frame corners and edges, soft-key
	 * icons, selection arrows and the digit strip used by drawNumber.
	 */
	protected Vector frameTiles = new Vector();

	/**
	 * Background layer drawn behind the splash and the menu. It is released before a game starts
	 * and reloaded when play returns to the menu.
	 */
	private Vector loadingTiles = new Vector();

	protected Vector titleTiles = new Vector();

	private MazeGame gameState;

	/**
	 * Help text wrapped once in run to the screen width minus 8; strings[3] is nulled after
	 * wrapping.
	 */
	private String[] helpLines;

	private boolean exitRequested = false;

	private boolean paused = false;

	private final byte STATE_INIT = 0;

	private final byte STATE_SPLASH = 1;

	private final byte STATE_MENU = 100;

	private final byte STATE_GAME = 101;

	private final byte CHOICE_FIRST = 0;

	private final byte CHOICE_SECOND = 1;

	private final byte CHOICE_THIRD = 2;

	private final byte CHOICE_FOURTH = 3;

	private final byte CHOICE_FIFTH = 4;

	private boolean allowCancel = true;

	private String[] menuItems = null;

	/**
	 * Whole data resource. The four header bytes keep their place in the buffer even though they
	 * were read separately, so buffer positions equal the offsets stored in sectionOffsets.
	 */
	private byte[] dataBuffer;

	private byte[] imageBuffer;

	private int highScoreCount = 0;

	private boolean actionBusy = false;

	private String[] buttonLabels = { "", "", "" };

	/**
	 * Ten ranked slots, highest score first; an empty name marks an unused slot.
	 */
	private int[] highScores = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private String[] highScoreNames = { "", "", "", "", "", "", "", "", "",
			"" };

	private String recordStoreName = "mousestb";

	/**
	 * Lines of the open dialog. The field is non-null only while runDialog runs, and that is what
	 * makes paint draw the panel.
	 */
	private String[] wrappedLines = null;

	private String[] choices = null;

	private short panelWidth;

	private short panelHeight;

	private short panelY;

	/**
	 * Flags of the open dialog, in the same bit layout as the flags argument of runDialog.
	 */
	private byte panelFlags;

	private byte choiceIndex;

	private int[] panelIcons = null;

	static final byte FLAG_ADD_REF = 1;

	static final byte FLAG_RELEASE = 2;

	static final byte FLAG_FORCE = 4;

	static final byte FLAG_REDRAW = 8;

	/**
	 * Stripe direction of the screen transition, 0 to 3; -1 when no stripes are drawn.
	 */
	private byte transitionType = -1;

	/**
	 * Thickness in pixels of each transition stripe, drawn every 10 px.
	 */
	private byte transitionStep;

	/**
	 * Loads everything needed for the first frame in this order: saved progress, the data resource
	 * and its offset tables, the global tables, optional device settings, then the image resource
	 * and the first tile layer. Only after all of that does it start the game thread.
	 */
	public GameCanvas() {
		try {
			loadSaveData();
			setFullScreenMode(true);
			InputStream resourceStream = getClass().getResourceAsStream(
					this.dataResource);
			DataInputStream in = new DataInputStream(resourceStream);
			// header: section count in the top byte, extra-settings flag in
			// bit 23, total data size in the low 23 bits
			int header = in.readInt();
			boolean hasSettings = (header >> 23 & 1) != 0;
			this.sectionOffsets = new int[header >> 24][];
			// Example: header 0x06800400 gives 6 sections, the settings flag set, and a total size
			// of 1024 bytes.
			int size = header & 0x7fffff;
			this.dataBuffer = new byte[size];
			// Only size - 4 bytes follow the header in the stream, so they are placed from index 4
			// onward.
			in.readFully(this.dataBuffer, 4, size - 4);
			in.close();
			ByteArrayInputStream bis = new ByteArrayInputStream(
					this.dataBuffer);
			DataInputStream dis = new DataInputStream(bis);
			// The in-memory copy still starts with the header slot, so it is skipped before the
			// offset tables are read.
			dis.skip(4L);
			for (int j = 0; j < this.sectionOffsets.length; j++) {
				// Each offset table is a short count followed by that many ints.
				this.sectionOffsets[j] = (int[]) readArray(dis, 0, 1);
			}
			// One image slot per offset in section 3; every slot starts unloaded with a count of
			// zero.
			this.images = new Image[this.sectionOffsets[3].length];
			this.imageRefCounts = new byte[this.images.length];
			for (int j = 0; j < this.imageRefCounts.length; j++) {
				this.imageRefCounts[j] = 0;
			}
			// A leading UTF string is read only to move the stream past it.
			dis.readUTF();
			this.strings = (String[]) readArray(dis, 0, 0);
			this.globalEvents = (int[]) readArray(dis, 0, 1);
			// The cell count is stored as a short and doubled because each cell takes two ints;
			// readArray is then given that exact count, so no prefix is read.
			this.spriteCells = new int[dis.readShort() << 1];
			this.spriteCells = (int[]) readArray(dis, this.spriteCells.length,
					1);
			short groupCount = dis.readShort();
			this.spriteGroups = new int[groupCount][];
			for (int j = 0; j < groupCount; j++) {
				this.spriteGroups[j] = (int[]) readArray(dis, 0, 1);
			}
			byte animCount = dis.readByte();
			this.animationConfigs = new int[animCount];
			this.animationFrames = new int[animCount][][];
			for (int j = 0; j < animCount; j++) {
				this.animationConfigs[j] = dis.readInt();
				// The frame count is stored as a single byte.
				short frameCount = dis.readByte();
				this.animationFrames[j] = new int[frameCount][];
				for (int k = 0; k < frameCount; k++) {
					this.animationFrames[j][k] = (int[]) readArray(dis, 0, 1);
				}
			}
			// The settings block exists only when header bit 23 was set.
			if (hasSettings) {
				loadMode = dis.readByte();
				screenWidth = dis.readShort();
				screenHeight = dis.readShort();
				System.out.println("decHeight:" + screenHeight);
				byte keyPairs = dis.readByte();
				if (keyPairs > 0) {
					this.keyMap = (byte[]) readArray(dis, keyPairs << 1, 3);
				}
			}
			dis.close();
			InputStream imageStream = getClass().getResourceAsStream(
					this.imageResource);
			DataInputStream imageIn = new DataInputStream(imageStream);
			int imageSize = imageIn.readInt();
			// The size includes the 4-byte length field, which is read separately. Starting the
			// data at index 4 keeps section 3 offsets valid as buffer positions.
			this.imageBuffer = new byte[imageSize + 4];
			imageIn.readFully(this.imageBuffer, 4, imageSize - 4);
			imageIn.close();
			// The loading layer is decoded here, before the thread starts, so the very first paint
			// has something to show.
			loadTileLayer(0, this.loadingTiles, true);
			this.gameThread = new Thread(this);
			this.gameThread.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Empties a MazeGame's per-level data and removes one reference from each of its level images.
	 * Mode 0 has no bit 2, so the images stay in memory until a later call passes bit 2.
	 */
	void clearGameState(MazeGame game) {
		game.sortedSprites.removeAllElements();
		game.sprites.removeAllElements();
		adjustImageRefs(game.levelImages, 0);
		game.levelImages = null;
		game.label = null;
		game.tileConfig = null;
		game.bitMasks = null;
		game.tileImages = null;
		game.textTables = null;
		game.eventTables = null;
		game.board = null;
	}

	/**
	 * Replaces the game's level with entry levelIndex of section 5. Fields are read in the fixed
	 * order of the packed level record, so a reordering here must match the data. Returns false
	 * only for an out-of-range index or a missing section 5.
	 */
	boolean loadLevel(int levelIndex, MazeGame game, boolean loadImages) {
		// Clearing first drops the old level's image references before the new ones are added.
		clearGameState(game);
		if (sectionOffsets[5] != null && levelIndex >= 0
				&& levelIndex < sectionOffsets[5].length) {

			ByteArrayInputStream din = new ByteArrayInputStream(dataBuffer);
			DataInputStream in = new DataInputStream(din);
			try {

				try {
					in.skip(sectionOffsets[5][levelIndex]);
					game.label = in.readUTF();
					game.levelImages = (short[]) readArray(in, 0, 2);
					String[] levelStrings = (String[]) readArray(in, 0, 0);
					int[] levelScript = (int[]) readArray(in, 0, 1);
					// Twelve configuration bytes with no count prefix; indices 6 to 9 feed the
					// viewport size below.
					game.tileConfig = new byte[12];
					in.read(game.tileConfig);
					// Exactly five ints with no count prefix.
					game.bitMasks = (int[]) readArray(in, 5, 1);
					short tileCount = in.readShort();
					// Tile images come as two shorts per tile and are present only when tileCount
					// is positive.
					if (tileCount > 0) {
						game.tileImages = (short[]) readArray(in,
								tileCount * 2, 2);
					}
					// Two byte lists, each with its own short count, one for each slot of
					// spriteIds.
					for (int j = 0; j < 2; j++) {
						short count = in.readShort();
						game.spriteIds[j] = new byte[count];
						in.read(game.spriteIds[j]);
					}
					short tableCount = in.readShort();

					// Slot 0 of both tables holds the level's own strings and script read above;
					// slots 1 to tableCount hold the extra pairs that follow.
					game.textTables = new String[tableCount + 1][];
					game.eventTables = new int[tableCount + 1][];
					game.textTables[0] = levelStrings;
					game.eventTables[0] = levelScript;
					for (int j = 0; j < tableCount; j++) {
						game.textTables[j + 1] = (String[]) readArray(in, 0, 0);
						game.eventTables[j + 1] = (int[]) readArray(in, 0, 1);
					}

					byte columns = in.readByte();

					byte rows = in.readByte();

					game.board = new int[rows][];
					for (int j = 0; j < rows; j++) {
						// Each row holds exactly columns ints with no count prefix.
						game.board[j] = (int[]) readArray(in, columns, 1);
					}

					// Pixel extent of the board. With 10 columns, 8 rows, tileConfig[6]=16 and
					// tileConfig[9]=8, the width is 10*16 + 8*8 = 224; the height uses
					// tileConfig[8] and [7] the same way.
					game.viewport[8] = (short) (columns
							* game.tileConfig[6] + rows
							* game.tileConfig[9]);
					game.viewport[9] = (short) (rows
							* game.tileConfig[8] + columns
							* game.tileConfig[7]);
					game.viewport[10] = columns;
					game.viewport[11] = rows;
				} catch (Exception e) {
				}
				in.close();
				// References are added only after parsing. Mode 3 also decodes any referenced
				// image not yet loaded, while mode 1 only counts them so they are decoded at a
				// later pass.
				adjustImageRefs(game.levelImages, loadImages ? 3 : 1);
			} catch (Exception e2) {

			}
			return true;
		}
		return false;
	}

	/**
	 * Reads n elements of one type: 0 String, 1 int, 2 short, 3 byte. When n <= 0, a short count
	 * prefix is read first, and a count of 0 or less returns null instead of an empty array.
	 */
	protected Object readArray(DataInputStream in, int n, int type)
			throws Exception {
		if (n <= 0) {
			n = in.readShort();
		}
		if (n <= 0) {
			return null;
		}
		switch (type) {
		case 0:
			String[] strings = new String[n];
			for (int j = 0; j < n; j++) {
				strings[j] = in.readUTF();
			}
			return strings;
		case 1:
			int[] integers = new int[n];
			for (int j2 = 0; j2 < n; j2++) {
				integers[j2] = in.readInt();
			}
			return integers;
		case 2:
			short[] shorts = new short[n];
			for (int j3 = 0; j3 < n; j3++) {
				shorts[j3] = in.readShort();
			}
			return shorts;
		case 3:
			byte[] bytes = new byte[n];
			in.read(bytes);
			return bytes;
		default:
			return null;
		}
	}

	/**
	 * Mirror of readArray that always writes a short count prefix. A null array is written as
	 * count 0, which readArray reads back as null; an unknown type writes nothing.
	 */
	protected void writeArray(DataOutputStream out, Object arr, int type)
			throws Exception {
		if (arr == null) {
			out.writeShort(0);
			return;
		}
		switch (type) {
		case 0:
			String[] strings = (String[]) arr;
			out.writeShort(strings.length);
			for (int j = 0; j < strings.length; j++) {
				out.writeUTF(strings[j]);
			}
			return;
		case 1:
			int[] integers = (int[]) arr;
			out.writeShort(integers.length);
			for (int j2 = 0; j2 < integers.length; j2++) {
				out.writeInt(integers[j2]);
			}
			return;
		case 2:
			short[] shorts = (short[]) arr;
			out.writeShort(shorts.length);
			for (int j3 = 0; j3 < shorts.length; j3++) {
				out.writeShort(shorts[j3]);
			}
			return;
		case 3:
			byte[] bytes = (byte[]) arr;
			out.writeShort(bytes.length);
			out.write(bytes);
			return;
		default:
			return;
		}
	}

	// descriptor layout: type in bits 0-7, slot index in 8-15, bit offset in
	// 16-23, bit count in 24-31
	int accessPackedValue(Vector vSet, int section, int array, int val,
			String[] dest, boolean write) {
		// Elements 0 and 1 of vSet are the names and descriptors from loadFrameSet. Group s then
		// uses element 2+2s for its strings and 3+2s for its ints.
		int vIndex = (section * 2) + 2;
		if (vIndex + 1 >= vSet.size()) {
			return 0;
		}
		int[] intArrays = (int[]) vSet.elementAt(1);
		if (array >= intArrays.length) {
			return 0;
		}
		int code = intArrays[array];
		int index = (code >> 8) & 255;
		int offset = (code >> 16) & 255;
		int bitCount = (code >> 24) & 255;
		// A type-0 descriptor addresses a string slot. dest[0] receives the string on read or
		// supplies it on write, and the method returns 0.
		if ((code & 255) == 0) {
			if (dest != null) {
				if (write) {
					((String[]) vSet.elementAt(vIndex))[index] = dest[0];
				} else {
					dest[0] = ((String[]) vSet.elementAt(vIndex))[index];
				}
			}
			return 0;
		}
		int[] data = (int[]) vSet.elementAt(vIndex + 1);
		if (!write) {
			// The shift is arithmetic, so a full 32-bit field is returned as is. Example: index 3,
			// offset 8, count 4 with data[3]=0x1234 gives 0x12 & 15 = 2.
			int out = data[index] >> offset;
			if (bitCount < 32) {
				out &= (1 << bitCount) - 1;
			}
			return out;
		}
		if (bitCount >= 32) {
			data[index] = val;
			return 0;
		}
		// A write clears the field, then ORs in val cut to bitCount bits. Writing 0x1F to that
		// 4-bit field stores 0xF and leaves the other bits alone.
		int mask = (1 << bitCount) - 1;
		int val2 = mask & val;
		data[index] = data[index] & ~(mask << offset);
		data[index] = data[index] | (val2 << offset);
		return 0;
	}

	/**
	 * Mode bit 1 adds one reference per listed image index, otherwise one is removed; indices
	 * outside the images array are ignored. Mode bit 2 then frees every image whose count is zero
	 * or less and decodes every counted image not yet in memory, so the counting must happen
	 * before that pass.
	 */
	void adjustImageRefs(short[] keys, int mode) {
		if (keys != null) {
			for (int j = 0; j < keys.length; j++) {
				short i = keys[j];
				if (i >= 0 && i < this.images.length) {
					if ((mode & 1) != 0) {
						this.imageRefCounts[i]++;
					} else {
						this.imageRefCounts[i]--;
					}
				}
			}
		}
		if ((mode & 2) != 0) {
			int needed = 0;
			for (int j2 = 0; j2 < this.imageRefCounts.length; j2++) {
				if (this.imageRefCounts[j2] <= 0) {
					this.images[j2] = null;
				} else if (this.images[j2] == null) {
					needed++;
				}
			}
			if (needed > 0) {
				// The progress bar is shown only once the splash has started; images decoded
				// during construction show no bar.
				if (this.state >= STATE_SPLASH) {
					this.loadProgress = 10;

					repaintNow();
				}
				int done = 0;
				try {
					ByteArrayInputStream bis = new ByteArrayInputStream(
							this.imageBuffer);
					DataInputStream dis = new DataInputStream(bis);
					// Blobs are read in index order from one stream, starting at the offset of the
					// first blob.
					dis.skipBytes(this.sectionOffsets[3][0]);
					for (int j3 = 0; j3 < this.imageRefCounts.length; j3++) {
						if (this.imageRefCounts[j3] <= 0
								|| this.images[j3] != null) {
							// A skipped image advances the stream by the gap to the next offset.
							// The last image needs no skip because nothing follows it.
							if (j3 + 1 < this.imageRefCounts.length) {
								dis.skipBytes(this.sectionOffsets[3][j3 + 1]
										- this.sectionOffsets[3][j3]);
							}
						} else {
							short cnt = dis.readShort();
							byte[] buf = new byte[cnt];
							dis.read(buf);
							this.images[j3] = Image.createImage(buf, 0, cnt);
							done++;
							if (this.state >= STATE_SPLASH) {
								// The bar runs from 10 to 100. With 4 images needed, after 2 are
								// decoded it shows 2*90/4 + 10 = 55.
								this.loadProgress = (byte) (((done * 90) / needed) + 10);

								repaintNow();
							}
						}
					}
					// -1 hides the bar; paint never draws it at zero or below.
					if (this.loadProgress >= 0) {
						this.loadProgress = -1;

						repaintNow();
					}
					dis.close();
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * Element 0 of a tile vector is its image index list. Its references are dropped without a
	 * purge, and the vector is emptied so a reload starts clean.
	 */
	void releaseTiles(Vector tileVec) {
		if (tileVec.size() > 0) {
			adjustImageRefs((short[]) tileVec.elementAt(0), 0);
		}
		tileVec.removeAllElements();
	}

	/**
	 * Fills tiles with the image indices (short[]) and sprite list (int[]) of section 4 entry
	 * sectionIndex, after releasing the previous contents. Always returns true.
	 */
	boolean loadTileLayer(int sectionIndex, Vector tiles, boolean loadImages) {
		releaseTiles(tiles);
		short[] shorts = null;
		ByteArrayInputStream din = new ByteArrayInputStream(this.dataBuffer);
		DataInputStream in = new DataInputStream(din);
		try {
			try {
				in.skip(this.sectionOffsets[4][sectionIndex]);
				shorts = (short[]) readArray(in, 0, 2);
				int[] ints = (int[]) readArray(in, 0, 1);
				tiles.addElement(shorts);
				tiles.addElement(ints);
			} catch (Exception e) {
			}
			in.close();
			// References are counted only for what was parsed; if the read failed before the
			// indices, shorts is null and nothing is added.
			adjustImageRefs(shorts, loadImages ? 3 : 1);
			return true;
		} catch (Exception e2) {
			return true;
		}
	}

	/**
	 * Returns the raw block at section 2 entry index, which is stored behind a short length; null
	 * if reading fails before the array is created.
	 */
	byte[] readBlock(int index) {
		byte[] data = null;
		ByteArrayInputStream din = new ByteArrayInputStream(this.dataBuffer);
		DataInputStream in = new DataInputStream(din);
		try {
			try {
				in.skip(this.sectionOffsets[2][index]);
				data = new byte[in.readShort()];
				in.read(data);
			} catch (Exception e) {
			}
			in.close();
			return data;
		} catch (Exception e2) {
			return data;
		}
	}

	/**
	 * Builds the vector that accessPackedValue reads: names, descriptors, then one String[] and
	 * one int[] per group. Every group has the same sizes, totalStrings and totalIntegers.
	 */
	boolean loadFrameSet(int index, Vector out) {
		out.removeAllElements();
		ByteArrayInputStream din = new ByteArrayInputStream(this.dataBuffer);
		DataInputStream in = new DataInputStream(din);
		try {
			try {
				in.skip(this.sectionOffsets[1][index]);
				short animCount = in.readShort();
				short groupCount = in.readShort();
				String[] names = (String[]) readArray(in, animCount, 0);
				int[] descriptors = (int[]) readArray(in, animCount, 1);
				out.addElement(names);
				out.addElement(descriptors);
				short totalStrings = in.readShort();
				short totalIntegers = in.readShort();
				for (int j = 0; j < groupCount; j++) {
					String[] localStrings = new String[totalStrings];
					for (int x = 0; x < totalStrings; x++) {
						localStrings[x] = in.readUTF();
					}
					out.addElement(localStrings);
					int[] localIntegers = new int[totalIntegers];
					for (int y = 0; y < totalIntegers; y++) {
						localIntegers[y] = in.readInt();
					}
					out.addElement(localIntegers);
				}
			} catch (Exception e) {
			}
			in.close();
			return true;
		} catch (Exception e2) {
			return true;
		}
	}

	void drawSpriteGroup(Graphics g, int[] sprite, int x, int y,
			int animFrame, int visiblePart, short[] boundsCut) {
		// animFrame picks an entry of sprite cyclically, so any growing tick counter can be
		// passed.
		int newSprite = sprite[animFrame % sprite.length];
		int[] coords = { newSprite };
		// a set top bit refers to a group of sprites instead of a single one
		if (coords[0] >> 31 != 0) {
			// A group reference draws every placement in the group, or only the placement at
			// visiblePart when visiblePart is 0 or more.
			coords = this.spriteGroups[coords[0] & Integer.MAX_VALUE];
		}
		for (int i = 0; i < coords.length; i++) {
			if (visiblePart < 0 || i == visiblePart) {
				// Example: placement 0x5809FD decodes to cell 5 drawn at x+2, y-3, because 514-512
				// = 2 and 509-512 = -3.
				drawSprite(g, (coords[i] >> 20) & 2047,
						(((coords[i] >> 10) & 1023) - 512) + x,
						((coords[i] & 1023) - 512) + y, boundsCut, 0);
			}
		}
	}

	void drawTileVector(Graphics g, Vector tileVec, int tx, int ty, int tf,
			int p) {
		// Nothing is drawn until the layer has its sprite list at element 1.
		if (tileVec.size() < 2) {
			return;
		}
		int[] ints = (int[]) tileVec.elementAt(1);
		drawSpriteGroup(g, ints, tx, ty, tf, p, null);
	}

	/**
	 * Draws cell idx centred on (x, y). The cell's whole source image is positioned so its source
	 * rectangle lands on the cell box, and a clip to that box shows only the cell; boundsCut
	 * narrows the clip as left, top, right, bottom.
	 */
	void drawSprite(Graphics g, int idx, int x, int y, short[] boundsCut,
			int addLeft) {
		int idx2 = idx << 1;
		Image image = this.images[(this.spriteCells[idx2] >> 24) & 255];
		// addLeft shifts the source window sideways, which lets drawNumber step along a strip of
		// glyphs that share one cell.
		int left = (((this.spriteCells[idx2] >> 12) & 4095) - 2048) + addLeft;
		int top = (this.spriteCells[idx2] & 4095) - 2048;
		int flip = (this.spriteCells[idx2 + 1] >> 24) & 255;
		int width = (this.spriteCells[idx2 + 1] >> 12) & 4095;
		int height = this.spriteCells[idx2 + 1] & 4095;
		if (image == null) {
			return;
		}
		// Centring uses half the size rounded down: a 12 px wide cell at x=50 covers 44 to 56.
		int x1 = x - (width >> 1);
		int y1 = y - (height >> 1);
		int x2 = x1;
		int y2 = y1;
		int right = x2 + width;
		int bottom = y2 + height;
		if (boundsCut != null) {
			if (x2 < boundsCut[0]) {
				x2 = boundsCut[0];
			}
			if (y2 < boundsCut[1]) {
				y2 = boundsCut[1];
			}
			if (right > boundsCut[2]) {
				right = boundsCut[2];
			}
			if (bottom > boundsCut[3]) {
				bottom = boundsCut[3];
			}
		}
		// Nothing is drawn when the clipped box is empty or lies wholly off screen.
		if (right <= x2 || bottom <= y2 || x2 >= screenWidth
				|| y2 >= screenHeight || right <= 0 || bottom <= 0) {
			return;
		}
		g.setClip(x2, y2, right - x2, bottom - y2);

		// Only flip code 0 is drawn; any other code prints a message instead.
		switch (flip) {
		case 0:
			g.drawImage(image, x1 - left, y1 - top,
					Graphics.TOP | Graphics.LEFT);
			break;
		default:
			System.out.println("Error Image");
			break;
		}
		// The full-screen clip is restored, because later drawing assumes it.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Writes into boundsCut the union box of entry index (taken cyclically) of the layer's sprite
	 * list, placed at (fx, fy).
	 */
	void layoutFrame(int fx, int fy, Vector animVec, int index,
			short[] boundsCut) {
		if (animVec.size() < 2) {
			return;
		}
		int[] ints = (int[]) animVec.elementAt(1);
		computeGroupBounds(fx, fy, ints[index % ints.length], boundsCut, -1);
	}

	/**
	 * The box is centred the same way drawSprite centres a cell: width 5 at x=10 gives 8 to 13.
	 */
	void computeSpriteRect(int defaultX, int defaultY, int idx, short[] out) {
		int idx2 = idx << 1;
		int width = (this.spriteCells[idx2 + 1] >> 12) & 4095;
		int height = this.spriteCells[idx2 + 1] & 4095;
		out[0] = (short) (defaultX - (width >> 1));
		out[1] = (short) (defaultY - (height >> 1));
		out[2] = (short) (out[0] + width);
		out[3] = (short) (out[1] + height);
	}

	/**
	 * Writes into out the union of the boxes of the selected placements (all of them when p < 0).
	 * out is left untouched when the group is empty or no placement matches p.
	 */
	void computeGroupBounds(int defaultX, int defaultY, int info, short[] out,
			int p) {
		short[] rect = { 0, 0, 0, 0 };
		int[] coords = { info };
		boolean first = false;
		if (info >> 31 != 0) {
			coords = this.spriteGroups[info & Integer.MAX_VALUE];
		}
		if (coords.length <= 0) {
			return;
		}
		for (int j = 0; j < coords.length; j++) {
			if (p < 0 || j == p) {
				int idx = (coords[j] >> 20) & 2047;
				int x = (((coords[j] >> 10) & 1023) - 512) + defaultX;
				int y = ((coords[j] & 1023) - 512) + defaultY;
				if (!first) {
					computeSpriteRect(x, y, idx, out);
					first = true;
				} else {
					computeSpriteRect(x, y, idx, rect);
					if (out[0] > rect[0]) {
						out[0] = rect[0];
					}
					if (out[1] > rect[1]) {
						out[1] = rect[1];
					}
					if (out[2] < rect[2]) {
						out[2] = rect[2];
					}
					if (out[3] < rect[3]) {
						out[3] = rect[3];
					}
				}
			}
		}
	}

	/**
	 * Clips r2 to r1 in place, both given as left, top, right, bottom, and reports whether any
	 * area is left. When the horizontal range is already empty, the vertical values of r2 are not
	 * updated.
	 */
	static boolean intersectRects(short[] r1, short[] r2) {
		r2[0] = (short) Math.max(r1[0], r2[0]);
		r2[2] = (short) Math.min(r1[2], r2[2]);
		if (r2[2] <= r2[0]) {
			return false;
		}
		r2[1] = (short) Math.max(r1[1], r2[1]);
		r2[3] = (short) Math.min(r1[3], r2[3]);
		if (r2[3] <= r2[1]) {
			return false;
		}
		return true;
	}

	/**
	 * %0 to %9 insert args[k], and a missing or null argument inserts nothing; % followed by any
	 * other character inserts that character. Example: "Level %0 of %1" with {"3","9"} gives
	 * "Level 3 of 9".
	 */
	String formatMessage(String template, String[] args) {
		String out = "";
		for (int j = 0; j < template.length(); j++) {
			char ch = template.charAt(j);
			if (ch != '%') {
				out = out + ch;
			} else {
				j++;
				char ch2 = template.charAt(j);
				if (ch2 >= '0' && ch2 <= '9') {
					int k = ch2 - '0';
					if (k < args.length && args[k] != null) {
						out = out + args[k];
					}
				} else {
					out = out + ch2;
				}
			}
		}
		return out;
	}

	/**
	 * serviceRepaints blocks until paint has run, so each loop that calls this has its frame drawn
	 * before it sleeps.
	 */
	void repaintNow() {
		repaint();
		serviceRepaints();
	}

	void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}
	}

	/**
	 * A negative lineno returns the whole entry; otherwise one line of it is returned through
	 * getLine. An index outside the table returns null.
	 */
	String getText(int idx, int lineno) {
		if (idx < 0 || idx >= this.strings.length) {
			return null;
		}
		if (lineno < 0) {
			return this.strings[idx];
		}
		return getLine(this.strings[idx], lineno);
	}

	/**
	 * Returns 0-based line lineno of s, or "" past the end. Example: "a\nb\nc" with lineno 1 gives
	 * "b".
	 */
	String getLine(String s, int lineno) {
		String str;
		while (s.length() > 0) {
			int idx = s.indexOf('\n');
			if (idx < 0) {
				str = s;
				s = "";
			} else {
				str = s.substring(0, idx);
				s = s.substring(idx + 1);
			}
			if (lineno <= 0) {
				return str;
			}
			lineno--;
		}
		return "";
	}

	/**
	 * Returns the widest line's pixel width and, when sizes is given, stores each line's width in
	 * it. lines must have at least one element.
	 */
	int measureLines(String[] lines, int[] sizes) {
		if (lines == null) {
			return 0;
		}
		int ret = this.font.stringWidth(lines[0]);
		if (sizes != null) {
			sizes[0] = ret;
		}
		for (int i = 1; i < lines.length; i++) {
			int w = this.font.stringWidth(lines[i]);
			if (sizes != null) {
				sizes[i] = w;
			}
			if (ret < w) {
				ret = w;
			}
		}
		return ret;
	}

	/**
	 * Splits text into lines. Example: "A\nB" gives {"A","B"}, and "A\n" gives {"A",""} because
	 * the text after the last separator is always added.
	 */
	String[] splitLines(String text) {
		Vector parts = new Vector();
		while (true) {
			int nl = text.indexOf('\n');
			if (nl > 0) {
				parts.addElement(text.substring(0, nl));
				text = text.substring(nl + 1);
			} else {
				parts.addElement(text);
				String[] arr = new String[parts.size()];
				for (int i = 0; i < parts.size(); i++) {
					arr[i] = (String) parts.elementAt(i);
				}
				parts.removeAllElements();
				return arr;
			}
		}
	}

	/**
	 * Wraps per character, not per word: a line is broken as soon as the next character would
	 * exceed width. Example: if four characters fit, "abcdef" becomes "abcd","ef"; '\n' forces a
	 * break and a trailing empty line is dropped.
	 */
	String[] wrapText(String text, int width) {
		Vector lines = new Vector();
		int len = text.length();
		String current = "";
		for (int i = 0; i < len; i++) {
			char ch = text.charAt(i);
			if (ch == '\n') {
				lines.addElement(current);
				current = "";
			} else {
				String candidate = current + ch;
				if (this.font.stringWidth(candidate) > width) {
					lines.addElement(current);
					current = String.valueOf(ch);
				} else {
					current = candidate;
				}
			}
		}
		if (current.length() > 0) {
			lines.addElement(current);
		}
		String[] arr = new String[lines.size()];
		for (int i2 = 0; i2 < lines.size(); i2++) {
			arr[i2] = (String) lines.elementAt(i2);
		}
		lines.removeAllElements();
		return arr;
	}

	void drawTextPanel(Graphics g, int x, int y, int w, int h, String[] lines,
			int offset, int[] icons) {
		// Icons are drawn at the panel's top left and shift the text right by their width.
		drawFrame(g, x, y, w, h, 15466420);
		int dx = 0;
		if (icons != null) {
			short[] rect = { 0, 0, 0, 0 };
			computeGroupBounds(0, 0, icons[0], rect, -1);
			drawSpriteGroup(g, icons, x - rect[0], y - rect[1],
					this.frameCounter, -1, null);
			dx += rect[2] - rect[0];
		}
		g.setClip(x, y, w, h);
		int py = y + 1;
		// Example: h=80 with a 16 px line height shows 5 lines, or 4 while an open dialog reserves
		// a row for its buttons.
		int maxLines = h / this.lineHeight;
		if (this.wrappedLines != null && (this.panelFlags & 7) != 0) {
			maxLines--;
		}
		for (int i = 0; i < maxLines && i + offset < lines.length; i++) {
			if (i > 0) {
				g.setColor(13755801);
				g.drawLine(x + dx, py - 1, (x + w) - 1, py - 1);
			}
			// lines starting with '#' are headings
			if (lines[i + offset].length() > 0
					&& lines[i + offset].charAt(0) == '#') {
				py++;
				drawOutlinedText(lines[i + offset].substring(1),
						x + dx + 1, py, g, 127, 13619151);
				py++;
			} else {
				drawOutlinedText(lines[i + offset], dx + x + 1, py, g, 24320,
						13619151);
			}
			py += this.lineHeight;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// Arrows at the bottom centre show that more text lies above or below the current scroll
		// position.
		if (this.cursor > 0) {
			drawTileVector(g, this.frameTiles, screenWidth / 2 + 1,
					screenHeight - 1, 1, 0);
		}
		if (this.cursor + 1 < this.pageCount) {
			drawTileVector(g, this.frameTiles, (screenWidth / 2) - 1,
					screenHeight - 1, 1, 3);
		}
	}

	/**
	 * Draws a number string using glyphs from element 3 of frameTiles' sprite list, 6 px per
	 * character. Digits map to glyphs 0-9, '-' to 10, '/' to 11 and '+' to 12, each glyph 5 px
	 * further along the strip; other characters leave a 6 px gap. With rAlign, "12" at x=100
	 * starts at 88.
	 */
	protected void drawNumber(Graphics g, int x, int y, String n, boolean rAlign,
			short[] boundsCut) {
		if (rAlign) {
			x -= n.length() * 6;
		}
		int[] coords = (int[]) this.frameTiles.elementAt(1);
		if (coords.length < 4) {
			return;
		}
		int idx = (coords[3] >> 20) & 2047;
		int ox = ((coords[3] >> 10) & 1023) - 512;
		int oy = (coords[3] & 1023) - 512;
		for (int i = 0; i < n.length(); i++) {
			char ch = n.charAt(i);
			int which = ch - '0';
			switch (ch) {
			case '+':
				which = 12;
				break;
			case '-':
				which = 10;
				break;
			case '/':
				which = 11;
				break;
			}
			if (which < 0 || which > 12) {
				x += 6;
			} else {
				int which2 = which * 5;
				int idx2 = which << 1;
				int oldCell = this.spriteCells[idx2];
				drawSprite(g, idx, ox + x, oy + y, boundsCut, which2);
				this.spriteCells[idx2] = oldCell;
				x += 6;
			}
		}
	}

	/**
	 * Fills the rectangle, then places corner placements 0 to 3 of entry 0. Edge pieces are drawn
	 * every 10 px across (placement 4) and every 8 px down (placement 5); the bottom and right
	 * edges sit 4 px further out.
	 */
	protected void drawFrame(Graphics g, int x, int y, int w, int h, int col) {
		g.setColor(col);
		g.fillRect(x, y, w, h);
		drawTileVector(g, this.frameTiles, x, y, 0, 0);
		drawTileVector(g, this.frameTiles, x + w, y, 0, 1);
		drawTileVector(g, this.frameTiles, x + w, y + h, 0, 2);
		drawTileVector(g, this.frameTiles, x, y + h, 0, 3);
		for (int i = 10; i < w - 10; i += 10) {
			drawTileVector(g, this.frameTiles, i + x, y, 0, 4);
			drawTileVector(g, this.frameTiles, i + x, y + h + 4, 0, 4);
		}
		for (int i2 = 8; i2 < h - 8; i2 += 8) {
			drawTileVector(g, this.frameTiles, x, y + i2, 0, 5);
			drawTileVector(g, this.frameTiles, w + x + 4, y + i2, 0, 5);
		}
	}

	// flags: 1 = left/right keys move, 2 = up/down keys move, 4 = wrap around
	static int moveCursor(int p, int len, int key, int flags) {
		if ((key == KEY_DOWN && (flags & 2) != 0)
				|| (key == KEY_RIGHT && (flags & 1) != 0)) {
			// Example: len 3, p 2, down key with flags 7 wraps to 0; with flags 2 it stays at 2.
			if (p + 1 < len) {
				p++;
			} else {
				if ((flags & 4) != 0) {
					p = 0;
				}
			}
		}
		if ((key == KEY_UP && (flags & 2) != 0)
				|| (key == KEY_LEFT && (flags & 1) != 0)) {
			if (p > 0) {
				p--;
			} else {
				if ((flags & 4) != 0) {
					p = len - 1;
				}
			}
		}
		return p;
	}

	/**
	 * Runs a modal menu on the calling thread and returns the chosen row, or -1 when cancel is
	 * allowed and back or right soft is pressed. p is the number of visible rows (0 means all),
	 * and x or y equal to -1 centres the menu on that axis.
	 */
	int showMenu(String[] items, int p, int x, int y, boolean cancel) {
		if (p > items.length) {
			p = items.length;
		}
		this.allowCancel = cancel;
		this.menuItems = items;
		this.cursor = 0;
		this.frameCounter = 0;
		this.menuLength = (byte) p;
		this.menuX = x;
		this.menuY = y;
		this.gameState.redrawFlags = 127;

		resetInput();
		boolean running = true;
		while (running) {
			this.frameCounter++;
			int key = pollKey();
			if (key != 0) {
				// Both key pairs move the cursor and wrap around at the ends; the cursor moves
				// before the switch, so a fire press selects the row already highlighted.
				this.cursor = moveCursor(this.cursor, this.menuItems.length, key,
						7);

				switch (key) {
				case KEY_BACK /* -8 */:
				case KEY_RIGHT_SOFT /* -7 */:
					if (!this.allowCancel) {
						break;
					}
					running = false;
					this.cursor = -1;
					break;
				case KEY_LEFT_SOFT /* -6 */:
				case KEY_FIRE /* -5 */:
					running = false;
					break;
				default:
					break;
				}
			}
			// Input is cleared after every handled poll, so a held key moves the menu only once
			// per press.
			resetInput();
			if (running) {
				repaintNow();
				pause(50);
			}
		}

		resetInput();
		this.menuItems = null;
		this.gameState.redrawFlags = 127;
		// Outside the main menu, a final repaint removes the menu from the game screen.
		if (this.state != STATE_MENU) {
			repaintNow();

		}
		return this.cursor;
	}

	/**
	 * Flags 8: no buttons, so any back or fire closes the panel, and the game is redrawn
	 * afterwards.
	 */
	void showMessage(String s, int[] icons) {
		runDialog(s, 8, 0, null, icons);
	}

	/**
	 * Flags 11 give accept and back buttons plus a redraw; true only when accept was chosen.
	 */
	boolean showConfirm(String s) {
		return runDialog(s, 11, 0, null, null) == 1;
	}

	/**
	 * The choice index comes back in bits 8 and up. Example: 0x201 means accepted with choice 2;
	 * anything not accepted returns -1.
	 */
	int showChoice(String s, String[] choices2) {
		int v = runDialog(s, 11, 0, choices2, null);
		if ((v & 255) != 1) {
			return -1;
		}
		return v >> 8;
	}

	// flags: 1 = accept button, 2 = back button, 4 = close button,
	// 8 = redraw the game when closed
	int runDialog(String msg, int flags, int timeout, String[] choices2,
			int[] icons) {
		// The panel is 8 px narrower than the screen, and the text is wrapped 8 px narrower still,
		// minus the icon width. The height is the larger of the text rows and two rows (or the
		// icon height), plus one button row and one row per choice.
		this.panelWidth = (short) (screenWidth - 8);
		this.panelIcons = icons;
		int mw = this.panelWidth - 8;
		int mh = this.lineHeight * 2;
		if (this.panelIcons != null) {
			short[] rect = { 0, 0, 0, 0 };
			computeGroupBounds(0, 0, this.panelIcons[0], rect, -1);
			mw -= rect[2] - rect[0];
			mh = rect[3] - rect[1];
		}
		this.panelFlags = (byte) flags;
		this.wrappedLines = wrapText(msg, mw);
		this.panelHeight = (short) Math.max(this.wrappedLines.length
				* this.lineHeight, mh);
		if ((this.panelFlags & 7) != 0) {
			this.panelHeight = (short) (this.panelHeight + this.lineHeight + 8);
		}
		if (choices2 != null) {
			this.choices = choices2;
			this.panelHeight = (short) (this.panelHeight + (choices2.length * this.lineHeight));
		}
		// Example: screen height 128, panel height 150 and line height 16 give (174-128)/16 = 2
		// pages; the panel is cut to 104 px and 2 more pages are added for the button row, giving
		// 4.
		if (this.panelHeight > screenHeight - 24) {
			this.pageCount = (((this.panelHeight + 24) - screenHeight) / this.lineHeight);
			this.panelHeight = (short) (screenHeight - 24);
			if ((this.panelFlags & 7) != 0) {
				this.pageCount += 2;
			}
		} else {
			this.pageCount = 0;
		}
		int ret = 0;
		this.cursor = 0;
		this.choiceIndex = 0;
		int speed = 4;
		this.panelY = (short) screenHeight;
		int target = (screenHeight - this.panelHeight) - 4;
		// slide the panel in from the bottom
		while (this.panelY > target) {
			this.panelY = (short) (this.panelY - speed);
			if (this.panelY < target) {
				this.panelY = (short) target;
			}
			speed += 4;

			repaintNow();
			pause(10);
		}
		int ticks = 0;
		resetInput();
		while (ret == 0) {
			int key = pollKey();
			if (key != 0) {
				if (choices2 != null) {
					this.choiceIndex = (byte) moveCursor(this.choiceIndex,
							choices2.length, key, 6);
					// With choices, the scroll position advances when the selection moves past the
					// visible rows; it only ever moves down.
					if (this.pageCount > 0
							&& choices2.length - this.choiceIndex > this.pageCount
									- this.cursor) {
						this.cursor++;
					}
				} else if (this.pageCount > 0) {
					this.cursor = moveCursor(this.cursor, this.pageCount, key,
							2);
				}

				switch (key) {
				case KEY_BACK /* -8 */:
				case KEY_RIGHT_SOFT /* -7 */:
					// Back closes with 4 when there are no buttons, with 2 when there is a back
					// button, and with 4 when there is a close button and no back button.
					if ((this.panelFlags & 7) == 0) {
						ret = 4;
					}
					if ((this.panelFlags & 2) == 2) {
						ret = 2;
						break;
					}
					if ((this.panelFlags & 4) == 4) {
						ret = 4;
					}
					break;
				case KEY_LEFT_SOFT /* -6 */:
				case KEY_FIRE /* -5 */:
					// Fire closes with 4 when there are no buttons and with 1 when there is an
					// accept button; a close button forces 4 even when accept is also set.
					if ((this.panelFlags & 7) == 0) {
						ret = 4;
					}
					if ((this.panelFlags & 1) == 1) {
						ret = 1;
					}
					if ((this.panelFlags & 4) == 4) {
						ret = 4;
					}
					break;
				default:
					break;
				}
			}

			repaintNow();
			pause(50);
			ticks++;
			this.frameCounter++;
			// timeout counts 50 ms polls. Only dialogs with a close button or no flags at all
			// close on their own, and they return 1.
			if (timeout > 0 && ticks > timeout
					&& ((this.panelFlags & 4) == 4 || this.panelFlags == 0)) {
				ret = 1;
			}
		}
		resetInput();
		this.panelIcons = null;
		if (this.choices != null) {
			// The choice index is packed above the low byte, which showChoice unpacks.
			ret |= this.choiceIndex << 8;
		}
		this.wrappedLines = null;
		this.choices = null;
		if ((flags & 8) != 0) {
			this.gameState.redrawFlags = 127;
			repaintNow();
		}
		return ret;
	}

	/**
	 * The menu is as wide as the widest item plus 16 px. The rows scroll so the cursor stays on
	 * the last visible row once it moves below the first h rows.
	 */
	protected void drawMenu(Graphics g, String[] items, int x, int y, int h,
			int animFrame) {
		int[] sizes = new int[items.length];
		int w = measureLines(items, sizes) + 16;
		if (h <= 0) {
			h = items.length;
		}
		int ih = this.lineHeight * h;
		if (x < 0) {
			x = (screenWidth - w) >> 1;
		}
		if (y < 0) {
			y = (screenHeight - ih) >> 1;
		}

		drawFrame(g, x, y, w, ih, 15466420);
		int i2 = this.cursor - h + 1;
		if (i2 < 0) {
			i2 = 0;
		}
		int iy = y + 1;
		int cx = x + (w / 2);
		for (int j = 0; j < h; j++) {
			int k = (j + i2) % items.length;
			// In the main menu, row 2 is the music toggle: it shows its item text while music is
			// on and strings[9] while it is off.
			if (k == 2 && this.state == STATE_MENU) {
				if (MazeGame.musicEnabled) {
					drawOutlinedText(items[k],
							cx - (sizes[k] / 2),
							iy,
							g,
							k == this.cursor ? 12845056 : 1064767, 13619151);
				} else {
					drawOutlinedText(this.strings[9], cx - (sizes[k] / 2), iy,
							g, k == this.cursor ? 12845056 : 1064767, 13619151);
				}
			} else {
				drawOutlinedText(items[k], cx - (sizes[k] / 2), iy, g,
						k == this.cursor ? 12845056 : 1064767, 13619151);
			}
			if (j > 0) {
				g.setColor(13755801);
				g.drawLine(x, iy - 1, (x + w) - 1, iy - 1);
			}
			if (k == this.cursor) {
				// The selection arrows bounce 1 to 3 px outward as animFrame grows.
				int ix2 = ((animFrame / 2) % 3) + 1 + (sizes[k] / 2);
				drawTileVector(g, this.frameTiles, cx - ix2, iy
						+ (this.lineHeight / 2), 2, 0);
				drawTileVector(g, this.frameTiles, cx + ix2, iy
						+ (this.lineHeight / 2), 2, 1);
			}
			iy += this.lineHeight;
		}
	}

	/**
	 * During the splash, frameCounter counts down from 10 in 500 ms steps, and a key press in
	 * STATE_INIT cuts it to 1. At zero, layer 1 replaces the loading layer and the state becomes
	 * splash; frame tiles, help text and the game are then set up before the main loop runs.
	 */
	public void run() {
		this.frameCounter = 10;
		while (this.frameCounter > 0) {
			this.frameCounter--;
			if (this.frameCounter <= 0) {
				loadTileLayer(1, this.loadingTiles, true);
				this.state = STATE_SPLASH;
			}
			pause(500);
			repaintNow();
		}
		// frameTiles must be loaded before the menu is first shown, because frames, arrows and
		// soft keys all draw from it.
		loadTileLayer(2, this.frameTiles, true);
		this.helpLines = wrapText(this.strings[3], screenWidth - 8);
		this.strings[3] = null;
		this.gameState = new MazeGame(this,
				this.sectionOffsets[5] == null ? 0 : this.sectionOffsets[5].length);
		this.state = STATE_MENU;
		repaintNow();
		try {
			long lastTime = System.currentTimeMillis();
			while (!this.exitRequested) {
				if (this.paused) {
					pause(50);
				} else {
					this.gameState.startMusic();
					switch (this.state) {
					case STATE_MENU:
						// The main menu blocks inside showMenu, and the chosen row is acted on
						// before the loop continues.
						doMenuAction(showMenu(splitLines(this.strings[0]), 3, -1,
								screenHeight - this.lineHeight * 3 - 10, false));
						resetInput();
						break;
					case STATE_GAME: {
						int key = pollKey();
						// When update returns true, the game is over and control goes back to the
						// menu with the loading layer reloaded.
						if (this.gameState.update(key)) {
							this.state = STATE_MENU;
							loadTileLayer(1, this.loadingTiles, true);
							break;
						}
						// The in-game menu from strings[1] can be opened only while the game
						// reports it is not playing.
						if (key != 0 && !this.gameState.isPlaying()) {
							switch (key) {
							case KEY_EXTRA /* -9 */:
							case KEY_LEFT_SOFT /* -6 */:
								doMenuAction(showMenu(
										splitLines(this.strings[1]), 0, -1,
										-1, true));
								resetInput();
								break;
							default:
								break;
							}
						}
						break;
					}
					default:
						break;
					}
				}
				long now = System.currentTimeMillis();
				// Frame pacing: if an iteration took 20 ms, the loop sleeps 30 ms so each
				// iteration lasts about 50 ms.
				if (now - lastTime < 50) {
					Thread.sleep(50 - (now - lastTime));
				}
				lastTime = System.currentTimeMillis();
				this.frameCounter++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocking help viewer. Up and down scroll through lines positions, and fire, back or right
	 * soft restore returnState.
	 */
	private void showScrollText(int lines, byte returnState) {
		this.pageCount = (short) lines;
		this.cursor = 0;
		boolean running = true;
		this.frameCounter = 0;
		repaintNow();
		while (running) {
			int key = pollKey();
			if (key != 0) {
				this.cursor = moveCursor(this.cursor, lines, key, 2);
				switch (key) {
				case KEY_BACK /* -8 */:
				case KEY_RIGHT_SOFT /* -7 */:
				case KEY_FIRE /* -5 */:
					running = false;
					this.state = returnState;
					resetInput();
					this.gameState.redrawFlags = 127;
					break;
				default:
					break;
				}
				repaintNow();
			}
			this.frameCounter++;
			pause(50);
		}
	}

	/**
	 * The same row index means different things. In a game, 0 restarts the level and 1 returns to
	 * the menu; in the menu, 0 and 1 call resetGame with false or true. 2 toggles music, 3 opens
	 * help and 4 saves and quits.
	 */
	private void doMenuAction(int choice) {
		switch (choice) {
		case 0:
			if (this.state == STATE_GAME) {
				this.actionBusy = false;
				this.gameState.restartLevel();
				break;
			}
			this.actionBusy = false;
			repaintNow();
			releaseTiles(this.loadingTiles);
			if (this.gameState.resetGame(false)) {
				this.state = STATE_GAME;
				break;
			}
			showMessage(getLine(this.strings[4], 3), null);
			break;
		case 1:
			if (this.state == STATE_GAME) {
				clearGameState(this.gameState);
				this.state = STATE_MENU;
				loadTileLayer(1, this.loadingTiles, true);
				this.state = STATE_MENU;
				break;
			}
			this.actionBusy = false;
			repaintNow();
			releaseTiles(this.loadingTiles);
			if (this.gameState.resetGame(true)) {
				if (MazeGame.currentLevel == -1) {
					showMessage(getLine(this.strings[4], 2), null);
				}
				this.state = STATE_GAME;
				break;
			}
			showMessage(getLine(this.strings[4], 3), null);
			break;
		case 2:
			MazeGame.musicEnabled = !MazeGame.musicEnabled;
			if (!MazeGame.musicEnabled) {
				this.gameState.stopMusic();
			}
			break;
		case 3: {
			byte previousState = this.state;
			this.state = 3;
			// Example: 20 help lines on a 128 px screen with 16 px lines give 20 + 5 - 8 = 17
			// scroll positions.
			int lines = this.helpLines.length + 5 - screenHeight
					/ this.lineHeight;
			if (lines < 0) {
				lines = 0;
			}
			showScrollText(lines, previousState);
			break;
		}
		case 4:
			saveData();
			this.gameState.stopMusic();
			this.exitRequested = true;
			CatMID.shutdown();
			break;
		default:
			break;
		}
	}

	/**
	 * Without a menu, only icon 0 is shown at the bottom left. With a menu open, its accept icon
	 * is shown and, when cancel is allowed, the cancel icon at the right.
	 */
	private void drawSoftKeys(Graphics g) {
		if (this.menuItems == null) {
			drawTileVector(g, this.frameTiles, 1, screenHeight - 1, 1, 0);
		} else {
			drawTileVector(g, this.frameTiles, 1, screenHeight - 1, 1, 1);
			if (this.allowCancel) {
				drawTileVector(g, this.frameTiles, screenWidth - 1,
						screenHeight - 1, 1, 2);
			}
			drawMenu(g, this.menuItems, this.menuX, this.menuY,
					this.menuLength, this.frameCounter);
		}
	}

	/**
	 * Picks a random stripe direction. A positive step shrinks the stripes from 9 px by step per
	 * frame until they vanish, then clears the effect: step 3 gives 9, 6, 3, 0. A negative step
	 * grows them from 1 px until past 10 and leaves the screen covered with transitionType still
	 * set.
	 */
	void runTransition(int step) {
		this.transitionType = (byte) this.gameState.nextRandom(4);
		if (step > 0) {
			this.transitionStep = 9;
			while (this.transitionStep >= 0) {
				this.gameState.redrawFlags = 127;
				repaintNow();
				pause(10);
				this.transitionStep -= step;
			}
			this.transitionType = -1;
			this.gameState.redrawFlags = 127;
		} else {
			this.transitionStep = 1;
			while (this.transitionStep <= 10) {
				repaintNow();
				pause(10);
				this.transitionStep -= step;
			}
		}
	}

	/**
	 * Draws the current state, then at most one overlay: the progress bar takes precedence over an
	 * open dialog. Transition stripes are drawn last, on top of everything.
	 */
	protected void paint(Graphics g) {
		g.setFont(this.font);
		switch (this.state) {
		case STATE_INIT:
		case STATE_SPLASH:
		case STATE_MENU: {
			if (this.loadingTiles.size() > 0) {
				g.setColor(16777215);
				g.fillRect(0, 0, screenWidth, screenHeight);
				drawTileVector(g, this.loadingTiles, screenWidth / 2,
						screenHeight / 2, this.frameCounter, -1);
			}
			if (this.state == STATE_MENU) {
				drawSoftKeys(g);
				break;
			}
			String text;
			if (this.state == STATE_INIT) {
				text = formatMessage(getLine(this.strings[4], 0),
						new String[] { String.valueOf(this.frameCounter) });
			} else {
				text = getLine(this.strings[4], 1);
			}
			drawOutlinedText(text, 2, screenHeight - this.lineHeight, g,
					3166256, 14737632);
			break;
		}
		case 2: {
			String[] lines = splitLines(this.strings[2]);
			short[] rect = { 0, 0, 0, 0 };
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			layoutFrame(0, 0, this.titleTiles, this.frameCounter, rect);
			int total = 4 + rect[3] - rect[1] + lines.length * this.lineHeight;
			// When the content is taller than the screen, it scrolls by cursor lines; otherwise it
			// is centred vertically.
			int top = total > screenHeight ? -this.cursor * this.lineHeight + 2
					: (screenHeight - total) / 2;
			drawTileVector(g, this.titleTiles, screenWidth / 2, top,
					this.frameCounter, -1);
			int ty = top + (rect[3] - rect[1] + 2);
			g.setColor(16777184);
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], screenWidth / 2, ty,
						Graphics.HCENTER | Graphics.TOP);
				ty += this.lineHeight;
			}
			drawTileVector(g, this.frameTiles, screenWidth - 1,
					screenHeight - 1, 1, 2);
			if (this.cursor > 0) {
				drawTileVector(g, this.frameTiles, screenWidth / 2 + 1,
						screenHeight - 1, 1, 0);
			}
			if (this.cursor + 1 < this.pageCount) {
				drawTileVector(g, this.frameTiles, screenWidth / 2 - 1,
						screenHeight - 1, 1, 3);
			}
			break;
		}
		case 3:
			drawTextPanel(g, 4, 4, screenWidth - 8, screenHeight - 8,
					this.helpLines, this.cursor, null);
			drawTileVector(g, this.frameTiles, screenWidth - 4,
					screenHeight - 1, 1, 2);
			break;
		case STATE_GAME:
			this.gameState.paint(g);
			if (this.gameState.isPlaying() && this.menuItems == null) {
				break;
			}
			drawSoftKeys(g);
			break;
		default:
			break;
		}
		if (this.loadProgress > 0 && this.showProgress) {
			String text = getLine(this.strings[4], 1);
			int w = this.font.stringWidth(text) + 4;
			int x = screenWidth - w >> 1;
			int y = screenHeight - this.lineHeight - 16;
			drawFrame(g, x, y, w, this.lineHeight, 15466420);
			g.setColor(12308356);
			// The fill is proportional: a 100 px bar at 55 percent fills 55 px.
			g.fillRect(x, y, w * this.loadProgress / 100, this.lineHeight);
			drawOutlinedText(text, x + 2, y + 1, g, 24320, 13619151);
		} else if (this.wrappedLines != null) {
			int px = (screenWidth - this.panelWidth) / 2;
			short py = this.panelY;
			int bottom = py + this.panelHeight;
			drawTextPanel(g, px, py, this.panelWidth, this.panelHeight,
					this.wrappedLines, this.cursor, this.panelIcons);
			g.setClip(px, py, this.panelWidth, this.panelHeight);
			if (this.choices != null) {
				int cy = py + (this.wrappedLines.length * this.lineHeight + 2);
				int cx = px + this.panelWidth / 2;
				int k = 0;
				// Choice rows start below the dialog text and stop at the panel's bottom edge.
				for (; k < this.choices.length && cy < bottom; cy += this.lineHeight, k++) {
					int half = this.font.stringWidth(this.choices[k]) / 2;
					drawOutlinedText(this.choices[k], cx - half, cy, g,
							k == this.choiceIndex ? 9568433 : 7340168,
							13619151);
					if (k == this.choiceIndex) {
						drawTileVector(g, this.frameTiles, cx - half - 2, cy
								+ this.lineHeight / 2, 2, 0);
						drawTileVector(g, this.frameTiles, cx + half + 2, cy
								+ this.lineHeight / 2, 2, 1);
					}
				}
			}
			int buttonY = bottom - 2;
			g.setClip(0, 0, screenWidth, screenHeight);
			String[] labels = splitLines(this.strings[5]);
			// A dialog without buttons shows a blinking indicator, visible in two of every three
			// 3-frame periods.
			if ((this.panelFlags & 7) == 0 && this.frameCounter / 3 % 3 != 0) {
				drawTileVector(g, this.frameTiles, screenWidth - 1, bottom + 2,
						1, 3);
			}
			if ((this.panelFlags & 4) == 4) {
				drawLabelButton(screenWidth - 8, buttonY, g, labels[3], true,
						14546333);
			}
			if ((this.panelFlags & 2) == 2) {
				drawLabelButton(screenWidth - 8, buttonY, g, labels[1], true,
						14546333);
			}
			if ((this.panelFlags & 1) == 1) {
				drawLabelButton(8, buttonY, g, labels[0], false, 14546333);
			}
		}
		if (this.transitionType >= 0) {
			// black stripes every 10 pixels; 0/2 horizontal, 1/3 vertical sweep
			boolean drawing = true;
			int offset = 0;
			while (drawing) {
				int rx;
				int ry;
				int rw;
				int rh;
				switch (this.transitionType) {
				case 1:
				case 3:
					if (offset + 10 >= screenHeight) {
						drawing = false;
					}
					// Types 1 and 3 draw horizontal bars from the top or mirrored from the bottom;
					// types 0 and 2 do the same with vertical bars from the left or right.
					ry = this.transitionType == 1 ? offset : screenHeight
							- offset - this.transitionStep;
					rx = 0;
					rw = screenWidth;
					rh = this.transitionStep;
					break;
				default:
					if (offset + 10 >= screenWidth) {
						drawing = false;
					}
					rx = this.transitionType == 0 ? offset : screenWidth
							- offset - this.transitionStep;
					ry = 0;
					rw = this.transitionStep;
					rh = screenHeight;
					break;
				}
				g.setColor(0);
				g.fillRect(rx, ry, rw, rh);
				offset += 10;
			}
		}
	}

	/**
	 * With align set, sx is the button's right edge; the button is one line plus 4 px tall and
	 * ends at sy.
	 */
	void drawLabelButton(int sx, int sy, Graphics g, String label,
			boolean align, int col) {
		int w = this.font.stringWidth(label) + 8;
		int h = this.lineHeight + 4;
		if (align) {
			sx -= w;
		}
		int y = sy - h;
		drawBox(sx, y, w, h, g, 3, col);
		drawOutlinedText(label, sx + 4, y + 3, g, 4144959, 16777215);
	}

	/**
	 * Draws the text in bg 1 px down and right as a shadow, then in fg on top.
	 */
	static void drawOutlinedText(String s, int x, int y, Graphics g, int fg,
			int bg) {
		g.setColor(bg);
		g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(fg);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Adds bright to each channel of a 0xRRGGBB colour and clamps the result to 0-255. Example:
	 * 0x808080 with -60 becomes 0x444444.
	 */
	void setShade(Graphics g, int col, int bright) {
		int[] rgb = { 0, 0, 0 };
		for (int i = 0; i < 3; i++) {
			rgb[i] = (col >> (i * 8)) & 255;
			rgb[i] = rgb[i] + bright;
			rgb[i] = Math.min(255, Math.max(0, rgb[i]));
		}
		g.setColor(rgb[2], rgb[1], rgb[0]);
	}

	/**
	 * Mode bit 1 draws a raised bevel in the given colour, light at the top left and dark at the
	 * bottom right, and bit 2 adds a dark outline. Without bit 1, the bevel is reversed around a
	 * fixed fill colour.
	 */
	void drawBox(int x, int y, int bw, int bh, Graphics g, int mode, int color) {
		if ((mode & 1) != 0) {
			if ((mode & 2) != 0) {
				setShade(g, color, -120);
				g.drawRect(x - 1, y - 1, bw + 1, bh + 1);
			}
			g.setColor(color);
			g.fillRect(x, y, bw, bh);
			setShade(g, color, 40);
			g.fillRect(x, y + 1, 1, bh - 2);
			g.fillRect(x + 1, y, bw - 2, 1);
			setShade(g, color, -60);
			g.fillRect(x + 1, (y + bh) - 1, bw - 2, 1);
			g.fillRect((x + bw) - 1, y + 1, 1, bh - 2);
			return;
		}
		g.setColor(12079);
		g.fillRect(x + 1, y + 1, bw - 2, bh - 2);
		setShade(g, color, -60);
		g.fillRect(x, y + 1, 1, bh - 2);
		g.fillRect(x + 1, y, bw - 2, 1);
		setShade(g, color, 40);
		g.fillRect(x + 1, (y + bh) - 1, bw - 2, 1);
		g.fillRect((x + bw) - 1, y + 1, 1, bh - 2);
	}

	/**
	 * Clears all key state, so a key still held when a modal loop starts or ends is not reported
	 * again.
	 */
	protected void resetInput() {
		this.keyReleaseFlag = 0;
		this.heldKey = 0;
		this.keyRepeatTimer = 0;
		this.keyIdleTimer = 0;
	}

	/**
	 * Called once per loop tick; returns a key code, 0 for none, or -1000 while waiting to repeat.
	 * A fresh press is returned on poll 1, polls 2 to 5 return -1000, and from poll 6 on the key
	 * is returned on every poll.
	 */
	protected int pollKey() {
		int ret = 0;
		if (this.keyIdleTimer > 0) {
			this.keyIdleTimer = (byte) (this.keyIdleTimer - 1);
		}
		// -1000 means a key is held but its repeat delay has not run out
		if (this.keyRepeatTimer > 0) {
			this.keyRepeatTimer = (byte) (this.keyRepeatTimer - 1);
			ret = -1000;
		} else if (this.heldKey != 0) {
			ret = this.heldKey;
			if (this.keyRepeatTimer < 0) {
				this.keyRepeatTimer = 4;
			}
		}
		// The release is applied only after this poll has reported the key, and it starts a
		// 16-poll window in which a new press skips the repeat delay.
		if (this.keyReleaseFlag != 0) {
			this.keyReleaseFlag = 0;
			this.heldKey = 0;
			this.keyRepeatTimer = 0;
			this.keyIdleTimer = 16;
		}
		return ret;
	}

	/**
	 * Only marks the release; pollKey does the actual clearing on its next call.
	 */
	protected void keyReleased(int key) {
		if (this.heldKey != 0) {
			this.keyReleaseFlag = -1;
			if (this.keyIdleTimer <= 0) {
				this.keyIdleTimer = 8;
			}
		}
	}

	/**
	 * Remaps the key first. During the splash countdown, a press only shortens the countdown. A
	 * repeat event for the key already held changes nothing, and a new key pressed while another
	 * is held, or soon after a release, starts repeating at once.
	 */
	protected void keyPressed(int key) {
		if (this.keyMap != null) {
			int j = 0;
			while (true) {
				if (j >= this.keyMap.length) {
					break;
				}
				if (key == this.keyMap[j]) {
					key = this.keyMap[j + 1];
					break;
				}
				j += 2;
			}
		}
		if (this.state == STATE_INIT && this.frameCounter > 1) {
			this.frameCounter = 1;
		} else if (this.heldKey != key) {
			if (this.heldKey != 0 || this.keyIdleTimer > 0) {
				this.keyRepeatTimer = 0;
			} else {
				this.keyRepeatTimer = -1;
			}
			this.heldKey = key;
			this.keyReleaseFlag = 0;
		}
	}

	protected void hideNotify() {
		this.paused = true;
	}

	/**
	 * Restores updates after the canvas is shown again and sets all seven redraw bits of the game.
	 */
	protected void showNotify() {
		this.paused = false;
		if (this.gameState != null) {
			this.gameState.redrawFlags = 127;
		}
	}

	public void addHighScore(String name, int score) {
		if (name != null) {
			if (name.length() == 0) {
				name = getText(20, 8);
			}
			insertScore(score, name);
		}
		saveData();
		this.highScoreCount = 0;
		while (this.highScoreCount < this.highScoreNames.length
				&& this.highScoreNames[this.highScoreCount].length() > 0) {
			this.highScoreCount++;
		}
		this.state = 2;
		this.cursor = 0;
	}

	/**
	 * Finds the first slot holding a score that is not higher and shifts the slots below it down
	 * one place, dropping the last. Example: with 50 and 30 stored, 40 goes to slot 1. Equal
	 * scores go before older ones; returns -1 when all ten slots hold higher scores.
	 */
	private byte insertScore(int score, String name) {
		for (byte i = 0; i < 10; i = (byte) (i + 1)) {
			if (this.highScoreNames[i].length() != 0) {
				if (score < this.highScores[i]) {
					continue;
				}
				for (int j = 9; j > i; j--) {
					this.highScores[j] = this.highScores[j - 1];
					this.highScoreNames[j] = this.highScoreNames[j - 1];
				}
			}
			this.highScores[i] = score;
			this.highScoreNames[i] = name;
			return i;
		}
		return -1;
	}

	/**
	 * Reads only the first non-empty record, field by field in the exact order saveData writes
	 * them; any failure leaves the remaining static fields as they were.
	 */
	void loadSaveData() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore(
					this.recordStoreName, true);
			for (int j = 1; j < recordStore.getNextRecordID(); j++) {
				if (recordStore.getRecordSize(j) > 0) {
					byte[] data = recordStore.getRecord(j);
					if (data != null) {
						ByteArrayInputStream bis = new ByteArrayInputStream(
								data, 0, data.length);
						DataInputStream dis = new DataInputStream(bis);
						try {
							MazeGame.endingShown = dis.readBoolean();
							MazeGame.introShown = dis.readBoolean();
							MazeGame.currentLevel = dis.readInt();
							MazeGame.musicEnabled = dis.readBoolean();
							MazeGame.EMPTY = dis.readUTF();
							for (int i = 0; i < MazeGame.levelCleared.length; i++) {
								MazeGame.levelCleared[i] = dis.readShort();
							}
							for (int i2 = 0; i2 < MazeGame.hintShown.length; i2++) {
								MazeGame.hintShown[i2] = dis.readBoolean();
							}

						} catch (Exception e) {
						}
						dis.close();
						break;
					}
				}
			}
			recordStore.closeRecordStore();
		} catch (Exception e2) {
		}
	}

	/**
	 * Deletes the whole store before writing a single new record, so loadSaveData always finds the
	 * current data as the only record. The field order must match loadSaveData.
	 */
	void saveData() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			try {
				dos.writeBoolean(MazeGame.endingShown);
				dos.writeBoolean(MazeGame.introShown);
				dos.writeInt(MazeGame.currentLevel);
				dos.writeBoolean(MazeGame.musicEnabled);
				dos.writeUTF(MazeGame.EMPTY);
				for (int i = 0; i < MazeGame.levelCleared.length; i++) {
					dos.writeShort(MazeGame.levelCleared[i]);
				}
				for (int i2 = 0; i2 < MazeGame.hintShown.length; i2++) {
					dos.writeBoolean(MazeGame.hintShown[i2]);
				}
				RecordStore.deleteRecordStore(this.recordStoreName);
			} catch (Exception e) {
			}
			dos.close();
			byte[] buf = bos.toByteArray();
			RecordStore recordStore = RecordStore.openRecordStore(
					this.recordStoreName, true);
			recordStore.addRecord(buf, 0, buf.length);
			recordStore.closeRecordStore();

		} catch (Exception e2) {
		}
	}

	/**
	 * Draws a header row and ten alternating-colour rows in three columns. Example: w=120 puts
	 * names at 6, scores at 48 and ranks at 36 + 48 + 10 = 94; drawing stops once a row would
	 * reach the bottom margin.
	 */
	protected void drawHighScores(Graphics g) {
		int w = screenWidth - 8;
		int h = screenHeight - 8;
		int mid = (2 * w) / 5;
		int mid2 = ((w - mid) / 2) + mid + 10;
		int y = 4;
		int lh = this.font.getHeight() + 1;
		int[] colors = { 15724543, 16777199 };
		drawText(getText(15, 0), 6, y + 1, g, 0);
		drawText(getText(15, 1), mid, y + 1, g, 0);
		drawText(getText(15, 2), mid2, y + 1, g, 0);
		int y2 = y + lh + 3;
		for (int j = 0; j < this.highScoreNames.length; j++) {
			if (this.highScoreNames[j].length() > 0) {
				g.setColor(colors[j % 2]);
				g.fillRect(4, y2, w, lh);
				g.setColor(0);
				g.drawString(this.highScoreNames[j], 6, y2 + 1,
						Graphics.TOP | Graphics.LEFT);
				g.setColor(colors[j % 2]);
				g.fillRect(mid - 2 + 4, y2, w - mid + 2, lh);
				g.setColor(0);
				g.drawString(String.valueOf(this.highScores[j]), mid, y2 + 1,
						Graphics.TOP | Graphics.LEFT);
				g.drawString(String.valueOf(j + 1), mid2, y2 + 1,
						Graphics.TOP | Graphics.LEFT);
				y2 += lh;
				if (y2 >= h) {
					return;
				}
			}
		}
	}

	/**
	 * Draws a white shadow 1 px down and right, then the text in color on top.
	 */
	static void drawText(String s, int x, int y, Graphics g, int color) {
		g.setColor(16777215);
		g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(color);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
