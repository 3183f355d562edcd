package app.ui;

public interface SelectionModel {

    void setSelected(boolean selected);

    boolean isSelected();

    int getSelectionIndex();

    void setSelectionIndex(int index);

    int getSelectionCount();

    int getMaxItems();

}
