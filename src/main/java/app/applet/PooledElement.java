package app.applet;

import app.scene.SceneBase;

public abstract class PooledElement extends engine.binding.ResourceBinding {

    private int elementId;

    public static boolean debugMode;

    protected Config parent = null;

    public int getElementId() {
        return this.elementId;
    }

    void apply(Config parent) {
        this.parent = parent;
    }

    protected void onSourceAttached(SceneBase src) {
        super.onSourceAttached(src);
        if (!(src instanceof app.applet.scene.ElementSpec)) {
            throw new RuntimeException(
                new StringBuffer(decodeString("")).append(src).toString()
            );
        }
        this.elementId = ((app.applet.scene.ElementSpec)src).typeId;
    }

    public void reuse() {
        super.reuse();
    }

    public void recycle() {
        super.recycle();
        this.parent = null;
    }

    public abstract void delete();

    // ================================================================
    // String decoding
    // ================================================================

    private static String decodeString(String encoded) {
        char[] buf = encoded.toCharArray();
        int len = buf.length;
        // XOR each character with a repeating five-character key
        for (int i = 0; i < len; i++) {
            char k;
            switch (i % 5) {
                case 0: k = 'x'; break;
                case 1: k = '1'; break;
                case 2: k = '\u0006'; break;
                case 3: k = '\u001f'; break;
                default: k = 'g'; break;
            }
            buf[i] = (char)(buf[i] ^ k);
        }
        return new String(buf);
    }
}
