/*
 * Contract for a selectable item that also reports suit, rank, eligibility and chain flags.
 */
package app.ui;

public interface SelectionModel {

    void setSelected(boolean selected);

    boolean isSelected();

    int getChainFlags();

    void setChainFlags(int flags);

    int getSuit();

    boolean isEligible();

    int getRank();

}
