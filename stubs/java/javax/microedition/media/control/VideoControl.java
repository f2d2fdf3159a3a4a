/*
 * Stand-in for the video control of the Mobile Media API, which no served package holds: only the
 * members that VideoPlayer calls. The host's players offer no such control, so video stays off.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
	Object initDisplayMode(int mode, Object arg);

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	void setVisible(boolean visible);
}
