/*
 * Timer task that calls advance on its target when mode equals MODE_ACTIVE, and begin for any
 * other mode value.
 */
package unnamed;

import java.util.TimerTask;

public final class TickTask extends TimerTask
{
  public static byte MODE_IDLE = 0;
  public static byte MODE_ACTIVE = 1;
  public byte mode;
  public Action target = null;

  public TickTask(Action target, byte mode) {
    this.mode = mode;
    this.target = target;
  }

  public final void run()
  {
    if (this.mode == MODE_ACTIVE)
      this.target.advance();
    else
      this.target.begin();
  }
}
