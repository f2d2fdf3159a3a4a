/*
 * Holds a document variable's "value" attribute and the views that show it; views are added
 * through addItem, without duplicates. update applies an operation chosen by the number in ops,
 * following the "type" attribute, then refreshes every listed view and repaints the canvas.
 */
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

  public final void update(String ops, String value)
  {
    int nType = getIntAttribute("type");
    String oldValue = getAttribute("value");

    // An ops string that does not parse stays -1 and matches no case, so the value is kept, but
    // the views are still refreshed.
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
        setAttribute("value", oldValue + value);
        break;
      case 1:
        setAttribute("value", value);
        break;
      }
    }
    else if (nType == 1)
    {
      // Text that does not parse counts as 0: value 40 with op 11 and "x" gives 40 + 0 = 40.
      int oldIntValue = 0;
      try
      {
        oldIntValue = Integer.parseInt(oldValue);
      }
      catch (NumberFormatException e)
      {
      }
      int intValue = 0;
      try
      {
        intValue = Integer.parseInt(value);
      }
      catch (NumberFormatException e)
      {
      }
      switch (nOps)
      {
      // Op 12 stores the text as given, without parsing it.
      case 12:
        setAttribute("value", value);
        break;
      case 11:
        setAttribute("value", "" + (oldIntValue + intValue));
        break;
      case 10:
        setAttribute("value", "" + (oldIntValue - intValue));
      }
    }

    refreshViews();
  }

  private void refreshViews()
  {
    int nSize = this.items.size();

    for (int i = 0; i < nSize; i++) {
      ((Drawable)this.items.elementAt(i)).refresh();
    }
    this.ui.canvas.repaint();
  }
}
