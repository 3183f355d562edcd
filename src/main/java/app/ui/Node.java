package app.ui;

public abstract class Node extends Sprite {
}
