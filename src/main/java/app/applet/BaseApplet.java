/*
 * Runs a game either as a browser applet or inside a native window, chosen by whether the native
 * handle is zero. start() passes zero and runLoop passes a native target; both go through
 * initialize, which creates the profiler and a drawing surface and then starts a TaskRunner bound
 * to this object. The runner's callbacks drive the rest: onBind builds the scene and renderer, and
 * canYield runs one frame step that paints through AWT or pumps DirectX events. A shared lock
 * guards the suspended and stop-requested flags, which stop(), onStop and the window closer use to
 * pause frames and wait for shutdown.
 */
package app.applet;

import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.IOException;
import java.net.URL;

import loader.LoaderApplet;

import app.net.BaseScene;
import neat.cache.BoundMember;
import neat.cache.ReflectiveBinder;
import neat.pool.PooledString;
import neat.pool.TextBuilder;
import neat.pool.TextFactory;
import neat.system.graphics.Renderable;
import neat.system.graphics.GraphicsContext;
import neat.system.graphics.renderer.RendererCore;
import neat.system.TaskRunner;
import neat.system.TaskHandler;
import neat.system.RethrowableException;
import neat.system.applet.AppletHost;
import neat.system.applet.DisplayHost;
import neat.system.applet.AppletSurface;
import neat.system.log.LogWriter;
import neat.system.wrapper.directx.DirectXService;
import neat.system.wrapper.awt.DeviceHandle;

public abstract class BaseApplet extends LoaderApplet implements TaskHandler, AppletLifecycle, AppletHost {

    /**
     * Zero means browser mode. A nonzero value selects the DirectX surface, hides applet
     * parameters, makes getConfig return null and exits the process once a stop completes.
     */
    private long nativeHandle = 0;
    /**
     * Guards stopRequested and suspended. WindowCloser reaches it through getLock.
     */
    private Object lock = new Object();
    private boolean stopRequested;
    private int instanceId = 0;
    /**
     * While true, processFrame draws nothing and asks the runner to exit.
     */
    private boolean suspended;
    private static int instanceCount = 0;
    private DisplayHost surface = null;
    private GraphicsContext renderer = null;
    private FrameProfiler logger = null;
    /**
     * Selects a full paint over an incremental update on the next frame. paintFrame sets it back
     * to true, so an AWT paint() also forces the next frame to repaint fully.
     */
    private boolean firstPaint = true;
    /**
     * Twenty overlay rows owned by this object; a row replaced through setDebugLine has its old
     * text deleted.
     */
    private PooledString[] debugLines = new PooledString[20];
    private boolean debugDirty = false;
    private static Class cachedClass;
    public static LogWriter errorLog;

    /**
     * Reports whether any debug line changed since the last call and clears the flag. Only the
     * true case writes the field.
     */
    private boolean consumeDebugDirty() {
        boolean was = this.debugDirty;
        if (!was) return false;
        this.debugDirty = false;
        return true;
    }

    /**
     * Each slot has a fixed row height, so empty slots leave gaps and slot i always sits at i
     * times the row height. With ascent 12 and descent 3, rows are 15 pixels high, slot 2 starts
     * at y 30 and its baseline is at 45.
     */
    private void drawDebugOverlay(Graphics gfx) {
        if (gfx == null) {
            return;
        }

        Font savedFont = gfx.getFont();
        FontMetrics metrics = gfx.getFontMetrics();
        if (metrics == null || savedFont == null) {
            return;
        }

        int y = 0;
        int rowHeight = metrics.getMaxAscent() + metrics.getMaxDescent();

        for (int i = 0; i < this.debugLines.length; i++) {
            PooledString line = this.debugLines[i];
            if (line != null) {
                String text = line.toString();
                int textWidth = metrics.stringWidth(text);

                gfx.setColor(Color.black);
                // The box starts at x 10 and is 4 wider than the text drawn at x 12, leaving 2
                // pixels of padding on each side.
                gfx.fillRect(10, y, textWidth + 4, rowHeight);

                gfx.setColor(Color.cyan);
                gfx.drawString(text, 12, y + metrics.getMaxAscent());
            }
            y += rowHeight;
        }
    }

    public static void noOp() {
        // intentionally empty
    }

    /**
     * Indexes outside 0 to 19 are ignored. The array takes over text and deletes the previous
     * entry, and a null argument clears the row.
     */
    public final void setDebugLine(int lineIndex, PooledString text) {
        if (lineIndex >= 0 && lineIndex < this.debugLines.length) {
            PooledString old = this.debugLines[lineIndex];
            this.debugLines[lineIndex] = text;
            if (old != null) {
                old.delete();
            }
            this.debugDirty = true;
        }
    }

    protected abstract PooledString createConfigName(boolean nativeMode);

    protected abstract GameScene createGameScene(TaskRunner taskRunner);

    protected abstract FrameProfiler createLogger();

    /**
     * Native entry point. It initializes only when checkMode() is true, then parks the calling
     * thread in long sleeps while the TaskRunner does the work.
     */
    public final void runLoop(long nativeTarget) {
        this.instanceId = instanceCount++;
        if (checkMode()) {
            initialize(nativeTarget);
            while (true) {
                try {
                    Thread.sleep(10000000L);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public static final void exitApplication() {
        System.exit(0);
    }

    private void initialize(long handle) {
        // Clears any stop left over from an earlier run before the new surface and runner start.
        synchronized (this.lock) {
            this.stopRequested = false;
        }
        this.nativeHandle = handle;
        // The profiler must exist before createSurface, which logs through it in verbose mode.
        this.logger = createLogger();
        if (Config.debugEnabled) {
            this.logger.setDocumentBase(getDocumentBase());
            this.logger.setVerbose(Config.verboseEnabled);
            String logParam = getParameter(decodeString(""));
            // A missing parameter and one matching the decoded value both become an empty string.
            if (logParam == null) {
                logParam = "";
            } else if (logParam.equals(decodeString(""))) {
                logParam = "";
            }
            this.logger.setParameter(logParam);
        }
        createSurface();
    }

    /**
     * Suspends frames first so nothing draws while waiting, then polls every 100 ms until onStop
     * or the window closer sets stopRequested.
     */
    private void awaitStop() {
        suspend();
        while (true) {
            synchronized (this.lock) {
                if (this.stopRequested) {
                    break;
                }
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
        if (this.nativeHandle != 0) {
            System.exit(0);
        }
    }

    private void createSurface() {
        // A zero handle draws into this applet's own window through an AWT device handle of the
        // current size.
        if (this.nativeHandle == 0) {
            if (Config.debugEnabled && Config.verboseEnabled) {
                this.logger.log(decodeString(""));
            }
            this.surface = DeviceHandle.create(getHandle(), this, getSize().width, getSize().height);
        } else {
            this.surface = DirectXService.newDirectXService(this.nativeHandle);
            java.awt.Window window = javax.swing.SwingUtilities.getWindowAncestor(this.surface.getComponent());
            if (window != null) {
                // Closing the native window requests a stop and waits through WindowCloser.
                window.addWindowListener(new WindowCloser(this));
            }
        }
        // Suspension is cleared before the runner starts so that frames are not skipped.
        synchronized (this.lock) {
            this.suspended = false;
        }
        TaskRunner.obtain(this).start();
    }

    private void suspend() {
        synchronized (this.lock) {
            this.suspended = true;
        }
    }

    private void requestRepaint() {
        repaint();
    }

    /**
     * Incremental path used by update(): the renderer paints with false, then the overlay is drawn
     * on top. Delegated painting goes to the superclass instead.
     */
    private void renderFrame(Graphics gfx) {
        if (gfx == null) {
            return;
        }
        if (isPaintDelegated()) {
            superPaint(gfx);
            return;
        }
        if (this.renderer != null && this.renderer.isWindowTarget()) {
            this.renderer.paint(gfx, false);
        }
        drawDebugOverlay(gfx);
    }

    /**
     * Full path used by paint() and paintAll(): the renderer paints with true and the next
     * processed frame is again a full paint.
     */
    private void paintFrame(Graphics gfx) {
        if (gfx == null) {
            return;
        }
        if (isPaintDelegated()) {
            superPaintAll(gfx);
            return;
        }
        if (this.renderer != null && this.renderer.isWindowTarget()) {
            this.firstPaint = true;
            this.renderer.paint(gfx, true);
        }
        drawDebugOverlay(gfx);
    }

    /**
     * Builds three names by joining prefixes with the config name: a document to load, an entry
     * that resolves to table text, and a session name. The binder runs the session on them and
     * must return a SceneNode whose engine is Renderable; otherwise a RuntimeException is thrown.
     * Each temporary pooled string is deleted as soon as it has been used.
     */
    private void setupScene(TaskRunner taskRunner) {
        try {
            errorLog = LogWriter.open(new StringBuffer().append(getClass().getName()).append(decodeString("")).toString());
        } catch (IOException ioEx) {
        }
        try {
            System.setErr(errorLog.console);
        } catch (Throwable sx) {
        }
        GameScene gameScene = createGameScene(taskRunner);
        gameScene.setActive(this.nativeHandle != 0, this.nativeHandle);
        PooledString configName = createConfigName(this.nativeHandle != 0);
        gameScene.setConfig(configName);
        AppletSurface appletSurface = (AppletSurface)taskRunner.lookup(AppletSurface.lockKey);
        PooledString documentPrefix = PooledString.fromString(decodeString(""));
        PooledString documentName = TextFactory.combine(documentPrefix, configName);
        documentPrefix.delete();
        appletSurface.loadDocument(documentName, true);
        // documentName is deleted next but its text is still needed for logging, so a copy is kept
        // until after the profiler gets it.
        PooledString documentPath = documentName.duplicate();
        documentName.delete();

        PooledString entryPrefix = PooledString.fromString(decodeString(""));
        PooledString entryName = TextFactory.combine(entryPrefix, configName);
        entryPrefix.delete();
        PooledString entryText = appletSurface.resolvePath(entryName);

        if (entryText == null) {
            throw new RuntimeException(new StringBuffer(decodeString("")).append(entryName).toString());
        }
        PooledString tableText = entryText.duplicate();
        PooledString tableName = entryName.duplicate();
        entryName.delete();
        PooledString sessionPrefix = PooledString.fromString(decodeString(""));
        PooledString sessionName = TextFactory.combine(sessionPrefix, configName);
        sessionPrefix.delete();
        ReflectiveBinder binder = ReflectiveBinder.obtain();
        if (configName != null) {
            binder.setHandle(configName);
        }
        binder.attach(appletSurface);
        BoundMember rootMember = binder.invokeSession(tableName, tableText, sessionName);
        sessionName.delete();
        tableText.delete();
        tableName.delete();
        binder.delete();
        if (!(rootMember instanceof app.applet.scene.SceneNode)) {
            throw new RuntimeException(decodeString(""));
        }
        app.applet.scene.SceneNode scene = (app.applet.scene.SceneNode)rootMember;
        BoundMember engineRef = scene.engine.nextShadow();
        if (!(engineRef instanceof Renderable)) {
            throw new RuntimeException(new StringBuffer(decodeString("")).append(engineRef).toString());
        }
        Renderable engine = (Renderable)engineRef;
        gameScene.setSurface(scene);
        configName.delete();
        if (Config.debugEnabled) {
            if (Config.verboseEnabled) {
                this.logger.log(new StringBuffer(decodeString("")).append(documentPath.toString()).toString());
            } else {
                this.logger.logEmpty();
            }
        }
        if (Config.debugEnabled) {
            this.logger.setPayload(documentPath);
        }
        documentPath.delete();
        gameScene.setProfiler(this.logger);
        // The preset values are checked only when both the name and the email parameters are
        // present.
        if (BaseScene.presetUserEnabled) {
            String nameParam = getParameter(BaseScene.nameParameter.toString());
            String emailParam = getParameter(BaseScene.emailParameter.toString());
            if (nameParam != null && emailParam != null) {
                PooledString nameText = null;
                if (nameParam != null) {
                    nameText = PooledString.fromString(nameParam);
                }
                PooledString emailText = null;
                if (emailParam != null) {
                    emailText = PooledString.fromString(emailParam);
                }
                for (int i = 0; i < 2; i++) {
                    PooledString current = (i == 0) ? nameText : emailText;
                    if (current != null) {
                        int sz = current.size();
                        boolean ok = false;
                        if (i == 0) {
                            ok = (sz >= 1) && (sz <= 10);
                        } else {
                            if ((sz >= 5) && (sz <= 36)) {
                                int atPos = current.indexOf('@');
                                if ((atPos >= 1) && (atPos + 3 < sz)) {
                                    int dotPos = current.lastIndexOf('.');
                                    if ((dotPos >= atPos + 2) && (dotPos + 1 < sz)) {
                                        ok = true;
                                    }
                                }
                            }
                        }
                        if (ok) {
                            // Every character must be a letter, digit, space, '.', '-', '@' or
                            // '_'.
                            for (int c = 0; c < sz; c++) {
                                char ch = current.charAt(c);
                                if (!((ch >= 'a') && (ch <= 'z')) && !((ch >= 'A') && (ch <= 'Z')) && !((ch >= '0') && (ch <= '9')) && ch != ' ' && ch != '.' && ch != '-' && ch != '@' && ch != '_') {
                                    ok = false;
                                    break;
                                }
                            }
                        }
                        if (!ok) {
                            // A rejected value is deleted and replaced by a string from
                            // PooledString.obtain(), so setParams still receives a non-null value.
                            current.delete();
                            current = PooledString.obtain();
                        }
                        if (i == 0) {
                            nameText = current;
                        } else {
                            emailText = current;
                        }
                    }
                }
                gameScene.setParams(nameText, emailText);
                if (nameText != null) {
                    nameText.delete();
                }
                if (emailText != null) {
                    emailText.delete();
                }
            }
        }

        // The renderer is created only after the scene, because its target is the engine found in
        // it.
        this.renderer = GraphicsContext.obtain(taskRunner.getDescriptor());
        RendererCore.attach(taskRunner, this.renderer).setTarget(engine);
        if (this.surface instanceof DirectXService) {
            this.renderer.setDirectXTarget((DirectXService)this.surface);
        } else if (this.surface instanceof DeviceHandle) {
            // In AWT mode the applet takes focus and asks for repaints so that the first frame is
            // drawn.
            this.renderer.setWindowTarget((DeviceHandle)this.surface);
            requestFocus();
            repaint();
            repaint();
        }
    }

    /**
     * Reads the suspended flag under the lock, yields or waits through the runner, then renders
     * one frame or dispatches DirectX window events. It returns true in every case that does not
     * throw.
     */
    private boolean processFrame(TaskRunner taskRunner) {
        boolean isSuspended;
        synchronized (this.lock) {
            isSuspended = this.suspended;
        }
        if (isSuspended) {
            taskRunner.exitIfStarted();
            return true;
        }
        taskRunner.waitOrYield();
        if (this.renderer.isWindowTarget()) {
            if (this.firstPaint) {
                paintFrame(getGraphics());
                this.firstPaint = false;
            } else {
                renderFrame(getGraphics());
            }
        } else if (this.renderer.isDirectXTarget()) {
            ((DirectXService)this.surface).dispatchEvents();
        }
        return true;
    }

    /**
     * Browser entry point; a zero handle selects AWT mode.
     */
    public final void start() {
        this.instanceId = instanceCount++;
        initialize(0L);
    }

    /**
     * Closes the profiler and then blocks in awaitStop until onStop or the window closer requests
     * the stop.
     */
    public final void stop() {
        if (Config.debugEnabled) {
            this.logger.log(decodeString(""));
        }
        if (Config.debugEnabled) {
            this.logger.close();
        }
        this.logger = null;
        awaitStop();
    }

    public final void update(Graphics g) {
        renderFrame(g);
    }

    public final void paint(Graphics g) {
        paintFrame(g);
    }

    public final void paintAll(Graphics g) {
        paintFrame(g);
    }

    /**
     * There are no applet parameters in native mode, so callers get null there and fall back to
     * their defaults.
     */
    public final String getParameter(String key) {
        if (this.nativeHandle != 0) {
            return null;
        }
        return super.getParameter(key);
    }

    public final DisplayHost getDisplayHost() {
        return this.surface;
    }

    /**
     * A RethrowableException passes through unchanged, so it is not logged again at this level.
     * Any other failure is logged. In native mode a message is stored and shown and the process
     * exits; otherwise the applet shuts down hard or soft depending on checkMode(). A
     * RethrowableException is then thrown to the runner.
     */
    public final void onBind(TaskRunner taskRunner) {
        try {
            setupScene(taskRunner);
        } catch (RethrowableException localEx) {
            throw localEx;
        } catch (Throwable ex) {
            if (!Config.debugEnabled || this.logger == null) {
                logError(decodeString(""), ex);
            } else {
                this.logger.logError(decodeString(""), ex);
            }
            if (this.nativeHandle != 0) {
                try {
                    TextBuilder errorMsgBuilder = TextBuilder.obtain();
                    errorMsgBuilder.appendString(decodeString(""));
                    errorMsgBuilder.appendText(TextFactory.fromThrowable(ex));
                    PooledString errorMessage = errorMsgBuilder.freeze();
                    TextFactory.store(decodeString(""), errorMessage);
                    errorMessage.delete();

                    PooledString displayMsg = loader.LoaderApplet.checkMode() ?
                        PooledString.fromString(decodeString("")) :
                        PooledString.fromString(decodeString(""));

                    RendererCore rendererCore = (RendererCore)taskRunner.lookup(RendererCore.RENDERER_KEY);
                    rendererCore.showMessage(displayMsg);
                    displayMsg.delete();
                } catch (Throwable ignored) {
                }
                System.exit(0);
            } else if (loader.LoaderApplet.checkMode()) {
                shutdownHard();
            } else {
                shutdownSoft();
            }
            throw new RethrowableException(decodeString(""));
        }
    }

    /**
     * Same failure handling as onBind, except that native mode shows the message but does not exit
     * here; the RethrowableException is thrown in every mode.
     */
    public final boolean canYield(TaskRunner taskRunner) {
        try {
            return processFrame(taskRunner);
        } catch (RethrowableException localEx) {
            throw localEx;
        } catch (Throwable ex) {
            if (!Config.debugEnabled || this.logger == null) {
                logError(decodeString(""), ex);
            } else {
                this.logger.logError(decodeString(""), ex);
            }
            if (this.nativeHandle != 0) {
                try {
                    TextBuilder errorMsgBuilder = TextBuilder.obtain();
                    errorMsgBuilder.appendString(decodeString(""));
                    errorMsgBuilder.appendText(TextFactory.fromThrowable(ex));
                    PooledString errorMessage = errorMsgBuilder.freeze();
                    TextFactory.store(decodeString(""), errorMessage);
                    errorMessage.delete();

                    PooledString displayMsg = loader.LoaderApplet.checkMode() ?
                        PooledString.fromString(decodeString("")) :
                        PooledString.fromString(decodeString(""));

                    RendererCore rendererCore = (RendererCore)taskRunner.lookup(RendererCore.RENDERER_KEY);
                    rendererCore.showMessage(displayMsg);
                    displayMsg.delete();
                } catch (Throwable ignored) {
                }
            } else if (loader.LoaderApplet.checkMode()) {
                shutdownHard();
            } else {
                shutdownSoft();
            }
            throw new RethrowableException(decodeString(""));
        }
    }

    /**
     * Sets the flag that awaitStop polls for, which releases a thread blocked in stop().
     */
    public final void onStop() {
        noOp();
        synchronized (this.lock) {
            this.stopRequested = true;
        }
    }

    public final void onError() {
        errorLog.flush();
        errorLog.close();
    }

    /**
     * Shows the URL in the named target frame through the applet context and does nothing when
     * there is no context.
     */
    public final void configure(URL url, PooledString target) {
        AppletContext appletContext = getAppletContext();
        if (appletContext != null) {
            appletContext.showDocument(url, target.toString());
        }
    }

    /**
     * Returns the code base host as a new pooled string. It returns null in native mode, with no
     * code base, or when the host is null or empty.
     */
    public final PooledString getConfig() {
        if (this.nativeHandle != 0) {
            return null;
        }
        URL codeBase = getCodeBase();
        if (codeBase == null) {
            return null;
        }
        String hostname = codeBase.getHost();
        if (hostname == null) {
            return null;
        }
        if (hostname.length() == 0) {
            return null;
        }
        return PooledString.fromString(hostname);
    }

    public synchronized void logError(String method, Throwable error) {
    }

    /**
     * Static accessors that let WindowCloser use the lock, the stop flag and awaitStop.
     */
    static Object getLock(BaseApplet a) {
        return a.lock;
    }

    static boolean isStopRequested(BaseApplet a) {
        return a.stopRequested;
    }

    static void setStopRequested(BaseApplet a, boolean v) {
        a.stopRequested = v;
    }

    static void awaitStopOf(BaseApplet a) {
        a.awaitStop();
    }

    /**
     * Turns the checked lookup failure into a NoClassDefFoundError, so callers need no try block.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * XOR with the same key undoes itself, so applying this to its own output returns the input,
     * and the output has the same length as the input.
     */
    private static String decodeString(String encoded) {
        char[] buf = encoded.toCharArray();
        int len = buf.length;
        // XOR each character with a repeating five-character key
        for (int i = 0; i < len; i++) {
            char k;
            switch (i % 5) {
                case 0: k = '1'; break;
                case 1: k = '>'; break;
                case 2: k = '9'; break;
                case 3: k = '#'; break;
                default: k = 'B'; break;
            }
            buf[i] = (char)(buf[i] ^ k);
        }
        return new String(buf);
    }
}
