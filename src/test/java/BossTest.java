import static org.junit.Assert.*;

import org.junit.Test;

public class BossTest {

	static Actor boss() {
		for (int kind = 23; kind <= 25; kind++) {
			if (Emulator.find(kind) != null) {
				return Emulator.find(kind);
			}
		}
		return null;
	}

	/** Steps a frame; the player is kept alive, as these tests are about the boss. */
	static void frame() {
		Game.health = Game.MAX_HEALTH;
		// A frame is 20 ms.
		Emulator.run(20);
	}

	/** Runs until an actor of the kind shows up, up to ms of play. */
	static Actor await(int kind, int ms) {
		for (int t = 0; t < ms && Emulator.find(kind) == null; t += 20) {
			Emulator.run(20);
		}
		return Emulator.find(kind);
	}

	/**
	 * Five strikes from beside the boss, at its height or, for a footRow above 0, standing on that
	 * row's footing; then it flies off the top and leaves the way out.
	 */
	static void beat(Actor boss, int footRow) {
		// bossHitsLeft counts 5 down to 0 across the five hits.
		for (int hit = 4; hit >= 0; hit--) {
			// wait for the flight a hit sends the boss on, and for the rocks that 24 drops after it
			for (int t = 0; t < 20000 && (boss.state == 5 || boss.state == 4 || boss.y < 3 << 16); t += 20) {
				frame();
			}
			// a swing spends itself on the first actor in reach, so strike again while a shot is nearer
			for (int swing = 0; swing < 10 && Actor.bossHitsLeft > hit; swing++) {
				// One tile to the left of the boss, facing it.
				Game.player.x = boss.x - 65536;
				Game.player.y = footRow > 0 ? (footRow << 16) - 1 : boss.y;
				Game.player.velX = Game.player.velY = 0;
				Game.player.onGround = footRow <= 0;
				Game.player.facing = 0;
				if (footRow > 0) {
					// a pixel above the row: the player lands there only on footing, and Select in
					// the air spins instead of striking
					frame();
				}
				Emulator.press(-5);
				for (int t = 0; t < 400; t += 20) {
					frame();
				}
			}
			assertEquals(hit, Actor.bossHitsLeft);
		}
		for (int t = 0; t < 10000 && boss.alive; t += 20) {
			Emulator.run(20);
		}
		assertFalse(boss.alive);
		assertTrue(boss.y < -65536);
	}

	static void leaveBy(Actor wayOut, int level) {
		// One row above the way out, not on the ground, so the player falls onto it.
		Emulator.place(wayOut.x >> 16, (wayOut.y - wayOut.height >> 16) - 1);
		Game.player.onGround = false;
		for (int t = 0; t < 8000 && Game.currentLevel == level; t += 20) {
			frame();
		}
		assertEquals(Game.HUB, Game.currentLevel);
		assertTrue(Game.levelsCleared[level + 10]);
	}

	@Test
	public void boss23ThrowsShellsAndLeavesALift() throws Exception {
		Emulator.play(19);
		Emulator.place(10, 6);
		Actor shell = await(20, 5000);
		assertNotNull(shell);
		Emulator.run(2000);
		assertTrue(shell.kind == 5 || shell.kind == 10);
		beat(boss(), 0);
		Actor lift = Emulator.find(4);
		assertEquals(11 << 16, lift.x);
		assertEquals(8 << 16, lift.y);
		leaveBy(lift, 19);
	}

	@Test
	public void boss24ShootsDropsRocksAndLeavesALift() throws Exception {
		Emulator.play(29);
		Emulator.place(17, 6);
		assertNotNull(await(19, 12000));
		Actor boss = boss();
		// row 4 is the highest footing of level 29, which a player reaches from row 6 by a jump
		beat(boss, 4);
		assertNotNull(Emulator.find(4));
		int rockTiles = 0;
		for (int i = 0; i < Game.mapWidth * Game.mapHeight; i++) {
			rockTiles += Game.getTile(i % Game.mapWidth, i / Game.mapWidth) == 5 ? 1 : 0;
		}
		assertTrue(rockTiles > 0);
		// the rocks may pile up over the lift: pound them away
		for (int y = 0; y < 8; y++) {
			while (Game.getTile(11, y) == 5) {
				Emulator.place(11, y);
				Game.player.onGround = false;
				Emulator.press(-2);
				frame();
				frame();
			}
		}
		leaveBy(Emulator.find(4), 29);
	}

	@Test
	public void boss25ShootsFireballsAndLeavesADoor() throws Exception {
		Emulator.play(39);
		Emulator.place(25, 8);
		assertNotNull(await(19, 8000));
		beat(boss(), 0);
		Actor door = Emulator.find(14);
		assertEquals(18 << 16, door.x);
		assertEquals(10 << 16, door.y);
		assertEquals(1, door.facing);
		leaveBy(door, 39);
	}

	@Test
	public void aLastStrikeAtALowSpotSendsTheBossOffTheTop() throws Exception {
		Emulator.play(39);
		// the boss starts at its low spot, (29, 11), with one hit left
		Actor boss = boss();
		Actor.bossHitsLeft = 1;
		Emulator.place((boss.x >> 16) - 1, 11);
		Emulator.run(20, -4);
		Emulator.press(-5);
		Emulator.run(400);
		assertEquals(0, Actor.bossHitsLeft);
		for (int t = 0; t < 10000 && boss.alive; t += 20) {
			frame();
		}
		assertFalse(boss.alive);
	}

	@Test
	public void aSteepFlightEndsOnItsTargetRow() throws Exception {
		Emulator.play(39);
		Actor boss = boss();
		// just short of its next spot, (26, 6), three rows above it
		boss.bouncesLeft = 1;
		boss.x = (26 << 16) - 900;
		boss.y = 3 << 16;
		for (int t = 0; t < 20000 && boss.state != 5; t += 20) {
			frame();
		}
		for (int t = 0; t < 2000 && boss.state == 5; t += 20) {
			frame();
		}
		assertEquals(6 << 16, boss.y);
	}

	@Test
	public void aFlightToANearTargetStaysInTheMap() throws Exception {
		Emulator.play(19);
		Actor boss = boss();
		// as a hit's flight leaves it: a row above its next target, just short of that column
		boss.x = (11 << 16) - 200;
		boss.y = 3 << 16;
		boss.state = 1;
		boss.timer = 0;
		// every pick is 5: the next flight goes to column 13 - 2, row 4
		ParticleSystem.rand = new java.util.Random() {
			public int nextInt() {
				return 5;
			}
		};
		frame();
		frame();
		// The default Random is put back so later tests get varied picks.
		ParticleSystem.rand = new java.util.Random();
		assertTrue(boss.alive);
		assertEquals(4 << 16, boss.y);
	}
}
