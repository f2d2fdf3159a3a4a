/*
 * Parses five comma-separated integers into values and hands them to a named action; GameCanvas
 * and Widget read values 0 to 3 as x, y, width and height, and value 4 as the paint-order key.
 */
package unnamed;

public final class Bounds {
	public int[] values;

	public Bounds(String boundsSpec) {
		this.values = new int[5];
		int index0 = 0;
		int index1 = boundsSpec.indexOf(',');
		this.values[0] = Integer.parseInt(boundsSpec.substring(index0, index1));
		index0 = ++index1;
		index1 = boundsSpec.indexOf(',', index0);
		this.values[1] = Integer.parseInt(boundsSpec.substring(index0, index1));
		index0 = ++index1;
		index1 = boundsSpec.indexOf(',', index0);
		this.values[2] = Integer.parseInt(boundsSpec.substring(index0, index1));
		index0 = ++index1;
		index1 = boundsSpec.indexOf(',', index0);
		this.values[3] = Integer.parseInt(boundsSpec.substring(index0, index1));
		// The fifth number runs to the end of the string, so "10,20,30,40,2" gives
		// {10,20,30,40,2}.
		this.values[4] = Integer.parseInt(boundsSpec.substring(index1 + 1));
	}

	public final void attachTo(String actionId, ScriptRunner sr) {
		Branch action = sr.getAction(actionId);
		if (action != null) {
			action.bounds = this;
		}
	}
}
