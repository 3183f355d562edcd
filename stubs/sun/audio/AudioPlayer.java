// Stand-in for sun.audio.AudioPlayer (gone from the JDK): plays each started
// stream (8 kHz mu-law mono) through javax.sound until its end or stop; silent,
// at the same pace, where there is no audio device.
package sun.audio;

import java.io.InputStream;
import java.util.HashMap;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Unlike the JDK class, which is itself a Thread, this stub is a plain object that starts one
 * daemon thread for each stream.
 */
public class AudioPlayer {

	public static final AudioPlayer player = new AudioPlayer();

	private final HashMap playing = new HashMap();

	public synchronized void start(final InputStream in) {
		stop(in);
		Thread t = new Thread() {
			public void run() { play(in); }
		};
		t.setDaemon(true);
		playing.put(in, t);
		t.start();
	}

	public synchronized void stop(InputStream in) {
		Thread t = (Thread)playing.remove(in);
		if (t != null) t.interrupt();
	}

	private void play(InputStream in) {
		AudioFormat ulaw = new AudioFormat(AudioFormat.Encoding.ULAW, 8000f, 8, 1, 1, 8000f, false);
		AudioInputStream pcm = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, new AudioInputStream(in, ulaw, AudioSystem.NOT_SPECIFIED));
		SourceDataLine line;
		try {
			line = AudioSystem.getSourceDataLine(pcm.getFormat());
			line.open(pcm.getFormat());
			line.start();
		} catch (Exception e) {
			line = null;
		}
		byte[] b = new byte[1600];
		try {
			for (int n; !Thread.interrupted() && (n = pcm.read(b)) > 0; ) {
				if (line != null) line.write(b, 0, n);
				else Thread.sleep(n / 16);
			}
		} catch (Exception e) {
		}
		if (line != null) line.close();
		synchronized (this) {
			if (playing.get(in) == Thread.currentThread()) playing.remove(in);
		}
	}
}
