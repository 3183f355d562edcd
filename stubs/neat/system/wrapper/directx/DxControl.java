// Stand-in for the DirectX device: surfaces and sprites kept as images, drawn
// into a display image shown in the service's window; sounds and music through
// javax.sound; the host's key/value store in the user's preferences.
package neat.system.wrapper.directx;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import javax.sound.sampled.AudioSystem;
import javax.swing.JOptionPane;

import neat.pool.PooledString;

public class DxControl {

	private final DirectXService service;
	private final DisplayMode[] modes = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayModes();
	private final DxSet current = new DxSet(modes);
	private BufferedImage display = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
	// the last frame presented with showDisplay: the window draws only that
	private BufferedImage presented = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
	private final Rectangle shown = new Rectangle();

	DxControl(DirectXService service) { this.service = service; }

	// the display grows to what is drawn on it, and the window with it
	private void grow(int w, int h) {
		if (w <= display.getWidth() && h <= display.getHeight()) return;
		BufferedImage d = new BufferedImage(Math.max(w, display.getWidth()), Math.max(h, display.getHeight()), BufferedImage.TYPE_INT_RGB);
		d.getGraphics().drawImage(display, 0, 0, null);
		display = d;
		service.resize(new Dimension(d.getWidth(), d.getHeight()));
	}

	void draw(DxSprite s) {
		BufferedImage src = s.surface.image;
		int sw = src.getWidth(), sh = src.getHeight();
		if (s.key >= 0) {
			BufferedImage k = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
			for (int y = 0; y < sh; y++) for (int x = 0; x < sw; x++) {
				int p = src.getRGB(x, y);
				k.setRGB(x, y, (p & 0xFFFFFF) == s.key ? 0 : p);
			}
			src = k;
		}
		grow(s.x + s.w, s.y + s.h);
		Graphics2D g = display.createGraphics();
		g.setComposite(s.mode < 0 ? AlphaComposite.Src : AlphaComposite.getInstance(AlphaComposite.SRC_OVER, s.level / 255f));
		g.drawImage(src, s.x, s.y, s.x + s.w, s.y + s.h, Math.round(s.u0 * sw), Math.round(s.v0 * sh), Math.round(s.u1 * sw), Math.round(s.v1 * sh), null);
		g.dispose();
	}

	// the window shows the display inside the transparent rect, black elsewhere
	void paintDisplay(Graphics g, Component c) {
		java.awt.geom.Area outside = new java.awt.geom.Area(new Rectangle(c.getWidth(), c.getHeight()));
		outside.subtract(new java.awt.geom.Area(shown));
		g.setColor(java.awt.Color.black);
		((Graphics2D) g).fill(outside);
		g.setClip(shown);
		synchronized (this) { g.drawImage(presented, 0, 0, null); }
	}

	public DxSurface getSurface(int w, int h) {
		return new DxSurface(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB));
	}

	public DxSurface getSurface(int w, int h, int[] argb) {
		DxSurface s = getSurface(w, h);
		s.image.setRGB(0, 0, w, h, argb, 0, w);
		return s;
	}

	public void deleteSurface(DxSurface s) { s.image.flush(); }

	public DxSprite getSprite() { return new DxSprite(); }

	public void deleteSprite(DxSprite s) { s.surface = null; }

	public DxSound getSound(byte[] data, int size) {
		try {
			return new DxSound(AudioSystem.getAudioInputStream(new ByteArrayInputStream(data, 0, size)));
		} catch (Exception e) {
			return null;
		}
	}

	public void deleteSound(DxSound s) { s.close(); }

	// a music file beside the program, or on the class path
	public DxMusic getMusic(PooledString name) {
		try {
			File f = new File(name.toString());
			InputStream in = f.exists() ? new ByteArrayInputStream(Files.readAllBytes(f.toPath())) : getClass().getClassLoader().getResourceAsStream(name.toString());
			return in == null ? null : new DxMusic(AudioSystem.getAudioInputStream(new java.io.BufferedInputStream(in)));
		} catch (Exception e) {
			return null;
		}
	}

	public void deleteMusic(DxMusic m) { m.close(); }

	// surfaces are kept in memory and never lost
	public boolean getGraphicsLost() { return false; }

	public void beginPainting() {}

	public void endPainting() {}

	public void showDisplay() {
		synchronized (this) {
			if (presented.getWidth() != display.getWidth() || presented.getHeight() != display.getHeight())
				presented = new BufferedImage(display.getWidth(), display.getHeight(), BufferedImage.TYPE_INT_RGB);
			display.copyData(presented.getRaster());
		}
		service.repaint();
	}

	public void clearDisplay() {
		Graphics g = display.getGraphics();
		g.setColor(java.awt.Color.black);
		g.fillRect(0, 0, display.getWidth(), display.getHeight());
		g.dispose();
		showDisplay();
	}

	// the area of the display shown this frame; a negative size shows none
	public void setTransparentRect(int x, int y, int w, int h) {
		shown.setBounds(x, y, Math.max(w, 0), Math.max(h, 0));
	}

	public DxSet createSet() { return new DxSet(modes); }

	public DxSet getSet() {
		DxSet s = createSet();
		current.copyTo(s);
		return s;
	}

	public void getSet(DxSet s) { current.copyTo(s); }

	// windowed DirectDraw with sound and music, in the screen's present mode
	public void getOptimalSet(DxSet s) {
		DisplayMode now = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode();
		s.isDirectDraw = s.isWindowed = s.isDirectSound = s.isDirectMusic = true;
		s.mode = 0;
		for (int i = 0; i < modes.length; i++) if (modes[i].equals(now)) s.mode = i;
	}

	// a full screen set shows the display in a window of its mode's size
	public boolean update(DxSet s) {
		if (!s.isWindowed) {
			DxModeDesc d = new DxModeDesc();
			if (!s.getModeDesc(s.mode, d)) return false;
			grow(d.width, d.height);
		}
		s.copyTo(current);
		current.isDirectDraw = true;
		return true;
	}

	public void deleteSet(DxSet s) {}

	public void exit(PooledString reason) {
		if (reason != null) JOptionPane.showMessageDialog(service.getComponent(), reason.toString());
		service.close();
	}

	public void openDocument(PooledString document) {
		System.out.println("openDocument " + document);
		try {
			Desktop.getDesktop().browse(new URI(document.toString()));
		} catch (Exception e) {
			System.out.println("openDocument failed: " + e);
		}
	}

	private static Preferences box() { return Preferences.userRoot().node("neat/system/dx"); }

	public PooledString getBox(PooledString key) {
		String v = box().get(key.toString(), null);
		return v == null ? null : PooledString.fromString(v);
	}

	public void setBox(PooledString key, PooledString value) {
		box().put(key.toString(), value.toString());
	}
}
