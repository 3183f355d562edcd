package app.ui;

public abstract class BaseSprite extends Node {
}
