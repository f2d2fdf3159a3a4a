/*
 * Vector of Composite items addressed by their key string, searched linearly from the front.
 * putItem overwrites an item with an equal key in its slot, replaceItem moves an item to the end
 * by identity, and get returns null for an index out of range instead of throwing.
 */
package unnamed;

import java.util.Vector;

public final class KeyedList extends Vector {

    public KeyedList() {
        super(4);
    }

    public final Composite putItem(Composite item) {

        Composite theExist = null;
        /*
         * Keys are unique: an item with the same key
         * is replaced in place.
         */
        if ((theExist = getItem(item.key)) != null) {
            setElementAt(item, indexOf(theExist));
        } else {
            addElement(item);
        }
        return item;
    }

    /*
     * Move the item to the end, removing it first if present.
     */
    public final void replaceItem(Composite item) {
        int indx;
        // Matching here uses indexOf (the item's equals), not the key.
        if ((indx = indexOf(item)) != -1)
            removeElementAt(indx);
        addElement(item);
    }

    public final Composite getItem(String key) {
        int indx;
        if ((indx = indexOfKey(key)) != -1)
            return (Composite) elementAt(indx);
        return null;
    }

    private int indexOfKey(Object key) {
        for (int i = 0; i < size(); i++) {
            // The argument's equals is used, so a stored item with a null key just fails to match.
            if (key.equals(((Composite) elementAt(i)).key))
                return i;
        }
        return -1;
    }

    public final Composite get(int i) {
        try {
            return (Composite) elementAt(i);
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            return null;
        }
    }
}
