package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import tellazo.mobile.execution.ExeDoc;

public final class VarActor extends Actor
{
  public Vector items;

  public VarActor(ExeDoc doc)
  {
    super(doc, "Var");

    this.items = new Vector(2);
  }

  public final void addItem(Object item)
  {
    if (!this.items.contains(item))
      this.items.addElement(item);
  }

  public final void applyOperation(String ops, String realVar)
  {
    int nType = getIntProperty("type");
    String oldVar = getProperty("value");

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
        setProperty("value", oldVar + realVar);
        break;
      case 1:
        setProperty("value", realVar);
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
        setProperty("value", realVar);
        break;
      case 11:
        setProperty("value", "" + (long)(oldIntValue + nRealValue));
        break;
      case 10:
        setProperty("value", "" + (long)(oldIntValue - nRealValue));
      }
    }

    refreshViews();
  }

  private void refreshViews()
  {
    int nSize = this.items.size();

    for (int i = 0; i < nSize; i++) {
      ((ViewItem)this.items.elementAt(i)).refresh();
    }
    ((Canvas)this.doc.canvas).repaint();
  }
}
