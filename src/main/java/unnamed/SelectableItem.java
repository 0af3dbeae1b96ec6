/*
 * An AccessChecker that also reports checked, selected and empty state and can be reset and
 * refreshed.
 */
package unnamed;

public interface SelectableItem extends AccessChecker {

    public boolean isChecked();

    public boolean isSelected();

    public boolean isEmpty();
    
    public void reset();
    
    public void refresh();
}
