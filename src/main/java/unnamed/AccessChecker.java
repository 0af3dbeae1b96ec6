/*
 * Declares two boolean queries on an int value, named for selecting and for showing.
 */
package unnamed;

public interface AccessChecker {

	public boolean canSelect(int i);
	public boolean canShow(int i);
}
