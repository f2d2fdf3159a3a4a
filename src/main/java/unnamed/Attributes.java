/*
 * Turns a "key:value;key:value" string into attributes on this group, dropping parts without a
 * colon.
 */
package unnamed;

import java.util.Vector;

public class Attributes extends ElementGroup {

	public Attributes(ScriptRunner ui, String tag) {
		super(ui, tag);
	}
	
	public final void parseEntries(String entryList) {
		Vector list = new Vector(4);
		int index;
		while ((index = entryList.indexOf(';')) != -1) {
			list.addElement(entryList.substring(0, index));
			entryList = entryList.substring(index + 1);
		}
		list.addElement(entryList);
		String typedValue;
		for (int i = 0; i < list.size(); i++) 	{
			typedValue = (String) list.elementAt(i);
			int sep;
			// Splits at the first colon, so "t:1:2" sets t to "1:2"; an empty last part from a
			// trailing ';' has no colon and is skipped.
			if ((sep = typedValue.indexOf(':')) != -1) {
				setAttribute(typedValue.substring(0, sep), typedValue.substring(sep + 1));
			}
		}
	}
}
