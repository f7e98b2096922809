import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundCanvas extends GameCanvas {

	public static Player player = null;

	public static String currentSong;

	public static int volume = 0;
	
	private static String pendingSong = null;
	public static int targetVolume = 0;
	public static long fadeTime = 0L;

	public static void setPendingSong(String song) {
		// Songs are compared by reference, so only the same String object counts as already
		// playing or pending.
		if (song != currentSong) {
			pendingSong = song;
		}
	}

	public static void playMidi(String song) {
		// A new player is created only for a different song reference; stopPlayer clears
		// currentSong so the same song can load again.
		if (currentSong != song) {
			currentSong = song;
			try {
				if (player != null) {
					if (player.getState() == Player.STARTED) {
						player.stop();
					}
					player.close();
				}
				// The new player loops forever and starts muted; playback waits for startPlayer,
				// and the fade raises the volume.
				player = Manager.createPlayer(
						Main.gameScreen.getClass().getResourceAsStream(song),
						"audio/midi");
				player.prefetch();
				player.setLoopCount(-1);
				setPlayerVolume(player, 0);
			} catch (Throwable e) {

			}
		}
	}

	// fades the current song out and the pending one in, in steps of 10 every 250 ms
	public static void updateFade(long delta) {
		try {
			if(pendingSong != null) {
				// Fade-out only advances while the volume setting is positive, and the song
				// switches once volume reaches 0.
				if(Game.musicVolume[0] > 0) {
					targetVolume = 0;
					
					fadeTime += delta;
					// Steps happen past 250 ms of fadeTime; with delta 100, it goes 100, 200, 300,
					// then steps and keeps 50.
					if(fadeTime > 250) {
						fadeTime -= 250;
						
						volume -= 10;
						if (volume < 0) {
							volume = 0;
						}
						setVolume(volume);
						
						if(volume == 0) {
							playMidi(pendingSong);
							startPlayer();
							pendingSong = null;
							
							// The volume setting becomes the fade-in target for the new song.
							targetVolume = Game.musicVolume[0];
						}
					}
				}
			} else {
				targetVolume = Game.musicVolume[0];
				// With no pending song, volume fades down toward the setting, and the player is
				// stopped when it reaches 0.
				if(targetVolume < volume) {
					fadeTime += delta;
					if(fadeTime > 250) {
						fadeTime -= 250;
						
						volume -= 10;
						if(volume == 0) {
							stopPlayer();
						} else {
							setVolume(volume);
						}
					}
				}
			}
			// Fade-in raises volume by 10 per 250 ms until it reaches targetVolume; from 0 it also
			// starts the player.
			if(targetVolume <= volume) {
				return;
			}
			fadeTime += delta;
			if(fadeTime <= 250) {
				return;
			}
			fadeTime -= 250;
			if(volume != 0) {
				volume += 10;
				setVolume(volume);
				return;
			}
			volume += 10;
			startPlayer();
		} catch (Throwable e) {

		}
	}

	public static void startPlayer() {
		if (player != null) {
			try {
				// Volume is set on both sides of start() so the level still holds if starting
				// changes it.
				setPlayerVolume(player, volume);
				player.start();
				setPlayerVolume(player, volume);
			} catch (Throwable e) {

			}
		}
	}

	public static void stopPlayer() {
		if (player != null) {
			try {
				player.stop();
			} catch (Throwable e) {

			}
			try {
				player.close();
			} catch (Throwable e) {

			}
			// Clearing both lets a later playMidi create a fresh player, even for the previous
			// song.
			player = null;
			currentSong = null;
		}
	}

	public static void setVolume(int volume) {
		// The level is stored even with no player, so the next startPlayer applies it.
		SoundCanvas.volume = volume;
		if (player == null) {
			return;
		}
		try {
			VolumeControl v = (VolumeControl) player
					.getControl("VolumeControl");
			v.setLevel(volume);
		} catch (Throwable e) {

		}
	}

	public SoundCanvas() {
		super(false);
	}

	public static void vibrate(int duration) {
		Main.display.vibrate(duration);
	}

	public final void enterFullScreen() {
		setFullScreenMode(true);
	}

	public static boolean isAvailable() {
		return true;
	}

	public static void drawImageRegion(Graphics g, Image image,
			 int x_dest,
			 int y_dest, int anchor, int transform) {
		g.drawRegion(image, 0, 0, image.getWidth(), image
				.getHeight(), transform, x_dest, y_dest, anchor);
	}

	public static void setPlayerVolume(Player songPlayer, int level) {
		try {
			VolumeControl v = (VolumeControl) songPlayer
					.getControl("VolumeControl");
			v.setLevel(level);
		} catch (Throwable e) {
		}

	}

}
