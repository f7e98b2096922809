/*
 * Checks scoring and level exits: reward blocks, combos, the power-up and three ways back to the
 * hub. Most scenes are built from pound, which drops the player onto a tile, and backAtTheHubDoor,
 * which checks the arrival at the hub door that belongs to the finished level. Cleared levels are
 * kept in Game.levelsCleared at index level + 10.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ProgressTest {

	/** Pounds the tile at (x, y) from just above it, still in the air from an earlier pound. */
	static void pound(int x, int y) {
		Emulator.place(x, y);
		Game.player.onGround = false;
		Emulator.press(-2);
		// Runs 20 ms frames until velY turns negative, the bounce off the pounded tile, or 600 ms
		// pass.
		for (int t = 0; t < 600 && Game.player.velY >= 0; t += 20) {
			Emulator.run(20);
		}
	}

	@Test
	public void rewardBlocksPopRewardsByTheirType() throws Exception {
		Emulator.play(13);
		// Pounds at columns 34 and 35 give one coin and rewardLevel 1; column 39 then brings score
		// to 10 and column 36 raises rewardLevel to 3.
		pound(34, 9);
		pound(35, 9);
		Emulator.run(1500);
		assertEquals(1, Game.coins);
		assertEquals(1, Game.rewardLevel);
		pound(39, 9);
		Emulator.run(1500);
		assertEquals(5 * 2, Game.score);
		pound(36, 9);
		Emulator.run(1500);
		assertEquals(3, Game.rewardLevel);
	}

	@Test
	public void fiveHitsInARowShowACombo() throws Exception {
		Emulator.play(13);
		// Five pounds at columns 41 to 45, each chained from the last one's bounce, make combo 5.
		for (int x = 41; x < 46; x++) {
			pound(x, 9);
		}
		assertEquals(5, Game.combo);
		assertEquals(5, Game.bestCombo);
		assertTrue(Game.comboParticles.isActive);
		Emulator.place(20, 11);
		// Landing on the ground at (20, 11) resets combo to 0 but keeps bestCombo.
		Emulator.run(40);
		assertEquals(0, Game.combo);
		assertEquals(5, Game.bestCombo);
	}

	@Test
	public void theBagPowersThePlayerUpForItsTime() throws Exception {
		Emulator.play(12);
		pound(4, 10);
		assertFalse(Game.powerUp);
		// powerUp comes 1400 ms after the pound, not at once, beats the chain without losing
		// health, and is gone after another 10 s.
		Emulator.run(1400);
		assertTrue(Game.powerUp);
		Actor chain = Emulator.find(11);
		Emulator.place(chain.x >> 16, 11);
		Emulator.run(40);
		assertEquals(10, chain.state);
		assertEquals(3, Game.health);
		Emulator.run(10000);
		assertFalse(Game.powerUp);
	}

	static void backAtTheHubDoor(int level) {
		assertEquals(Game.HUB, Game.currentLevel);
		assertTrue(Game.levelsCleared[level + 10]);
		for (int i = 0; i < Game.actors.size(); i++) {
			Actor door = (Actor) Game.actors.elementAt(i);
			// The hub door for a level is kind 14 with timer equal to the level number; it must
			// hold the player on arrival, release it within 1500 ms and leave it visible to the
			// door's right.
			if (door.kind == 14 && door.timer == level) {
				assertSame(Game.player, door.grabbed);
				Emulator.run(1500);
				assertNull(door.grabbed);
				assertTrue(Game.player.visible);
				assertTrue(Game.player.x > door.x);
				return;
			}
		}
		// Fails when the hub has no door for the level.
		fail("no door to level " + level);
	}

	@Test
	public void theDoorEndsALevel() throws Exception {
		Emulator.play(11);
		Emulator.place(58, 9);
		Game.player.onGround = false;
		// Runs until the level changes, for at most 3 s.
		for (int t = 0; t < 3000 && Game.currentLevel == 11; t += 20) {
			Emulator.run(20);
		}
		backAtTheHubDoor(11);
	}

	@Test
	public void theTowerEndsALevel() throws Exception {
		Emulator.play(12);
		pound(67, 10);
		// An actor of kind 20 exists once (67, 10) is pounded; RIGHT is then held until the level
		// changes.
		assertEquals(20, Emulator.find(20).kind);
		Emulator.run(1000);
		for (int t = 0; t < 3000 && Game.currentLevel == 12; t += 20) {
			Emulator.run(20, -4);
		}
		backAtTheHubDoor(12);
	}

	/** Level 13 by keys from its start: pound the blocks that grow over the pit, then on to the lift. */
	@Test
	public void theLiftEndsALevelAfterTheBridgeThatPoundsGrow() throws Exception {
		Emulator.play(13);
		for (int x = 8; x <= 12; x++) {
			// Column 8 starts as tile 35 and columns 9 to 12 as 60; each becomes 30 after a jump
			// and a pound from above it.
			assertEquals(x == 8 ? 35 : 60, Game.getTile(x, 11));
			// Walks right until the player's middle reaches column x.
			for (int t = 0; t < 5000 && Game.player.x + Game.player.width / 2 < x << 16; t += 20) {
				Emulator.run(20, -4);
			}
			Emulator.run(1000);
			Emulator.press(-1);
			Emulator.run(200);
			Emulator.press(-2);
			Emulator.run(2500);
			assertEquals(30, Game.getTile(x, 11));
		}
		// on past the secret tiles, jumping the block that the rock leaves
		for (int t = 0, x = 0; t < 30000 && Game.currentLevel == 13; t += 20) {
			// Jumps whenever a frame on the ground left x unchanged, that is when the player is
			// stuck while RIGHT is held.
			if (Game.player.x == x && Game.player.onGround) {
				Emulator.press(-1);
			}
			x = Game.player.x;
			Emulator.run(20, -4);
		}
		backAtTheHubDoor(13);
	}
}
