/*
 * Callback interface that reports a PopupEffect together with an integer index.
 */
package app.ui;

public interface SelectCallback {

    void onSelect(PopupEffect effect, int index);

}
