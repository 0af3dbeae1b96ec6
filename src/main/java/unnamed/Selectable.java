/*
 * Selection, first and last row widgets, and per-index enabled flags of a list.
 */
package unnamed;

public interface Selectable {


	int getSelectedIndex();






	boolean isItemEnabled(int index);






	Widget getFirstRow();






	Widget getLastRow();






	void setItemEnabled(int index, boolean enable);


}
