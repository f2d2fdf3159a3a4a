package unnamed;

import java.util.Vector;

public final class Variable extends Attributes
{
  public Vector items;

  public Variable(ScriptRunner ui)
  {
    super(ui, "Var");

    this.items = new Vector(2);
  }

  public final void addItem(Object item)
  {
    if (!this.items.contains(item))
      this.items.addElement(item);
  }

  public final void update(String ops, String realVar)
  {
    int nType = getIntAttribute("type");
    String oldVar = getAttribute("value");

    int nOps = -1;
    try {
      nOps = Integer.parseInt(ops);
    }
    catch (NumberFormatException e)
    {
    }

    if (nType == 0)
    {
      switch (nOps)
      {
      case 0:
        setAttribute("value", oldVar + realVar);
        break;
      case 1:
        setAttribute("value", realVar);
        break;
      }
    }
    else if (nType == 1)
    {
      int oldIntValue = 0;
      try
      {
        oldIntValue = Integer.parseInt(oldVar);
      }
      catch (NumberFormatException e)
      {
      }
      int nRealValue = 0;
      try
      {
        nRealValue = Integer.parseInt(realVar);
      }
      catch (NumberFormatException e)
      {
      }
      switch (nOps)
      {
      case 12:
        setAttribute("value", realVar);
        break;
      case 11:
        setAttribute("value", "" + (oldIntValue + nRealValue));
        break;
      case 10:
        setAttribute("value", "" + (oldIntValue - nRealValue));
      }
    }

    refreshViews();
  }

  private void refreshViews()
  {
    int nSize = this.items.size();

    for (int i = 0; i < nSize; i++) {
      ((Drawable)this.items.elementAt(i)).advance();
    }
    this.ui.canvas.repaint();
  }
}
