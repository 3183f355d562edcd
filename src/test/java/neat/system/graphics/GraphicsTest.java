/*
 * Renders one small scene and plays sounds through the graphics layer on two back ends, an AWT
 * device and the DirectX host, and checks the resulting pixels and playback state. A class-level
 * setup writes a temporary archive holding a 4×4 image, an AU clip and a WAV clip, plus a WAV file
 * outside it. Each Session pairs a fresh runner with a GraphicsContext, a RendererCore and an
 * AppletSurface that has loaded that archive. awt() and dx() differ only in the target they give
 * the context and core, so drawScene and assertScene serve both.
 */
package neat.system.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

import neat.cache.ShadowBinding;
import neat.pool.PooledString;
import neat.system.ManagedObject;
import neat.system.TaskRunner;
import neat.system.applet.DisplayHost;
import neat.system.applet.AppletSurface;
import neat.system.graphics.renderer.Buffer;
import neat.system.graphics.renderer.Canvas;
import neat.system.graphics.renderer.Effect;
import neat.system.graphics.renderer.RenderState;
import neat.system.graphics.renderer.RendererCore;
import neat.system.graphics.renderer.Surface;
import neat.system.wrapper.awt.DeviceHandle;
import neat.system.wrapper.directx.DirectXService;

public class GraphicsTest {
	/**
	 * Opaque ARGB; a TYPE_INT_RGB image returns alpha 0xFF from getRGB, so these compare equal to
	 * what the tests read back.
	 */
	static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00;
	static File dir;

	/**
	 * 8000 Hz, 8-bit mono samples take one byte per frame, so wav(800) is 800 silent bytes lasting
	 * 0.1 s, and wav(400) lasts 0.05 s.
	 */
	static byte[] wav(int frames) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AudioFormat f = new AudioFormat(8000f, 8, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[frames]), f, frames), AudioFileFormat.Type.WAVE, out);
		return out.toByteArray();
	}

	@BeforeClass
	public static void archive() throws Exception {
		// The temporary file's name is reused for a directory: the file is deleted and a directory
		// created in its place.
		dir = File.createTempFile("gfx", "");
		dir.delete();
		dir.mkdir();
		BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		// Columns 0 and 1 are red and columns 2 and 3 blue, so the image's right half is solid
		// blue.
		for (int y = 0; y < 4; y++) for (int x = 0; x < 4; x++) img.setRGB(x, y, x < 2 ? RED : BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		// A 24-byte header that starts with ".snd" and a data offset of 24, then 16000 zero bytes;
		// the software sound test counts the stream down from 16000.
		byte[] au = new byte[24 + 16000];
		System.arraycopy(new byte[] { '.', 's', 'n', 'd', 0, 0, 0, 24 }, 0, au, 0, 8);
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "a.zip")));
		String[] names = { "img.png", "fx.au", "fx.wav" };
		byte[][] data = { png.toByteArray(), au, wav(800) };
		for (int i = 0; i < 3; i++) {
			zip.putNextEntry(new ZipEntry(names[i]));
			zip.write(data[i]);
		}
		zip.close();
		FileOutputStream music = new FileOutputStream(new File(dir, "m.wav"));
		music.write(wav(400));
		music.close();
	}

	/**
	 * Field initializers run before the constructor body, so root, ctx and core exist before
	 * assets is created and loads the archive by its absolute path.
	 */
	static class Session {
		final ManagedObject root = TaskRunner.obtain(null);
		final AppletSurface assets;
		final GraphicsContext ctx = GraphicsContext.obtain(root);
		final RendererCore core = RendererCore.attach(root, ctx);

		Session(DisplayHost host) {
			assets = AppletSurface.create(root, host);
			assets.loadDocument(text(new File(dir, "a.zip").getPath()), true);
		}
	}

	static Session awt() {
		Frame f = new Frame();
		Component c = new java.awt.Canvas();
		// Packing gives the 40×30 canvas its size and makes the frame displayable before
		// DeviceHandle wraps the canvas.
		c.setPreferredSize(new Dimension(40, 30));
		f.add(c);
		f.pack();
		DeviceHandle handle = DeviceHandle.create(c, null, 40, 30);
		Session s = new Session(handle);
		s.ctx.setWindowTarget(handle);
		return s;
	}

	static Session dx(DirectXService dx) {
		Session s = new Session(dx);
		// On this path the core draws into a 40×30 Renderable rather than a window component.
		Renderable engine = (Renderable)Renderable.newShadow();
		engine.width = 40;
		engine.height = 30;
		s.core.setTarget(engine);
		s.ctx.setDirectXTarget(dx);
		return s;
	}

	static PooledString text(String s) {
		return PooledString.fromString(s);
	}

	static ShadowBinding record(String type, String file, boolean looping) {
		ShadowBinding b = (ShadowBinding)ShadowBinding.newShadow();
		b.key = text("r");
		// The second text describes entry r: the renderer class under its package, the file name
		// in quotes and the looping flag.
		b.bind(text(type + file), text("[r=[class=neat.system.graphics.renderer." + type + "][fileName=\"" + file + "\"][looping=" + looping + "]]"));
		return b;
	}

	// the image's right half at (1, 1); a green texture over it on a nearer layer;
	// a canvas showing its second frame (the right half) at (20, 10)
	static void drawScene(RendererCore core) {
		Surface image = core.loadSurface(text("img.png"), 0);
		Buffer left = core.createBuffer(), right = core.createBuffer();
		left.attach(image);
		left.setRect(0, 0, 2, 4);
		right.attach(image);
		right.setRect(2, 0, 2, 4);
		right.setPosition(1, 1);
		right.setVisible(true);
		Surface texture = core.createSurface(8, 6);
		// createSurface can return either type; both get the same green fill over the whole 8×6
		// texture.
		if (texture instanceof GraphicsSurface) ((GraphicsSurface)texture).fillRect(0, 0, 8, 6, GREEN);
		else ((SurfaceCanvas)texture).fillRect(0, 0, 8, 6, GREEN);
		Canvas cover = core.createCanvas(), frames = core.createCanvas();
		cover.attach(texture);
		cover.setBounds(2, 2, 8, 6);
		// The cover spans x 2–9 and y 2–7; on layer -1 it wins where it overlaps the blue half at
		// x 2, rows 2–4.
		cover.setLayer(-1);
		cover.setVisible(true);
		frames.addChild(left);
		frames.addChild(right);
		// Frame 1 selects the second child, right, so only blue shows from this canvas.
		frames.setFrame(1);
		frames.setPosition(20, 10);
		frames.setVisible(true);
		core.present();
	}

	static void assertScene(BufferedImage img) {
		// (1, 1) and (1, 4) are the blue half's top and bottom pixels left of the cover; (2, 2)
		// and (9, 7) are the cover's corners; the last two checks place the canvas's second frame,
		// which must cover (21, 13) but not (22, 10).
		assertEquals(BLUE, img.getRGB(1, 1));
		assertEquals(BLUE, img.getRGB(1, 4));
		assertEquals(GREEN, img.getRGB(2, 2));
		assertEquals(GREEN, img.getRGB(9, 7));
		assertEquals(BLUE, img.getRGB(21, 13));
		assertFalse(img.getRGB(22, 10) == BLUE);
	}

	@Test
	public void drawsThroughAwtDeviceAndBlitsTheDirtyRegion() {
		Session s = awt();
		drawScene(s.core);
		// getImage is the context's own drawing; paint then copies it into a 40×30 window image,
		// which must show the same scene.
		assertScene((BufferedImage)s.ctx.getImage());
		BufferedImage window = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		s.ctx.paint(window.getGraphics(), false);
		assertScene(window);
	}

	@Test
	public void drawsThroughDirectXAndSwitchesAgain() {
		DirectXService dx = DirectXService.newDirectXService(1L);
		Session s = dx(dx);
		// Setting the same DirectX target again before drawing must leave the scene intact.
		s.ctx.setDirectXTarget(dx);
		drawScene(s.core);
		BufferedImage window = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		dx.getComponent().paint(window.getGraphics());
		assertScene(window);
		// (30, 25) lies outside every drawn item, so it must stay opaque black.
		assertEquals(0xFF000000, window.getRGB(30, 25));
	}

	@Test
	public void softwareSoundFromArchivePlaysAndStops() throws Exception {
		Session s = awt();
		RenderState fx = s.ctx.createSound();
		fx.load(s.assets, record("SoundRenderable", "fx.au", false));
		fx.play();
		Thread.sleep(300);
		ByteArrayInputStream stream = (ByteArrayInputStream)((ByteStreamSource)((PlayRequest)fx).getSource()).openStream(false);
		// Waits up to 50 × 50 ms for playback to consume bytes from the stream returned by
		// openStream(false), which the test takes to be the stream the player reads.
		for (int i = 0; i < 50 && stream.available() == 16000; i++) Thread.sleep(50);
		assertTrue(stream.available() < 16000);
		fx.stop();
		// After stop and a 400 ms pause, the remaining count must hold for another 300 ms and
		// still be above 0, so playback halted before all 16000 bytes were read.
		Thread.sleep(400);
		int left = stream.available();
		Thread.sleep(300);
		assertEquals(left, stream.available());
		assertTrue(left > 0);
	}

	@Test
	public void directXSoundAndLoopingMusicPlayAndStop() throws Exception {
		Session s = dx(DirectXService.newDirectXService(1L));
		RenderState fx = s.ctx.createSound();
		fx.load(s.assets, record("SoundRenderable", "fx.wav", true));
		assertEquals("fx.wav", ((SoundPlayer)fx).getSource().toString());
		fx.play();
		fx.stop();
		String name = new File(dir, "m.wav").getPath();
		Effect music = s.ctx.createMusic();
		// Music is loaded by absolute path from outside the archive, and its source keeps that
		// path.
		music.load(s.assets, record("MusicRenderable", name, true));
		assertEquals(name, ((MusicPlayer)music).getSource().toString());
		music.play();
		// m.wav lasts 50 ms, so still playing after 150 ms shows it kept going past its own
		// length, as the looping flag asks.
		Thread.sleep(150);
		assertTrue(music.isPlaying());
		music.stop();
		assertFalse(music.isPlaying());
	}

	@Test
	public void audioDriverGoesBackToItsPool() throws Exception {
		SunAudioDriver driver = SunAudioDriver.obtain();
		driver.delete();
		// Deleting is expected to return the driver to its pool after a delay; 600 ms later,
		// obtain must hand back the same instance.
		Thread.sleep(600);
		assertTrue(SunAudioDriver.obtain() == driver);
	}

	@Test
	public void canvasBlendsTranslucentFillAndLetsGoWhenDeleted() {
		Session s = awt();
		AwtCanvas c = AwtCanvas.obtain(s.assets, 4, 4);
		c.fillRect(0, 0, 4, 4, RED);
		// Half-alpha blue over opaque red: the pixel must keep some red and gain some blue, so the
		// fill blended rather than replaced.
		c.fillRect(0, 0, 4, 4, 0x800000FF);
		int rgb = ((BufferedImage)c.acquire()).getRGB(1, 1);
		assertTrue(Integer.toHexString(rgb), (rgb & 0xFF0000) != 0 && (rgb & 0xFF) != 0);
		c.delete();
		assertNull(c.acquire());
	}
}
