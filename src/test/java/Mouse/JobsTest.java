/*
 * Plays the game through the key handlers of a real GameCanvas under the headless emulator, one
 * test per player job: start-up, menus, items, runs, the level map and saving. Each test builds a
 * fresh Play, which boots the device once and clears saved progress and MazeGame's static flags.
 * Tests then wait on fields read by reflection instead of fixed delays. MazeGame keeps level,
 * progress and shown-text flags in static fields, so a test sets them before the screen that reads
 * them.
 */
package Mouse;

import static Mouse.Play.DOWN;
import static Mouse.Play.FIRE;
import static Mouse.Play.RIGHT;
import static Mouse.Play.SOFT_LEFT;
import static Mouse.Play.UP;
import static Mouse.Play.await;
import static Mouse.Play.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

/** One test a job, played through the keys. */
public class JobsTest {

	/**
	 * The canvas is read 600 ms in, before any key, while its state byte is still 0; fire then
	 * ends that screen, and the menu's items must equal the lines of strings[0].
	 */
	@Test
	public void startShowsTheLoadingScreenThenTheMainMenu() {
		Play.boot();
		Play.clearProgress();
		GameCanvas canvas = new GameCanvas();
		Play.pause(600);
		assertEquals(0, (byte) (Byte) get(canvas, "state"));
		canvas.keyPressed(FIRE);
		canvas.keyReleased(FIRE);
		await("main menu", () -> get(canvas, "menuItems") != null);
		assertArrayEquals(canvas.strings[0].split("\n"), (String[]) get(canvas, "menuItems"));
		assertEquals(3, (byte) (Byte) get(canvas, "menuLength"));
		// the menu wraps from the first item to the last
		canvas.keyPressed(UP);
		canvas.keyReleased(UP);
		await("wrap", () -> (Integer) get(canvas, "cursor") == 4);
	}

	/**
	 * Loads a second copy of the game's classes whose resource streams return at most 512 bytes a
	 * read, so data read in one go would come out short; both canvases' data and image buffers
	 * must match byte for byte.
	 */
	@Test
	public void startReadsItsDataWhenTheStreamGivesItInPieces() throws Exception {
		Play.boot();
		// the game's classes again, in a loader whose streams give at most 512 bytes a read
		URL classes = GameCanvas.class.getProtectionDomain().getCodeSource().getLocation();
		ClassLoader pieces = new URLClassLoader(new URL[] { classes }, JobsTest.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					// Mouse classes are defined here instead of asking the parent first, which
					// would hand back the copies already loaded with unlimited streams; everything
					// else, the emulator included, still comes from the parent.
					return c != null ? c : name.startsWith("Mouse.") ? findClass(name) : super.loadClass(name, resolve);
				}
			}

			@Override
			public InputStream getResourceAsStream(String name) {
				return new FilterInputStream(super.getResourceAsStream(name)) {
					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						// FilterInputStream's one-argument read goes through this method too, so
						// every bulk read is capped.
						return super.read(b, off, Math.min(len, 512));
					}
				};
			}
		};
		// The class from this loader is a different type from the test's GameCanvas, so the
		// instance stays an Object and its fields are read by reflection.
		Object inPieces = pieces.loadClass("Mouse.GameCanvas").getConstructor().newInstance();
		GameCanvas whole = new GameCanvas();
		assertArrayEquals((byte[]) get(whole, "dataBuffer"), (byte[]) get(inPieces, "dataBuffer"));
		assertArrayEquals((byte[]) get(whole, "imageBuffer"), (byte[]) get(inPieces, "imageBuffer"));
		await("main menu", () -> (Byte) get(inPieces, "state") == 100);
	}

	/**
	 * With introShown cleared by Play, a new game must show these five texts in this order, each
	 * closed with fire, and then level 0 in title mode with the mouse one column left of the
	 * cursor.
	 */
	@Test
	public void newGameShowsTheIntroThenLevelZero() {
		Play p = new Play();
		p.choose(0);
		for (int text : new int[] { 16, 24, 31, 32, 52 }) {
			p.expectMessage(text);
		}
		p.awaitPlay();
		MazeGame g = p.game();
		assertEquals(0, MazeGame.level);
		assertEquals(MazeGame.MODE_TITLE, g.hero.state[10]);
		assertEquals(g.cursorX - 1, g.hero.state[0]);
		assertTrue(MazeGame.introShown);
	}

	@Test
	public void cursorMovesAndShowsItsHintOnce() {
		Play p = new Play();
		MazeGame.introShown = true;
		p.choose(0);
		p.awaitPlay();
		int x = p.game().cursorX, y = p.game().cursorY;
		p.press(RIGHT);
		p.expectMessage(48);
		// After RIGHT the cursor is one column over; UP and then '4' must leave it in its first
		// column one row up, and the hint must not come back.
		p.press(UP, '4');
		assertEquals(x, p.game().cursorX);
		assertEquals(y - 1, p.game().cursorY);
		assertNull(p.message());
	}

	@Test
	public void inventoryOpensPicksTakesAndCloses() {
		Play p = new Play();
		MazeGame.introShown = true;
		p.choose(0);
		p.awaitPlay();
		MazeGame g = p.game();
		// '3' waits for the first cursor move
		p.press('3');
		assertFalse((Boolean) get(g, "inSelect"));
		p.press(RIGHT);
		p.expectMessage(48);
		p.press('3');
		// The open text is strings[33 + item type]: slot 0 holds type 1 (text 34), slot 1 holds
		// type 7 (text 40), and taking it puts 7 in the held slot objects[99] and leaves its count
		// at 0.
		p.expectMessage(33 + 1);
		p.expectMessage(49);
		assertTrue((Boolean) get(g, "inSelect"));
		p.press('6');
		p.expectMessage(33 + 7);
		assertEquals(1, get(g, "selIndex"));
		p.press('3');
		assertFalse((Boolean) get(g, "inSelect"));
		p.press('3', '5');
		short[][] objects = (short[][]) get(g, "objects");
		assertEquals(7, objects[99][0]);
		assertEquals(0, ((short[][]) get(g, "inventory"))[1][1]);
	}

	@Test
	public void itemsArePlacedOnEmptyCellsAndLiftedAgain() {
		Play p = new Play();
		p.newGame();
		MazeGame g = p.game();
		short[][] objects = (short[][]) get(g, "objects");
		p.press('3');
		p.dismiss();
		// '5' takes slot 0's item, type 1, into objects[99]; on level 0's bottom row column 4 is
		// wall and column 5 the gap, so only the second placing sets the held slot to -1, and a
		// third '5' lifts it back.
		p.press('5');
		// a wall cell refuses it
		p.cursorTo(4, 11);
		p.press('5');
		assertEquals(1, objects[99][0]);
		p.cursorTo(5, 11);
		p.press('5');
		assertEquals(-1, objects[99][0]);
		assertTrue(g.hasObjectAtCursor());
		p.press('5');
		assertEquals(1, objects[99][0]);
		assertFalse(g.hasObjectAtCursor());
	}

	@Test
	public void aLostMouseComesBackToItsStartAndRunsAgain() {
		Play p = new Play();
		p.newGame();
		MazeGame g = p.game();
		int startX = g.hero.state[0];
		// Level 0 with nothing placed must end in lost text 27, and the mouse must then be idle on
		// its start, row 10 of the board, with no panel open.
		assertFalse(p.run());
		p.expectMessage(27);
		await("the level back", () -> g.hero.state[10] == Walker.MODE_IDLE);
		assertEquals(startX, g.hero.state[0]);
		assertEquals(10, g.hero.state[1]);
		assertNull(p.message());
		p.press('1');
		await("another run", () -> g.hero.state[10] != Walker.MODE_IDLE);
	}

	@Test
	public void theMouseRunsToTheExitAndTheMapOpens() {
		Play p = new Play();
		p.newGame();
		// newGame marks the map texts shown, so endingShown is cleared to see them; type 1 in the
		// floor gap at (5, 11) must be enough for the run to reach the map.
		MazeGame.endingShown = false;
		p.place(1, 5, 11);
		assertTrue(p.run());
		assertEquals(1, MazeGame.levelCleared[0]);
		assertEquals(0, MazeGame.currentLevel);
		for (int text : new int[] { 26, 17, 25, 29, 28 }) {
			p.expectMessage(text);
		}
	}

	@Test
	public void theMapEntersALinkedLevelAndRefusesTheOthers() {
		Play p = new Play();
		MazeGame.levelCleared[14] = 1;
		p.map(13);
		// 13 links to 14 and 19: 14 is cleared, 19 wants 7 and 10
		p.press(RIGHT);
		p.press('5');
		p.expectMessage(54);
		p.press(RIGHT);
		p.press('5');
		p.expectMessage(53);
		MazeGame.levelCleared[7] = 1;
		MazeGame.levelCleared[10] = 1;
		p.press(RIGHT);
		p.press('5');
		p.awaitPlay();
		assertEquals(19, MazeGame.level);
	}

	@Test
	public void theMapSaysWhenNothingNewIsLinked() {
		Play p = new Play();
		MazeGame.levelCleared[1] = 1;
		p.map(0);
		p.press(RIGHT);
		p.press(RIGHT);
		p.expectMessage(55);
	}

	@Test
	public void theLastLevelEndsTheGame() {
		Play p = new Play();
		p.map(19);
		p.press(DOWN);
		p.press('5');
		p.awaitPlay();
		assertEquals(20, MazeGame.level);
		// On level 20 a bomb (type 2) goes on (3, 10) beside the breakable wall at column 4, and a
		// spring (type 0) goes in the floor gap at (7, 11); the run must then show texts 18 to 23
		// and end at the main menu.
		p.place(2, 3, 10);
		p.place(0, 7, 11);
		p.press('1');
		for (int text = 18; text <= 23; text++) {
			p.expectMessage(text);
		}
		await("main menu", () -> p.state() == 100);
	}

	@Test
	public void inGameMenuRestartsTheLevelAndLeavesIt() {
		Play p = new Play();
		p.newGame();
		MazeGame g = p.game();
		int startX = g.hero.state[0];
		p.place(1, 5, 11);
		p.press('1');
		await("a few steps", () -> g.hero.state[0] > startX + 1);
		p.press(SOFT_LEFT);
		await("the menu", () -> get(p.canvas, "menuItems") != null);
		assertArrayEquals(p.text(1).split("\n"), (String[]) get(p.canvas, "menuItems"));
		p.choose(0);
		await("restart", () -> g.hero.state[10] == Walker.MODE_IDLE);
		assertEquals(startX, g.hero.state[0]);
		p.press(SOFT_LEFT);
		p.choose(1);
		await("main menu", () -> p.state() == 100);
		assertNull(g.board);
	}

	@Test
	public void soundTurnsOffAndOn() {
		Play p = new Play();
		p.choose(2);
		assertFalse(MazeGame.musicEnabled);
		p.choose(2);
		assertTrue(MazeGame.musicEnabled);
	}

	@Test
	public void helpScrollsAndFireLeavesIt() {
		Play p = new Play();
		p.choose(3);
		await("help", () -> p.state() == 3);
		p.press(DOWN);
		assertEquals(1, get(p.canvas, "cursor"));
		p.press(FIRE);
		await("main menu", () -> p.state() == 100);
	}

	@Test
	public void continueWithoutProgressStartsANewGame() {
		Play p = new Play();
		p.choose(1);
		assertEquals(p.canvas.getLine(p.text(4), 2), p.message());
		p.press(FIRE);
		await("the intro", () -> p.message() != null);
		assertEquals(p.text(16), p.message());
	}

	@Test
	public void exitSavesProgressForTheNextStart() throws Exception {
		Play p = new Play();
		MazeGame.currentLevel = 4;
		MazeGame.levelCleared[4] = 1;
		MazeGame.introShown = true;
		MazeGame.musicEnabled = false;
		p.choose(4);
		await("the exit", () -> (Boolean) get(p.canvas, "exitRequested"));
		// resetProgress wipes only the static fields, not the record store, so the values checked
		// below can come only from what the exit saved and the new canvas read back.
		Play.resetProgress();
		new GameCanvas();
		assertEquals(4, MazeGame.currentLevel);
		assertEquals(1, MazeGame.levelCleared[4]);
		assertTrue(MazeGame.introShown);
		assertFalse(MazeGame.musicEnabled);
		MazeGame.musicEnabled = true;
	}

	@Test
	public void aScriptedTextShowsItsCellOnce() {
		Play p = new Play();
		p.map(4);
		p.press(RIGHT);
		p.press('5');
		p.expectMessage(44);
		p.awaitPlay();
		assertEquals(5, MazeGame.level);
		assertNotNull(p.game().board);
		assertEquals(1, ((int[][]) get(p.game(), "scriptedEvents"))[0][4]);
	}
}
