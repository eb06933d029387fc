/*
 * Drives the game for the tests: it starts the emulator once, resets the static progress MazeGame
 * keeps, and feeds key presses to a GameCanvas's own handlers. Every check reads private fields
 * through get and waits through await, which polls until a condition holds or 30 seconds pass.
 * choose and expectMessage press keys until a field's array is replaced. place and cursorTo repeat
 * keys until the game shows the change. newGame and map mark the texts shown first, so no text
 * panel gets in the way.
 */
package Mouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the emulator's device headless once, then plays a fresh GameCanvas
 * through its own key handlers, the way a player does.
 */
class Play {
	/**
	 * Key codes for arrows, fire and the left soft key; digit keys go in as their characters, such
	 * as '5'.
	 */
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6;

	private static boolean booted;

	final GameCanvas canvas;

	/** A new game canvas at the main menu, with nothing saved and nothing shown yet. */
	Play() {
		boot();
		clearProgress();
		canvas = new GameCanvas();
		// any key ends the countdown
		canvas.keyPressed(FIRE);
		canvas.keyReleased(FIRE);
		// Waits for the items as well as state 100, since choose reads the items array.
		await("main menu", () -> state() == 100 && get(canvas, "menuItems") != null);
	}

	/**
	 * Runs once per JVM: the emulator starts on its own thread with in-memory record stores and
	 * the system class loader, and the MIDlet counts as ready once CatMID.instance is set.
	 */
	static synchronized void boot() {
		if (!booted) {
			booted = true;
			new Thread(() -> Headless.main(
					new String[] { "--rms", "memory", "--appclassloader", "system", "Mouse.CatMID" })).start();
			await("the MIDlet", () -> CatMID.instance != null);
		}
	}

	static void clearProgress() {
		try {
			// Deleting a store that does not exist throws, which here only means nothing was
			// saved.
			RecordStore.deleteRecordStore("mousestb");
		} catch (Exception e) {
		}
		resetProgress();
	}

	static void resetProgress() {
		MazeGame.currentLevel = -1;
		MazeGame.level = 0;
		MazeGame.introShown = false;
		MazeGame.endingShown = false;
		MazeGame.musicEnabled = true;
		for (int i = 0; i < MazeGame.levelCleared.length; i++) {
			MazeGame.levelCleared[i] = 0;
		}
		for (int i = 0; i < MazeGame.hintShown.length; i++) {
			MazeGame.hintShown[i] = false;
		}
	}

	/** Skips the intro, map and hint texts. */
	static void textsShown() {
		MazeGame.introShown = true;
		MazeGame.endingShown = true;
		for (int i = 0; i < MazeGame.hintShown.length; i++) {
			MazeGame.hintShown[i] = true;
		}
	}

	MazeGame game() {
		return (MazeGame) get(canvas, "gameState");
	}

	int state() {
		return (Byte) get(canvas, "state");
	}

	/**
	 * Counter slot 0 serves as the game's mode: awaitPlay waits for 4, map waits for 6.
	 */
	int mode() {
		return game().packedCounter(0, 0, false);
	}

	/** The text of the open message panel, or null. */
	String message() {
		String[] lines = (String[]) get(canvas, "wrappedLines");
		if (lines == null) {
			return null;
		}
		StringBuilder b = new StringBuilder();
		for (String line : lines) {
			b.append(line);
		}
		return b.toString();
	}

	String text(int index) {
		return canvas.strings[index];
	}

	/** One press and release, taken at the game's next key poll. */
	void press(int... keys) {
		for (int key : keys) {
			canvas.keyPressed(key);
			canvas.keyReleased(key);
			// The 160 ms gap lets the game's key poll act on one key before the next arrives.
			pause(160);
		}
	}

	/** Waits for the message with strings[index], then closes it with fire. */
	void expectMessage(int index) {
		String want = text(index).replace("\n", "");
		await("message " + index, () -> message() != null);
		assertEquals(want, message());
		Object panel = get(canvas, "wrappedLines");
		// Fire is pressed until the panel's array is replaced, however many presses that takes.
		while (get(canvas, "wrappedLines") == panel) {
			press(FIRE);
		}
	}

	/** Closes the item texts that come up. */
	void dismiss() {
		pause(200);
		while (message() != null) {
			press(FIRE);
		}
	}

	/** Chooses a menu item from the top with the arrow keys, then fire. */
	void choose(int item) {
		await("a menu", () -> get(canvas, "menuItems") != null);
		for (int i = 0; i < item; i++) {
			int before = (Integer) get(canvas, "cursor");
			// Each step repeats until the field it should change has changed, so a press the game
			// does not take is simply tried again.
			while ((Integer) get(canvas, "cursor") == before) {
				press(DOWN);
			}
		}
		Object menu = get(canvas, "menuItems");
		while (get(canvas, "menuItems") == menu) {
			press(FIRE);
		}
	}

	/** Starts a new game with its texts skipped and waits for level 0. */
	void newGame() {
		textsShown();
		choose(0);
		awaitPlay();
	}

	/** Continue: the map, with the given level cleared last. */
	void map(int cleared) {
		textsShown();
		MazeGame.currentLevel = cleared;
		MazeGame.levelCleared[cleared] = 1;
		choose(1);
		await("the map", () -> mode() == 6);
	}

	void awaitPlay() {
		// Play counts as ready only with state 101, a loaded board, mode 4 and no transition
		// running.
		await("play", () -> state() == 101 && game() != null && game().board != null && mode() == 4
				&& !(Boolean) get(game(), "inTransition"));
	}

	/** Moves the cursor to a cell with the arrow keys. */
	void cursorTo(int column, int row) {
		MazeGame g = game();
		while (g.cursorX != column || g.cursorY != row) {
			press(g.cursorX < column ? RIGHT : g.cursorX > column ? LEFT : g.cursorY < row ? DOWN : UP);
		}
	}

	/** Takes the inventory item of a type and places it on a cell. */
	void place(int type, int column, int row) {
		MazeGame g = game();
		short[][] inventory = (short[][]) get(g, "inventory");
		short[][] objects = (short[][]) get(g, "objects");
		press('3');
		dismiss();
		await("selection", () -> (Boolean) get(g, "inSelect"));
		while (inventory[(Integer) get(g, "selIndex")][0] != type) {
			press('6');
			dismiss();
		}
		// The held slot objects[99] reads -1 when nothing is held: '5' is pressed until an item is
		// held, then again at the target cell until it is set down.
		while (objects[99][0] == -1) {
			press('5');
		}
		cursorTo(column, row);
		while (objects[99][0] != -1) {
			press('5');
		}
	}

	/** Presses '1' and waits for the map (true) or the lost mouse (false). */
	boolean run() {
		press('1');
		await("the end of the run", () -> mode() == 6 || message() != null || state() != 101);
		return mode() == 6;
	}

	/**
	 * getDeclaredField sees only fields declared on the object's own class, not inherited ones.
	 */
	static Object get(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * A condition that throws, such as a cast of a field still null, counts as not yet true.
	 */
	static void await(String what, Condition c) {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			try {
				if (c.holds()) {
					return;
				}
			} catch (Exception e) {
				// not there yet
			}
			pause(20);
		}
		fail("timed out waiting for " + what);
	}

	static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
