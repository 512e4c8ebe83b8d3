package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Plays one clip at a time through MMAPI, with a splash widget shown over it while it plays.
 * pauseApp and startApp stop and restart the player and hide and show the splash.
 */
public final class VideoPlayer {
	public static Player player;
	public static Widget splashScreen;

	/**
	 * A "local:" locator plays a resource of the jar, typed by its extension; any other locator is
	 * handed to Manager.createPlayer. The previous clip is closed first.
	 */
	public static void play(String locator, Widget splash) throws IOException, MediaException {
		stop();
		if (locator.startsWith("local:")) {
			String path = locator.substring(6);
			InputStream in = VideoPlayer.class.getResourceAsStream(path);
			if (in == null) {
				throw new IOException("no resource " + path);
			}
			player = Manager.createPlayer(in, contentType(path));
		} else {
			player = Manager.createPlayer(locator);
		}
		if (player == null) {
			throw new MediaException("no player for " + locator);
		}
		player.realize();
		player.prefetch();
		splashScreen = splash;
		if (splashScreen != null) {
			splashScreen.setVisible(true);
		}
		player.start();
	}

	public static void stop() {
		if (player != null) {
			player.close();
			player = null;
		}
		if (splashScreen != null) {
			splashScreen.setVisible(false);
			splashScreen = null;
		}
	}

	private static String contentType(String path) {
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		if ("wav".equals(ext)) {
			return "audio/x-wav";
		} else if ("mid".equals(ext) || "midi".equals(ext)) {
			return "audio/midi";
		} else if ("mp3".equals(ext)) {
			return "audio/mpeg";
		} else if ("3gp".equals(ext)) {
			return "video/3gpp";
		}
		return "video/mpeg";
	}
}
