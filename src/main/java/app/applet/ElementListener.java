/*
 * Three callbacks, each handed the CardSprite concerned; none returns a value.
 */
package app.applet;

import app.ui.CardSprite;

/** Told when a bound button is pressed, changes its state or goes away. */
public interface ElementListener {
    void onEntityActivated(CardSprite element);

    void onEntityChanged(CardSprite element);

    void onEntityRemoved(CardSprite element);
}
