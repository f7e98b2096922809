/*
 * Drives the menus through Emulator key presses and checks the static state of Game, MenuItem and
 * SoundCanvas. Before each test the emulator starts, any dialog flag is cleared and the main menu
 * is shown. UP is then pressed until item 0 has focus, so every test begins on the item that
 * SELECT turns into play.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class GameScreenTest {

	/**
	 * Key codes as passed to Emulator.press.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_RIGHT = -7;

	@Before
	public void atTheMainMenu() throws Exception {
		Emulator.start();
		// Reset under Main.lock so it does not interleave with other code that holds that lock.
		synchronized (Main.lock) {
			MenuItem.showingDialog = false;
			Game.showMainMenu();
		}
		while (focus() != 0) {
			Emulator.press(UP);
		}
	}

	static int focus() {
		// params[1] of the active menu holds its items as a Vector of MenuItem; the result is the
		// index of the first focused one, or -1 when none is.
		java.util.Vector items = (java.util.Vector) MenuItem.activeMenu.params[1];
		for (int i = 0; i < items.size(); i++) {
			if (((MenuItem) items.elementAt(i)).focused) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void upAndDownMoveTheFocusRoundTheMainMenu() {
		assertSame(Game.mainMenu, MenuItem.activeMenu);
		Emulator.press(DOWN);
		assertEquals(1, focus());
		// From 1, the first UP gives 0 and the second wraps round to 2.
		Emulator.press(UP, UP);
		assertEquals(2, focus());
	}

	@Test
	public void settingsSliderMovesInTensWithinItsRange() {
		Emulator.press(DOWN, SELECT);
		assertEquals("Settings", Game.strings[MenuItem.activeMenu.textId]);
		// Set straight to 90 so one step reaches the top: 90 + 10 = 100, another RIGHT stays at
		// 100, and two LEFTs give 80.
		Game.musicVolume[0] = 90;
		Emulator.press(RIGHT);
		assertEquals(100, Game.musicVolume[0]);
		Emulator.press(RIGHT);
		assertEquals(100, Game.musicVolume[0]);
		Emulator.press(LEFT, LEFT);
		assertEquals(80, Game.musicVolume[0]);
	}

	@Test
	public void selectTogglesTheVibrationCheckBox() {
		Emulator.press(DOWN, SELECT, DOWN);
		int before = Game.settings[0];
		Emulator.press(SELECT);
		// settings[0] flips between 0 and 1, so 1 - before is the other value.
		assertEquals(1 - before, Game.settings[0]);
		Emulator.press(SELECT);
		assertEquals(before, Game.settings[0]);
	}

	@Test
	public void rightSoftKeyGoesBackThenAsksBeforeExit() {
		Emulator.press(DOWN, SELECT);
		assertNotSame(Game.mainMenu, MenuItem.activeMenu);
		Emulator.press(SOFT_RIGHT);
		assertSame(Game.mainMenu, MenuItem.activeMenu);
		Emulator.press(SOFT_RIGHT);
		assertTrue(MenuItem.showingDialog);
		// its question fits the box, so down scrolls none of it away
		Emulator.press(DOWN);
		Main.gameScreen.paint(javax.microedition.lcdui.Image.createImage(Game.screenWidth, Game.screenHeight).getGraphics());
		assertEquals(0, MenuItem.dialogScroll);
		// RIGHT moves off the choice that SELECT confirms in ExitTest, so here the dialog closes
		// and Main.instance stays set.
		Emulator.press(RIGHT, SELECT);
		assertFalse(MenuItem.showingDialog);
		assertNotNull(Main.instance);
	}

	@Test
	public void menuSongFadesInTowardTheVolumeSetting() throws Exception {
		Game.musicVolume[0] = 30;
		// Polls up to 60 times 100 ms for the fade to reach 30, and the check below then demands
		// it stops exactly there.
		for (int i = 0; i < 60 && SoundCanvas.volume < 30; i++) {
			Thread.sleep(100);
		}
		assertSame(Game.SONG_MENU, SoundCanvas.currentSong);
		assertEquals(30, SoundCanvas.volume);
	}

	@Test
	public void playStartsAtTheHub() {
		// Item 0 has focus after setup, so SELECT starts play.
		Emulator.press(SELECT);
		assertEquals(Game.STATE_PLAY, Game.state);
		assertEquals(Game.HUB, Game.currentLevel);
		assertEquals(1, Game.player.kind);
	}
}
