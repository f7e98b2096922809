/**
 * Test helper: starts the MIDlet Main in MicroEmulator without a window, in this class loader, and
 * drives the game through its keys and its frame step.
 */
final class Emulator {

	static void start() throws Exception {
		if (Main.instance == null) {
			org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "Main" });
		}
		// The menus may take up to 10 s to appear.
		for (int i = 0; i < 200 && MenuItem.activeMenu == null; i++) {
			Thread.sleep(50);
		}
	}

	static void press(int... keys) {
		for (int key : keys) {
			// Pressed and released at once, a key acts only through pressedKeys, in the next step.
			Main.gameScreen.keyPressed(key);
			Main.gameScreen.keyReleased(key);
		}
	}

	/** Starts the game from the menu, stops the frame loop so frames are stepped here, then loads the level. */
	static void play(int level) throws Exception {
		start();
		// Joining the loop leaves Game.step to the test alone.
		Game.stopped = true;
		Game.loop.join();
		Main.gameScreen.menuAction(Game.ACTION_PLAY, 0);
		Game.loadLevel(level, -1);
	}

	/** Steps ms of play in frames of 20 ms, with the given keys held. */
	static void run(int ms, int... held) {
		for (int key : held) {
			// Held keys stay in heldKeys for every frame of the run.
			Main.gameScreen.keyPressed(key);
		}
		for (int t = 0; t < ms; t += 20) {
			Game.step(20);
		}
		for (int key : held) {
			Main.gameScreen.keyReleased(key);
		}
	}

	/** Puts the player on the top edge of tile row y at column x, at rest. */
	static void place(int x, int y) {
		Game.player.x = x << 16;
		// The player stands one 16.16 unit above the row's edge, so it is not inside row y.
		Game.player.y = (y << 16) - 1;
		Game.player.velX = Game.player.velY = 0;
		Game.player.onGround = true;
	}

	static Actor find(int kind) {
		// The player is never found, as it is not in actors.
		for (int i = 0; i < Game.actors.size(); i++) {
			Actor actor = (Actor) Game.actors.elementAt(i);
			if (actor.kind == kind) {
				return actor;
			}
		}
		return null;
	}
}
