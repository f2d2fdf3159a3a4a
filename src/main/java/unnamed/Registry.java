/*
 * Holds one process-wide Hashtable, created when the class loads.
 */
package unnamed;

import java.util.Hashtable;

public final class Registry {
	public static Hashtable entries;

	static {
		entries = new Hashtable(4);
	}
}
