package app.ui;

public interface SelectionModel {

    void setSelected(boolean selected);

    boolean isSelected();

    int getSelectionCount();

    void setSelectionCount(int count);

    int getSuit();

    boolean isEligible();

    int getRank();

}
