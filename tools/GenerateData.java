/*
 * Paints placeholder art into BufferedImages while registering each drawn rectangle as a sprite
 * cell, then serializes cells, groups, animations, strings and the 21 boards into the game's data
 * layout. The static lists fill in paint order, and the indices they return are baked into later
 * words, so main builds every image before writing anything. The header's size is fixed once the
 * number of images, layers and levels is known. res.png's body is built in memory so each layer
 * and level offset can be taken from its length; resimg.png, three flat backgrounds and a MIDI
 * tune follow.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's data files into the folder given as the first argument:
 * res.png (strings, sprites, animations, tile layers, levels), resimg.png (the
 * images), bk0.png, bk1.png, bk2.png (backgrounds) and 1.mid (the tune).
 * All art is placeholder art: flat-colour shapes, one colour per kind.
 */
public class GenerateData {

	/**
	 * W and H go into the settings as the screen size and size the splash and backgrounds; TILE is
	 * both the terrain cell size and the level's tile size.
	 */
	static final int W = 176, H = 220, TILE = 16;

	// ---- images and sprite cells ----

	static List<BufferedImage> images = new ArrayList<>();
	/**
	 * Each cell is the two ints from addCell; groups, animConfigs and anims hold what group and
	 * anim return indices into, and images is indexed by image number.
	 */
	static List<int[]> cells = new ArrayList<>();
	static List<int[]> groups = new ArrayList<>();
	static List<Integer> animConfigs = new ArrayList<>();
	static List<int[][]> anims = new ArrayList<>();

	/** A sheet that packs rectangles in rows. */
	static class Sheet {
		final int index;
		final BufferedImage img;
		int x, y, rowH;

		/**
		 * Adding the image here fixes the sheet's image number, so sheets are numbered in the
		 * order they are made.
		 */
		Sheet(int w, int h) {
			img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			index = images.size();
			images.add(img);
		}

		/** Reserves w x h and returns a cell index; paint fills it. */
		int cell(int w, int h, Painter paint) {
			// Packs left to right and starts a new row below the tallest cell so far when the next
			// would overrun the width: in the interface sheet the first row reaches x 69, digits
			// (65 wide) would end at 134, so they start at (0, 10).
			if (x + w > img.getWidth()) {
				x = 0;
				y += rowH;
				rowH = 0;
			}
			Graphics2D g = img.createGraphics();
			// The painter draws in cell-local coordinates from (0, 0).
			g.translate(x, y);
			paint.paint(g, w, h);
			g.dispose();
			int c = addCell(index, x, y, w, h);
			x += w;
			rowH = Math.max(rowH, h);
			return c;
		}

		int rect(int w, int h, int rgb) {
			return cell(w, h, (g, cw, ch) -> box(g, cw, ch, rgb));
		}
	}

	interface Painter {
		void paint(Graphics2D g, int w, int h);
	}

	static int addCell(int image, int left, int top, int w, int h) {
		// Word 0 packs image << 24 with left and top each biased by 2048 into 12 bits, word 1
		// packs w << 12 | h; addCell(2, 8, 0, 12, 4) stores left 2056 and top 2048.
		cells.add(new int[] { image << 24 | (left + 2048) << 12 | (top + 2048), w << 12 | h });
		return cells.size() - 1;
	}

	/** A filled rectangle with a darker 1 px outline. */
	static void box(Graphics2D g, int w, int h, int rgb) {
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(rgb).darker());
		// drawRect with w - 1 by h - 1 covers w by h pixels, so the outline sits on the cell's
		// last row and column.
		g.drawRect(0, 0, w - 1, h - 1);
	}

	/** A hollow square, 2 px thick. */
	static void frame(Graphics2D g, int w, int h, int rgb) {
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, 2);
		g.fillRect(0, h - 2, w, 2);
		g.fillRect(0, 0, 2, h);
		g.fillRect(w - 2, 0, 2, h);
	}

	/** A right triangle rising to the right ("/") or to the left ("\"). */
	static void ramp(Graphics2D g, int w, int h, int rgb, boolean risesRight) {
		g.setColor(new Color(rgb));
		if (risesRight) {
			// Both triangles keep their right angle on the bottom edge, at the bottom right when
			// rising right and at the bottom left otherwise.
			g.fillPolygon(new int[] { 0, w, w }, new int[] { h, 0, h }, 3);
		} else {
			g.fillPolygon(new int[] { 0, 0, w }, new int[] { 0, h, h }, 3);
		}
	}

	/** A sprite word: cell drawn at (dx, dy) from the anchor. */
	static int word(int cell, int dx, int dy) {
		// Cell from bit 20 up, dx and dy biased by 512 into 10 bits each, so offsets run from -512
		// to 511; word(nose, -7, -2) stores 505 and 510.
		return cell << 20 | (dx + 512) << 10 | (dy + 512);
	}

	static int group(int... words) {
		groups.add(words);
		// Bit 31 marks a group reference; a plain word's cell field keeps that bit clear while
		// cell indices stay below 2048.
		return 0x80000000 | (groups.size() - 1);
	}

	/** An animation: config word and its parts, each part one word a frame. */
	static int anim(int config, int[]... parts) {
		animConfigs.add(config);
		anims.add(parts);
		// Returns the animation's index, which writeLevel writes as one byte.
		return anims.size() - 1;
	}

	static int config(int frameSpeed, int speedClass, int step, int halfW, int halfH) {
		// frameSpeed in bits 0-3, speedClass from 4, step from 10, halfW from 16, halfH from 24;
		// the mouse's config(2, 0, 4, 6, 6) is 101060610.
		return frameSpeed | speedClass << 4 | step << 10 | halfW << 16 | halfH << 24;
	}

	// 3 x 5 glyphs for 0-9, '-', '/', '+': each row 3 bits, top row first
	static final int[][] GLYPHS = { { 7, 5, 5, 5, 7 }, { 2, 6, 2, 2, 7 }, { 7, 1, 7, 4, 7 }, { 7, 1, 3, 1, 7 },
			{ 5, 5, 7, 1, 1 }, { 7, 4, 7, 1, 7 }, { 7, 4, 7, 5, 7 }, { 7, 1, 1, 2, 2 }, { 7, 5, 7, 5, 7 },
			{ 7, 5, 7, 1, 7 }, { 0, 0, 7, 0, 0 }, { 1, 1, 2, 4, 4 }, { 0, 2, 7, 2, 0 } };

	// ---- the board ----

	/** Terrain values by board character. */
	static int terrain(char ch) {
		switch (ch) {
		case 'b': return 1; // wall that breaks in a blast
		case '#': return 2; // solid wall
		case '=': return 3; // crumbling floor
		case '/': return 4; // slope, climbed moving right
		case 'L': return 5; // the same, breaks in a blast
		case '\\': return 6; // slope, climbed moving left
		case 'J': return 7; // the same, breaks in a blast
		case '^': return 8; // deadly
		default: return 0;
		}
	}

	/** Object types (without the + 1) by board character, -1 for none. */
	static int object(char ch) {
		// Types are stored plus one, so 0 in a cell means no object and 'S' becomes 12 in the
		// object byte.
		switch (ch) {
		case 'g': return 3; // closed gate
		case 'w': return 6; // switch
		case 'G': return 9; // open gate
		case 'c': return 10; // cheese
		case 'S': return 11; // the mouse's start
		case 't': return 12; // teleport pair 0 - 1
		case 'T': return 13;
		case 'u': return 14; // teleport pair 2 - 3
		case 'U': return 15;
		case 'E': return 16; // exit
		case 'e': return 18; // exit, the other kind
		default: return -1;
		}
	}

	/**
	 * The 21 boards, one string a row; the mouse starts on 'S' facing right.
	 * Each is solved with the items that MazeGame.objectTable gives its level.
	 */
	static final String[][] LEVELS = {
		/* 0: big spring over deadly cells */ {
			"##############",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#S..c.......E#",
			"#####.^^^#####" },
		/* 1: two slopes up two steps */ {
			"##############",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#..........cE#",
			"#.........####",
			"#S..c..#######",
			"##############" },
		/* 2: bomb breaks a wall, big spring */ {
			"##############",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#S.c.b......E#",
			"#######.^^^###" },
		/* 3: two springs; exit of type 18 */ {
			"##############",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#S.c........e#",
			"####.^^#.^^###" },
		/* 4: a block turns the mouse back */ {
			"##############",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#E..c.S......#",
			"#########.^^##" },
		/* 5: a block, a hole in the floor */ {
			"##############",
			"#............#",
			"#............#",
			"#............#",
			"#..c..S......#",
			"#.########....",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#...........E#",
			"##############" },
		/* 6: teleports, a spring over deadly cells */ {
			"##############",
			"#............#",
			"#........Uc.E#",
			"##############",
			"#............#",
			"#S.....t.....#",
			"##############",
			"#............#",
			"#............#",
			"#............#",
			"#.T......cu..#",
			"#####.^^######" },
		/* 7: switch opens the gate, bomb breaks a wall */ {
			"##############",
			"#S.....w.....#",
			"###########.##",
			"#E.cb.g.....##",
			"##############",
			"##############",
			"##############",
			"##############",
			"##############",
			"##############",
			"##############",
			"##############" },
		/* 8: slope up a step, big spring */ {
			"##############",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#...........E#",
			"#S.c..##.^^^##",
			"##############" },
		/* 9: crumbling blocks bridge holes */ {
			"##############",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#S..c....c..E#",
			"####.####.####" },
		/* 10: slope item climbed walking left */ {
			"##############",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#E.c.........#",
			"####......S..#",
			"##############" },
		/* 11: slope, bomb */ {
			"##############",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#.......b.c.E#",
			"#S../#########",
			"##############" },
		/* 12: crumbling floor drops the mouse, spring */ {
			"##############",
			"#............#",
			"#............#",
			"#............#",
			"#S...........#",
			"####==########",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#..c........E#",
			"#######.^^####" },
		/* 13: crumbling floor, big spring */ {
			"##############",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#Sc.........E#",
			"###==#.^^^####" },
		/* 14: two bombs, a slope that breaks in a blast */ {
			"##############",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#..........bE#",
			"#S...b.cL#####",
			"##############" },
		/* 15: a block keeps the mouse from a long fall */ {
			"##############",
			"#............#",
			"#...S........#",
			"#.#########..#",
			"#.........#..#",
			"#.........#..#",
			"#...c.....#..#",
			"########.##..#",
			"#.........#..#",
			"#.........#..#",
			"#......c..#..#",
			"#.#########..#",
			"#.........#..#",
			"#.........#..#",
			"#.......E....#",
			"##############" },
		/* 16: three crumbling blocks */ {
			"##############",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#S..c..c....E#",
			"###.##.##.####" },
		/* 17: slope climbed walking left, spring jumping left */ {
			"##############",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#E.c.........#",
			"####^^.#\\..S.#",
			"##############" },
		/* 18: bomb breaks wall and slope, big spring */ {
			"##############",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#..J.........#",
			"#S.b.c......E#",
			"#######.^^^###" },
		/* 19: two switches, closed and open gate */ {
			"##############",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#S....g.c.G.E#",
			"##############" },
		/* 20: bomb, spring */ {
			"##############",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#............#",
			"#S..b.c.....E#",
			"#######.^^####" },
	};

	// ---- strings ----

	static final String[] STRINGS = new String[56];
	static {
		// All 56 slots must be filled, since main passes each to writeUTF, which throws on null;
		// '-' fills the unused ones, and newline-separated entries become menu items or lines.
		String[] s = STRINGS;
		// Menu order is what the tests choose by index: 0 new game, 1 continue, 2 sound, 3 help, 4
		// exit.
		s[0] = "New game\nContinue\nSound on\nHelp\nExit";
		s[1] = "Restart\nMain menu\nSound on\nHelp\nExit";
		s[2] = "Mouse maze";
		s[3] = "#Mouse maze\nGuide the mouse to the exit. It walks by itself: it must eat all the cheese first.\n"
				+ "#Keys\nArrows or 2/4/6/8 move the cursor.\n3 opens the items, 4/6 choose, 5 takes one.\n"
				+ "5 places the item held, or lifts a placed one.\n1 starts the mouse.\nLeft soft key: menu.\n"
				+ "#Rules\nThe mouse turns at walls and blocks, falls into gaps, climbs slopes, jumps on springs. "
				+ "Bombs break walls nearby. Crumbling floor gives way. A switch opens and closes gates. "
				+ "Teleports carry it to their partner. Red cells and long falls are deadly.";
		s[4] = "Loading %0\nPlease wait...\nNo saved game: a new game starts.\nThe game could not start.\nNot enough room.";
		s[5] = "OK\nBack\n-\nClose";
		s[6] = "-";
		s[7] = "Leave this level?";
		s[8] = "-";
		s[9] = "Sound off";
		for (int i = 10; i <= 14; i++) {
			s[i] = "-";
		}
		s[15] = "Name\nScore\nRank";
		s[16] = "The mouse is hungry and lost in the maze.";
		s[17] = "This is the map of the maze.";
		s[18] = "Well done!";
		s[19] = "The mouse found its way through the whole maze.";
		s[20] = "It has eaten every piece of cheese.";
		s[21] = "Now it is fat and happy.";
		s[22] = "Thank you for playing.";
		s[23] = "The end.";
		s[24] = "It walks by itself. You place the items that guide it.";
		s[25] = "Arrows or 2/4/6/8 choose a level linked to the one you cleared.";
		s[26] = "Level cleared!";
		s[27] = "The mouse is lost! Press 1 to try again.";
		s[28] = "Press 5 to enter the chosen level.";
		s[29] = "Levels 7 and 10 must be cleared before level 19.";
		s[30] = "-";
		s[31] = "It must eat all the cheese, then reach the exit.";
		s[32] = "This is the exit: it opens once all the cheese is eaten.";
		// Item texts sit at 33 plus the item type, so type 1 is 34 and type 7 is 40.
		s[33] = "Spring: the mouse jumps when it walks over it.";
		s[34] = "Big spring: the mouse jumps high and far.";
		s[35] = "Bomb: it goes off a moment after the mouse touches it and breaks walls nearby.";
		s[36] = "Gate: a switch opens and closes it.";
		s[37] = "Slope: the mouse climbs it walking right.";
		s[38] = "Slope: the mouse climbs it walking left.";
		s[39] = "Switch: the mouse flips it when it walks through; it opens and closes the gates.";
		s[40] = "Block: the mouse turns back when it meets it.";
		s[41] = "Crumbling block: it gives way after the mouse has touched it.";
		s[42] = "-";
		s[43] = "A teleport: the mouse comes out of its partner.";
		s[44] = "Some cheese lies up here.";
		s[45] = "Crumbling floor gives way under the mouse.";
		s[46] = "A bomb breaks the brown walls, not the grey ones.";
		s[47] = "-";
		s[48] = "Press 3 to open the items.";
		s[49] = "4/6 choose an item, 5 takes it, 3 closes.";
		s[50] = "Move the item with the cursor, 5 places it. Press 1 to start the mouse.";
		s[51] = "Items go only on empty cells. 5 on a placed item lifts it again.";
		s[52] = "Place items, then press 1 to start the mouse.";
		s[53] = "This level is cleared already.";
		s[54] = "Clear levels 7 and 10 first.";
		s[55] = "No new level is linked from here.";
	}

	// ---- writing ----

	static void writeInts(DataOutputStream out, int[] a) throws IOException {
		out.writeShort(a.length);
		for (int v : a) {
			out.writeInt(v);
		}
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return bos.toByteArray();
	}

	static BufferedImage flat(int w, int h, int rgb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return img;
	}

	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : "target/classes");
		dir.mkdirs();

		// images 0 and 1: loading and splash art
		int loadingCell = addCell(0, 0, 0, 96, 48);
		// The two cells above name images 0 and 1 before those exist, so these two adds must stay
		// first; the ui Sheet then takes number 2 and the game sheet 3.
		images.add(flat(96, 48, 0xF0A030));
		int splashCell = addCell(1, 0, 0, W, H);
		images.add(flat(W, H, 0x406850));

		// image 2: the interface pieces
		Sheet ui = new Sheet(128, 64);
		int corner = ui.rect(8, 8, 0x8C5A28);
		int edgeH = ui.rect(12, 4, 0xA87040);
		int edgeV = ui.rect(4, 10, 0xA87040);
		int softMark = ui.rect(10, 6, 0x30A030);
		int selectMark = ui.rect(10, 6, 0x3060D0);
		int backMark = ui.rect(10, 6, 0xD03030);
		int downMark = ui.rect(10, 6, 0xE09020);
		int pointer = ui.rect(5, 5, 0xD02020);
		// Glyph i starts at x = i * 5 + 1, with bit 2 of a row as its left column, so the 13
		// glyphs fill the 65 px strip exactly.
		int digits = ui.cell(65, 7, (g, w, h) -> {
			g.setColor(Color.BLACK);
			for (int i = 0; i < GLYPHS.length; i++) {
				for (int r = 0; r < 5; r++) {
					for (int c = 0; c < 3; c++) {
						if ((GLYPHS[i][r] >> (2 - c) & 1) != 0) {
							g.fillRect(i * 5 + 1 + c, 1 + r, 1, 1);
						}
					}
				}
			}
		});
		// one glyph wide: drawNumber moves the source 5 px a digit
		cells.get(digits)[1] = 5 << 12 | 7;
		int cleared = ui.rect(6, 6, 0x20C020);
		int selected = ui.cell(14, 14, (g, w, h) -> frame(g, w, h, 0xFF2020));
		int[] mapMarks = new int[6];
		int[] markColours = { 0xFFFFFF, 0x2080FF, 0xFF8000, 0x808080, 0xC000C0, 0xFFE000 };
		for (int i = 0; i < 6; i++) {
			mapMarks[i] = ui.rect(8, 8, markColours[i]);
		}
		// Twelve interface words in a fixed order: slots 0-2 are groups of several cells, the rest
		// single cells.
		int[] uiWords = new int[12];
		uiWords[0] = group(word(corner, 0, 0), word(corner, 0, 0), word(corner, 0, 0), word(corner, 0, 0),
				word(edgeH, 0, -2), word(edgeV, -2, 0));
		uiWords[1] = group(word(softMark, 5, -3), word(selectMark, 5, -3), word(backMark, -5, -3),
				word(downMark, -5, -3));
		uiWords[2] = group(word(pointer, -3, 0), word(pointer, 3, 0));
		uiWords[3] = word(digits, 4, 4);
		uiWords[4] = word(cleared, 0, 0);
		uiWords[5] = word(selected, 0, 0);
		for (int i = 0; i < 6; i++) {
			uiWords[6 + i] = word(mapMarks[i], 0, 0);
		}

		// image 3: terrain, objects, the mouse and the cursor
		Sheet game = new Sheet(128, 128);
		// Indexed by terrain value; entry 0 is never painted, since terrain 0 gets no cell.
		int[] terrainColours = { 0, 0x8B5A2B, 0x707070, 0xD2B48C, 0x3C8C3C, 0x6CBC6C, 0x3C8C3C, 0x6CBC6C, 0xE02020 };
		int[] terrainCells = new int[9];
		for (int t = 1; t <= 8; t++) {
			final int rgb = terrainColours[t];
			final int kind = t;
			terrainCells[t] = game.cell(TILE, TILE, (g, w, h) -> {
				// Values 4 to 7 are slopes: 4 and 5 rise to the right, 6 and 7 to the left, as the
				// board characters '/', 'L', '\' and 'J' give them.
				if (kind >= 4 && kind <= 7) {
					ramp(g, w, h, rgb, kind <= 5);
				} else {
					box(g, w, h, rgb);
				}
			});
		}
		// object type: colours of frame 0 and frame 1
		int[][] objectColours = { { 0x60C0FF, 0x3080C0 }, { 0x2040FF, 0x102080 }, { 0x202020, 0xFF6000 },
				{ 0x602080, 0x602080 }, { 0x90E090, 0x90E090 }, { 0x90E090, 0x90E090 }, { 0xFF40FF, 0xFFA0FF },
				{ 0x604020, 0x604020 }, { 0xC8B070, 0xA08850 }, { 0x602080, 0x602080 }, { 0xFFE020, 0xFFE020 },
				{ 0x607080, 0x607080 }, { 0x00E0E0, 0x00E0E0 }, { 0x00E0E0, 0x00E0E0 }, { 0x008080, 0x008080 },
				{ 0x008080, 0x008080 }, { 0x106010, 0x40FF40 }, { 0, 0 }, { 0x106010, 0x40FF40 } };
		// objectAnim[type] is the animation index writeLevel lists for each object type.
		int[] objectAnim = new int[19];
		for (int type = 0; type < 19; type++) {
			// Type 17 gets four one-frame parts, three frames and a box, instead of two; its row
			// in objectColours goes unused.
			if (type == 17) {
				int empty = game.cell(TILE, TILE, (g, w, h) -> frame(g, w, h, 0xFFFFFF));
				int holding = game.cell(TILE, TILE, (g, w, h) -> frame(g, w, h, 0xFF3030));
				int blink = game.cell(18, 18, (g, w, h) -> frame(g, w, h, 0xFFFF00));
				int count = game.rect(13, 11, 0xFFFFE0);
				objectAnim[type] = anim(0, new int[] { word(empty, 0, 0) }, new int[] { word(holding, 0, 0) },
						new int[] { word(blink, 0, 0) }, new int[] { word(count, 0, 0) });
				continue;
			}
			int[] frames = new int[2];
			for (int f = 0; f < 2; f++) {
				final int rgb = objectColours[type][f];
				final int kind = type;
				int c;
				// Slopes, frames and type 10's small box are painted for both frames; the other
				// types reuse frame 0's cell when frame 1 has the same colour, which keeps the
				// sheet smaller.
				if (type == 4 || type == 5) {
					c = game.cell(14, 14, (g, w, h) -> ramp(g, w, h, rgb, kind == 4));
				} else if (type == 9 || type == 11) {
					c = game.cell(14, 14, (g, w, h) -> frame(g, w, h, rgb));
				} else if (type == 10) {
					c = game.rect(10, 8, rgb);
				} else if (f == 1 && objectColours[type][0] == rgb) {
					frames[1] = frames[0];
					continue;
				} else {
					c = game.rect(14, 14, rgb);
				}
				frames[f] = word(c, 0, 0);
			}
			objectAnim[type] = anim(0, new int[] { frames[0] }, new int[] { frames[1] });
		}
		// the mouse: a body per mode (idle, walk, run, turn, hide, exit) and a nose on its side
		int[][] bodyColours = { { 0xE8E8E8 }, { 0xB0B8D0, 0xC8D0E8 }, { 0xF0A060 }, { 0x80C0F0 },
				{ 0xFF2020, 0x801010 }, { 0xFFD700, 0xFFFFFF } };
		int nose = game.rect(4, 4, 0xFF80A0);
		int[][] mouseParts = new int[12][];
		for (int mode = 0; mode < 6; mode++) {
			int[] bodies = new int[bodyColours[mode].length];
			for (int i = 0; i < bodies.length; i++) {
				bodies[i] = game.rect(12, 12, bodyColours[mode][i]);
			}
			// hide and exit play three cycles of their colours
			int length = mode >= 4 ? 6 : bodies.length;
			for (int side = 0; side < 2; side++) {
				int[] part = new int[length];
				for (int f = 0; f < length; f++) {
					int body = bodies[f % bodies.length];
					// Mode 1 lifts the body 1 px on odd frames, and the nose goes 7 px left on
					// side 0 and right on side 1: mode 1, side 1, frame 1 is part 3, body 1 at (0,
					// -1) with the nose at (7, -2).
					part[f] = group(word(body, 0, mode == 1 ? -(f % 2) : 0), word(nose, side == 1 ? 7 : -7, -2));
				}
				mouseParts[2 * mode + side] = part;
			}
		}
		// Half width and height 6 match the 12 px body.
		int mouseAnim = anim(config(2, 0, 4, 6, 6), mouseParts);

		// ---- res.png ----
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		// The body order is fixed: title, string count and strings, global events, cells, groups,
		// animations and settings, then the layers and levels that the header's offsets point to.
		out.writeUTF("Mouse maze");
		out.writeShort(STRINGS.length);
		for (String s : STRINGS) {
			out.writeUTF(s);
		}
		// global events: trigger 0, action 1: load MazeGame.level, the mouse facing right
		writeInts(out, new int[] { 1 << 20 | 1 });
		out.writeShort(cells.size());
		for (int[] c : cells) {
			out.writeInt(c[0]);
			out.writeInt(c[1]);
		}
		out.writeShort(groups.size());
		for (int[] g : groups) {
			writeInts(out, g);
		}
		// The animation count is a single byte, as is each index writeLevel stores.
		out.writeByte(anims.size());
		for (int i = 0; i < anims.size(); i++) {
			out.writeInt(animConfigs.get(i));
			out.writeByte(anims.get(i).length);
			for (int[] part : anims.get(i)) {
				writeInts(out, part);
			}
		}
		// settings: load mode, screen size, no key pairs
		out.writeByte(0);
		out.writeShort(W);
		out.writeShort(H);
		out.writeByte(0);

		int levelCount = LEVELS.length;
		int sections = 6;
		// After the size int the header holds three zero shorts and three offset tables, each a
		// short count plus 4 bytes an entry: 6 + 6 + 4 × (4 + 3 + 21) = 124 bytes, so base is 128.
		int tablesSize = 2 * sections + 4 * (images.size() + 3 + levelCount);
		int base = 4 + tablesSize;
		int[] layerOffsets = new int[3];
		// layer i uses image i: loading art, splash art, the interface pieces
		int[][] layerWords = { { word(loadingCell, 0, 0) }, { word(splashCell, 0, 0) }, uiWords };
		for (int i = 0; i < 3; i++) {
			out.flush();
			// Offsets count from the start of the file: base plus what the body holds so far.
			layerOffsets[i] = base + body.size();
			out.writeShort(1);
			out.writeShort(i);
			writeInts(out, layerWords[i]);
		}
		int[] levelOffsets = new int[levelCount];
		for (int level = 0; level < levelCount; level++) {
			out.flush();
			levelOffsets[level] = base + body.size();
			writeLevel(out, level, terrainCells, objectAnim, mouseAnim, game.index);
		}
		out.flush();

		// resimg.png: size, then each image as short length + PNG
		ByteArrayOutputStream imgBody = new ByteArrayOutputStream();
		DataOutputStream imgOut = new DataOutputStream(imgBody);
		int[] imageOffsets = new int[images.size()];
		for (int i = 0; i < images.size(); i++) {
			// Offsets count the 4-byte total at the file's start, so the first is 4; each PNG's
			// length is a short, which limits it to 65535 bytes.
			imageOffsets[i] = 4 + imgBody.size();
			byte[] data = png(images.get(i));
			imgOut.writeShort(data.length);
			imgOut.write(data);
		}
		imgOut.flush();
		try (DataOutputStream f = new DataOutputStream(new FileOutputStream(new File(dir, "resimg.png")))) {
			f.writeInt(4 + imgBody.size());
			f.write(imgBody.toByteArray());
		}

		try (DataOutputStream f = new DataOutputStream(new FileOutputStream(new File(dir, "res.png")))) {
			int size = base + body.size();
			// The first int packs the section count from bit 24 and a flag at bit 23 over the
			// total size, so the size must stay below 2^23.
			f.writeInt(sections << 24 | 1 << 23 | size);
			f.writeShort(0);
			f.writeShort(0);
			f.writeShort(0);
			writeInts(f, imageOffsets);
			writeInts(f, layerOffsets);
			writeInts(f, levelOffsets);
			f.write(body.toByteArray());
		}

		// backgrounds: levels 0-9, the map, levels 10-20
		ImageIO.write(flat(W, H, 0x203048), "png", new File(dir, "bk0.png"));
		ImageIO.write(flat(W, H, 0x385830), "png", new File(dir, "bk1.png"));
		ImageIO.write(flat(W, H, 0x402838), "png", new File(dir, "bk2.png"));

		// a short plain tune
		Sequence seq = new Sequence(Sequence.PPQ, 4);
		Track track = seq.createTrack();
		int[] notes = { 60, 64, 67, 72, 67, 64, 60, 62, 65, 69, 65, 62 };
		for (int i = 0; i < notes.length; i++) {
			// At 4 ticks a quarter note each note runs 2 ticks, on at 2i and off at 2i + 2, so the
			// 12 notes last 24 ticks.
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 80), i * 2));
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 2 + 2));
		}
		// File type 0 holds a single track, which this sequence has.
		MidiSystem.write(seq, 0, new File(dir, "1.mid"));
	}

	static void writeLevel(DataOutputStream out, int level, int[] terrainCells, int[] objectAnim, int mouseAnim,
			int image) throws IOException {
		String[] rows = LEVELS[level];
		// Titles count from 1: level 0 is written as "Level 1".
		out.writeUTF("Level " + (level + 1));
		out.writeShort(1);
		out.writeShort(image);
		out.writeShort(0); // no texts
		out.writeShort(0); // no level script
		// kind 0; layer shifts; column step; row step; tile size
		out.write(new byte[] { 0, 0, 8, 16, 24, 0, TILE, 0, TILE, 0, TILE, TILE });
		// layer masks: terrain, objects, no walkers
		for (int mask : new int[] { 0xFF, 0xFF, 0, 0, 0 }) {
			// Masks 0xFF on the first two layers, with the shifts 0 and 8, read back the cell
			// words written below: terrain in the low byte and object type plus one in the next.
			out.writeInt(mask);
		}
		// terrain 1-8: sprite cell and blocking quarters
		out.writeShort(8);
		for (int t = 1; t <= 8; t++) {
			out.writeShort(terrainCells[t]);
			// 15 marks all four quarters as blocking for walls and deadly cells; crumbling floor
			// and the slopes, values 3 to 7, block none.
			out.writeShort(t >= 3 && t <= 7 ? 0 : 15);
		}
		out.writeShort(objectAnim.length);
		for (int a : objectAnim) {
			out.writeByte(a);
		}
		out.writeShort(1);
		out.writeByte(mouseAnim);
		out.writeShort(0); // no walker tables
		// Width comes from the first row and height from the row count, so every row of a board
		// must be as long as the first; level 15 has 16 rows, the others 12.
		out.writeByte(rows[0].length());
		out.writeByte(rows.length);
		for (String row : rows) {
			for (int c = 0; c < row.length(); c++) {
				char ch = row.charAt(c);
				// One int a cell, row by row: 'S' gives 12 << 8 = 3072, '#' gives 2 and '.' gives
				// 0.
				out.writeInt(terrain(ch) | (object(ch) + 1) << 8);
			}
		}
	}
}
