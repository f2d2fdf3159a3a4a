package unnamed;

import java.util.TimerTask;

public final class TickTask extends TimerTask
{
  public static byte MODE_IDLE = 0;
  public static byte MODE_ACTIVE = 1;
  public byte mode;
  public Action view = null;

  public TickTask(Action view, byte mode) {
    this.mode = mode;
    this.view = view;
  }

  public final void run()
  {
    if (this.mode == MODE_ACTIVE)
      this.view.advance();
    else
      this.view.begin();
  }
}
