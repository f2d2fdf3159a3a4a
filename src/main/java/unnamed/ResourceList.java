package unnamed;

import java.util.Vector;

public final class ResourceList extends Vector
{
  public ResourceList()
  {
    super(4);
  }

  public final Resource put(Resource res)
  {
    Resource resRet = null;

    if ((resRet = findByName(res.name)) != null)
      setElementAt(res, indexOf(resRet));
    else
      addElement(res);
    return res;
  }

  public final void addUnique(Resource res)
  {
    int idx;
    if ((idx = indexOf(res)) != -1)
      removeElementAt(idx);
    addElement(res);
  }

  public final Resource findByName(String name)
  {
    int i;
    if ((i = indexOfName(name)) == -1) {
      return null;
    }

    return (Resource)elementAt(i);
  }

  private int indexOfName(Object name)
  {
    for (int i = 0; i < size(); i++) {
      if (name.equals(((Resource)elementAt(i)).name)) {
        return i;
      }
    }
    return -1;
  }

  public final Resource get(int index)
  {
    try {
      return (Resource)elementAt(index);
    } catch (ArrayIndexOutOfBoundsException e) {
    }
    return null;
  }
}
