// Stand-in for a DirectX music segment: a sound file played like a DxSound.
package neat.system.wrapper.directx;

import javax.sound.sampled.AudioInputStream;

public class DxMusic extends DxSound {

	DxMusic(AudioInputStream in) { super(in); }

	public boolean isPlaying() {
		return started >= 0 && (looping || System.nanoTime() - started < length);
	}
}
