/*
 * Checks MazeGame's cell and object rules directly, without keys. Each test loads a level with
 * restartLevel, then sets terrain or adds objects. It calls classifyCell, tickTimers, teleportAt,
 * runScript or tryExit and reads back the board and the objects table. One canvas, made through
 * Play so the device is booted, serves every test, and each load makes a new MazeGame on it.
 */
package Mouse;

import static Mouse.Play.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on levels loaded the way the game loads them. */
public class RulesTest {
	private static GameCanvas canvas;

	@BeforeClass
	public static void start() {
		canvas = new Play().canvas;
	}

	private MazeGame game;
	private short[][] objects;

	private MazeGame load(int level) {
		MazeGame.level = level;
		game = new MazeGame(canvas, 21);
		game.restartLevel();
		objects = (short[][]) get(game, "objects");
		return game;
	}

	/** An object of a type on an empty cell of level 0's open area. */
	private int put(int type, int column, int row) {
		game.addObject(type, 1, 0, column, row, false);
		// Finds the new object by type and cell, searching every slot but the last, the held slot;
		// if a cell already held that type, the older object would match first.
		for (int i = 0; i < objects.length - 1; i++) {
			if (objects[i][0] == type && objects[i][3] == column && objects[i][4] == row) {
				return i;
			}
		}
		throw new AssertionError("not placed");
	}

	private void ticks(int n) {
		for (int i = 0; i < n; i++) {
			game.tickTimers();
		}
	}

	@Test
	public void terrainClassifies() {
		load(0);
		// Indexed by terrain value, slot 0 unused: breakable and solid wall give 1, crumbling
		// floor 2, the slopes 3 and 4 in pairs, deadly 12, and 9 gives 12 too; off the board is
		// 12, no board -1.
		int[] expected = { -2, 1, 1, 2, 3, 3, 4, 4, 12, 12 };
		for (int terrain = 1; terrain <= 9; terrain++) {
			game.setCellBits(6, 5, 0, terrain);
			assertEquals("terrain " + terrain, expected[terrain], game.classifyCell(6, 5));
		}
		assertEquals(12, game.classifyCell(-1, 5));
		assertEquals(12, game.classifyCell(6, game.board.length));
		game.board = null;
		assertEquals(-1, game.classifyCell(6, 5));
	}

	@Test
	public void crumblingFloorGoesSeventeenTicksAfterItIsTouched() {
		load(0);
		game.setCellBits(6, 5, 0, 3);
		game.classifyCell(6, 5);
		// The count runs from the first touch: a second touch at tick 16 does not restart it, and
		// tick 17 clears the cell.
		ticks(16);
		game.classifyCell(6, 5);
		assertEquals(3, game.getCellBits(6, 5, 0));
		ticks(1);
		assertEquals(0, game.getCellBits(6, 5, 0));
	}

	@Test
	public void objectsAnswerByType() {
		load(0);
		int[] expected = { 5, 6, 7, 8, 3, 4, 9, 1, 2, 0, 11, 0, 0, 0, 0, 0, 0 };
		for (int type = 0; type < expected.length; type++) {
			int i = put(type, 3 + type % 8, 2 + type / 8);
			assertEquals("type " + type, expected[type], game.classifyCell(3 + type % 8, 2 + type / 8));
			objects[i][0] = -1;
		}
		// the cheese is eaten; the item held on the cursor is not touched
		int cheese = put(10, 6, 5);
		game.classifyCell(6, 5);
		assertEquals(-1, objects[cheese][0]);
		game.addObject(7, 1, 0, 6, 5, true);
		assertEquals(0, game.classifyCell(6, 5));
	}

	@Test
	public void springsSpringBackAndCrumblingBlocksGo() {
		load(0);
		int spring = put(0, 6, 5);
		int block = put(8, 8, 5);
		game.classifyCell(6, 5);
		game.classifyCell(8, 5);
		assertEquals(1, objects[spring][2]);
		// Field 2 is the object's timer: the spring's clears after 6 ticks, while the crumbling
		// block (type 8) is still there after 15 and gone at 16.
		ticks(6);
		assertEquals(0, objects[spring][2]);
		ticks(9);
		assertEquals(8, objects[block][0]);
		ticks(1);
		assertEquals(-1, objects[block][0]);
	}

	@Test
	public void aBombBreaksWhatBreaksAroundIt() {
		load(0);
		// around (6, 5): breakable wall, solid wall, crumbling floor, both slope kinds, deadly
		int[][] terrain = { { 5, 4, 1, 0 }, { 6, 4, 2, 2 }, { 7, 4, 3, 0 }, { 5, 5, 4, 4 }, { 7, 5, 5, 0 },
				{ 5, 6, 7, 0 }, { 6, 6, 8, 0 } };
		for (int[] cell : terrain) {
			game.setCellBits(cell[0], cell[1], 0, cell[2]);
		}
		int cheese = put(10, 5, 5);
		int start = put(11, 6, 4);
		int near = put(2, 7, 6);
		int far = put(2, 8, 5);
		int bomb = put(2, 6, 5);
		// Touching the bomb gives 7; nothing breaks through tick 23, and at tick 24 the blast
		// takes the breakable wall, crumbling floor, both breakable slopes and the deadly cell,
		// sparing the solid wall and plain slope.
		assertEquals(7, game.classifyCell(6, 5));
		ticks(23);
		assertEquals(1, game.getCellBits(5, 4, 0));
		ticks(1);
		assertEquals(-1, objects[bomb][0]);
		for (int[] cell : terrain) {
			assertEquals(cell[0] + "," + cell[1], cell[3], game.getCellBits(cell[0], cell[1], 0));
		}
		assertEquals(-1, objects[cheese][0]);
		assertEquals(11, objects[start][0]);
		// a bomb in reach goes off in turn, one out of reach waits
		assertEquals(1, objects[near][2]);
		assertEquals(0, objects[far][2]);
		ticks(24);
		assertEquals(-1, objects[near][0]);
		assertEquals(1, objects[far][2]);
	}

	@Test
	public void aSwitchFlipsEveryGateOncePerTouch() {
		load(7);
		int gate = -1, swtch = -1;
		for (int i = 0; i < objects.length; i++) {
			gate = objects[i][0] == 3 ? i : gate;
			swtch = objects[i][0] == 6 ? i : swtch;
		}
		int extra = put(9, 9, 1);
		// On level 7 the closed gate is at (6, 3) and the switch at (7, 1); one touch opens the
		// level's gate and closes the open one added at (9, 1).
		assertEquals(8, game.classifyCell(6, 3));
		assertEquals(9, game.classifyCell(7, 1));
		assertEquals(9, objects[gate][0]);
		assertEquals(3, objects[extra][0]);
		assertEquals(1, objects[swtch][2]);
		assertEquals(0, game.classifyCell(6, 3));
		// touching again while its timer runs changes nothing
		game.classifyCell(7, 1);
		assertEquals(9, objects[gate][0]);
		ticks(24);
		game.classifyCell(7, 1);
		assertEquals(3, objects[gate][0]);
		assertEquals(0, objects[swtch][2]);
	}

	@Test
	public void teleportsCarryTheMouseToTheirPartner() {
		load(6);
		// Level 6 pairs 't' at (7, 5) with 'T' at (2, 10), and 'u' at (10, 10) with 'U' at (9, 2).
		game.teleportAt(7, 5);
		assertArrayEquals(new byte[] { 2, 10 }, new byte[] { game.hero.state[0], game.hero.state[1] });
		assertEquals(0, game.hero.state[14]);
		game.teleportAt(2, 10);
		assertEquals(7, game.hero.state[0]);
		game.teleportAt(10, 10);
		assertArrayEquals(new byte[] { 9, 2 }, new byte[] { game.hero.state[0], game.hero.state[1] });
		// a cell that is no teleport moves nothing
		game.teleportAt(4, 10);
		assertEquals(9, game.hero.state[0]);
	}

	@Test
	public void aScriptPlacesTheMouseOnItsCell() {
		load(0);
		// trigger 5, action 13, column 6, row 3
		game.runScript(new int[] { 5 << 28 | 13 << 20 | 6 << 10 | 3 << 4 }, 5, 0, 0, null, null);
		assertArrayEquals(new byte[] { 6, 3 }, new byte[] { game.hero.state[0], game.hero.state[1] });
	}

	@Test
	public void theExitWaitsForTheCheese() {
		load(0);
		// Level 0's exit is at (12, 10) and its one cheese at (4, 10): the exit refuses until
		// classifyCell eats the cheese, (11, 10) is no exit, and opening sets each exit's timer
		// field to 1.
		assertFalse(game.tryExit(12, 10));
		assertEquals(11, game.classifyCell(4, 10));
		assertFalse(game.tryExit(11, 10));
		assertTrue(game.tryExit(12, 10));
		for (short[] o : objects) {
			if (o[0] == 16) {
				assertEquals(1, o[2]);
			}
		}
	}

	@Test
	public void packedCounterKeepsItsSlotsApart() {
		load(0);
		for (int slot = 0; slot < 4; slot++) {
			game.packedCounter(slot, 200 + slot, true);
		}
		game.packedCounter(4, 60000, true);
		game.packedCounter(5, 1234, true);
		// Writing slot 1 last must leave slots 0, 2 and 3 as they were, and slot 4 must hold
		// 60000.
		game.packedCounter(1, 7, true);
		int[] expected = { 200, 7, 202, 203, 60000, 1234 };
		for (int slot = 0; slot < 6; slot++) {
			assertEquals("slot " + slot, expected[slot], game.packedCounter(slot, 0, false));
		}
	}

	@Test
	public void progressIsSavedAndReadBack() {
		Play.resetProgress();
		MazeGame.currentLevel = 9;
		MazeGame.levelCleared[3] = 1;
		MazeGame.levelCleared[9] = 1;
		MazeGame.introShown = true;
		MazeGame.hintShown[2] = true;
		MazeGame.musicEnabled = false;
		canvas.saveData();
		Play.resetProgress();
		canvas.loadSaveData();
		assertEquals(9, MazeGame.currentLevel);
		assertEquals(1, MazeGame.levelCleared[3]);
		assertEquals(1, MazeGame.levelCleared[9]);
		assertEquals(0, MazeGame.levelCleared[4]);
		assertTrue(MazeGame.introShown);
		assertFalse(MazeGame.endingShown);
		assertTrue(MazeGame.hintShown[2]);
		assertFalse(MazeGame.hintShown[1]);
		assertFalse(MazeGame.musicEnabled);
		// Deletes the store so no later test starts with this saved progress.
		Play.clearProgress();
	}
}
