package tools;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One MIDI track from a bundled resource, played through an MMAPI player.
 */
public final class MidiPlayer {
	private Player player = null;

	/**
	 * loopCount -1 loops for ever; mediaTime is the start position in microseconds.
	 */
	public MidiPlayer(String resource, int mediaTime, int loopCount) {
		try {
			player = Manager.createPlayer(new Object().getClass().getResourceAsStream(resource), "audio/midi");
			player.realize();
			player.prefetch();
			player.setLoopCount(loopCount);
			player.setMediaTime(mediaTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void play() {
		try {
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void stop() {
		try {
			player.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void close() {
		player.close();
	}
}
