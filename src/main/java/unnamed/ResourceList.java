/*
 * Vector of Composite entries: put replaces the first entry with the same key in place or appends,
 * addUnique moves an equal entry to the end, and lookups go by key or by index.
 */
package unnamed;

import java.util.Vector;

public final class ResourceList extends Vector
{
  public ResourceList()
  {
    super(4);
  }

  public final Composite put(Composite res)
  {
    Composite resRet = null;

    if ((resRet = findByName(res.key)) != null)
      setElementAt(res, indexOf(resRet));
    else
      addElement(res);
    return res;
  }

  public final void addUnique(Composite res)
  {
    int idx;
    if ((idx = indexOf(res)) != -1)
      removeElementAt(idx);
    addElement(res);
  }

  public final Composite findByName(String name)
  {
    int i;
    if ((i = indexOfName(name)) == -1) {
      return null;
    }

    return (Composite)elementAt(i);
  }

  private int indexOfName(Object name)
  {
    for (int i = 0; i < size(); i++) {
      if (name.equals(((Composite)elementAt(i)).key)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns null for an out-of-range index instead of throwing.
   */
  public final Composite get(int index)
  {
    try {
      return (Composite)elementAt(index);
    } catch (ArrayIndexOutOfBoundsException e) {
    }
    return null;
  }
}
