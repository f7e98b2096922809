/*
 * Runs a game screen: a thread calls step once per frame while in play, then repaints. Key events,
 * taken under Main.lock, become negative menu codes that either drive the active MenuItem or set
 * the held and pressed bits that step reads. Levels are read from text resources by readInts into
 * a byte tile map and a Vector of actors, with the player kept outside that Vector. loadLevel
 * resets per-level state and places the player at a checkpoint or at the hub door of the level
 * just left. paint draws the world shifted by a 16.16 fixed-point camera, then the HUD, menus and
 * dialogs. initScreen must run first, since it loads the strings, tables, art and menus that every
 * other method reads.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen: the frame loop, text and menus, the map with its levels and actors, and the
 * player's progress. Its state is static, as the other classes reach it through Game.
 */
public class Game extends SoundCanvas implements Runnable {

	/**
	 * Set in initScreen from the canvas size once full screen is on.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Either flag ends the loop in run; shutdown sets stopped.
	 */
	public static boolean exiting;
	public static boolean stopped;
	/**
	 * The thread running run, made by start; shutdown interrupts it so a pending sleep ends at
	 * once.
	 */
	static Thread loop;

	// animTime always runs; gameTime and clock run in play, clock from the level's start; now is
	// the wall clock
	public static long animTime;
	/**
	 * Grows only inside step, so it stops while paused or in the menu; pendingTileTime and
	 * lastHitTime are compared against it.
	 */
	public static long gameTime;
	/**
	 * loadLevel resets this to 0.
	 */
	public static long clock;
	public static long now;
	public static long frameCounter;

	static final int STATE_MENU = 0;
	static final int STATE_PLAY = 1;
	/**
	 * While paused, step is not called, so every play time stands still, but paint still draws the
	 * world under the pause menu.
	 */
	static final int STATE_PAUSED = 4;
	public static int state = STATE_MENU;

	// keys as MenuItem codes: -1 up, -2 down, -3 left, -4 right, -5 select, -6 and -7 soft keys
	static final int KEY_SOFT_LEFT = -6;
	static final int KEY_SOFT_RIGHT = -7;
	/**
	 * Bit 1 << -key for each of the codes -1 to -5 now held down; step reads walking from it every
	 * frame.
	 */
	static int heldKeys;
	/**
	 * Bits for presses since the last step, which clears them after reading jump, pound and
	 * select, so a tap released before the frame still counts once.
	 */
	static int pressedKeys;

	// text
	public static String[] strings;
	/**
	 * Height of the current font; setFontStyle updates it.
	 */
	public static int lineHeight;
	static Font font;
	/**
	 * drawText picks its colour from these flags, with drawingHints first, then disabledDraw, then
	 * focusedDraw.
	 */
	public static boolean focusedDraw;
	public static boolean disabledDraw;
	public static boolean drawingHints;
	public static boolean hideHints;

	// menus, settings and dialogs
	static final int ACTION_PLAY = 1;
	static final int ACTION_EXIT = 2;
	static final int ACTION_CONTINUE = 3;
	static final int ACTION_QUIT = 4;
	static final int DIALOG_EXIT = 1;
	static MenuItem mainMenu;
	static MenuItem pauseMenu;
	/**
	 * One-element arrays, so the slider and check box can write the value in place through the
	 * shared reference.
	 */
	public static int[] musicVolume = { 50 };
	public static int[] settings = { 1 };
	static final String SONG_MENU = "/menu.mid";
	/**
	 * Indexed by the fourth number of a level file.
	 */
	static final String[] SONGS = { SONG_MENU, "/level.mid", "/boss.mid" };

	// the map
	static final int HUB = 0;
	/**
	 * levelsCleared is indexed by level + 10, so its 677 entries cover levels -10 through 666.
	 */
	static final int LEVEL_BONUS = 666;
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * Row-major tile numbers, mapWidth * mapHeight long, with tile (x, y) at y * mapWidth + x.
	 */
	static byte[] map;
	/**
	 * Indexed by tile number and filled from the triples of tiles.txt, so tile numbers must stay
	 * below 128.
	 */
	public static int[] tileFlags = new int[128];
	public static byte[] replacementTiles = new byte[128];
	public static int currentLevel = HUB;
	public static int levelTheme;
	public static boolean[] levelsCleared = new boolean[LEVEL_BONUS + 11];
	/**
	 * 0 means no change is waiting; otherwise this is the gameTime at which step calls
	 * flushPendingTile.
	 */
	public static long pendingTileTime;
	static int pendingTileX;
	static int pendingTileY;
	static int pendingTile;
	/**
	 * A map index, y * mapWidth + x; drawWorld raises that tile while gameTime is below
	 * lastHitTime.
	 */
	public static int lastHitTile;
	public static long lastHitTime;
	/**
	 * Top-left of the view in pixels, with 16 fraction bits, clamped by updateCamera to the map.
	 */
	public static int cameraX;
	public static int cameraY;
	public static int cameraShift;
	/**
	 * The kind 1 actor of the level; it is not in actors, so step and drawWorld handle it
	 * separately.
	 */
	public static Actor player;
	/**
	 * loadLevel replaces this with a new Vector, and step checks the reference to notice that.
	 */
	static Vector actors = new Vector();
	// each actor kind: the kind, width, height (pixels), mass and simulated flag
	static int[] kinds;

	// play and progress
	static final int LIVES = 3;
	static final int MAX_HEALTH = 3;
	static final int WALK_SPEED = 2400;
	static final int JUMP_SPEED = -560;
	static final int POUND_SPEED = 600;
	public static int health;
	public static int lives = LIVES;
	public static int score;
	public static int coins;
	public static int rewardLevel;
	public static int combo;
	public static int bestCombo;
	public static int secretsFound;
	public static boolean hadBagReward;
	public static long bagRewardEnd;
	public static boolean powerUp;
	public static long powerUpEnd;
	public static long powerUpSparkTimer;
	public static boolean tile50Revealed;
	public static boolean tile51Revealed;
	public static boolean checkpointSet;
	public static int checkpointX;
	public static int checkpointY;
	public static int checkpointTileX;
	public static int checkpointTileY;
	public static int signMessage = -1;
	public static int signOffset;
	public static int signY;
	static short[] signLines;
	static int signLinesFor = -1;
	public static boolean stateChanged;
	public static boolean glideEnabled;
	public static boolean glideFlash;
	public static boolean exitReached;
	public static boolean playerDied;

	// art
	public static Image[] playerImages, playerPartImages, powerUpImages, steamFrames, bubbleFrames,
			chimneyImages, chimneyImagesAlt, fanFrames, bossImages, cartImages, spinnerImages,
			chainImages, blobImages, explosionImages, towerImages, signImages, doorImages,
			doorImagesAlt, ventImages, mineImages, shotImages, fireballImages;
	public static Image pillarImage, pillarCapImage, bridgeImage, arrowImage, tileImage;
	public static byte[] playerPartTable;
	public static ParticleSystem sparkParticles, debrisParticles, dustParticles, popParticles,
			comboParticles, shotParticles;

	/**
	 * Building the screen under Main.lock keeps paint and the key handlers from seeing half-loaded
	 * state.
	 */
	public void init() {
		synchronized (Main.lock) {
			initScreen();
		}
	}

	void initScreen() {
		enterFullScreen();
		screenWidth = getWidth();
		screenHeight = getHeight();
		cameraShift = screenWidth;
		Actor.resetViewport();
		// One full turn in 256 steps, scaled by 256: entry 64 is 256 and entry 192 is -256.
		ParticleSystem.sineTable = new int[256];
		for (int i = 0; i < 256; i++) {
			ParticleSystem.sineTable[i] = (int) (Math.sin(i * Math.PI / 128) * 256);
		}
		setFontStyle(Font.STYLE_PLAIN);
		strings = lines(readText("/strings.txt"));
		int[] table = readInts("/tiles.txt");
		// tiles.txt holds triples of tile number, flags and replacement tile.
		for (int i = 0; i < table.length; i += 3) {
			tileFlags[table[i]] = table[i + 1];
			replacementTiles[table[i]] = (byte) table[i + 2];
		}
		kinds = readInts("/actors.txt");
		table = readInts("/parts.txt");
		playerPartTable = new byte[table.length];
		for (int i = 0; i < table.length; i++) {
			playerPartTable[i] = (byte) table[i];
		}
		loadArt();

		// Menu labels and titles are indexes into strings, which are the lines of strings.txt.
		mainMenu = newMenu(0);
		mainMenu.addChild(MenuItem.newLabel((short) 2, ACTION_PLAY, 0, this), false, 0, 4, Graphics.HCENTER | Graphics.TOP);
		MenuItem settingsMenu = newMenu(3);
		settingsMenu.addChild(MenuItem.newSlider((short) 4, musicVolume, 0, 0, this), false, 0, 4, Graphics.HCENTER | Graphics.TOP);
		settingsMenu.addChild(MenuItem.newCheckBox((short) 6, settings, 0, 0, this), false, 0, 8, Graphics.HCENTER | Graphics.TOP);
		mainMenu.addChild(MenuItem.newButton((short) 3, settingsMenu, 0, 0, this), false, 0, 4, Graphics.HCENTER | Graphics.TOP);
		mainMenu.addChild(MenuItem.newLabel((short) 5, ACTION_EXIT, 0, this), false, 0, 4, Graphics.HCENTER | Graphics.TOP);
		pauseMenu = newMenu(10);
		pauseMenu.addChild(MenuItem.newLabel((short) 11, ACTION_CONTINUE, 0, this), false, 0, 4, Graphics.HCENTER | Graphics.TOP);
		pauseMenu.addChild(MenuItem.newLabel((short) 12, ACTION_QUIT, 0, this), false, 0, 4, Graphics.HCENTER | Graphics.TOP);
		showMainMenu();
	}

	MenuItem newMenu(int titleId) {
		MenuItem menu = MenuItem.newList(0, (short) titleId, (short) -1, null, 0, 0, this);
		// The top three lines are left free for the title that paint draws above the menu.
		menu.setBounds(0, lineHeight * 3, screenWidth, screenHeight - lineHeight * 3);
		return menu;
	}

	static void showMainMenu() {
		state = STATE_MENU;
		// Clearing the history keeps Back on the main menu from returning to pause-menu screens.
		MenuItem.clearHistory();
		MenuItem.showMenu(mainMenu);
		SoundCanvas.setPendingSong(SONG_MENU);
	}

	public void start() {
		loop = new Thread(this);
		loop.start();
	}

	public void run() {
		long last = System.currentTimeMillis();
		// Each pass steps play only in STATE_PLAY, but always advances animTime and the sound
		// fade, then repaints.
		while (!exiting && !stopped) {
			long time = System.currentTimeMillis();
			// Capped at 100 ms, so a stall moves the world by at most one 100 ms step.
			long elapsed = Math.min(time - last, 100);
			last = time;
			synchronized (Main.lock) {
				now = time;
				animTime += elapsed;
				if (state == STATE_PLAY) {
					step(elapsed);
				}
				SoundCanvas.updateFade(elapsed);
			}
			repaint();
			try {
				// With the 30 ms rest, frames come at most about 33 times a second; an interrupt
				// from shutdown just ends the rest early.
				Thread.sleep(30);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Holds the play still behind the pause menu. */
	public static void pause() {
		synchronized (Main.lock) {
			if (state == STATE_PLAY) {
				state = STATE_PAUSED;
				// Dropping held keys means no walk key stays set when play resumes.
				heldKeys = 0;
				MenuItem.clearHistory();
				MenuItem.showMenu(pauseMenu);
			}
		}
	}

	public static void shutdown() {
		stopped = true;
		if (loop != null) {
			loop.interrupt();
		}
	}

	public void menuAction(int index, int value) {
		switch (index) {
		case ACTION_PLAY:
			// Starting a game resets the whole run's progress before loading the hub.
			lives = LIVES;
			score = coins = rewardLevel = combo = bestCombo = secretsFound = 0;
			levelsCleared = new boolean[LEVEL_BONUS + 11];
			checkpointSet = false;
			currentLevel = HUB;
			loadLevel(HUB, -1);
			state = STATE_PLAY;
			break;
		case ACTION_EXIT:
			MenuItem.showDialog(strings[7], 8, 9, false, DIALOG_EXIT, this);
			break;
		case ACTION_CONTINUE:
			state = STATE_PLAY;
			break;
		case ACTION_QUIT:
			showMainMenu();
			break;
		}
	}

	public void dialogResult(int dialogId, int selection) {
		MenuItem.showingDialog = false;
		// Selection 0 is the dialog's first choice, the one labelled by strings[8].
		if (dialogId == DIALOG_EXIT && selection == 0) {
			Main.instance.destroyApp(true);
		}
	}

	protected void keyPressed(int keyCode) {
		synchronized (Main.lock) {
			int key = menuKey(keyCode);
			// An open dialog takes every key ahead of both play and the menus.
			if (MenuItem.showingDialog) {
				MenuItem.handleDialogKey(key);
			} else if (state == STATE_PLAY) {
				// pause clears heldKeys first, and soft keys have no bit, so pausing leaves
				// nothing held.
				if (key == KEY_SOFT_LEFT || key == KEY_SOFT_RIGHT) {
					pause();
				}
				heldKeys |= keyBit(key);
				pressedKeys |= keyBit(key);
			} else if (!MenuItem.activeMenu.handleInput(keyCode, key) && key == KEY_SOFT_RIGHT) {
				if (MenuItem.menuHistoryTop > 0) {
					MenuItem.goBack(mainMenu);
				} else if (state == STATE_MENU) {
					menuAction(ACTION_EXIT, 0);
				}
			}
		}
		// The repaint is outside the lock because it only queues a paint.
		repaint();
	}

	protected void keyReleased(int keyCode) {
		heldKeys &= ~keyBit(menuKey(keyCode));
	}

	int menuKey(int keyCode) {
		// Negative codes already are menu codes; unmapped positive codes come back unchanged and
		// so get no key bit.
		if (keyCode < 0) {
			return keyCode;
		}
		switch (getGameAction(keyCode)) {
		case UP:
			return -1;
		case DOWN:
			return -2;
		case LEFT:
			return -3;
		case RIGHT:
			return -4;
		case FIRE:
			return -5;
		}
		return keyCode;
	}

	static int keyBit(int key) {
		// Only codes -1 to -5 have a bit: for example -3, left, is 1 << 3, which is 8; the soft
		// keys and any other code give 0.
		return key < 0 && key > -6 ? 1 << -key : 0;
	}

	// ---- one frame of play ----

	static void step(long elapsed) {
		gameTime += elapsed;
		clock += elapsed;
		++frameCounter;
		signMessage = -1;
		Vector list = actors;
		Actor p = player;
		// Walking passes 16 units per ms of the frame to accelerate, for example 320 for 20 ms,
		// bounded by WALK_SPEED both ways.
		if (p.simulated && p.state != 12) {
			if ((heldKeys & keyBit(-3)) != 0) {
				p.accelerate((int) -elapsed * 16, -WALK_SPEED, WALK_SPEED);
			}
			if ((heldKeys & keyBit(-4)) != 0) {
				p.accelerate((int) elapsed * 16, -WALK_SPEED, WALK_SPEED);
			}
		}
		// Jump needs ground, pound needs air, and select starts a 350 ms strike on the ground or a
		// 200 ms one in the air, unless one is already running.
		if (p.simulated && p.state != 12 && p.state != 13) {
			if ((pressedKeys & keyBit(-1)) != 0 && p.onGround) {
				p.velY = JUMP_SPEED;
				p.onGround = false;
			}
			if ((pressedKeys & keyBit(-2)) != 0 && !p.onGround) {
				p.state = 13;
				p.velY = POUND_SPEED;
				// the glide stops for the pound and comes back on an ordinary landing
				Actor.gliding = false;
			}
			if ((pressedKeys & keyBit(-5)) != 0 && p.state != 5 && p.state != 14) {
				p.state = (byte) (p.onGround ? 5 : 14);
				p.timer = p.onGround ? 350 : 200;
			}
		}
		pressedKeys = 0;
		p.think(elapsed);
		// The airborne strike turns into state 4 once its timer reads 0 after think.
		if (p.state == 14 && p.timer == 0) {
			p.state = 4;
		}
		// Any tick or collision that loads a level replaces actors, which ends this loop and the
		// frame, so no old actor runs against the new map.
		for (int i = 0; i < list.size() && list == actors; i++) {
			Actor a = (Actor) list.elementAt(i);
			a.tick(elapsed);
			a.movePhysics(elapsed);
			a.collideWith(p);
		}
		if (list != actors) {
			return;
		}
		// movePhysics leaves the player below the map to Game
		if (p.y - p.height > mapHeight << 16) {
			p.kill();
			return;
		}
		if (exitReached) {
			// The level is marked cleared, and the player returns to the hub at this level's door.
			finishLevel(currentLevel);
			loadLevel(-1, currentLevel);
			return;
		}
		if (pendingTileTime != 0 && gameTime >= pendingTileTime) {
			flushPendingTile();
		}
		if (hadBagReward) {
			hadBagReward = false;
			powerUp = true;
			// bagRewardEnd is on the wall clock, so its time left is moved onto clock: with now
			// 5000, bagRewardEnd 8000 and clock 1200, powerUpEnd is 4200.
			powerUpEnd = clock + bagRewardEnd - now;
		}
		sparkParticles.update(elapsed);
		debrisParticles.update(elapsed);
		dustParticles.update(elapsed);
		popParticles.update(elapsed);
		comboParticles.update(elapsed);
		shotParticles.update(elapsed);
		// Going from the end keeps each removal from shifting actors not yet checked.
		for (int i = list.size() - 1; i >= 0; i--) {
			if (!((Actor) list.elementAt(i)).alive) {
				list.removeElementAt(i);
			}
		}
		updateCamera();
	}

	static void updateCamera() {
		// Actor units are tiles with 16 fraction bits, so times 16 gives pixels with 16 fraction
		// bits; screenWidth << 15 is half the screen. A centre at tile 10 on a 176-pixel screen
		// gives 160 - 88, a left edge of 72 pixels.
		int x = (player.x + player.width / 2) * 16 - (screenWidth << 15);
		int y = (player.y - player.height / 2) * 16 - (screenHeight << 15);
		cameraX = Math.max(0, Math.min(x, (mapWidth * 16 - screenWidth) << 16));
		cameraY = Math.max(0, Math.min(y, (mapHeight * 16 - screenHeight) << 16));
	}

	public static void addScore(int points) {
		score += points;
	}

	/** A reward is worth more at each reward level. */
	public static void grantReward(int points) {
		// For example, 100 points at reward level 2 adds 300.
		addScore(points * (rewardLevel + 1));
	}

	// ---- the map ----

	/** (n, -1) loads level n; (-1, n) leaves level n for the hub, at that level's door. */
	public static void loadLevel(int level, int from) {
		int origin = currentLevel;
		// Going back to the hub refills lives only if they have run out.
		if (level == -1) {
			level = HUB;
			origin = from;
			if (lives <= 0) {
				lives = LIVES;
			}
		}
		// A checkpoint holds only when the same level is loaded again.
		if (level != currentLevel) {
			checkpointSet = false;
		}
		currentLevel = level;
		// Layout: width, height, theme, song index, glide flag, then width * height tiles, then
		// groups of kind, column, row and two values per actor.
		int[] data = readInts("/level" + level + ".txt");
		mapWidth = data[0];
		mapHeight = data[1];
		levelTheme = data[2];
		SoundCanvas.setPendingSong(SONGS[data[3]]);
		glideEnabled = Actor.gliding = data[4] == 1;
		Actor.flashTimer = glideEnabled ? 200 : 0;
		map = new byte[mapWidth * mapHeight];
		int i = 5;
		for (int t = 0; t < map.length; t++) {
			map[t] = (byte) data[i++];
		}
		actors = new Vector();
		// Loading stops when fewer than five numbers remain, so a partial trailing group is
		// ignored.
		for (; i + 4 < data.length; i += 5) {
			Actor a = newActor(data[i], data[i + 1], data[i + 2], data[i + 3], data[i + 4]);
			if (a.kind == 1) {
				// A level needs a kind 1 actor; without one, player remains the previous level's
				// actor.
				player = a;
			} else {
				actors.addElement(a);
			}
		}
		player.actors = actors;
		health = MAX_HEALTH;
		powerUp = hadBagReward = exitReached = false;
		combo = 0;
		clock = pendingTileTime = lastHitTime = 0;
		signMessage = -1;
		if (checkpointSet) {
			player.x = checkpointX;
			player.y = checkpointY;
			// The checkpoint's tile is turned into replacement 27 again, because the map was just
			// reread.
			replaceTile(checkpointTileX, checkpointTileY, replacementTiles[27]);
		}
		// In the hub, the door whose timer holds the level just left is where the player appears;
		// origin is that level, or the level current at entry when loading by number.
		for (i = 0; level == HUB && i < actors.size(); i++) {
			Actor door = (Actor) actors.elementAt(i);
			if ((door.kind == 14 || door.kind == 15) && door.timer == origin) {
				// the door pushes the player out until it lands
				player.x = door.x + (door.width - player.width) / 2;
				player.y = door.y - door.height;
				player.velY = -400;
				door.grabbed = player;
				door.bounce = 1;
			}
		}
		updateCamera();
	}

	public static void finishLevel(int level) {
		levelsCleared[level + 10] = true;
	}

	/** Creates an actor of a kind standing on the top edge of tile row tileY. */
	static Actor newActor(int kind, int tileX, int tileY, int a, int b) {
		// kinds has five numbers per kind, and the first, the kind itself, is skipped: kind 4
		// reads width, height, mass and simulated flag from entries 21 to 24.
		int k = kind * 5 + 1;
		// Pixel sizes shifted left by 12 become tile units, since 16 pixels make one tile of
		// 65536: a 16-pixel width becomes 65536.
		Actor actor = new Actor((byte) kind, tileX << 16, tileY << 16, kinds[k] << 12,
				kinds[k + 1] << 12, kinds[k + 2], kinds[k + 3] == 1);
		actor.state = actor.facing = (byte) a;
		actor.timer = b;
		// fixed actors rest where they are placed
		actor.onGround = !actor.simulated;
		return actor;
	}

	/** Actor's spawn codes: 6400 a shell, 6656 a rock, 1792 a lift and 2560 a door out. */
	public static Actor spawnActor(int type, int tileX, int tileY, int a, int b) {
		// Any code other than the first three also gives kind 14.
		int kind = type == 6400 ? 20 : type == 6656 ? 21 : type == 1792 ? 4 : 14;
		Actor actor = newActor(kind, tileX, tileY, a, b);
		actors.addElement(actor);
		return actor;
	}

	public static Actor spawnProjectile(byte kind, int x, int y, int velX, int p) {
		// Unlike newActor, the position is given in actor units, not tiles, and p becomes the
		// timer.
		Actor shot = newActor(kind, 0, 0, 0, p);
		shot.x = x;
		shot.y = y;
		shot.velX = velX;
		shot.onGround = false;
		actors.addElement(shot);
		return shot;
	}

	public static int getTile(int x, int y) {
		if (y < 0 || y >= mapHeight) {
			return 0;
		}
		// the edge columns reach on past the map's sides
		return map[y * mapWidth + Math.max(0, Math.min(x, mapWidth - 1))];
	}

	public static int getTileFlags(int x, int y) {
		return tileFlags[getTile(x, y)];
	}

	/** Drops a change to a row above or below the map, where getTile sees no tiles. */
	public static void replaceTile(int x, int y, int tile) {
		if (y >= 0 && y < mapHeight) {
			map[y * mapWidth + x] = (byte) tile;
		}
	}

	/** Sets the one pending tile change, due in 200 ms. */
	public static void triggerTile(int x, int y, int tile) {
		// A second call before the first is due replaces it, so only the latest change is applied.
		pendingTileX = x;
		pendingTileY = y;
		pendingTile = tile;
		pendingTileTime = gameTime + 200;
	}

	public static void flushPendingTile() {
		if (pendingTileTime != 0) {
			pendingTileTime = 0;
			replaceTile(pendingTileX, pendingTileY, pendingTile);
		}
	}

	// ---- drawing ----

	public void paint(Graphics g) {
		synchronized (Main.lock) {
			// Main shows the screen before init builds the menus
			if (MenuItem.activeMenu == null) {
				return;
			}
			// The clip is reset because menus and dialogs may leave a narrower one.
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x203050);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// The world shows behind the pause menu but not behind the main menu.
			if (state != STATE_MENU) {
				drawWorld(g);
			}
			if (state != STATE_PLAY) {
				// The title is drawn bold, then the previous style is restored so menu items keep
				// their font.
				int lastFont = setFontStyle(Font.STYLE_BOLD);
				drawText(g, strings[MenuItem.activeMenu.textId], screenWidth / 2, lineHeight, Graphics.HCENTER | Graphics.TOP);
				setFontStyle(lastFont);
				MenuItem.activeMenu.paint(g);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			if (MenuItem.showingDialog) {
				MenuItem.paintDialog(g);
			}
		}
	}

	static void drawWorld(Graphics g) {
		int left = cameraX >> 16;
		int top = cameraY >> 16;
		g.translate(-left, -top);
		// One extra column and row past the screen edge cover tiles only partly in view; x stops
		// at mapWidth so the clamped edge column is not drawn again.
		for (int y = top >> 4; y <= (top + screenHeight) >> 4; y++) {
			for (int x = left >> 4; x <= (left + screenWidth) >> 4 && x < mapWidth; x++) {
				int tile = getTile(x, y);
				// a struck tile shows its hit by standing 2 pixels higher
				int dy = y * mapWidth + x == lastHitTile && gameTime < lastHitTime ? -2 : 0;
				// tileImage is one row of 16-pixel tiles, cut by tile number.
				g.drawRegion(tileImage, tile * 16, 0, 16, 16, 0, x * 16, y * 16 + dy, Graphics.TOP | Graphics.LEFT);
			}
		}
		for (int i = 0; i < actors.size(); i++) {
			((Actor) actors.elementAt(i)).render(g);
		}
		player.render(g);
		sparkParticles.render(g, 0);
		debrisParticles.render(g, 0);
		dustParticles.render(g, 0);
		popParticles.render(g, 0);
		comboParticles.render(g, 0);
		shotParticles.render(g, 0);
		// The world translation is undone so the sign and the HUD are placed in screen pixels.
		g.translate(left, top);
		if (signMessage >= 0) {
			// Wrapped lines are cached per message, so wrapping runs only when the sign changes.
			if (signLinesFor != signMessage) {
				signLinesFor = signMessage;
				signLines = wrapText(screenWidth - 24, strings[signMessage]);
			}
			int h = signLines.length / 2 * lineHeight + 4;
			// signY in actor units times 16, shifted right 16, gives its pixel row; the panel sits
			// 40 pixels above it, but never higher than two lines down, so the HUD stays clear.
			int y = Math.max(lineHeight * 2, ((signY * 16) >> 16) - top - 40 - h);
			drawPanel(g, 4, y, screenWidth - 8, h);
			drawTextLines(g, strings[signMessage], signLines, 0, 8, y + 2, screenWidth - 16, true);
		}
		// the HUD: lives and coins, the score, then health and the reward level
		drawText(g, strings[13] + lives + "  " + strings[14] + coins, 2, 1, Graphics.LEFT | Graphics.TOP);
		drawText(g, String.valueOf(score), screenWidth - 2, 1, Graphics.RIGHT | Graphics.TOP);
		for (int i = 0; i < MAX_HEALTH + 3; i++) {
			// Six squares: red for each point of health, then gold for reward levels on the last
			// three. Health 2 at reward level 1 gives red, red, grey, gold, grey, grey.
			g.setColor(i < health ? 0xE02020 : i >= MAX_HEALTH && i - MAX_HEALTH < rewardLevel ? 0xFFD000 : 0x404040);
			g.fillRect(2 + i * 8, lineHeight + 2, 6, 6);
		}
	}

	/** Draws value with at least minDigits digits cut from the strip digits; the last argument is not used. */
	public static void drawNumber(Graphics g, int x, int y, Image digits, int value, int minDigits, int anchor, boolean unused) {
		String text = String.valueOf(value);
		// For example, 7 with minDigits 3 becomes "007".
		while (text.length() < minDigits) {
			text = "0" + text;
		}
		// digits holds ten equal glyphs, 0 to 9, side by side.
		int w = digits.getWidth() / 10;
		int h = digits.getHeight();
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= text.length() * w / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= text.length() * w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= h / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= h;
		}
		for (int i = 0; i < text.length(); i++) {
			g.drawRegion(digits, (text.charAt(i) - '0') * w, 0, w, h, 0, x + i * w, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	// ---- text ----

	public static int setFontStyle(int style) {
		// The previous style is returned so callers can restore it.
		int last = font == null ? Font.STYLE_PLAIN : font.getStyle();
		font = Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_SMALL);
		lineHeight = font.getHeight();
		return last;
	}

	public static int stringWidth(String text) {
		return font.stringWidth(text);
	}

	public static int drawText(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(font);
		// Hints are white, disabled text grey, the focused item gold, and other text light blue.
		g.setColor(drawingHints ? 0xFFFFFF : disabledDraw ? 0x808080 : focusedDraw ? 0xFFD859 : 0xC0C8E0);
		g.drawString(text, x, y, anchor);
		return font.stringWidth(text);
	}

	public static void drawString(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.drawString(text, x, y, anchor);
	}

	/** Breaks text at spaces and newlines into lines no wider than width: a start and an end each. */
	public static short[] wrapText(int width, String text) {
		Vector breaks = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = start;
			// Each pass moves end on to the next space or newline; the first word is always taken,
			// even if too wide, so a line holds at least one word.
			while (end < text.length() && text.charAt(end) != '\n') {
				int next = text.indexOf(' ', end + 1);
				int newline = text.indexOf('\n', end + 1);
				if (next < 0 || newline >= 0 && newline < next) {
					next = newline < 0 ? text.length() : newline;
				}
				// Tracing "ab cd" where only "ab" fits: the first word ends at 2, "ab cd" is too
				// wide, so the line is (0, 2); start skips to 3 and the next line is (3, 5).
				if (end > start && font.stringWidth(text.substring(start, next)) > width) {
					break;
				}
				end = next;
			}
			breaks.addElement(new int[] { start, end });
			// end + 1 passes the space or newline at the break, and leading spaces of the next
			// line are skipped.
			start = end + 1;
			while (start < text.length() && text.charAt(start) == ' ') {
				start++;
			}
		}
		// Ends are stored as exclusive substring ends, in shorts, so the text must stay under
		// 32768 characters.
		short[] lines = new short[breaks.size() * 2];
		for (int i = 0; i < breaks.size(); i++) {
			int[] line = (int[]) breaks.elementAt(i);
			lines[i * 2] = (short) line[0];
			lines[i * 2 + 1] = (short) line[1];
		}
		return lines;
	}

	public static void drawTextLines(Graphics g, String text, short[] lines, int firstLine, int x, int y, int w, boolean centered) {
		// firstLine lets a caller begin part-way down the text, and each line is drawn one
		// lineHeight below the last.
		for (int i = firstLine; i < lines.length / 2; i++) {
			String line = text.substring(lines[i * 2], lines[i * 2 + 1]);
			int dy = y + (i - firstLine) * lineHeight + 2;
			if (centered) {
				drawText(g, line, x + w / 2, dy, Graphics.HCENTER | Graphics.TOP);
			} else {
				drawText(g, line, x, dy, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	public static void drawPanel(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x182040);
		g.fillRect(x, y, w, h);
		g.setColor(0xBF690D);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** The top half shades from c1 to c2, the bottom half from c3 to c4. */
	public static void drawGradientBox(Graphics g, int x, int y, int w, int h, int c1, int c2, int c3, int c4) {
		int half = h / 2;
		for (int i = 0; i < h; i++) {
			int from = i < half ? c1 : c3;
			int to = i < half ? c2 : c4;
			int k = i < half ? i : i - half;
			// Dividing by half - 1 makes each half's last row reach its end colour exactly: with h
			// 10, rows 0 to 4 use k 0 to 4 over n 4, so row 4 is c2.
			int n = Math.max(1, i < half ? half - 1 : h - half - 1);
			int color = 0;
			// Each of the three 8-bit channels is blended alone; bits above 24 are dropped.
			for (int shift = 0; shift < 24; shift += 8) {
				int a = from >> shift & 0xFF;
				int b = to >> shift & 0xFF;
				color |= (a + (b - a) * k / n) << shift;
			}
			g.setColor(color);
			g.drawLine(x, y + i, x + w - 1, y + i);
		}
	}

	// ---- resources ----

	static void loadArt() {
		// Each count must match the frames in its strip, since frames divides the strip width by
		// it.
		playerImages = frames("player", 19);
		playerPartImages = frames("parts", 3);
		powerUpImages = frames("powerup", 2);
		steamFrames = frames("steam", 4);
		bubbleFrames = frames("bubble", 8);
		chimneyImages = frames("chimney", 5);
		chimneyImagesAlt = frames("chimneyalt", 4);
		fanFrames = frames("fan", 3);
		bossImages = frames("boss", 5);
		cartImages = frames("cart", 5);
		spinnerImages = frames("spinner", 2);
		chainImages = frames("chain", 4);
		blobImages = frames("blob", 5);
		explosionImages = frames("explosion", 3);
		towerImages = frames("tower", 3);
		signImages = frames("sign", 4);
		// The second sign frame is replaced by the digits strip as one image.
		signImages[1] = frames("digits", 1)[0];
		doorImages = frames("door", 3);
		doorImagesAlt = frames("dooralt", 3);
		ventImages = frames("vent", 4);
		mineImages = frames("mine", 1);
		shotImages = frames("shot", 2);
		fireballImages = frames("fireball", 4);
		pillarImage = frames("pillar", 1)[0];
		pillarCapImage = frames("pillarcap", 1)[0];
		bridgeImage = frames("bridge", 1)[0];
		arrowImage = frames("arrow", 1)[0];
		tileImage = frames("tiles", 1)[0];
		sparkParticles = particles(9, 6, 40, "spark", 9);
		debrisParticles = particles(8, 4, 40, "debris", 6);
		dustParticles = particles(6, 5, 20, "dust", 4);
		popParticles = particles(11, 0, 10, "pop", 5);
		comboParticles = particles(14, 9, 5, null, 0);
		shotParticles = particles(3, 4, 20, null, 0);
	}

	static ParticleSystem particles(int renderType, int motionType, int size, String art, int count) {
		ParticleSystem system = new ParticleSystem(renderType, motionType, 0, size);
		// With no art, the system gets no images.
		if (art != null) {
			system.particleImgs = frames(art, count);
		}
		return system;
	}

	/** Cuts a resource image, a strip of equal frames side by side, into its frames. */
	static Image[] frames(String name, int count) {
		try {
			Image strip = Image.createImage("/" + name + ".png");
			// Any pixels left over past count * w are not used.
			int w = strip.getWidth() / count;
			Image[] frames = new Image[count];
			for (int i = 0; i < count; i++) {
				frames[i] = Image.createImage(strip, i * w, 0, w, strip.getHeight(), 0);
			}
			return frames;
		} catch (Exception e) {
			// Failures, a missing file among them, end in a RuntimeException naming the resource.
			throw new RuntimeException(name + ": " + e);
		}
	}

	static String readText(String name) {
		try {
			InputStream in = Game.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// read returns -1 at the end of the stream, which ends the copy.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(name + ": " + e);
		}
	}

	/**
	 * Lines are split on '\n' only, so a '\r' stays on the line; a final newline adds no empty
	 * line, but two in a row give an empty string.
	 */
	static String[] lines(String text) {
		Vector lines = new Vector();
		for (int start = 0; start < text.length();) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			lines.addElement(text.substring(start, end));
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** The whitespace-separated numbers of a data resource; 0x starts a hexadecimal one. */
	static int[] readInts(String name) {
		String text = readText(name);
		Vector numbers = new Vector();
		for (int i = 0; i < text.length(); i++) {
			// Every character up to the space, controls included, separates numbers: "3 0x1F"
			// gives 3 and 31.
			if (text.charAt(i) > ' ') {
				int start = i;
				while (i < text.length() && text.charAt(i) > ' ') {
					i++;
				}
				String number = text.substring(start, i);
				numbers.addElement(new Integer(number.startsWith("0x") ? Integer.parseInt(number.substring(2), 16)
						: Integer.parseInt(number)));
			}
		}
		int[] result = new int[numbers.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((Integer) numbers.elementAt(i)).intValue();
		}
		return result;
	}
}
