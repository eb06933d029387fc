/*
 * Loads all 21 levels through the canvas's own loader, as the game does, and checks that each
 * board holds a mouse start (object type 11) and an exit (type 16 or 18).
 */
package Mouse;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataTest {

	@Test
	public void everyLevelLoadsWithAStartAndAnExit() {
		GameCanvas canvas = new Play().canvas;
		MazeGame game = new MazeGame(canvas, 21);
		for (int level = 0; level <= 20; level++) {
			assertTrue("level " + level, canvas.loadLevel(level, game, true));
			boolean start = false, exit = false;
			for (int[] row : game.board) {
				for (int cell : row) {
					int type = (cell >> game.tileConfig[2] & game.bitMasks[1]) - 1;
					start |= type == 11;
					exit |= type == 16 || type == 18;
				}
			}
			assertTrue("start on level " + level, start);
			assertTrue("exit on level " + level, exit);
		}
	}
}
