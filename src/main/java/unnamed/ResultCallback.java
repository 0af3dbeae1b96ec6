/*
 * Callback that receives a result code, a boolean array and a Vector of items.
 */
package unnamed;

import java.util.Vector;

public interface ResultCallback {
	void onResult(int resultCode, boolean[] data, Vector items);
}
