package unnamed;

import tellazo.mobile.execution.ExeDoc;

public final class ExecActor extends Element
{
  public Actor owner;
  public ViewItem view;
  public Player player;
  public boolean loaded;

  public ExecActor(ExeDoc doc)
  {
    super(doc, "ExecActor");

    this.loaded = false;
  }

  public final ViewItem getView()
  {
    if (this.view == null) {
      String strRes = this.owner.getProperty("Player");

      createView();
    }

    return this.view;
  }

  private void createView()
  {
    String type = ((Resource)this.owner).name.toLowerCase();

    if (type.startsWith("text"))
      this.view = new TextView(this);
    else if (type.startsWith("image"))
      this.view = new ImageView(this);
    else if ("rectangle|roundrectangle|ellipse".indexOf(type) != -1)
      this.view = new ShapeView(this);
    else if (type.startsWith("audio"))
      this.view = new AudioView(this);
    else if (type.startsWith("video"))
      this.view = new VideoView(this);
    else if (type.startsWith("var"))
      this.view = new VarView(this);
    else
      this.view = new TextView(this);
  }

  public final void releaseView()
  {
    if (this.view != null) {
      if (this.view.isPlaying()) {
        this.view.stop();
      }
      this.view.destroy();
      this.view = null;
    }
  }
}
