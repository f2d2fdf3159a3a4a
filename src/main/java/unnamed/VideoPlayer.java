/*
 * Video item whose VideoControl draws straight onto the node's canvas, in the rectangle given by
 * the node's bounds. initVideo must run before show or hide. Both toggle the control's visibility
 * around MediaItem's own show and hide, and they ignore any exception.
 */
package unnamed;

import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

public final class VideoPlayer extends MediaItem {
	public VideoControl videoControl;

	public VideoPlayer(Branch node) {
		super(node);
	}

	public final void initVideo(boolean asBackground) throws MediaException {
		int[] bounds = super.node.bounds.values;
		this.videoControl = (VideoControl) super.player.getControl("VideoControl");
		// Mode 1 is VideoControl.USE_DIRECT_VIDEO, whose location is in canvas coordinates, so the
		// layout bounds are shifted by the canvas offsets.
		this.videoControl.initDisplayMode(1, super.node.ui.canvas);
		int width = bounds[2];
		int height = bounds[3];
		this.videoControl.setDisplayLocation(super.node.ui.canvas.toScreenX(bounds[0]), super.node.ui.canvas.toScreenY(bounds[1]));
		this.videoControl.setDisplaySize(width, height);
		// asBackground sets whether the video is visible before show is first called.
		this.videoControl.setVisible(asBackground);
	}

	public final void show() {
		try {
			super.show();
			this.videoControl.setVisible(true);
		} catch (Exception e) {
		}
	}

	public final void hide() {
		try {
			this.videoControl.setVisible(false);
			super.hide();
		} catch (Exception e) {
		}
	}
}
