/*
 * Adds a reusable flag to views that also report width, height and hit bounds. reuse sets the flag
 * after the parent reset; recycle leaves it, and only markRecycled clears it.
 */
package app.ui;

import app.net.Hittable;

public abstract class SizedView extends BaseView {

    private boolean reusable;

    public boolean isReusable() {
        return reusable;
    }

    public void markReusable() {
        reusable = true;
    }

    public void markRecycled() {
        reusable = false;
    }

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract Hittable getBounds();

    public void reuse() {
        super.reuse();
        reusable = true;
    }

    public void recycle() {
        super.recycle();
    }

    public abstract void delete();

}
