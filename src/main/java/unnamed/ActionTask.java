/*
 * TimerTask whose run calls advance() on its Action when mode equals MODE_STOP, and begin() for
 * any other mode value.
 */
package unnamed;

import java.util.TimerTask;

public final class ActionTask extends TimerTask
{
    public Action target;
    public byte mode;
    public static byte MODE_START = 0;
    public static byte MODE_STOP = 1;

    public ActionTask(Action action, byte mode) {
        this.mode = mode;
        target = action;
    }

    public final void run() {
        if(mode == MODE_STOP) {
            target.advance();
        } else {
            target.begin();
        }
    }
}
