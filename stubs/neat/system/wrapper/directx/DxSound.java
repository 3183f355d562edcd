// Stand-in for a DirectX sound buffer, played through javax.sound; silent
// (but timed alike) where there is no audio device.
package neat.system.wrapper.directx;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

public class DxSound {

	private Clip clip;
	final long length;
	boolean looping;
	long started = -1;

	DxSound(AudioInputStream in) {
		length = (long)(in.getFrameLength() * 1e9 / in.getFormat().getFrameRate());
		try {
			clip = AudioSystem.getClip();
			clip.open(in);
		} catch (Exception e) {
			clip = null;
		}
	}

	public void setLooping(boolean looping) { this.looping = looping; }

	public void play() {
		started = System.nanoTime();
		if (clip == null) return;
		clip.setFramePosition(0);
		clip.loop(looping ? Clip.LOOP_CONTINUOUSLY : 0);
	}

	public void stop() {
		started = -1;
		if (clip != null) clip.stop();
	}

	void close() {
		stop();
		if (clip != null) clip.close();
	}
}
