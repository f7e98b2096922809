/*
 * Checks level loading, tile lookup, timed tile changes, hits, the camera and drawing against the
 * level resource files and the static Game state. Each test first enters a level with
 * Emulator.play, then may reload levels with Game.loadLevel and advance time with Emulator.run in
 * milliseconds. Map positions are whole tiles in the files and the tests, while actors keep them
 * shifted left by 16, so tile column x is x << 16.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MapTest {

	/**
	 * Level numbers walked by the tests that cover every level, each with a resource file
	 * /level<n>.txt.
	 */
	static final int[] LEVELS = { 0, 11, 12, 13, 19, 29, 39, 666 };

	@Test
	public void everyLevelLoadsAsItsFileSays() throws Exception {
		Emulator.play(Game.HUB);
		Set<Integer> kinds = new HashSet<Integer>();
		Set<Integer> tiles = new HashSet<Integer>();
		for (int level : LEVELS) {
			Game.loadLevel(level, -1);
			// File layout as read here: width, height, theme, one unchecked number, glide flag
			// with 1 meaning on, width times height tiles row by row, then five numbers per actor.
			Scanner file = new Scanner(Game.class.getResourceAsStream("/level" + level + ".txt"));
			int w = file.nextInt(), h = file.nextInt();
			assertEquals(w, Game.mapWidth);
			assertEquals(h, Game.mapHeight);
			assertEquals(file.nextInt(), Game.levelTheme);
			file.nextInt();
			assertEquals(file.nextInt() == 1, Game.glideEnabled);
			// Tile i of the file is at (i % w, i / w); with w = 60, i = 125 is column 5 of row 2.
			for (int i = 0; i < w * h; i++) {
				int tile = file.nextInt();
				assertEquals(tile, Game.getTile(i % w, i / w));
				tiles.add(tile);
			}
			int i = 0;
			while (file.hasNextInt()) {
				int kind = file.nextInt(), x = file.nextInt(), y = file.nextInt(), a = file.nextInt(), b = file.nextInt();
				// Kind 1 is the player, kept outside Game.actors; every other actor is matched to
				// Game.actors in file order, so i also counts them.
				Actor actor = kind == 1 ? Game.player : (Actor) Game.actors.elementAt(i++);
				assertEquals(kind, actor.kind);
				assertEquals(x << 16, actor.x);
				assertEquals(y << 16, actor.y);
				assertEquals(a, actor.facing);
				assertEquals(b, actor.timer);
				assertTrue(actor.mass != 0);
				kinds.add(kind);
			}
			// No actors beyond those in the file, and the player shares the game's actor list.
			assertEquals(i, Game.actors.size());
			assertSame(Game.actors, Game.player.actors);
		}
		// Across all levels each listed actor kind and tile number must appear at least once, so
		// every one of them gets loaded somewhere.
		for (int kind : new int[] { 3, 4, 5, 6, 7, 10, 11, 12, 14, 15, 16, 17, 18, 20, 21, 23, 24, 25, 26 }) {
			assertTrue("kind " + kind, kinds.contains(kind));
		}
		for (int tile : new int[] { 5, 25, 26, 27, 29, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 55, 60, 61, 62,
				63, 64, 65, 66, 67, 68, 69, 81, 82, 83, 84, 85, 86, 90, 91, 92, 93, 94, 95, 96, 100 }) {
			assertTrue("tile " + tile, tiles.contains(tile));
		}
	}

	@Test
	public void tilesOffTheMapContinueTheSidesAndAreEmptyAboveAndBelow() throws Exception {
		Emulator.play(11);
		// Column -3 reads like column 0 and column mapWidth + 2 like the last column, while row -1
		// and row mapHeight have no flags.
		assertEquals(Game.getTileFlags(0, 11), Game.getTileFlags(-3, 11));
		assertEquals(Game.getTileFlags(Game.mapWidth - 1, 12), Game.getTileFlags(Game.mapWidth + 2, 12));
		// Flag 0x100 of column 0 carries over to the columns left of the map.
		assertEquals(0x100, Game.getTileFlags(-3, 11) & 0x100);
		assertEquals(0, Game.getTileFlags(5, -1));
		assertEquals(0, Game.getTileFlags(5, Game.mapHeight));
	}

	@Test
	public void triggeredTileChangesWhenDueOrAtOnceOnFlush() throws Exception {
		Emulator.play(11);
		// Tile (3, 5) starts as 0; the change is still pending after 100 ms, done by 220 ms, and
		// pendingTileTime goes back to 0.
		Game.triggerTile(3, 5, 60);
		Emulator.run(100);
		assertEquals(0, Game.getTile(3, 5));
		Emulator.run(120);
		assertEquals(60, Game.getTile(3, 5));
		assertEquals(0, Game.pendingTileTime);
		Game.triggerTile(4, 5, 61);
		// flushPendingTile applies a pending change without waiting.
		Game.flushPendingTile();
		assertEquals(61, Game.getTile(4, 5));
	}

	@Test
	public void aStruckTileTakesItsReplacementAndShowsTheHit() throws Exception {
		Emulator.play(11);
		Emulator.place(50, 10);
		Game.player.onGround = false;
		// DOWN while in the air over (50, 10) drives into the tile below it.
		Emulator.press(-2);
		Emulator.run(200);
		assertEquals(30, Game.getTile(50, 11));
		// lastHitTile is the flat index y * mapWidth + x of the struck tile, and lastHitTime is
		// set beyond the current gameTime.
		assertEquals(11 * Game.mapWidth + 50, Game.lastHitTile);
		assertTrue(Game.lastHitTime > Game.gameTime);
	}

	@Test
	public void everyPoundOnABreakableTileOfALevelEnds() throws Exception {
		Emulator.play(Game.HUB);
		for (int level : LEVELS) {
			Game.loadLevel(level, -1);
			for (int i = 0; i < Game.mapWidth * Game.mapHeight; i++) {
				int x = i % Game.mapWidth, y = i / Game.mapWidth;
				// Only tiles with flag 0x40000 are pounded, skipping those whose tile above has
				// flag 0x100.
				if ((Game.getTileFlags(x, y) & 0x40000) == 0 || (Game.getTileFlags(x, y - 1) & 0x100) != 0) {
					continue;
				}
				// Reloaded before each pound so earlier breaks do not change the map under the
				// next one.
				Game.loadLevel(level, -1);
				ProgressTest.pound(x, y - 1);
				// Runs in 20 ms frames for up to 10 s while the player is still in state 13 on
				// this level; a change of level also ends the wait.
				for (int t = 0; t < 10000 && Game.player.state == 13 && Game.currentLevel == level; t += 20) {
					Emulator.run(20);
				}
				assertTrue("level " + level + " tile " + x + ", " + y, Game.player.state != 13);
			}
		}
	}

	@Test
	public void theCameraFollowsThePlayerWithinTheMap() throws Exception {
		Emulator.play(Game.HUB);
		Emulator.place(20, 11);
		Emulator.run(20);
		// The camera centres the player: the player's middle times 16, less half the screen width
		// in the same units, screenWidth << 15.
		assertEquals((Game.player.x + Game.player.width / 2) * 16 - (Game.screenWidth << 15), Game.cameraX);
		Emulator.place(Game.mapWidth - 1, 11);
		Emulator.run(20);
		// Shift binds looser than minus, so this is (mapWidth * 16 - screenWidth) << 16, the
		// rightmost camera position; at column 0 the camera stops at 0.
		assertEquals(Game.mapWidth * 16 - Game.screenWidth << 16, Game.cameraX);
		Emulator.place(0, 11);
		Emulator.run(20);
		assertEquals(0, Game.cameraX);
	}

	@Test
	public void everyActorOfEveryLevelDraws() throws Exception {
		Emulator.play(Game.HUB);
		Image screen = Image.createImage(Game.screenWidth, Game.screenHeight);
		for (int level : LEVELS) {
			Game.loadLevel(level, -1);
			// Two extra actors of kinds 8 and 19 join each level so they are drawn as well.
			Game.spawnProjectile((byte) 8, 2 << 16, 8 << 16, 0, 0);
			Game.spawnProjectile((byte) 19, 2 << 16, 8 << 16, 0, 3000);
			for (int i = 0; i < Game.actors.size(); i++) {
				Actor actor = (Actor) Game.actors.elementAt(i);
				// Each actor in turn is brought on screen by moving the player and the camera to
				// it; the test passes if no paint throws.
				Emulator.place(actor.x >> 16, actor.y >> 16);
				Game.updateCamera();
				Main.gameScreen.paint(screen.getGraphics());
			}
		}
	}
}
