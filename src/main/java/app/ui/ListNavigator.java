/*
 * Contract for showing or hiding a list and testing moves between two indices.
 */
package app.ui;

public interface ListNavigator {

    boolean canMove(int fromIndex, int toIndex);

    void show();

    void hide();

}
