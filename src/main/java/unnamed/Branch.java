package unnamed;

public final class Branch extends ElementGroup
{
  public Attributes attributes;
  public Drawable drawable;
  public Bounds bounds;
  /**
   * Marks the branch whose widget takes the focus when its action is selected.
   */
  public boolean active;
  /**
   * Set by the drawable when it has something to put on the canvas.
   */
  public Object shown;
  /**
   * True when the attributes are those of a variable.
   */
  public boolean isVariable;

  public Branch(ScriptRunner ui)
  {
    super(ui, "ExecActor");
  }

  public final Drawable getDrawable()
  {
    if (this.drawable == null) {
      createView();
    }

    return this.drawable;
  }

  private void createView()
  {
    String type = this.attributes.key.toLowerCase();

    if (type.startsWith("text"))
      this.drawable = new Screen(this);
    else if (type.startsWith("image"))
      this.drawable = new ImageWidget(this);
    else if ("rectangle|roundrectangle|ellipse".indexOf(type) != -1)
      this.drawable = new ShapeItem(this);
    else if (type.startsWith("audio"))
      this.drawable = new MediaItem(this);
    else if (type.startsWith("video"))
      this.drawable = new VideoPlayer(this);
    else if (type.startsWith("var"))
      this.drawable = new TextInputScreen(this);
    else
      this.drawable = new Screen(this);
  }

  public final void release()
  {
    if (this.drawable != null) {
      this.drawable.releaseImage();
      this.drawable = null;
      this.shown = null;
    }
  }
}
