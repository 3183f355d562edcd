// Stands in for the browser's applet viewer: a window with the applet in it, its
// AppletStub and AppletContext (code base, document base, parameters, showDocument),
// calling init and start on opening and stop and destroy on closing, as a browser does.
// Usage: java AppletViewer [applet class] [width height] [name=value ...]

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class AppletViewer extends Frame implements AppletStub, AppletContext {
    private final Applet applet;
    private final URL base;
    private final Map parameters;
    private final Map streams = new HashMap();

    public AppletViewer(Applet applet, URL base, Map parameters) {
        this.applet = applet;
        this.base = base;
        this.parameters = parameters;
        applet.setStub(this);
        add(applet);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
    }

    public static void main(String[] args) throws Exception {
        int i = 0;
        String name = args.length > i && args[i].indexOf('=') < 0 && !Character.isDigit(args[i].charAt(0)) ? args[i++] : "app.ui.FormScene";
        int width = 640, height = 480;
        if (args.length > i + 1 && Character.isDigit(args[i].charAt(0))) {
            width = Integer.parseInt(args[i++]);
            height = Integer.parseInt(args[i++]);
        }
        URL base = new File(".").getCanonicalFile().toURI().toURL();
        URL classes = AppletViewer.class.getProtectionDomain().getCodeSource().getLocation();
        if (classes != null && classes.getPath().endsWith("/")) {
            base = classes;
        }
        Map parameters = new HashMap();
        for (; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            parameters.put(args[i].substring(0, eq).toLowerCase(), args[i].substring(eq + 1));
        }
        new AppletViewer((Applet) Class.forName(name).getDeclaredConstructor().newInstance(), base, parameters).open(width, height);
    }

    public void open(int width, int height) {
        setTitle(applet.getClass().getName());
        appletResize(width, height);
        setVisible(true);
        applet.init();
        applet.start();
    }

    public void close() {
        applet.stop();
        applet.destroy();
        dispose();
        System.exit(0);
    }

    /**
     * Active whenever the window is visible, which here starts before init and start, whereas an
     * AppletStub in a browser is active only from just before start until just before stop.
     */
    public boolean isActive() {
        return isVisible();
    }

    /**
     * Same URL as getCodeBase; a browser gives the address of the page holding the applet here,
     * which can differ from the code base.
     */
    public URL getDocumentBase() {
        return base;
    }

    public URL getCodeBase() {
        return base;
    }

    public String getParameter(String name) {
        return (String) parameters.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        applet.setPreferredSize(new Dimension(width, height));
        pack();
    }

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        return name.equals(applet.getName()) ? applet : null;
    }

    public Enumeration getApplets() {
        Vector all = new Vector();
        all.add(applet);
        return all.elements();
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    /**
     * The target is only printed: the address always opens in the desktop browser, not in a named
     * frame as in a browser.
     */
    public void showDocument(URL url, String target) {
        System.out.println("showDocument " + url + " " + target);
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(url.toURI());
            }
        } catch (Exception e) {
            System.out.println("showDocument failed: " + e);
        }
    }

    public void showStatus(String status) {
        System.out.println(status);
    }

    public void setStream(String key, InputStream stream) {
        streams.put(key, stream);
    }

    public InputStream getStream(String key) {
        return (InputStream) streams.get(key);
    }

    public Iterator getStreamKeys() {
        return streams.keySet().iterator();
    }
}
