package neat.system;

import java.awt.Frame;
import java.awt.TextArea;

class LogWindow extends Frame {
  private TextArea textArea;
  private boolean autoScroll;
  private boolean closed;
  private int level;
  private long lastTime;
  private StringBuffer buffer;
  private boolean dirty;
  private StringBuffer pendingText;
  private StringBuffer errorText;
  private final TrackedPool owner;

  public String getText() {
    return textArea.getText();
  }

  public void dispose() {
  }

  public void clearLog() {
  }

  public void showWindow() {
  }

  private void appendTrace(final StringBuffer buffer, final Throwable e) {
  }

  private void appendLine(final String text, final boolean addTimestamp, final boolean clearFirst) {
  }

  public void append(final String text) {
  }

  public void appendError(final Throwable e) {
  }

  public void refresh() {
  }

  public LogWindow(final TrackedPool owner) {
    super(decryptString(""));
    this.owner = owner;
    this.textArea = null;
    this.autoScroll = true;
    this.closed = false;
    this.level = 1;
    this.lastTime = 0L;
    this.buffer = new StringBuffer();
    this.dirty = false;
    this.pendingText = new StringBuffer();
    this.errorText = new StringBuffer();
    super.setVisible(false);
  }

  // XOR-decodes an encoded string constant with a five-character key.
  private static String decryptString(final String input) {
    final char[] chars = input.toCharArray();
    for (int i = 0; i < chars.length; ++i) {
      chars[i] ^= ((i % 5 == 0) ? '}' : ((i % 5 == 1) ? '\u0006' : ((i % 5 == 2) ? '\u0012' : ((i % 5 == 3) ? '.' : 'v'))));
    }
    return new String(chars);
  }
}
