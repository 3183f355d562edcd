package app.ui;

import app.applet.Owner;

public class Board extends BaseView implements Owner {
    public void delete() {
    }
}
