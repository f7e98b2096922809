/*
 * Plays short scenes on levels 11, 12, 13 and 666 by placing the player, pressing keys and running
 * frames, then checks walking, jumping, breaking tiles, springs, lifts, damage, enemies, signs,
 * death and pause. Emulator.play enters a level, Emulator.place puts the player on a tile, and
 * Emulator.run advances the given milliseconds with an optional key held. Positions and speeds use
 * units where one tile is 65536, so 3 << 16 is tile column 3.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

	@Test
	public void playerWalksAndJumps() throws Exception {
		Emulator.play(11);
		Emulator.place(2, 11);
		// Facing is 0 after moving right and 1 after moving left.
		Emulator.run(800, RIGHT);
		assertTrue(Game.player.x > 3 << 16);
		assertEquals(0, Game.player.facing);
		Emulator.run(300, LEFT);
		assertEquals(1, Game.player.facing);
		int floor = Game.player.y;
		Emulator.press(UP);
		Emulator.run(300);
		// The jump rises more than a tile, 65536, within 300 ms and is back on the same floor
		// after another 1000 ms.
		assertTrue(floor - Game.player.y > 65536);
		Emulator.run(1000);
		assertEquals(floor, Game.player.y);
		assertTrue(Game.player.onGround);
	}

	@Test
	public void strikeBreaksTile96AndPoundBreaksBlocks() throws Exception {
		Emulator.play(11);
		assertEquals(96, Game.getTile(10, 10));
		Emulator.place(9, 11);
		// A short run right makes the player face tile (10, 10) before SELECT swings.
		Emulator.run(40, RIGHT);
		Emulator.press(SELECT);
		Emulator.run(20);
		// State 5 is the swing; 400 ms later tile 96 has become 1.
		assertEquals(5, Game.player.state);
		Emulator.run(400);
		assertEquals(1, Game.getTile(10, 10));
		// in frames of 25 ms the swing's timer lands on 175 exactly, and the hit still lands
		Emulator.play(11);
		Emulator.place(9, 11);
		Emulator.run(40, RIGHT);
		Emulator.press(SELECT);
		// Sixteen direct steps of 25 ms, without Emulator.run, make the same 400 ms.
		for (int t = 0; t < 400; t += 25) {
			Game.step(25);
		}
		assertEquals(1, Game.getTile(10, 10));
		assertEquals(5, Game.getTile(48, 11));
		Emulator.place(48, 9);
		// Tile (48, 11) is 5; DOWN in the air from two rows above enters state 13, turns the tile
		// into 1 and leaves the player moving up.
		Game.player.onGround = false;
		Emulator.press(DOWN);
		Emulator.run(20);
		assertEquals(13, Game.player.state);
		Emulator.run(300);
		assertEquals(1, Game.getTile(48, 11));
		assertTrue(Game.player.velY < 0);
	}

	@Test
	public void theFallingColumnCarriesThePlayerDownToTheFloor() throws Exception {
		Emulator.play(12);
		// The generator is swapped for one whose nextInt() is always 0 and put back at the end.
		java.util.Random random = ParticleSystem.rand;
		// the column falls straight down each time
		ParticleSystem.rand = new java.util.Random() {
			public int nextInt() {
				return 0;
			}
		};
		// from the start onto the vent, up, then a short glide left onto the column at (12, 7)
		Emulator.run(600, RIGHT);
		Emulator.press(UP);
		Emulator.run(3000);
		Emulator.run(200, LEFT);
		for (int t = 0; t < 5000 && !Game.player.onGround; t += 20) {
			Emulator.run(20);
		}
		// Standing on row 7 puts the player's y one unit above 7 << 16.
		assertEquals((7 << 16) - 1, Game.player.y);
		Emulator.press(UP);
		Emulator.run(300);
		Emulator.press(DOWN);
		Emulator.run(700);
		// After the jump and pound, tile (12, 7) is 20 and tile 55 has appeared two rows down at
		// (12, 9).
		assertEquals(20, Game.getTile(12, 7));
		assertEquals(55, Game.getTile(12, 9));
		// it carries the player on down into the floor, and the pound there drops it off the map
		Emulator.run(6000);
		// Rows 9 and 11 of column 12 end as 20 once the column has gone down through the floor.
		assertEquals(20, Game.getTile(12, 9));
		assertEquals(20, Game.getTile(12, 11));
		assertTrue(Game.player.onGround);
		ParticleSystem.rand = random;
	}

	@Test
	public void springBouncesThePlayer() throws Exception {
		Emulator.play(11);
		Actor spring = Emulator.find(7);
		Emulator.place(spring.x >> 16, 9);
		Game.player.onGround = false;
		// Drops onto the spring, kind 7, in 20 ms frames until the player first moves upward or 1
		// s passes.
		for (int t = 0; t < 1000 && Game.player.velY >= 0; t += 20) {
			Emulator.run(20);
		}
		assertTrue(spring.timer > 0);
		// Negative velY is upward; the bounce must be faster than 600 and the spring's timer must
		// have started.
		assertTrue(Game.player.velY < -600);
	}

	@Test
	public void aPoundOverTheVentOrOntoTheSpringEndsOnTheGround() throws Exception {
		// level 12 from its start: onto the vent, up, and a pound in its air
		Emulator.play(12);
		Emulator.run(600, RIGHT);
		Emulator.press(UP);
		// 1500 ms on the vent lifts the player before DOWN starts the pound.
		Emulator.run(1500);
		Emulator.press(DOWN);
		Emulator.run(20);
		assertEquals(13, Game.player.state);
		Emulator.run(2000);
		assertTrue(Game.player.onGround);
		assertTrue(Game.player.state != 13);

		Emulator.play(11);
		// The second scene pounds straight onto the spring and holds RIGHT while it settles.
		Emulator.place(Emulator.find(7).x >> 16, 9);
		Game.player.onGround = false;
		Emulator.press(DOWN);
		Emulator.run(3000, RIGHT);
		assertTrue(Game.player.onGround);
		assertTrue(Game.player.state != 13);
	}

	@Test
	public void ventsCartsAndBubblesLiftAGlidingPlayer() throws Exception {
		Emulator.play(12);
		// Level 12 turns gliding on, so the player rises above row 9 within 500 ms of being placed
		// at (15, 10).
		assertTrue(Actor.gliding);
		Emulator.place(15, 10);
		Emulator.run(500);
		assertTrue(Game.player.y < 9 << 16);

		Actor cart = Emulator.find(12);
		// 4096 is a sixteenth of a tile: the player starts just inside the cart's left edge and
		// 100 units above its top, falling.
		Game.player.x = cart.x + 4096;
		Game.player.y = cart.y - cart.height - 100;
		Game.player.velY = 100;
		Game.player.onGround = false;
		Emulator.run(40);
		// The cart, kind 12, has height 1 right after the landing and then carries the player up.
		assertEquals(1, cart.height);
		int y = Game.player.y;
		Emulator.run(300);
		assertTrue(Game.player.y < y);

		Actor pool = Emulator.find(16);
		// Kind 16 lifts a player placed one column past it by more than a tile within 800 ms.
		Emulator.place((pool.x >> 16) + 1, 11);
		Emulator.run(800);
		assertTrue(Game.player.y < (11 << 16) - 65536);
	}

	@Test
	public void spikesEnemiesAndShotsHurt() throws Exception {
		Emulator.play(11);
		Emulator.place(14, 11);
		Emulator.run(1000, RIGHT);
		// Walking right from (14, 11) onto the spikes costs one of three health and leaves the
		// player in state 12.
		assertEquals(2, Game.health);
		assertEquals(12, Game.player.state);

		Emulator.play(12);
		// Touching the chain, kind 11, also costs one health.
		Actor chain = Emulator.find(11);
		Emulator.place(chain.x >> 16, chain.y >> 16);
		Emulator.run(40);
		assertEquals(2, Game.health);

		Emulator.play(12);
		Emulator.place(2, 11);
		Emulator.run(40);
		// The shot, kind 8, starts ahead of and above the player with velocity -2000; it hits,
		// disappears and costs one health.
		Actor shot = Game.spawnProjectile((byte) 8, Game.player.x + 45000, Game.player.y - 30000, -2000, 0);
		Emulator.run(300);
		assertFalse(shot.alive);
		assertEquals(2, Game.health);
	}

	@Test
	public void spinTurnsAShotBack() throws Exception {
		Emulator.play(12);
		Emulator.place(2, 11);
		Emulator.run(40);
		Game.player.onGround = false;
		Emulator.press(SELECT);
		Emulator.run(20);
		// SELECT in the air enters state 14 instead of the ground swing's state 5.
		assertEquals(14, Game.player.state);
		Actor shot = Game.spawnProjectile((byte) 8, Game.player.x + 40000, Game.player.y - 8192, -2000, 0);
		Emulator.run(100);
		assertFalse(shot.alive);
		// A shot meeting the spin is destroyed without costing health, and the spin ends within
		// another 300 ms.
		assertEquals(3, Game.health);
		Emulator.run(300);
		assertTrue(Game.player.state != 14);
	}

	@Test
	public void playerStompsAndStrikesEnemies() throws Exception {
		Emulator.play(11);
		Actor walker = Emulator.find(10);
		// The walker, kind 10, moves for 200 ms before its position is read.
		Emulator.run(200);
		// The player drops from one row above the middle of the walker's top; the stomp leaves it
		// in state 10 with health untouched.
		Emulator.place((walker.x + walker.width / 2 >> 16), (walker.y - walker.height >> 16) - 1);
		Game.player.onGround = false;
		Emulator.run(800);
		assertEquals(10, walker.state);
		assertEquals(3, Game.health);

		Actor blob = Emulator.find(5);
		blob.timer = 500;
		Emulator.place((blob.x >> 16) - 1, 11);
		Emulator.run(20, RIGHT);
		// The blob, kind 5, struck from one column to its left, also ends in state 10.
		Emulator.press(SELECT);
		Emulator.run(200);
		assertEquals(10, blob.state);
	}

	@Test
	public void signShowsItsMessageNearby() throws Exception {
		Emulator.play(11);
		Emulator.place(4, 11);
		Emulator.run(40);
		// Near the sign at column 4 signMessage is 21; at column 30 it is back to -1.
		assertEquals(21, Game.signMessage);
		Emulator.place(30, 11);
		Emulator.run(40);
		assertEquals(-1, Game.signMessage);
	}

	@Test
	public void deathReturnsToTheCheckpointWithOneLifeFewer() throws Exception {
		Emulator.play(11);
		// Pounding at (23, 9) sets the checkpoint and turns tile (23, 11) into 28.
		Emulator.place(23, 9);
		Game.player.onGround = false;
		Emulator.press(DOWN);
		Emulator.run(400);
		assertTrue(Game.checkpointSet);
		Game.health = 1;
		// Placed at (16, 11) with one health left, the player dies within 3 s.
		Emulator.place(16, 11);
		Emulator.run(3000);
		// One life of three is lost, health refills to 3 and the player returns centred on column
		// 23 of the same level, where the checkpoint tile stays 28.
		assertEquals(2, Game.lives);
		assertEquals(3, Game.health);
		assertEquals(11, Game.currentLevel);
		assertEquals(23, Game.player.x + Game.player.width / 2 >> 16);
		assertEquals(28, Game.getTile(23, 11));
	}

	@Test
	public void lastLifeReturnsToTheHubAndBonusLevelCostsNone() throws Exception {
		Emulator.play(666);
		// On level 666 a death costs no life and keeps the level.
		Game.player.kill();
		assertEquals(3, Game.lives);
		assertEquals(666, Game.currentLevel);
		Emulator.play(13);
		// With the last life on level 13, a fall from (10, 11) sends the game back to HUB with
		// lives reset to 3 and level 13 not marked cleared at index 13 + 10.
		Game.lives = 1;
		Emulator.place(10, 11);
		Game.player.onGround = false;
		Emulator.run(3000);
		assertEquals(Game.HUB, Game.currentLevel);
		assertEquals(3, Game.lives);
		assertFalse(Game.levelsCleared[13 + 10]);
	}

	@Test
	public void pauseHoldsTheGame() throws Exception {
		Emulator.play(11);
		// Runs the real game loop thread instead of Emulator.run, so gameTime advances with the
		// clock.
		Game.stopped = false;
		Main.gameScreen.start();
		// Key code -6 pauses: gameTime must not move during 300 ms of sleep, and SELECT resumes.
		Main.gameScreen.keyPressed(-6);
		assertEquals(Game.STATE_PAUSED, Game.state);
		long time = Game.gameTime;
		Thread.sleep(300);
		assertEquals(time, Game.gameTime);
		Emulator.press(SELECT);
		assertEquals(Game.STATE_PLAY, Game.state);
		Thread.sleep(300);
		assertTrue(Game.gameTime > time);
		// Stops the loop and waits for its thread so no game loop keeps changing the static state
		// afterwards.
		Game.stopped = true;
		Game.loop.join();
	}
}
