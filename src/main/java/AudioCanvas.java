/*
 * Plays numbered AMR resources through one MMAPI Player at a time. It tracks the current id in
 * soundId, which is -1 when stopped, and attaches the same end listener to each player. pauseSound
 * and replayLoop remember a looping sound so it can be restarted later.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

abstract class AudioCanvas extends Canvas implements Component {

	Player player;
	MediaEndListener listener;
	boolean prepared, looping;
	int soundId, loopSoundId = -1;

	AudioCanvas() {
		setFullScreenMode(true);
		soundId = -1;
		listener = new MediaEndListener(this);
	}

	final void playSound(int id, boolean loop) {
		// Stopping first keeps only one player open, and a loop count of -1 repeats without end.
		stopSound();

		if (id == -1)
			return;

		try {
			player = Manager.createPlayer(
					GameScreen.openResource(this.getClass(), "/" + Integer.toString(id)
							+ ".amr"), "audio/amr");
			player.setLoopCount(loop ? -1 : 1);
			player.start();
			soundId = id;
			looping = loop;

			player.addPlayerListener(listener);

			// Only sound 144 is remembered for replay here, and any other id clears the memory.
			if (id == 144)
				loopSoundId = id;
			else
				loopSoundId = -1;
		} catch (Exception e) {
		}
	}

	/**
	 * Creates the player without starting it, and resumeSound starts it later.
	 */
	final void prepareSound(int id) {
		stopSound();

		try {
			player = Manager.createPlayer(
					GameScreen.openResource(this.getClass(), "/" + Integer.toString(id)
							+ ".amr"), "audio/amr");
			player.setLoopCount(1);
			soundId = id;
			player.addPlayerListener(listener);
		} catch (Exception e) {
		}
	}

	final void resumeSound() {
		try {
			player.start();
			player.addPlayerListener(listener);
		} catch (Exception e) {
		}
	}

	final void playIfIdle(int id) {
		if (soundId == -1) {
			stopSound();

			try {
				player = Manager.createPlayer(
						GameScreen.openResource(this.getClass(), "/" + Integer.toString(id)
								+ ".amr"), "audio/amr");
				player.setLoopCount(1);
				player.start();
				soundId = id;
				player.addPlayerListener(listener);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * If no player exists, the exception ends the method before soundId and looping are reset.
	 */
	final void stopSound() {
		try {
			vibrate(0);
			player.stop();
			player.removePlayerListener(listener);
			player.close();
			player = null;
			soundId = -1;
			looping = false;
			Thread.sleep(20);
		} catch (Exception e) {
		}
	}

	final void pauseSound() {
		if (loopSoundId == -1) {
			loopSoundId = looping ? soundId : -1; // remember a looping sound so it can be replayed
			stopSound();

			return;
		}

		// Reached when sound 144 is remembered: the player is closed, but soundId stays set.
		try {
			player.stop();
			player.close();
			player = null;
			looping = false;
		} catch (Exception e) {
		}
	}

	final void replayLoop() {
		if (MySims.game.profile.sound <= 0 || loopSoundId == -1)
			return;

		// Sound 144 is replayed once and any other remembered sound loops. Nothing plays when the
		// profile sound level is 0 or less.
		boolean loop = (loopSoundId != 144);
		playSound(loopSoundId, loop);
	}

	static void vibrate(int ms) {
		MySims.display.vibrate(ms);
	}
}
