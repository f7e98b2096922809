/*
 * Checks that SELECT on the exit dialog, opened by DOWN, DOWN, SELECT, clears Main.instance, sets
 * Game.stopped and ends the game loop thread.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {

	@Test
	public void yesOnTheExitDialogEndsTheMidlet() throws Exception {
		Emulator.start();
		Emulator.press(-2, -2, -5);
		assertTrue(MenuItem.showingDialog);
		Emulator.press(-5);
		assertNull(Main.instance);
		assertTrue(Game.stopped);
		Game.loop.join(2000);
		assertFalse(Game.loop.isAlive());
	}
}
