/*
 * Actor holds one game object's position, speed and kind-specific state, with coordinates in 16.16
 * fixed point where 65536 is one tile and a tile is 16 screen pixels. Each frame, tick runs the
 * behaviour for the actor's kind: patrolling, hopping and shooting, emitting particles, lifting a
 * gliding player, or the boss flights in stepState. think runs movePhysics, then applies tile
 * knockback, power-up timing and the melee hit. movePhysics steps the actor one tile at a time
 * against tile flags and against the shared actors vector, and uses isBlockedBy to decide stomps,
 * springs and grabs on landing. collideWith and kill resolve contact and damage, and render picks
 * a draw routine by kind; static fields such as gliding, flashTimer, bossHitsLeft, lastHit and
 * targetX/Y are shared by every instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Actor {
    /**
     * Per-link chain frame indices read by renderChain; their length of five sets the link count,
     * with frameOffsetsB used for kind 11 and frameOffsetsA for the others.
     */
    public static final int[] frameOffsetsA;
    public static final int[] frameOffsetsB;

	/**
	 * Tile coordinates that kind 25 flies to in turn; stepState indexes both arrays with
	 * bouncesLeft and advances it modulo 6.
	 */
	public static final int[] bossSpotX = { 29, 26, 6, 3, 6, 26 };
	public static final int[] bossSpotY = { 11, 6, 6, 11, 6, 6 };
	/**
	 * viewW and viewH hold the screen size in actor units (pixels times 65536 / 16, since a tile
	 * is 16 pixels), so render can compare them with cameraX / 16 and x directly.
	 */
	public static int viewW;
	public static int viewH;
	
    /**
     * Indexed by chain frame 0 to 7: frameScale multiplies the wave lift of a link and frameOffset
     * shifts it sideways in pixels.
     */
    public static final int[] frameScale = { 2, 1, 1, 1, 2, 1, 1, 1 };
    public static final int[] frameOffset = { 0, 4, 4, -5, 0, -4, -4, 5 };
	/**
	 * Created in the constructor for kinds 4, 6, 12, 16, 17 and 23 to 25; left null for the
	 * others.
	 */
	public ParticleSystem anim;
	public boolean alive;
	public boolean visible;
	/**
	 * Positions and sizes are 16.16 fixed point in tiles; y is the bottom edge, so the box spans y
	 * - height to y.
	 */
	public int x;
	public int y;
	/**
	 * y at the start of the last vertical move; one-way tiles and the landing checks on other
	 * actors compare it with y to tell which side the actor came from.
	 */
	public int prevY;
	public int width;
	public int height;
	/**
	 * Pixel position, x * 16 >> 16, recomputed whenever movePhysics moves the actor; x = 3.5 tiles
	 * (229376) gives 56.
	 */
	public int screenX;
	public int pixelWidth;
	public int pixelHeight;
	public int screenY;
	/**
	 * When false, movePhysics moves the actor by its velocity with no tile or actor collision.
	 */
	public boolean simulated;
	/**
	 * Set by movePhysics on any frame the actor moved; an actor whose platform moved leaves the
	 * ground so it falls with it.
	 */
	public boolean moved;
	public byte kind;
	/**
	 * velX is applied as elapsed * velX >> 4 per frame and velY as elapsed * velY, so the same
	 * number moves 16 times farther vertically.
	 */
	public int velX;
	public int velY;
	/**
	 * Restitution in 16.16: a rebound sets the speed to -speed * bounce >> 16, so 32768 halves it
	 * and 0 stops it; kinds 14 and 15 read a nonzero value as a push on the held actor.
	 */
	public int bounce;
	public boolean hitWall;
	/**
	 * 0 faces positive x and 1 negative x; horizontal movement sets it from the sign of the speed.
	 */
	public byte facing;
	/**
	 * Per-kind mode; think derives 0, 1 or 4 from velocity, and 10 marks a dying actor that
	 * movePhysics, hitAt and collideWith skip.
	 */
	public byte state;
	public Actor platform;
	/**
	 * Extra horizontal speed added to velX during movement and decayed by the same friction; a
	 * wall hit clears it.
	 */
	public int accelX;
	public static int bossHitsLeft;
	/**
	 * Counts floor or ceiling contacts that still rebound with bounce; each rebound uses one, and
	 * at zero a contact stops the actor.
	 */
	public int bouncesLeft;
	/**
	 * A mass of -1 makes landing on this actor depend on isBlockedBy and keeps it out of ceiling
	 * checks; otherwise an actor rising into it lifts it by the ratio of their masses.
	 */
	public int mass;
	public boolean onGround;
	/**
	 * Shared glide flag: it slows the fall of kind 1, drives flashTimer, and is cleared by damage
	 * and some collisions.
	 */
	public static boolean gliding;
	/**
	 * Actors tested for landings, ceilings and melee hits; when null, movePhysics checks only
	 * tiles.
	 */
	public Vector actors;
	/**
	 * Actor currently held by a kind 4, 14 or 15 actor and pulled toward its centre.
	 */
	public Actor grabbed;
	/**
	 * Millisecond timer whose direction and meaning depend on kind; kinds 14 and 15 also use it as
	 * the level number to load and kind 3 as the sign message.
	 */
	public long timer;
	/**
	 * Ramps from 0 to 200 over 200 ms while gliding and back to 0 otherwise; renderPlayer shows a
	 * transition pose while it sits between the two ends.
	 */
	public static long flashTimer;
	/**
	 * Actor found by the latest landing or ceiling scan, read back as the new platform.
	 */
	public static Actor lastHit;
	public static Actor lastSpawned;
	/**
	 * Target of the current launchTo flight in 16.16; static, so every boss shares it.
	 */
	public static int targetX;
	public static int targetY;

	/**
	 * Sets defaults, builds a particle system for the kinds that emit, then stores the geometry
	 * and derives the pixel values from it.
	 */
	public Actor(final byte kind, final int x, final int y, final int width,
			final int height, final int mass, final boolean simulated) {
		this.alive = true;
		this.visible = true;
		this.onGround = false;
		this.hitWall = false;
		// Seven rebounds are allowed before floor and ceiling contacts stop the actor.
		this.bouncesLeft = 7;
		this.simulated = false;
		this.grabbed = null;
		this.platform = null;
		this.timer = 0L;
		this.moved = false;
		this.kind = kind;
		this.state = 0;
		switch (kind) {
		case 6:
		case 12: {
			this.anim = new ParticleSystem(10, 8, 0, 20);
			this.anim.particleImgs = Game.steamFrames;
			break;
		}
		case 16: {
			this.anim = new ParticleSystem(12, 9, 0, 20);
			this.anim.particleImgs = Game.bubbleFrames;
			break;
		}
		case 17: {
			this.anim = new ParticleSystem(13, 10, 0, 40);
			if (Game.levelTheme == 0) {
				this.anim.particleImgs = Game.chimneyImages;
				break;
			}
			this.anim.particleImgs = Game.chimneyImagesAlt;
			break;
		}
		case 4: {
			this.anim = new ParticleSystem(9, 8, 0, 20);
			this.anim.particleImgs = Game.fanFrames;
			break;
		}
		case 23:
		case 24:
		case 25: {
			// Building any kind 23, 24 or 25 actor resets the shared bossHitsLeft to 5 for every
			// actor of those kinds.
			bossHitsLeft = 5;
			// Kinds 23 to 25 start bouncesLeft at 0; kind 25 then reuses it as an index into
			// bossSpotX and bossSpotY.
			this.bouncesLeft = 0;
			this.anim = new ParticleSystem(10, 6, 0, 10);
			this.anim.particleImgs = Game.steamFrames;
			break;
		}
		}
		this.x = x;
		this.y = y;
		this.prevY = y;
		this.width = width;
		this.height = height;
		// Pixel coordinates at 16 pixels per tile; x = 2 tiles (131072) gives 32.
		this.screenX = x * 16 >> 16;
		this.screenY = y * 16 >> 16;
		this.pixelWidth = (byte) (width * 16 >> 16);
		this.pixelHeight = (byte) (height * 16 >> 16);
		this.mass = mass;
		this.simulated = simulated;
	}

	/**
	 * Pushes the player upward when the player is within range tiles vertically and inside a cone
	 * above this actor that widens by distance / spread on each side. The push only applies while
	 * the player glides and health is above zero.
	 */
	private void pushPlayer(final long elapsed, final int offsetY, final int range,
			final int spread, final int maxForce) {
		if (Game.health <= 0) {
			return;
		}
		// Vertical distance from the player's feet to a line one tile below this actor's top edge,
		// made non-negative.
		int distance = Game.player.y - (this.y - this.height + 65536);
		if (distance < 0) {
			distance = -distance;
		}
		// The first test uses the caller's offsetY to skip a player whose feet are below this
		// actor's shifted top; the rest need the player within range tiles plus an eighth, inside
		// the cone, and gliding; with spread 5 and a distance of 5 tiles the cone reaches one tile
		// past each side.
		if (offsetY + this.height > 0 || distance >= 65536 * range + 8192
				|| Game.player.x + Game.player.width <= this.x - distance / spread
				|| Game.player.x >= this.x + this.width + distance / spread || !Actor.gliding) {
			return;
		}
		// A sine wave over gameTime, forced non-positive, shortens the distance, so the push
		// pulses stronger but never weaker.
		int wobble = ParticleSystem.sineTable[(int) Game.gameTime >> 4 & 0xFF] << 8;
		if (wobble > 0) {
			wobble = -wobble;
		}
		// Force falls linearly from 4800 at distance 0 to 0 at range - 1 tiles plus an eighth;
		// with range 10 and the player 299008 units away, 4800 - 4800 * 299008 / 598016 = 2400.
		long force = 4800L - 4800L * (distance + wobble) / ((range - 1) * 65536 + 8192);
		// A rising player (negative velY) gets less force, 16 per unit of upward speed.
		if (Game.player.velY < 0) {
			force += Game.player.velY * 16;
		}
		if (force > maxForce) {
			force = maxForce;
		}
		if (force > 0L) {
			// Applied as force / 16 per 80 ms: a force of 2400 over a 40 ms frame takes 75 from
			// velY.
			Game.player.velY -= (int) (force / 16L * elapsed / 80L);
		}
	}

	static {
		Actor.bossHitsLeft = 5;
		Actor.gliding = false;
		Actor.flashTimer = 0L;
		Actor.lastSpawned = null;
        frameOffsetsA = new int[] { 3, 1, 0, 0, 0 };
        frameOffsetsB = new int[] { 3, 0, 0, 0, 0 };
		Actor.viewW = Game.screenWidth * 65536 / 16;
		Actor.viewH = Game.screenHeight * 65536 / 16;
	}

	/**
	 * Starts a straight flight to a tile at a fixed horizontal speed of 1600 and sets velY so the
	 * vertical travel keeps the same slope; stepState ends it in state 5.
	 */
	private void launchTo(final int tileX, final int tileY) {
		Actor.targetX = tileX * 65536;
		Actor.targetY = tileY * 65536;
		this.facing = (byte) ((Actor.targetX > this.x) ? 0 : 1);
		// When already in the target column the target moves one unit left, so the slope's divisor
		// becomes 1 instead of 0; facing was already set to 1.
		if (this.x == Actor.targetX) {
			--Actor.targetX;
		}
		if (this.facing == 1) {
			this.velX = -1600;
			// Horizontal travel is velX >> 4 per ms, so velY is 1600 * dy / dx >> 4; from 3 tiles
			// left of a target 4 tiles higher, -(1600 * 262144 / 196608) >> 4 = -2133 >> 4 = -134.
			this.velY = -(1600 * (this.y - Actor.targetY)
					/ (this.x - Actor.targetX)) >> 4;
		} else {
			this.velX = 1600;
			this.velY = -(1600 * (this.y - Actor.targetY)
					/ (Actor.targetX - this.x)) >> 4;
		}
		// A target less than a frame's step away would give a slope that carries the actor off
		// the map before the flight's stop in stepState sets it on the target's row.
		this.velY = Math.max(-1600, Math.min(this.velY, 1600));
		this.state = 5;
	}

	/**
	 * Drives kinds 23 to 25: update particles, count the timer down, run the current state's
	 * action, then, once the timer has run out, choose the next state by kind; the action runs on
	 * the expiry frame, before the switch below resets the timer.
	 */
	private void stepState(final long elapsed, final int dx, final int distX) {
		this.anim.update(elapsed);
		this.timer -= elapsed;
		// Shot speed scales with the player's horizontal offset: a player 2 tiles to the right
		// (131072) gives 819.
		final int speed = dx / 160;
		switch (this.state) {
		case 3: {
			// Spawns while the player is within 5 tiles horizontally; the fourth argument is 0 or
			// 1 at random.
			if (distX < 327680 && this.timer <= 0L) {
				final Actor spawned = Game.spawnActor(6400, this.x >> 16, this.y >> 16,
						(ParticleSystem.rand.nextInt() & 0xFFFF) % 2, 0);
				spawned.x = this.x;
				spawned.y = this.y;
				spawned.screenX = this.x * 16 >> 16;
				spawned.screenY = this.y * 16 >> 16;
				spawned.velY = -200;
				spawned.velX = speed;
			}
			break;
		}
		case 2: {
			// Within 6 tiles, fires two kind 19 shots, the second with nextInt() % 500 added,
			// which ranges from -499 to 499.
			if (distX < 393216 && this.timer <= 0L) {
				Game.spawnProjectile((byte) 19, this.x + this.width / 2, this.y
						- this.height / 4, speed * 2, 3000);
				final int spread = ParticleSystem.rand.nextInt() % 500;
				Game.spawnProjectile((byte) 19,
						this.x + this.width / 2,
						this.y - this.height / 4,
						speed * 2 + spread,
						3000);
			}
			break;
		}
		case 4: {
			if (this.timer <= 0L) {
				// nextInt() % 2 is -1, 0 or 1, so the column advances by 1 to 3 from 10 up to 17.
				for (int i = 10; i < 18; i += ParticleSystem.rand
						.nextInt() % 2 + 2) {
					final Actor spawned = Game.spawnActor(6656, i, 0, 0, 0);
					// Masking with 0x20000 lifts each spawn by 0 or 2 tiles at random.
					spawned.y -= (ParticleSystem.rand.nextInt() & 0x20000);
					spawned.x -= 65535;
					spawned.screenX = spawned.x * 16 >> 16;
				}
			}
			break;
		}
		case 5: {
			// Once it flies above -1 tile, this actor ends and the next one is spawned according
			// to kind.
			if (this.y < -65536) {
				this.visible = false;
				this.alive = false;
				if (this.kind == 23 || this.kind == 24) {
					Game.spawnActor(1792, 11, 8, 0, 0);
				} else if (this.kind == 25) {
					Game.spawnActor(2560, 18, 10, 1, 0);
					Game.sparkParticles.spawn(9, 1212416, 622592, 12288,
							12288, 48, 48, 16, 16, 700, 300, 0, 9);
				}
			}
			// Holding the timer at 1 keeps the kind switch below from running during the flight.
			this.timer = 1L;
			// stop once the target has been reached or passed; the stop is judged on x alone, so y
			// is set to the target's row, which a steep flight would otherwise overshoot
			if ((Actor.targetX <= this.x) ? (this.facing == 0)
					: (this.facing == 1)) {
				this.timer = 0L;
				this.y = Actor.targetY;
				this.velY = 0;
				this.velX = 0;
			}
			break;
		}
		}
		if (this.timer <= 0L) {
			switch (this.kind) {
			// Kind 23 cycles from state 3 (2000 ms) to 1 (1000 ms) to a flight; a finished flight
			// (state 5, timer 0) reaches the last branch and returns to 3.
			case 23: {
				if (this.state == 1) {
					final int direction = 1 - (ParticleSystem.rand.nextInt() & 0x1) * 2;
					// The target column is 13 plus or minus 2 to 6 tiles, on row 4.
					this.launchTo(13 + ((ParticleSystem.rand
							.nextInt() & 0xFFFF) % 5 + 2) * direction, 4);
					break;
				}
				if (this.state == 3) {
					this.timer = 1000L;
					this.state = 1;
					break;
				}
				this.timer = 2000L;
				this.state = 3;
				break;
			}
			case 24: {
				// Kind 24 goes from a finished flight to 4, from 1 to 2, and from anything else to
				// 1 for 2000 to 10191 ms.
				if (this.state == 5) {
					this.state = 4;
					this.timer = 1000L;
					break;
				}
				if (this.state == 1) {
					this.state = 2;
					this.timer = 1000L;
					break;
				}
				this.state = 1;
				this.timer = (ParticleSystem.rand.nextInt() & 0x1FFF) + 2000;
				break;
			}
			case 25: {
				// Kind 25 waits in state 2 for 1000 ms at a time; on each expiry it has an even
				// chance of flying to the next of the six spots.
				if (this.state == 2) {
					if ((ParticleSystem.rand.nextInt() & 0x1) == 0x0) {
						this.state = 2;
						this.timer = 1000L;
						break;
					}
					this.launchTo(Actor.bossSpotX[this.bouncesLeft],
							Actor.bossSpotY[this.bouncesLeft]);
					this.bouncesLeft = (this.bouncesLeft + 1) % 6;
					break;
				}
				this.state = 2;
				this.timer = 1000L;
				break;
			}
			}
		}
		// Faces the player except in flight, where launchTo set facing toward the target.
		if (this.state != 5) {
			this.facing = (byte) ((this.x > Game.player.x) ? 1 : 0);
		}
	}

	/**
	 * Per-frame behaviour by kind. dx is player centre minus actor centre, and distX and distY are
	 * absolute offsets; most chase ranges compare against 675840 (10.3125 tiles) and 430080
	 * (6.5625 tiles).
	 */
	public final void tick(final long elapsed) {
		if (!this.alive) {
			return;
		}
		final int dx = Game.player.x + Game.player.width / 2 - (this.x + this.width / 2);
		final int dy = Game.player.y - this.y;
		int distX = dx;
		int distY = dy;
		if (distX < 0) {
			distX = -distX;
		}
		if (distY < 0) {
			distY = -distY;
		}
		switch (this.kind) {
		case 11:
		case 18: {
			// Dying: hides and drops out once the 600 ms set by kill has run out.
			if (this.state == 10 && this.timer > 0L) {
				this.timer -= elapsed;
				if (this.timer <= 0L) {
					this.timer = 0L;
					this.visible = false;
					this.alive = false;
					return;
				}
				break;
			}
			// Paused at an edge or wall: stands for 2 s, then turns and walks again.
			if (this.state == 15) {
				this.velX = 0;
				this.timer += elapsed;
				if (this.timer >= 2000L) {
					this.facing = (byte) ((this.facing == 0) ? 1 : 0);
					this.timer = 0L;
					this.state = 1;
				}
				return;
			}
			// Attack of 2400 ms; the shot leaves once, on the frame the timer reaches or crosses
			// 1800, which is 600 ms in.
			if (this.state == 5) {
				final int previousTimer = (int) this.timer;
				this.timer -= elapsed;
				if (this.timer <= 0L) {
					this.timer = 0L;
					this.state = 1;
				}
				if (previousTimer > 1800 && this.timer <= 1800L) {
					Game.spawnProjectile((byte) 8, this.x + ((this.facing == 1) ? 0 : this.width), this.y - this.height * 2
							/ 5, (this.facing == 1) ? -2000 : 2000, 0);
				}
				return;
			}
			if (distX <= 675840 && distY <= 430080) {
				// Kind 18 with the player under 6.5625 tiles across and within 0.9375 tiles
				// vertically: if the player is behind, it stands and counts up to 2000 ms before
				// turning; if the player is in front, any running timer counts down first.
				if (this.kind == 18 && this.timer != 0L && distX < 430080
						&& distY < 61440) {
					if ((dx > 0 && this.facing != 0)
							|| (dx < 0 && this.facing != 1)) {
						this.velX = 0;
						this.timer += elapsed;
						if (this.timer < 2000L) {
							return;
						}
						this.facing = (byte) ((this.facing == 0) ? 1 : 0);
						this.timer = 0L;
					} else if (this.timer > 0L) {
						this.timer -= elapsed;
						return;
					}
				}
				// Kind 18 attacks when the player is ahead and within 4.6875 tiles.
				if (this.kind == 18 && distX < 307200 && distY < 61440
						&& ((this.facing == 0 && this.x < Game.player.x) || (this.facing == 1 && this.x > Game.player.x))) {
					this.state = 5;
					this.timer = 2400L;
					return;
				}
				// Walking speed is 800 for facing 0 and -800 for facing 1.
				this.velX = 800 - 1600 * this.facing;
				// The row the actor stands in, taken just above the bottom edge; row + 1 is the
				// floor, tested one frame's velocity ahead.
				final int row = this.y - 10 >> 16;
				int xTile;
				if (this.facing == 1) {
					xTile = this.x + this.velX >> 16;
				} else {
					xTile = this.x + this.width + this.velX >> 16;
				}
				final int floorFlags = Game.getTileFlags(xTile, row + 1);
				// A wall hit, or no solid (0x100) or one-way (0x2000) floor ahead, stops it and
				// starts the pause; timer 1 begins the count-up of state 15.
				if (this.hitWall || ((floorFlags & 0x100) == 0x0 && (floorFlags & 0x2000) == 0x0)) {
					this.velX = 0;
					this.hitWall = false;
					this.timer = 1L;
					this.state = 15;
				}
				return;
			}
			break;
		}
		case 12: {
			// Runs only while the actor is within 6 tiles beyond the right edge of the view or 3
			// tiles beyond the left, comparing x * 16 with cameraX.
			if ((this.x - 393216) * 16 < Game.cameraX + Game.screenWidth * 65536 && (this.x + this.width + 196608) * 16 > Game.cameraX
					&& this.anim != null) {
				this.anim.emitTimer += elapsed;
				// One emission per 500 ms: steam while flattened, or debris under a moving actor.
				if (this.anim.emitTimer > 500L) {
					this.anim.emitTimer -= 500L;
					if (this.timer != 0L) {
						this.anim.spawn(1, this.x + this.width / 2, this.y - this.height, 32768, 0, 0, 0, 1536, 0, 5000, 500, 0, 0);
					} else if (this.velX != 0) {
						Game.debrisParticles.spawn(1, this.x + this.width / 2,
										this.y, this.width, 0, 0, -4096, 8192,
										4096, 700, 300, 259, 0);
					}
				}
				this.anim.update(elapsed);
			}
			// While flattened (timer set by isBlockedBy) it counts down, restores a height of
			// 58982 (0.9 tile) when done, and pushes a gliding player upward.
			if (this.timer != 0L) {
				this.timer -= elapsed;
				if (this.timer <= 0L) {
					this.timer = 0L;
					this.height = 58982;
					this.pixelHeight = this.height * 16 >> 16;
				}
				this.pushPlayer(elapsed, dy - 10, 10, 5, 7500);
				return;
			}
			// a resting cart walks like kind 10
		}
		case 10: {
			// The timer counts down to 0 and never goes below it.
			if (this.timer > 0L) {
				this.timer -= elapsed;
				if (this.timer < 0L) {
					this.timer = 0L;
				}
			}
			if (this.state == 10) {
				if (this.timer == 0L) {
					this.visible = false;
					this.alive = false;
					return;
				}
			} else if (distX <= 675840 && distY <= 430080) {
				if (!this.onGround) {
					return;
				}
				final int row = this.y - 10 >> 16;
				int xTile;
				if (this.facing == 1) {
					// Probes 4096 units (1/16 tile) past the leading edge.
					xTile = this.x - 4096 >> 16;
				} else {
					xTile = this.x + 4096 + this.width >> 16;
				}
				final int floorFlags = Game.getTileFlags(xTile, row + 1);
				final int aheadFlags = Game.getTileFlags(xTile, row);
				// Turns on a wall hit, on flag 0x80000 in the tile ahead, or when there is no
				// solid or one-way floor below that tile.
				if (this.hitWall || (aheadFlags & 0x80000) != 0x0 || (floorFlags & 0x100) == 0x0 && (floorFlags & 0x2000) == 0x0) {
					this.velX = 0;
					this.facing = (byte) ((this.facing == 1) ? 0 : 1);
				}
				this.velX = 800 - 1600 * this.facing;
				return;
			}
			break;
		}
		case 5: {
			if (this.timer > 0L) {
				final long previousTimer = this.timer;
				this.timer -= elapsed;
				if (this.timer < 0L) {
					this.timer = 0L;
				}
				// The 2400 ms attack fires its shot as the timer crosses 1800, as for kinds 11 and
				// 18, with the muzzle at 3/5 of the height.
				if (this.state == 5 && previousTimer > 1800L && this.timer <= 1800L) {
					Game.spawnProjectile((byte) 8, this.x + ((this.facing == 1) ? 0 : this.width), this.y - this.height * 3 / 5, (this.facing == 1) ? -2000 : 2000, 0);
				}
			}
			if (this.state == 10) {
				if (this.timer == 0L) {
					this.visible = false;
					this.alive = false;
					return;
				}
				break;
			}
			if (distX > 675840 || distY > 430080) {
				return;
			}
			if (this.state != 5) {
				// Faces the player unless attacking.
				this.facing = (byte) ((dx > 0) ? 0 : 1);
			}
			if (!this.onGround) {
				return;
			}
			// Landing from a hop (state 4) starts a 500 ms rest in state 1.
			if (this.state == 4) {
				this.timer = 500L;
				this.state = 1;
			}
			if (this.timer != 0L) {
				return;
			}
			// Sets a hop speed of 2000 toward the player, then attacks if the player is within
			// 4.6875 tiles across and 1.875 tiles vertically, or else hops with velY -312.
			this.velX = 2000 - 4000 * this.facing;
			if (distX < 307200 && distY < 122880) {
				this.state = 5;
				this.timer = 2400L;
				return;
			}
			this.state = 4;
			this.velY -= 312;
			this.onGround = false;
			return;
		}
		case 14:
		case 15: {
			// Holds the grabbed actor until it lands, which releases it and makes it visible
			// again.
			if (this.grabbed == null) {
				return;
			}
			if (this.grabbed.onGround) {
				this.grabbed.visible = true;
				this.grabbed = null;
				this.bounce = 0;
				return;
			}
			// A nonzero bounce pushes the held actor right at 2000 instead of pulling it in.
			if (this.bounce != 0) {
				this.grabbed.velX = 2000;
				return;
			}
			// Pulls the held actor's centre toward this actor's centre by offset * elapsed / 500,
			// so half a tile over 50 ms moves it 3276 units, and damps its velX to 4/5 each frame.
			final int offset = this.grabbed.x + this.grabbed.width / 2 - (this.x + this.width / 2);
			this.grabbed.x -= (int) (offset * elapsed / 500L);
			this.grabbed.velX = this.grabbed.velX * 4 / 5;
			// Once the held actor's top is below this actor's bottom, it is snapped in place, the
			// level is finished and the level number stored in timer is loaded.
			if (this.grabbed.y - this.grabbed.height > this.y) {
				this.grabbed.y = this.y + this.grabbed.height;
				this.grabbed.velY = 0;
				Game.finishLevel(Game.currentLevel);
				Game.loadLevel((int) this.timer, -1);
				return;
			}
			break;
		}
		case 17: {
			// Emits only within 13 tiles to the right or 2 tiles to the left of the view, one
			// particle per 400 ms.
			if ((this.x - 851968) * 16 >= Game.cameraX + Game.screenWidth * 65536 || (this.x + this.width + 131072) * 16 <= Game.cameraX) {
				return;
			}
			this.timer += elapsed;
			if (this.timer > 400L) {
				this.anim.spawn(1, this.x + this.width / 2, this.y - this.height / 2, 0, 0, 0, 0, 0, 0, 7000, 500, 0, 0);
				this.timer -= 400L;
			}
			this.anim.update(elapsed);
			return;
		}
		case 16: {
			if ((this.x - 327680) * 16 >= Game.cameraX + Game.screenWidth * 65536 || (this.x + this.width + 131072) * 16 <= Game.cameraX) {
				return;
			}
			if (this.anim != null) {
				this.timer += elapsed;
				// The interval is 1500 ms divided by the width in whole tiles; the subtraction
				// adds 0 to 511 ms first, so an actor 3 tiles wide emits about every 500 to 670
				// ms.
				if (this.timer > 1500 / (this.width >> 16)) {
					this.anim.spawn(1, this.x + this.width / 2, this.y + 32768 - this.height, (this.width - 16384) / 2, 0, 0, 0, 1536, 0, 5000, 0, 0, 0);
					this.timer -= (1500 + (ParticleSystem.rand.nextInt() & 0x1FF)) / (this.width >> 16);
				}
				this.anim.update(elapsed);
			}
			// A shorter and weaker push than kind 6: range 6 tiles, cone spread 10, capped at
			// 3000.
			this.pushPlayer(elapsed, dy - 65536, 6, 10, 3000);
			return;
		}
		case 7: {
			// Counts a timer set by a landing back down to 0; renderPillar lowers the cap with it.
			if (this.timer > 0L) {
				this.timer -= elapsed;
				if (this.timer <= 0L) {
					this.timer = 0L;
					return;
				}
			}
			break;
		}
		case 6: {
			if ((this.x - 393216) * 16 >= Game.cameraX + Game.screenWidth * 65536 || (this.x + this.width + 196608) * 16 <= Game.cameraX) {
				return;
			}
			if (this.anim != null) {
				this.timer += elapsed;
				if (this.timer > 500L) {
					this.anim.spawn(1, this.x + this.width / 2, this.y
							- this.height, 32768, 0, 0, 0, 1536, 0, 5000, 500,
							0, 0);
					this.timer -= 500L;
				}
				this.anim.update(elapsed);
			}
			// Pushes a gliding player up to 10 tiles above, with cone spread 5, capped at 7500.
			this.pushPlayer(elapsed, dy, 10, 5, 7500);
			return;
		}
		case 4: {
			if ((this.x - 393216) * 16 < Game.cameraX + Game.screenWidth * 65536 && (this.x + this.width + 131072) * 16 > Game.cameraX) {
				this.timer += elapsed;
				if (this.timer > 500L) {
					this.anim.spawn(1, this.x + this.width / 2, this.y,
							32768, 0, 0, 0, 1536, 0, 5000, 500, 0, 3);
					this.timer -= 500L;
				}
				this.anim.update(elapsed);
			}
			if (this.grabbed == null) {
				// Grabs the player when within 1 tile across, with its feet at or above this
				// actor's bottom, and within 4 tiles vertically; this turns gliding on.
				if (distX < 65536 && Game.player.y <= this.y && distY < 262144) {
					this.grabbed = Game.player;
					Game.glideEnabled = true;
					Actor.gliding = true;
					this.grabbed.state = 4;
					this.grabbed.onGround = false;
					Game.stateChanged = true;
					return;
				}
				break;
			}
			// Keeps the held player airborne each frame and pulls it to the centre as kinds 14 and
			// 15 do.
			this.grabbed.onGround = false;
			Game.stateChanged = true;
			final int offset = this.grabbed.x + this.grabbed.width / 2 - (this.x + this.width / 2);
			this.grabbed.x -= (int) (offset * elapsed / 500L);
			this.grabbed.velX = this.grabbed.velX * 4 / 5;
			int distance = this.grabbed.y - this.y + this.height;
			if (distance < 0) {
				distance = -distance;
			}
			// Lift falls from 4800 at the top edge to 0 at 9 tiles (589824), is reduced while the
			// player rises, and is then clamped to 1500 to 7000.
			long lift = 4800L - 4800L * distance / 589824L;
			if (this.grabbed.velY < 0) {
				lift += this.grabbed.velY * 16;
			}
			if (lift > 7000L) {
				lift = 7000L;
			}
			if (lift < 1500L) {
				lift = 1500L;
			}
			if (lift > 0L) {
				this.grabbed.velY -= (int) (lift / 16L * elapsed / 80L);
			}
			// Once the player is carried above row 0, it finishes the level and calls loadLevel
			// with -1 and the current level.
			if (this.grabbed.y < 0) {
				Game.finishLevel(Game.currentLevel);
				Game.loadLevel(-1, Game.currentLevel);
				return;
			}
			break;
		}
		case 3: {
			// Within 7 tiles horizontally, publishes this sign's message (held in timer), its
			// offset from the view centre divided by 4, and its y.
			if (distX > 458752) {
				return;
			}
			Game.signMessage = (int) this.timer;
			Game.signOffset = ((Game.cameraX + (Game.screenWidth << 15)) / 16 - this.x) / 4;
			Game.signY = this.y;
			return;
		}
		case 20: {
			// Kind 20 waits until it lands, then turns into kind 5, 10 or 26 according to state,
			// taking that kind's size; 58982 and 52428 are 0.9 and 0.8 tile.
			if (!this.onGround) {
				return;
			}
			if (this.state == 0) {
				this.kind = 5;
				this.height = 58982;
				this.width = 52428;
			} else if (this.state == 1) {
				this.kind = 10;
				this.height = 64880;
				this.width = 104857;
			} else {
				this.kind = 26;
				this.timer = 1000L;
			}
			this.pixelWidth = (byte) (this.width * 16 >> 16);
			this.pixelHeight = (byte) (this.height * 16 >> 16);
			return;
		}
		case 21: {
			// On landing it writes tile 5 at its position and removes itself.
			if (this.onGround) {
				Game.replaceTile(this.x >> 16, this.y >> 16, 5);
				this.visible = false;
				this.alive = false;
				return;
			}
			break;
		}
		case 23:
		case 24:
		case 25: {
			this.stepState(elapsed, dx, distX);
			return;
		}
		}
	}

	public final void think(final long elapsed) {
		// Addition binds before the shift, so this is (mapWidth + 1) << 16: actors more than one
		// tile past the map's right edge are skipped.
		if (this.x > Game.mapWidth + 1 << 16) {
			return;
		}
		this.movePhysics(elapsed);
		// Landing ends the current combo.
		if (Game.combo != 0 && this.onGround) {
			Game.combo = 0;
		}
		if (!Game.powerUp && Game.health > 0) {
			// Tile 95 just left or right of the bottom row knocks the actor away from it; tile 95
			// one row lower at either corner knocks it straight up at -312, keeping velX; none of
			// this applies while hurt or powered up.
			if (this.state != 12) {
				if (Game.getTile(this.x - 1 >> 16, this.y >> 16) == 95) {
					this.knockback(3000, -208);
				} else if (Game.getTile(this.x + this.width + 1 >> 16, this.y >> 16) == 95) {
					this.knockback(-3000, -208);
				} else if (Game.getTile(this.x - 1 >> 16, this.y + 1 >> 16) == 95
						|| Game.getTile(this.x + this.width + 1 >> 16, this.y + 1 >> 16) == 95) {
					this.knockback(this.velX, -312);
				}
			}
		}
		if (Game.powerUp) {
			// The power-up ends once clock passes powerUpEnd; until then a spark rises every 80
			// ms.
			if (Game.clock > Game.powerUpEnd) {
				Game.powerUp = false;
			} else {
				Game.powerUpSparkTimer += elapsed;
				if (Game.powerUpSparkTimer > 80L) {
					Game.powerUpSparkTimer -= 80L;
					Game.sparkParticles.spawn(1, this.x + this.width / 2,
							this.y - this.height / 2, 0, 0, 0, 0, 75, 75, 1000,
							200, 0, 9);
				}
			}
		}
		if (this.x < 0) {
			this.x = 0;
		}
		if (this.x + this.width > Game.mapWidth * 65536) {
			this.x = Game.mapWidth * 65536 - this.width;
		}
		// Keeps the value from before the decrement so the melee hit can detect the crossing.
		final long previousTimer = this.timer;
		this.timer -= elapsed;
		if (this.timer < 0L) {
			this.timer = 0L;
		}
		// flashTimer ramps by elapsed; reaching 200 also clears glideFlash.
		if (Actor.gliding) {
			if (Actor.flashTimer < 200L) {
				Actor.flashTimer += elapsed;
				if (Actor.flashTimer >= 200L) {
					Actor.flashTimer = 200L;
					Game.glideFlash = false;
				}
			}
		} else if (Actor.flashTimer > 0L) {
			Actor.flashTimer -= elapsed;
			if (Actor.flashTimer < 0L) {
				Actor.flashTimer = 0L;
			}
		}
		if (this.state == 5) {
			// The melee hit lands once, on the frame the 350 ms attack timer reaches or crosses 175.
			if (previousTimer > 175L && this.timer <= 175L) {
				// The hit point is 61440 units (0.9375 tile) ahead of the centre at mid-height;
				// tile 96 there is struck.
				final int tileX = (this.x + this.width / 2 + ((this.facing == 1) ? -61440 : 61440)) >> 16;
				final int tileY = (this.y - this.height / 2) >> 16;
				final int tile = Game.getTile(tileX, tileY);
				if (tile == 96) {
					this.hitTile(tileX, tileY, tile, 0);
				}
				// Tests actors from the end of the list; the first whose box, grown by 40960
				// (0.625 tile), contains the point is killed, and the scan stops.
				for (int i = this.actors.size() - 1; i >= 0; --i) {
					if (((Actor) this.actors
							.elementAt(i))
							.hitAt(
									this.x + this.width / 2
											+ ((this.facing == 1) ? -61440
													: 61440), this.y
											- this.height / 2, 40960)) {
						break;
					}
				}
			}
			// Stays in the attack until its timer runs out, then returns to 1 and the state is
			// re-derived below.
			if (this.timer != 0L) {
				return;
			}
			this.state = 1;
		}
		// States 14, a timed 12 and an airborne 13 are kept; any other state is replaced from
		// velocity below.
		if (this.state == 14) {
			return;
		}
		if (this.state == 12 && this.timer > 0L) {
			return;
		}
		if (!this.onGround && this.state == 13) {
			return;
		}
		if (this.velY != 0) {
			this.state = 4;
		} else if (this.velX != 0) {
			this.state = 1;
		} else {
			this.state = 0;
		}
	}

	/**
	 * Moves the actor by its velocity for elapsed ms; simulated actors move one tile at a time,
	 * vertically first and then horizontally, stopping at solid tiles and other actors.
	 */
	public final void movePhysics(final long elapsed) {
		if (!this.alive || this.state == 10) {
			return;
		}
		this.moved = false;
		int friction = 1;
		if (this.platform != null && this.platform.moved) {
			this.onGround = false;
		}
		// Kinds below 22 lose 1 unit of horizontal speed per ms in the air and 4 on the ground;
		// velX 2000 on the ground drops to 1800 over 50 ms, and it clamps at 0 instead of
		// reversing.
		if (this.kind < 22) {
			if (this.onGround) {
				friction = 4;
			}
			if (this.velX < 0) {
				this.velX += (int) (friction * elapsed);
				if (this.velX >= 0) {
					this.velX = 0;
				}
			} else if (this.velX > 0) {
				this.velX -= (int) (friction * elapsed);
				if (this.velX <= 0) {
					this.velX = 0;
				}
			}
			if (this.accelX < 0) {
				this.accelX += (int) (friction * elapsed);
				if (this.accelX >= 0) {
					this.accelX = 0;
				}
			} else if (this.accelX > 0) {
				this.accelX -= (int) (friction * elapsed);
				if (this.accelX <= 0) {
					this.accelX = 0;
				}
			}
		}
		// Gravity adds 1 per ms unless the actor stands still on the ground; a falling, gliding
		// kind 1 gains only elapsed / 3 and is capped at 125.
		if (this.kind < 22 && !(this.onGround && this.velX + this.accelX == 0)) {
			if (this.kind == 1 && Actor.gliding && this.state != 14
					&& this.velY > 0) {
				this.velY += (int) (elapsed / 3L);
				if (this.velY > 125) {
					this.velY = 125;
				}
			} else {
				this.velY += (int) elapsed;
			}
		}
		// Unsimulated actors pass through everything and die below the map, except kinds 1 and 16.
		if (!this.simulated) {
			this.y += (int) (elapsed * this.velY);
			this.x += (int) (elapsed * this.velX >> 4);
			this.screenX = this.x * 16 >> 16;
			this.screenY = this.y * 16 >> 16;
			if (this.y > Game.mapHeight * 65536 && this.kind != 1
					&& this.kind != 16) {
				this.alive = false;
				this.visible = false;
			}
			return;
		}
		if (this.velY != 0) {
			int impactVelocity = 0;
			this.moved = true;
			this.platform = null;
			// Target y for this frame; the loops step at most one tile toward it each pass, so
			// thin tiles are not skipped.
			final int destY = (int) (this.y + elapsed * this.velY);
			final boolean wasOnGround = this.onGround;
			this.onGround = false;
			if (this.velY > 0) {
				this.prevY = this.y;
				while (true) {
					this.y += 65536;
					if (this.y > destY) {
						this.y = destY;
					}
					final int row = this.y >> 16;
					int column;
					// Scans the columns under the bottom edge from right to left; lastColumn keeps
					// the clamped leftmost column from being tested twice.
					int lastColumn = column = this.x + this.width + 65536 - 1;
					do {
						column -= 65536;
						if (column < this.x) {
							column = this.x;
							if (lastColumn >> 16 == column >> 16) {
								break;
							}
						}
						lastColumn = column;
						final int flags = Game.getTileFlags(column >> 16, row);
						final boolean oneWay = (flags & 0x2000) != 0x0;
						// Solid tiles stop a fall; one-way tiles stop it only when the bottom has
						// crossed into a new row since prevY.
						if ((flags & 0x100) != 0x0 || (oneWay && this.prevY >> 16 < this.y >> 16)) {
							this.onGround = true;
							if (this.bouncesLeft > 0) {
								--this.bouncesLeft;
								// Rebound: falling at 400 with bounce 32768 gives -200.
								this.velY = -this.velY * this.bounce >> 16;
							} else {
								// With no rebounds left, the landing speed is kept for a ground
								// pound.
								impactVelocity = this.velY;
								this.velY = 0;
							}
							// Puts the bottom one unit above the tile row that was hit.
							this.y = (this.y & 0xFFFF0000) - 1;
						}
					} while (!this.onGround && column > this.x);
					if (this.actors != null) {
						Actor.lastHit = null;
						// lastHit is cleared first so it names only an actor found in this step;
						// landing on one lifts y by the overlap.
						final int landingDepth = this
								.checkLandingHeight();
						if (landingDepth > 0) {
							this.platform = Actor.lastHit;
							this.onGround = true;
							this.y -= landingDepth;
							if (this.bouncesLeft > 0) {
								--this.bouncesLeft;
								this.velY = -this.velY * this.bounce >> 16;
							} else {
								this.velY = 0;
								if (this.kind == 2) {
									this.velX = 0;
								}
							}
						}
					}
					if (this.onGround || this.y >= destY) {
						boolean landingDust = false;
						// Runs only on the frame kind 1 first touches down.
						if (this.onGround && !wasOnGround && this.kind == 1) {
							if (this.state == 13) {
								int offset = 0;
								landingDust = true;
								// ground pound: break the first breakable tile under the player
								for (int i = 0; i < 3; ++i) {
									// Tries the centre, then 16128 units left, then 16128 units
									// right.
									final int tileX = this.x + this.width / 2 + offset >> 16;
									final int tileY = (this.y >> 16) + 1;
									final int tile = Game.getTile(tileX, tileY);
									if ((Game.tileFlags[tile] & 0x40000) != 0x0) {
										this.hitTile(tileX, tileY, tile, impactVelocity);
										landingDust = false;
										break;
									}
									offset = ((i == 0) ? -16128 : 16128);
								}
							} else {
								landingDust = true;
								// An ordinary landing copies glideEnabled into gliding, so
								// gliding resumes only if a grab enabled it.
								Actor.gliding = Game.glideEnabled;
							}
						}
						// Raises dust only if the fall moved the actor by more than one unit.
						if (landingDust && this.prevY < this.y - 1) {
							Game.dustParticles.spawn(5, this.x + this.width / 2, this.y,
									this.width / 4, 0, 0, 0, 10000, 1000,
									400, 199, -300, 200);
						}
						break;
					}
				}
			} else {
				this.moved = true;
				this.prevY = this.y;
				boolean blocked = false;
				while (true) {
					this.y -= 65536;
					if (this.y < destY) {
						this.y = destY;
					}
					// Rising: tests the row of the top edge.
					final int row = this.y - this.height >> 16;
					int column;
					int lastColumn = column = this.x + this.width + 65536 - 1;
					do {
						column -= 65536;
						if (column < this.x) {
							column = this.x;
							if (lastColumn >> 16 == column >> 16) {
								break;
							}
						}
						lastColumn = column;
						if ((Game.getTileFlags(column >> 16, row) & 0x100) != 0x0) {
							// A ceiling reverses velY scaled by bounce, and the +1 makes it at
							// least 1, so the actor starts falling.
							this.velY = -this.velY * this.bounce >> 16;
							++this.velY;
							// Puts the top one unit below the start of the row under the ceiling
							// tile: a top at 5.3 tiles moves to 6 tiles plus 1.
							this.y = (this.y - this.height + 65536 & 0xFFFF0000);
							this.y += this.height;
							++this.y;
							blocked = true;
						}
					} while (!blocked && column > this.x);
					if (this.actors != null) {
						// Also pushes up any actor hit from below whose mass is not -1; see
						// checkCeilingHeight.
						final int ceilingDepth = this
								.checkCeilingHeight(elapsed);
						if (ceilingDepth > 0) {
							blocked = true;
							this.y += ceilingDepth;
							if (this.bouncesLeft > 0) {
								--this.bouncesLeft;
								this.velY = -this.velY * this.bounce >> 16;
							} else {
								this.velY = 0;
								if (this.kind == 2) {
									this.velX = 0;
								}
							}
						}
					}
					if (blocked || this.y <= destY) {
						break;
					}
				}
			}
			this.screenY = this.y * 16 >> 16;
		}
		final int speed = this.velX + this.accelX;
		if (speed == 0) {
			return;
		}
		this.moved = true;
		// Speed 1600 over 40 ms moves the actor 4000 units.
		final int destX = (int) (this.x + (elapsed * speed >> 4));
		if (speed > 0) {
			this.hitWall = false;
			this.facing = 0;
			do {
				this.x += 65536;
				if (this.x > destX) {
					this.x = destX;
				}
				final int column = this.x + this.width >> 16;
				int row;
				// Tests the leading column at each row from just below the top down to the bottom
				// edge; lastRow keeps the clamped bottom row from being tested twice.
				int lastRow = row = this.y - this.height - 65536 + 1;
				do {
					row += 65536;
					if (row > this.y) {
						row = this.y;
						if (lastRow >> 16 == row >> 16) {
							break;
						}
					}
					lastRow = row;
					if ((Game.getTileFlags(column, row >> 16) & 0x100) != 0x0) {
						// Rebound scaled by bounce; accelX is dropped.
						this.velX = -(this.velX * this.bounce) >> 16;
						this.accelX = 0;
						// Snaps the right edge to the left boundary of the wall column, so a right
						// edge at 7.4 tiles becomes exactly 7 tiles.
						this.x = (this.x + this.width & 0xFFFF0000);
						this.x -= this.width;
						this.hitWall = true;
					}
				} while (!this.hitWall && row < this.y);
			} while (!this.hitWall && this.x < destX);
		} else {
			this.moved = true;
			this.hitWall = false;
			this.facing = 1;
			do {
				this.x -= 65536;
				if (this.x < destX) {
					this.x = destX;
				}
				final int column = this.x >> 16;
				int row;
				int lastRow = row = this.y - this.height - 65536 + 1;
				do {
					row += 65536;
					if (row > this.y) {
						row = this.y;
						if (lastRow >> 16 == row >> 16) {
							break;
						}
					}
					lastRow = row;
					if ((Game.getTileFlags(column, row >> 16) & 0x100) != 0x0) {
						this.velX = -(this.velX * this.bounce) >> 16;
						this.accelX = 0;
						// Snaps the left edge to the start of the column after the wall.
						this.x = (this.x & 0xFFFF0000);
						this.x += 65536;
						this.hitWall = true;
					}
				} while (!this.hitWall && row < this.y);
			} while (!this.hitWall && this.x > destX);
		}
		this.screenX = this.x * 16 >> 16;
	}

	/**
	 * Returns how far this actor's bottom has sunk below another actor's top while falling and
	 * overlapping it horizontally; it keeps the deepest overlap that is shallower than that
	 * actor's height, records that actor in lastHit, and returns 0 when there is none. Actors of
	 * mass -1 count only when isBlockedBy returns false, and that call can itself bounce or stomp.
	 */
	private int checkLandingHeight() {
		int deepest = 0;
		for (int i = this.actors.size() - 1; i >= 0; --i) {
			final Actor actor = (Actor) this.actors
					.elementAt(i);
			if (actor != this && actor.alive && this.prevY < this.y
					&& this.x + this.width > actor.x
					&& this.x < actor.x + actor.width) {
				final int depth = this.y - (actor.y - actor.height);
				if (depth > 0 && depth < actor.height && depth > deepest
						&& (actor.mass != -1 || !this.isBlockedBy(actor))) {
					deepest = depth;
					Actor.lastHit = actor;
				}
			}
		}
		return deepest;
	}

	/**
	 * The rising counterpart: the deepest overlap of this actor's top into another actor's bottom,
	 * ignoring mass -1. Each actor hit is pushed up by elapsed * 100 * this.mass / actor.mass, so
	 * equal masses over 20 ms take 2000 from its velY.
	 */
	private int checkCeilingHeight(final long elapsed) {
		int deepest = 0;
		for (int i = this.actors.size() - 1; i >= 0; --i) {
			final Actor actor = (Actor) this.actors
					.elementAt(i);
			if (actor != this && this.prevY > this.y
					&& this.x + this.width > actor.x && actor.alive
					&& this.x < actor.x + actor.width && actor.mass != -1) {
				final int depth = actor.y - (this.y - this.height);
				if (depth > 0 && depth < actor.height && depth > deepest) {
					deepest = depth;
					Actor.lastHit = actor;
					actor.velY -= (int) (elapsed * 100L * this.mass / actor.mass);
				}
			}
		}
		return deepest;
	}

	/**
	 * For an actor of mass -1 that this one is landing on, decides whether to leave it out of the
	 * landing: true means it is not stood on. Several kinds act on the contact here by stomping,
	 * springing, flattening or grabbing.
	 */
	private boolean isBlockedBy(final Actor lastHit) {
		if (lastHit.state == 10) {
			return true;
		}
		switch (lastHit.kind) {
		case 5:
		case 10: {
			// Kinds 5 and 10 count as ground when this actor's previous bottom was already below
			// their top; otherwise they are killed, and this actor bounces up at -687 from their
			// top.
			if (this.prevY > lastHit.y - lastHit.height) {
				return false;
			}
			if (lastHit.state != 10) {
				Actor.lastHit = null;
				this.onGround = false;
				this.prevY = this.y = lastHit.y - lastHit.height;
				this.velY = -687;
				lastHit.kill();
			}
			return true;
		}
		case 18:
		case 11: {
			return true;
		}
		case 6: {
			// Kind 6 is stood on when approached from above and passed through otherwise.
			if (this.prevY <= lastHit.y - lastHit.height) {
				return false;
			}
			return true;
		}
		case 7: {
			// Kind 7 springs this actor up at -729 from its top when approached from above and
			// starts its own 200 ms timer; it is never stood on.
			if (this.prevY < lastHit.y - lastHit.height) {
				Actor.lastHit = null;
				this.onGround = false;
				this.prevY = this.y = lastHit.y - lastHit.height;
				this.velY = -729;
				lastHit.timer = 200L;
			}
			return true;
		}
		case 12: {
			// A flattened kind 12 (timer running) is stood on; landing from above on one that is
			// not flattened flattens it to height 1 for 10 s, turns it around and bounces this
			// actor at -208.
			if (lastHit.timer != 0L) {
				return false;
			}
			if (this.prevY > lastHit.y - lastHit.height) {
				return false;
			}
			if (lastHit.timer == 0L) {
				lastHit.timer = 10000L;
				lastHit.height = 1;
				lastHit.pixelHeight = lastHit.height * 16 >> 16;
			}
			lastHit.facing = (byte) ((lastHit.facing == 0) ? 1 : 0);
			this.prevY = this.y = lastHit.y - lastHit.height;
			this.velY = -208;
			return true;
		}
		case 14:
		case 15: {
			// Kinds 14 and 15 are passed through when approached from below and stood on unless
			// this actor is fully inside their width; when it is and their facing is 1, it is
			// grabbed, hidden and made unsimulated.
			if (this.prevY > lastHit.y - lastHit.height) {
				return true;
			}
			if (this.x < lastHit.x
					|| this.x + this.width > lastHit.x + lastHit.width) {
				return false;
			}
			if (lastHit.facing == 1) {
				Game.stateChanged = true;
				lastHit.grabbed = this;
				this.visible = false;
				this.simulated = false;
				return true;
			}
			return false;
		}
		case 23:
		case 24:
		case 25:
		case 26: {
			return true;
		}
		default: {
			return false;
		}
		}
	}

	/**
	 * Applies the effects of striking a tile in order: secrets, the striker's bounce, scoring,
	 * particles, triggers, combo and tile replacement.
	 */
	private void hitTile(final int tileX, final int tileY, final int tile, final int impactVelocity) {
		if ((Game.getTileFlags(tileX, tileY) & 0x400000) != 0x0) {
			++Game.secretsFound;
		}
		// Outside an attack, the striker bounces: tile 96 lets it carry on down at half the impact
		// speed, and other tiles send it up at -458.
		if (this.state != 5) {
			this.onGround = false;
			if (tile == 96) {
				this.velY = impactVelocity / 2;
			} else {
				this.velY = -458;
			}
		}
		boolean countsForCombo = false;
		boolean markHit = false;
		int popFrame = -1;
		// Cases that use a plain break leave only the switch and run the scoring after it; break
		// breakTile skips the scoring.
		breakTile: {
			switch (tile) {
			case 5:
			case 25:
			case 26:
			case 96: {
				break;
			}
			case 27: {
				countsForCombo = true;
				Game.checkpointSet = true;
				Game.checkpointX = this.x;
				Game.checkpointY = this.y;
				Game.checkpointTileX = tileX;
				Game.checkpointTileY = tileY;
				Game.sparkParticles.spawn(9, (tileX << 16) + 32768, (tileY << 16) + 32768, 12288,
						12288, 48, 48, 16, 16, 700, 300, 0, 9);
				markHit = true;
				break breakTile;
			}
			// Each pair, such as 29 and 86, shares a pop frame; the first tile of the pair also
			// marks the hit and falls through.
			case 29:
				markHit = true;
			case 86: {
				popFrame = 0;
				countsForCombo = true;
				break breakTile;
			}
			case 32:
				markHit = true;
			case 82: {
				popFrame = 1;
				countsForCombo = true;
				break breakTile;
			}
			case 33:
				markHit = true;
			case 83: {
				popFrame = 2;
				countsForCombo = true;
				break breakTile;
			}
			case 34:
				markHit = true;
			case 84: {
				popFrame = 3;
				countsForCombo = true;
				break breakTile;
			}
			case 55: {
				// spread is nextInt() % (2 + tileY / 20), so it can be negative; at row 10 it is
				// -1 to 1, and a target column outside 5 to 15 is mirrored to the other side.
				final int spread = ParticleSystem.rand.nextInt() % (2 + tileY / 20);
				int targetColumn = tileX + spread;
				if (targetColumn < 5 || targetColumn > 15) {
					targetColumn = tileX - spread;
				}
				Game.replaceTile(tileX, tileY, 20);
				Game.triggerTile(targetColumn, tileY + 2, 55);
				break;
			}
			case 60: {
				Game.triggerTile(tileX + 1, tileY, tile);
				break breakTile;
			}
			case 61: {
				Game.triggerTile(tileX + 2, tileY, tile);
				break breakTile;
			}
			case 62: {
				Game.triggerTile(tileX + 1, tileY + 1, tile);
				break breakTile;
			}
			case 63: {
				Game.triggerTile(tileX + 2, tileY + 1, tile);
				break breakTile;
			}
			case 64: {
				Game.triggerTile(tileX + 2, tileY - 1, tile);
				break breakTile;
			}
			case 65: {
				Game.triggerTile(tileX - 1, tileY, tile);
				break breakTile;
			}
			case 66: {
				Game.triggerTile(tileX - 2, tileY, tile);
				break breakTile;
			}
			case 67: {
				Game.triggerTile(tileX - 1, tileY + 1, tile);
				break breakTile;
			}
			case 68: {
				Game.triggerTile(tileX - 2, tileY + 1, tile);
				break breakTile;
			}
			case 69: {
				Game.triggerTile(tileX - 2, tileY - 1, tile);
				break breakTile;
			}
			case 81:
				markHit = true;
			case 85: {
				popFrame = 4;
				countsForCombo = true;
				break breakTile;
			}
			case 90: {
				popFrame = 0;
				markHit = true;
				countsForCombo = true;
				break breakTile;
			}
			case 91: {
				popFrame = 1;
				markHit = true;
				countsForCombo = true;
				break breakTile;
			}
			case 92: {
				popFrame = 2;
				markHit = true;
				countsForCombo = true;
				break breakTile;
			}
			case 93: {
				popFrame = 3;
				markHit = true;
				countsForCombo = true;
				break breakTile;
			}
			case 94: {
				popFrame = 4;
				markHit = true;
				countsForCombo = true;
				break breakTile;
			}
			case 100: {
				Actor.lastSpawned = Game.spawnActor(6400, tileX << 16, tileY << 16, 3, 0);
				Actor.lastSpawned.x = tileX << 16;
				Actor.lastSpawned.y = tileY << 16;
				Actor.lastSpawned.screenX = Actor.lastSpawned.x * 16 >> 16;
				Actor.lastSpawned.screenY = Actor.lastSpawned.y * 16 >> 16;
				Actor.lastSpawned.velY = -200;
				Actor.lastSpawned.velX = 0;
				Game.debrisParticles.spawn(4, (tileX << 16) + 32768, (tileY << 16) + 32768,
						12288, 12288, 0, 0, 8192, 8192, 700, 300, 256, 0);
				break breakTile;
			}
			default: {
				// A pending tile is flushed first so the pending time is clear for this strike.
				if (Game.pendingTileTime != 0L) {
					Game.flushPendingTile();
					Game.pendingTileTime = 0L;
				}
				if (Game.pendingTileTime == 0L) {
					int partX;
					int partY;
					// tiles 35..44 are parts of a larger block; trigger its matching piece
					switch (tile) {
					case 35: {
						partX = tileX + 1;
						partY = tileY;
						break;
					}
					case 36: {
						partX = tileX + 2;
						partY = tileY;
						break;
					}
					case 37: {
						partX = tileX + 1;
						partY = tileY + 1;
						break;
					}
					case 38: {
						partX = tileX + 2;
						partY = tileY + 1;
						break;
					}
					case 39: {
						partX = tileX + 2;
						partY = tileY - 1;
						break;
					}
					case 40: {
						partX = tileX - 1;
						partY = tileY;
						break;
					}
					case 41: {
						partX = tileX - 2;
						partY = tileY;
						break;
					}
					case 42: {
						partX = tileX - 1;
						partY = tileY + 1;
						break;
					}
					case 43: {
						partX = tileX - 2;
						partY = tileY + 1;
						break;
					}
					case 44: {
						partX = tileX - 2;
						partY = tileY - 1;
						break;
					}
					default: {
						break breakTile;
					}
					}
					// The matching piece is triggered as tile + 25, so tile 35 triggers the tile
					// one to the right as 60, which matches the offsets of cases 60 to 69.
					Game.triggerTile(partX, partY, tile + 25);
					markHit = true;
				}
				break breakTile;
			}
			}
			// Reached only through the plain breaks above: one point and debris.
			countsForCombo = true;
			Game.addScore(1);
			Game.debrisParticles.spawn(4, (tileX << 16) + 32768, (tileY << 16) + 32768,
					12288, 12288, 0, 0, 8192, 8192, 700, 300, 256, 0);
		}
		// Tiles 81 to 94 also throw debris.
		if (tile > 80 && tile < 95) {
			Game.debrisParticles.spawn(4, (tileX << 16) + 32768, (tileY << 16) + 32768,
					12288, 12288, 0, 0, 8192, 8192, 700, 300, 256, 0);
		}
		if (popFrame != -1) {
			Game.popParticles.spawn(1, (tileX << 16) + 32768, (tileY << 16) + 32768, 0,
					0, 0, 0, 0, 0, 1300, 0, popFrame, 0);
			Game.sparkParticles.spawn(9, (tileX << 16) + 32768, (tileY << 16) + 32768, 12288,
					12288, 48, 48, 16, 16, 700, 300, 0, 9);
		}
		if (markHit) {
			// Stores the map index row * mapWidth + column and a time 250 ms ahead.
			Game.lastHitTile = tileY * Game.mapWidth + tileX;
			Game.lastHitTime = Game.gameTime + 250L;
		}
		if (countsForCombo) {
			final int previousCombo = Game.combo;
			++Game.combo;
			// Every fifth combo step shows a marker; going from 9 to 10 shows level 2.
			final int comboLevel = Game.combo / 5;
			if (previousCombo / 5 != comboLevel) {
				Game.comboParticles.spawn(1, (tileX << 16) + 32768, (tileY << 16) + 32768,
						0, 0, 0, 0, 0, 0, 2000, 0, comboLevel, 0);
			}
			if (Game.bestCombo < Game.combo) {
				Game.bestCombo = Game.combo;
			}
		}
		// replacementTiles gives what the struck tile becomes; 0 leaves it as it is.
		final byte replacement = Game.replacementTiles[tile];
		if (replacement != 0) {
			Game.replaceTile(tileX, tileY, replacement);
			if (replacement == 50) {
				Game.tile50Revealed = true;
			}
			if (replacement == 51) {
				Game.tile51Revealed = true;
			}
		}
	}

	/**
	 * Adds amount to velX and clamps only on the side it pushes: velX 1800 plus 300 with max 2000
	 * gives 2000, while a negative amount is checked only against min.
	 */
	public final void accelerate(final int amount, final int min, final int max) {
		this.velX += amount;
		if (amount < 0) {
			if (this.velX < min) {
				this.velX = min;
			}
		} else if (this.velX > max) {
			this.velX = max;
		}
	}

	public final void kill() {
		switch (this.kind) {
		case 1: {
			Game.playerDied = true;
			// Lives are not lost on LEVEL_BONUS and never go below -1; with lives left the level
			// restarts, otherwise loadLevel gets -1 and the current level.
			if (Game.currentLevel != Game.LEVEL_BONUS) {
				--Game.lives;
			}
			if (Game.lives < -1) {
				Game.lives = -1;
			}
			Game.stateChanged = true;
			if (Game.lives > 0) {
				Game.loadLevel(Game.currentLevel, -1);
				return;
			}
			Game.loadLevel(-1, Game.currentLevel);
			return;
		}
		case 5:
		case 10:
		case 11:
		case 18: {
			// State 10 lasts 600 ms; tick removes the actor when it ends, and renderExplosion
			// picks frames from the timer.
			this.state = 10;
			this.timer = 600L;
			Game.popParticles.spawn(1, this.x + this.width / 2,
					this.y - this.height / 2, 0, 0, 0, 0, 0, 0, 1300, 0,
					0, 0);
			return;
		}
		case 12: {
			this.facing = (byte) ((this.facing == 1) ? 0 : 1);
			break;
		}
		case 23:
		case 24:
		case 25: {
			// Hits after the shared count reaches 0 are ignored.
			if (Actor.bossHitsLeft <= 0) {
				return;
			}
			--Actor.bossHitsLeft;
			this.anim.spawn(5, this.x + this.width / 2,
					this.y - this.height / 2, 0, 0, 0, 0, 75, 75, 1000, 200,
					0, 0);
			if (Actor.bossHitsLeft == 0) {
				// The last hit sends it 10 tiles right and to row min(y - 10, -2), off the top of
				// the map, where stepState ends it.
				this.launchTo((this.x >> 16) + 10, Math.min((this.y >> 16) - 10, -2));
				return;
			}
			if (this.kind == 24) {
				// Kind 24 flies to row 3, at column 18 when left of 13 tiles and column 6
				// otherwise.
				this.launchTo((this.x < 851968) ? 18 : 6, 3);
				return;
			}
			this.launchTo((this.x >> 16) - 1, (this.y >> 16) - 1);
			return;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Kills this actor and returns true when the point lies inside its box grown by reach on every
	 * side; dead or dying actors return false.
	 */
	private boolean hitAt(final int pointX, final int pointY, final int reach) {
		if (!this.alive || this.state == 10) {
			return false;
		}
		if (pointX > this.x - reach && pointX < this.x + this.width + reach
				&& pointY > this.y - this.height - reach && pointY < this.y + reach) {
			this.kill();
			return true;
		}
		return false;
	}

	/**
	 * Handles another actor touching this one, where actor is the one hurt or affected; both boxes
	 * use a bottom-edge y, and touching only at an edge does not count.
	 */
	public final void collideWith(final Actor actor) {
		if (!this.alive || this.state == 10) {
			return;
		}
		if (actor.x + actor.width <= this.x || actor.x >= this.x + this.width
				|| actor.y <= this.y - this.height
				|| actor.y - actor.height >= this.y) {
			return;
		}
		// Leaving the hurtsPlayer block goes on to the power-up or knockback step; returning
		// inside it ends with no harm done.
		hurtsPlayer: {
			switch (this.kind) {
			case 5:
			case 10:
			case 11:
			case 18:
			case 21: {
				break hurtsPlayer;
			}
			case 8:
			case 19: {
				// A projectile is removed on any contact.
				this.alive = false;
				this.visible = false;
				// only deflected when attacking or powered up and facing the projectile
				if (actor.state != 14 && !Game.powerUp
						|| (actor.facing != 0 || this.velX >= 0)
						&& (actor.facing != 1 || this.velX <= 0)) {
					// Without a deflection, the projectile goes on to hurt the actor as an enemy
					// would.
					break;
				}
				final int hitX = this.x + ((this.facing == 1) ? this.width / 3
						: this.width - this.width / 3);
				if (this.kind == 8) {
					Game.shotParticles.spawn(4, hitX,
							this.y - this.width / 2, 0, 0, -this.velX, 0, 500, 500,
							1200, 300, 0, 0);
					return;
				}
				Game.sparkParticles.spawn(5, hitX, this.y - this.width / 2, 0, 0, 0, 0, 150,
						150, 1200, 300, 0, 9);
				return;
			}
			case 12: {
				break;
			}
			case 16: {
				// Sinking more than a tile below the top puts the actor in state 12 for 10 s,
				// unsimulated, and ends gliding.
				if (actor.y > this.y - this.height + 65536) {
					Game.stateChanged = true;
					actor.state = 12;
					actor.timer = 10000L;
					actor.simulated = false;
					Actor.gliding = false;
				}
				return;
			}
			case 26: {
				Game.exitReached = true;
				return;
			}
			default: {
				return;
			}
			}
			// A flattened kind 12 does no harm.
			if (this.kind == 12 && this.timer != 0L) {
				return;
			}
		}
		// Under a power-up, the toucher kills this actor instead.
		if (Game.powerUp) {
			this.kill();
			return;
		}
		// An actor already in state 12 is not hit again; otherwise it is thrown at 3000 in this
		// actor's facing direction and up at -312.
		if (actor.state != 12) {
			actor.knockback((this.facing == 0) ? 3000 : -3000, -312);
		}
	}

	/**
	 * Damage: 1000 ms in state 12 with the given velocity and one health fewer; at zero health the
	 * timer becomes 10 s and the actor falls unsimulated, and the device vibrates when settings[0]
	 * is 1.
	 */
	private void knockback(final int velX, final int velY) {
		this.state = 12;
		this.timer = 1000L;
		this.velX = velX;
		this.velY = velY;
		--Game.health;
		if (Game.health == 0) {
			this.timer = 10000L;
			this.simulated = false;
			this.onGround = false;
			Actor.gliding = false;
		}
		if (Game.settings[0] == 1) {
			SoundCanvas.vibrate(150);
		}
	}

	/**
	 * Recomputes viewW and viewH from the current screen size.
	 */
	public static void resetViewport() {
		Actor.viewW = Game.screenWidth * 65536 / 16;
		Actor.viewH = Game.screenHeight * 65536 / 16;
	}

	/**
	 * Culls the actor against the view in actor units, then draws it according to kind.
	 */
	public final void render(final Graphics graphics) {
		if (!this.visible) {
			return;
		}
		int left = Game.cameraX / 16;
		int right = left + Actor.viewW;
		// Emitter kinds are culled only horizontally, with the box widened by one width on each
		// side.
		if (this.kind == 6 || this.kind == 4 || this.kind == 12 || this.kind == 16) {
			if (this.x + this.width * 2 < left || this.x - this.width > right) {
				return;
			}
		} else {
			// Kinds 14 and 15 get an extra tile of margin on the left, right and bottom.
			if (this.kind == 14 || this.kind == 15) {
				left -= 65536;
				right += 65536;
			}
			if (this.x + this.width < left || this.x > right) {
				return;
			}
			final int top = Game.cameraY / 16;
			int bottom = top + Actor.viewH;
			if (this.kind == 14 || this.kind == 15) {
				bottom += 65536;
			}
			if (this.y < top || this.y - this.height > bottom) {
				return;
			}
		}
		switch (this.kind) {
		case 7: {
			this.renderPillar(graphics);
			return;
		}
		case 11:
		case 18: {
			this.renderChain(graphics);
			return;
		}
		case 16: {
			this.renderBridge(graphics);
			return;
		}
		case 20: {
			// Drawn at timer 500, which renderExplosion caps at frame 2.
			this.timer = 500L;
			this.renderExplosion(graphics);
			return;
		}
		case 3: {
			this.renderSign(graphics);
			return;
		}
		case 6: {
			this.renderVent(graphics);
			return;
		}
		case 5: {
			this.renderBlob(graphics);
			return;
		}
		case 23:
		case 24:
		case 25: {
			this.renderBoss(graphics);
			return;
		}
		case 10: {
			this.renderSpinner(graphics);
			return;
		}
		case 12: {
			this.renderVehicle(graphics);
			return;
		}
		case 14:
		case 15: {
			this.renderDoor(graphics);
			return;
		}
		case 4: {
			this.renderFan(graphics);
			return;
		}
		case 17: {
			this.renderChimney(graphics);
			return;
		}
		case 1: {
			this.renderPlayer(graphics);
			return;
		}
		case 21: {
			graphics.drawImage(Game.mineImages[0], this.screenX, this.screenY, Graphics.BOTTOM | Graphics.LEFT);
			return;
		}
		case 26: {
			this.renderTower(graphics);
			return;
		}
		case 8: {
			// Alternates between two images every 300 ms of timer; kind 19 below cycles through
			// four.
			graphics.drawImage(Game.shotImages[((int) this.timer / 300 & 0x1)], this.screenX + this.pixelWidth / 2, this.screenY - this.pixelHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
			return;
		}
		case 19: {
			graphics.drawImage(Game.fireballImages[((int) this.timer / 300 & 0x3)], this.screenX + this.pixelWidth / 2, this.screenY - this.pixelHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
			return;
		}
		}
	}

	/**
	 * Draws the top image at index 4 and the body at 1 + frame, with 5 added when facing 1 so that
	 * drawFrame mirrors them.
	 */
	private void renderBoss(final Graphics graphics) {
		int mirror = (this.facing == 0) ? 0 : 5;
		final int wave = ParticleSystem.sineTable[(int) (Game.clock / 8L) & 0xFF];
		// The frame follows a sine wave: 3 * (wave + 256) / 512 gives 1 at wave 0; the bob is wave
		// * 16 / 1024 pixels, which is 2 at wave 128.
		int frame = (wave + 256) * 3 / 512;
		final int bob = wave * 16 / 1024;
		// At rest with the timer running (state neither 1 nor 5), frame -1 gives index 0,
		// unmirrored.
		if (this.state != 5 && this.state != 1 && this.timer > 0L) {
			frame = -1;
			mirror = 0;
		}
		this.drawFrame(graphics, Game.bossImages, 4 + mirror, 5, 0, bob - Game.bossImages[1].getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
		this.drawFrame(graphics, Game.bossImages, 1 + frame + mirror, 5, 0, bob, Graphics.BOTTOM | Graphics.HCENTER);
		this.anim.render(graphics, 0);
	}

	/**
	 * When flattened it is drawn as a vent shifted left by a quarter of its width; otherwise it
	 * draws the body, two wheels and a vent on top.
	 */
	public final void renderVehicle(final Graphics graphics) {
		final int mirrored = this.facing == 0 ? 0 : 1;
		if (this.timer != 0L) {
			this.screenX -= this.pixelWidth / 4;
			this.renderVent(graphics);
			this.screenX += this.pixelWidth / 4;
			return;
		}
		final int nudge = (this.facing == 0) ? 1 : 0;
		this.drawFrame(graphics, Game.cartImages, mirrored * 5, 5,
				-this.pixelWidth / 2 + nudge, 0, Graphics.BOTTOM | Graphics.LEFT);
		// The wheel frame flips every 2500 units of x.
		final int wheelFrame = this.x / 2500 & 0x1;
		this.drawFrame(graphics, Game.cartImages,
				1 + mirrored * 2 + mirrored * 5 + wheelFrame, 5, -this.pixelWidth / 2 + nudge, 0, Graphics.BOTTOM | Graphics.RIGHT);
		this.drawFrame(graphics, Game.cartImages,
				3 - mirrored * 2 + mirrored * 5 + wheelFrame, 5, this.pixelWidth / 2 + nudge - 2, 0, Graphics.BOTTOM | Graphics.LEFT);
		// These paired adjustments temporarily shift screenY and screenX to draw the rider, then
		// undo them exactly.
		this.screenY -= this.pixelHeight - 16;
		this.screenX -= this.pixelWidth / 4;
		if (this.facing == 1) {
			this.screenX += this.pixelWidth / 5;
		}
		this.renderVent(graphics);
		if (this.facing == 1) {
			this.screenX -= this.pixelWidth / 5;
		}
		this.screenX += this.pixelWidth / 4;
		this.screenY += this.pixelHeight - 16;
		if (this.anim != null) {
			this.anim.render(graphics, 0);
		}
	}

	public final void renderSpinner(final Graphics graphics) {
		if (this.state == 10) {
			this.renderExplosion(graphics);
			return;
		}
		final int base = this.facing == 0 ? 0 : 2;
		final int width = Game.spinnerImages[1].getWidth();
		int swing;
		if (this.velX == 0) {
			swing = 0;
		} else {
			// While moving, the front piece swings by (wave + 256) * 320 >> 16 pixels, with the
			// wave stepped once every 200 units of x.
			swing = (ParticleSystem.sineTable[this.x / 200 & 0xFF] + 256) * 20 * 16 >> 16;
		}
		if (this.facing == 1) {
			this.drawFrame(graphics, Game.spinnerImages, base + 1, 2, swing - this.pixelWidth / 2, 0, Graphics.BOTTOM | Graphics.LEFT);
			this.drawFrame(graphics, Game.spinnerImages, base, 2, width - this.pixelWidth / 2, 0, Graphics.BOTTOM | Graphics.LEFT);
			return;
		}
		this.drawFrame(graphics, Game.spinnerImages, base + 1, 2, -swing + this.pixelWidth / 2, 0, Graphics.BOTTOM | Graphics.RIGHT);
		this.drawFrame(graphics, Game.spinnerImages, base, 2, -width + this.pixelWidth / 2, 0, Graphics.BOTTOM | Graphics.RIGHT);
	}

	private void renderChain(final Graphics graphics) {
		if (this.state == 10) {
			this.renderExplosion(graphics);
			return;
		}
		// phase is the timer of the turning pause, or 0 during an attack.
		final int phase = this.state == 5 ? 0 : ((int) this.timer);
		final int length = Actor.frameOffsetsB.length;
		final int step = (this.facing == 1) ? -5 : 5;
		int linkX = -this.pixelWidth / 2;
		if (this.facing == 1) {
			linkX += 5 * (length + 1);
		}
		// While turning, the whole chain slides toward the new side in proportion to timer / 2000.
		if (phase > 0) {
			linkX = (int) (linkX + step * length * this.timer / 2000L);
		}
		int remaining = 2000;
		int shift = 0;
		for (int i = length - 1; i >= 0; --i) {
			int frame = ((this.kind == 11) ? Actor.frameOffsetsB : Actor.frameOffsetsA)[i];
			int linkY = 0;
			// Each link flips once phase passes its threshold, which is 2000 for the last link and
			// drops by 400 per link; at phase 1000 the two links with thresholds 800 and 400 are
			// flipped and shifted.
			final int left = remaining - phase;
			if (left < 0) {
				shift = step * (length * 2 + 1) * left / 2000;
				if (this.facing == 0) {
					frame += 4;
				}
			} else if (this.facing == 1) {
				frame += 4;
			}
			linkX += step;
			// Frames 3 and 7 sit 5 px higher; beyond 1600 ms, frames 1 and 5 advance by one and
			// rise 2 px.
			if (frame != 3 && frame != 7) {
				if (this.timer > 1600L && (frame == 1 || frame == 5)) {
					++frame;
					linkY -= 2;
				}
			} else {
				linkY -= 5;
			}
			if (this.velX != 0 || phase != 0) {
				// A sine wave over gameTime, offset for each link by i * 256 / 3, lifts the links
				// while moving or turning, scaled by frameScale.
				linkY -= (256 + ParticleSystem.sineTable[i * 256 / (length - 2) + (int) Game.gameTime / 5 & 0xFF]) * 16 * Actor.frameScale[frame] / 8000;
			}
			this.drawFrame(graphics, Game.chainImages, frame, 4, linkX + (shift + Actor.frameOffset[frame]), linkY, Graphics.BOTTOM | Graphics.HCENTER);
			remaining -= 2000 / length;
			shift = 0;
		}
	}

	public final void renderBlob(final Graphics graphics) {
		int frame;
		if (this.state == 10) {
			this.renderExplosion(graphics);
			return;
		}
		if (this.state == 4) {
			if (this.facing == 0) {
				frame = 0;
			} else {
				frame = 5;
			}
		} else if (this.state == 5) {
			if (this.timer < 1800L) {
				if (this.facing == 0) {
					frame = 0;
				} else {
					frame = 5;
				}
			} else if (this.timer > 0L) {
				// Attack wind-up: frame = 4 - (timer - 1800) / 150, running from 0 at 2400 to 4
				// just above 1800, plus 5 when facing 1.
				frame = (int) ((this.facing == 0 ? 4 : 9) - (this.timer - 1800L) / 150L);
			} else {
				frame = 0;
			}
		} else if (this.timer != 0L) {
			if (this.facing == 0) {
				frame = 1;
			} else {
				frame = 6;
			}
		} else if (this.facing == 0) {
			frame = 0;
		} else {
			frame = 5;
		}
		this.drawFrame(graphics, Game.blobImages, frame, 5, 0, 0, Graphics.BOTTOM | Graphics.HCENTER);
	}

	private void renderExplosion(final Graphics graphics) {
		// The 600 ms dying countdown shows frame 2 down to 300, then frame 1, then frame 0 below
		// 150.
		int frame = (int) this.timer / 150;
		if (frame > 2) {
			frame = 2;
		}
		graphics.drawImage(Game.explosionImages[frame],
				this.screenX + this.pixelWidth / 2, this.screenY - this.pixelHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
	}

	public final void renderPillar(final Graphics graphics) {
		final int centerX = this.screenX + this.pixelWidth / 2;
		// The cap sinks by timer * 16 / 512 pixels, which is 6 at timer 200.
		final int capY = this.screenY + (int) this.timer * 16 / 512;
		graphics.drawImage(Game.pillarImage, centerX, this.screenY, Graphics.BOTTOM | Graphics.HCENTER);
		graphics.drawImage(Game.pillarCapImage, centerX, capY - Game.pillarImage.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
	}

	private void renderTower(final Graphics graphics) {
		final int screenX = this.screenX + this.pixelWidth / 2;
		int screenY = this.screenY;
		graphics.drawImage(Game.towerImages[0], screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
		screenY -= 2;
		graphics.drawImage(Game.towerImages[1], screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
		screenY -= 5;
		if (this.timer > 0L) {
			// The top piece drops by 16 * timer / 6000 pixels, which is 2 at timer 1000.
			screenY += (int) (16L * this.timer / 6000L);
		}
		graphics.drawImage(Game.towerImages[2], screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
	}

	private void renderSign(final Graphics graphics) {
		graphics.drawImage(Game.signImages[0], this.screenX + this.pixelWidth / 2, this.screenY, Graphics.BOTTOM | Graphics.HCENTER);
		graphics.drawImage(Game.signImages[2], this.screenX + this.pixelWidth / 2, this.screenY - 5, Graphics.BOTTOM | Graphics.HCENTER);
	}

	private void renderChimney(final Graphics graphics) {
		graphics.drawImage(Game.chimneyImages[4], this.screenX, this.screenY, Graphics.BOTTOM | Graphics.LEFT);
		if (this.anim != null) {
			this.anim.render(graphics, this.x + this.width / 2);
		}
	}

	public final void renderBridge(final Graphics graphics) {
		graphics.setColor(0xFF0000);
		// A red fill from 16 px above the top reference, then one bridge image every 16 px for
		// each tile of width.
		graphics.fillRect(this.screenX, this.screenY + 32 - 48, this.width * 16 >> 16, 160);
		for (int i = 0, offset = 0; i < this.width; i += 65536, offset += 16) {
			graphics.drawImage(Game.bridgeImage, this.screenX + offset, this.screenY - 48, Graphics.TOP | Graphics.LEFT);
		}
		if (this.anim != null) {
			this.anim.render(graphics, 0);
		}
	}

	public final void renderFan(final Graphics graphics) {
		this.anim.render(graphics, 0);
	}

	public final void renderDoor(final Graphics graphics) {
		final int centerX = (this.x + this.width / 2) * 16 >> 16;
		final int baseY = this.screenY;
		final int signX = centerX - 10;
		final int signY = baseY - 16;
		graphics.drawImage(Game.signImages[0], signX, signY, Graphics.BOTTOM | Graphics.HCENTER);
		// Timer values 1 to 99 are drawn as digits: a value ending in 1 as the single digit timer
		// / 10, others as timer / 10 and timer % 10 side by side; any other value draws the fixed
		// image.
		if (this.timer > 0L && this.timer < 100L) {
			if (this.timer % 10L == 1L) {
				Game.drawNumber(graphics, signX, signY - 8, Game.signImages[1], (int) this.timer / 10, 1, Graphics.VCENTER | Graphics.HCENTER, false);
			}
			else {
				Game.drawNumber(graphics, signX - 1, signY - 8, Game.signImages[1], (int) this.timer / 10, 1, Graphics.VCENTER | Graphics.RIGHT, false);
				Game.drawNumber(graphics, signX + 1, signY - 8, Game.signImages[1], (int) this.timer % 10, 1, Graphics.VCENTER | Graphics.LEFT, false);
			}
		}
		else {
			graphics.drawImage(Game.signImages[3], signX, signY - 8, Graphics.VCENTER | Graphics.HCENTER);
		}
		final int frame = (this.facing == 1) ? 2 : 1;
		final Image[] doorFrames = (this.kind == 14) ? Game.doorImages : Game.doorImagesAlt;
		graphics.drawImage(doorFrames[frame], centerX, baseY - 16, Graphics.VCENTER | Graphics.HCENTER);
		if (this.timer < 100L) {
			// Facing 1 shows a bobbing arrow unless the timer ends in 1 and levelsCleared[timer +
			// 10] is set.
			if (this.facing == 1 && (this.timer % 10L != 1L || !Game.levelsCleared[(int) this.timer + 10])) {
				graphics.drawImage(Game.arrowImage,
						centerX,
						baseY - 24 + (ParticleSystem.sineTable[(int) (Game.clock / 5L) & 0xFF] * 16 / 4 >> 8), Graphics.VCENTER | Graphics.HCENTER);
			}
		}
		if (this.grabbed != null) {
			Game.player.visible = true;
			// The held player is drawn clipped to a 128 by 64 area above the door base; the clip
			// is then reset to the full screen in untranslated coordinates, and the door front is
			// drawn over it.
			graphics.setClip(centerX - 64, baseY - 64, 128, 64);
			Game.player.render(graphics);
			graphics.setClip(-graphics.getTranslateX(), -graphics.getTranslateY(), Game.screenWidth, Game.screenHeight);
			Game.player.visible = false;
		}
		graphics.drawImage(doorFrames[0], centerX, baseY, Graphics.BOTTOM | Graphics.HCENTER);
	}

	public final void renderVent(final Graphics graphics) {
		// The frame cycles from 1 to 3 every 100 ms; a resting kind 12 holds frame 1.
		int frame = 1 + (int) (Game.gameTime / 100L % 3L);
		if (this.kind == 12 && this.timer == 0L) {
			frame = 1;
		}
		final int centerX = this.screenX + this.pixelWidth / 2;
		final int screenY = this.screenY;
		if (this.kind == 6) {
			final Image image = Game.ventImages[0];
			// Kind 6 fills its height with the shaft image every 8 px.
			for (int i = screenY - this.height * 16 / 65536; i < screenY; i += 8) {
				graphics.drawImage(image, centerX, i, Graphics.TOP | Graphics.HCENTER);
			}
		}
		graphics.drawImage(Game.ventImages[frame], centerX, screenY - (this.height
				* 16 >> 16), Graphics.VCENTER | Graphics.HCENTER);
		if (this.anim != null) {
			this.anim.render(graphics, 0);
		}
	}

	/**
	 * Frames 19 and up are mirrors of frame - 19; an attachment from playerPartTable, 6 bytes per
	 * frame (part, x and y for the normal pose, then the same for the glide pose), is drawn on
	 * top.
	 */
	public final void renderPlayer(final Graphics graphics) {
		int frame = 0;
		boolean glidePose = Actor.gliding;
		switch (this.state) {
		case 0: {
			frame = 9 + ((this.facing == 0) ? 0 : 19);
			break;
		}
		case 1: {
			if (this.facing == 0) {
				// The walk frame advances every 24576 units (6 px); facing left counts down from
				// 268435456, so the cycle runs backwards and stays positive.
				frame = 11 + this.x / 24576 % 6;
				break;
			}
			frame = 35 - (268435456 - this.x) / 24576 % 6;
			break;
		}
		case 5: {
			// Attack frame from the 350 ms timer: 2 - 3 * timer / 351 gives 0 at 350, 1 at 175 and
			// 2 at 0.
			frame = (int) (((this.facing == 0) ? 0 : 19) + (2L - 3L * this.timer / 351L));
			break;
		}
		case 12: {
			frame = 8 + ((this.facing == 0) ? 0 : 19);
			break;
		}
		case 13: {
			frame = 18 + ((this.facing == 0) ? 0 : 19);
			break;
		}
		case 14: {
			// Frame 6 or 7, plus 19 when facing left, chosen by timer / 100.
			frame = (int) (6 + ((this.facing == 0) ? 0 : 19) + (1L - this.timer / 100L));
			glidePose = false;
			break;
		}
		case 4: {
			if (this.onGround) {
				frame = 10 + ((this.facing == 0) ? 0 : 19);
				break;
			}
			if (Actor.gliding) {
				if (this.facing == 0) {
					frame = ((this.velY > 0) ? 5 : 4);
				}
				else {
					frame = ((this.velY > 0) ? 24 : 23);
				}
			}
			else if (this.facing == 0) {
				frame = ((this.velY > 0) ? 3 : 10);
			}
			else {
				frame = ((this.velY > 0) ? 22 : 29);
			}
			break;
		}
		}
		int centerX = (this.x + this.width / 2) * 16 >> 16;
		final int baseY = this.screenY;
		// Frames 20 and 1 are shifted 8 px sideways.
		if (frame == 20) {
			centerX -= 8;
		}
		else if (frame == 1) {
			centerX += 8;
		}
		// While flashTimer is between its two ends, the frame becomes 10, or 29 when facing left.
		if (!this.onGround && Actor.gliding && Actor.flashTimer != 200L || !Actor.gliding && Actor.flashTimer != 0L) {
			frame = ((this.facing == 0) ? 10 : 29);
		}
		if (frame >= 19) {
			SoundCanvas.drawImageRegion(graphics, Game.playerImages[frame - 19], centerX, baseY, Graphics.BOTTOM | Graphics.HCENTER, Sprite.TRANS_MIRROR);
		}
		else {
			graphics.drawImage(Game.playerImages[frame], centerX, baseY, Graphics.BOTTOM | Graphics.HCENTER);
		}
		int partIndex = frame * 6;
		if (glidePose) {
			partIndex += 3;
		}
		byte part = Game.playerPartTable[partIndex];
		if (part != -1) {
			byte partX = Game.playerPartTable[partIndex + 1];
			byte partY = Game.playerPartTable[partIndex + 2];
			// The same transition replaces the attachment with part 2 or 21 at a fixed offset.
			if (Actor.gliding && Actor.flashTimer != 200L || !Actor.gliding && Actor.flashTimer != 0L) {
				if (this.facing == 1) {
					part = 21;
					partX = 4;
				} else {
					part = 2;
					partX = -4;
				}
				partY = -5;
			}
			if (part >= 19) {
				SoundCanvas.drawImageRegion(graphics, Game.playerPartImages[part - 19], centerX + partX, baseY + partY, Graphics.BOTTOM | Graphics.HCENTER, Sprite.TRANS_MIRROR);
			}
			else {
				graphics.drawImage(Game.playerPartImages[part], centerX + partX, baseY + partY, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
		// The sparkle alternates every 200 ms while clock is below powerUpEnd + 500.
		if (Game.powerUp && Game.clock - 500L < Game.powerUpEnd) {
			final int sparkle = (int) (Game.gameTime / 200L & 1L);
			graphics.drawImage(Game.powerUpImages[sparkle], centerX, baseY - this.pixelHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	/**
	 * Draws frames[frame] anchored at the centre of the box plus the offsets; a frame at or above
	 * mirroredFrom draws frames[frame - mirroredFrom] mirrored.
	 */
	private void drawFrame(final Graphics graphics, final Image[] frames, final int frame, final int mirroredFrom, final int offsetX, final int offsetY, final int anchor) {
		if (frame >= mirroredFrom) {
			SoundCanvas.drawImageRegion(graphics, frames[frame - mirroredFrom], this.screenX + this.pixelWidth / 2 + offsetX, this.screenY + offsetY, anchor, Sprite.TRANS_MIRROR);
		}
		else {
			graphics.drawImage(frames[frame], this.screenX + this.pixelWidth / 2 + offsetX, this.screenY + offsetY, anchor);
		}
	}
}
