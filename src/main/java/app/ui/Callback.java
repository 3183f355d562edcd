/*
 * Hook that receives a Sprite to act on.
 */
package app.ui;

public interface Callback {

  void apply(Sprite sprite);
}
