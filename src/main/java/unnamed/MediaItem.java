/*
 * Plays a branch's audio, and through VideoPlayer its video, with a media Player that prepare
 * creates once and that is reused until releaseImage closes it. The data is either an address
 * given in FileName, with its variables resolved, or the stored resource's bytes, whose first four
 * bytes choose the content type. The other view callbacks drive the player: activate prefetches
 * it, startAt and resume start it, and pause and updateBounds stop it. If prepare fails, player is
 * null and every later call skips the player.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The view of an Audio actor, and the base of VideoPlayer: a Player over the stored resource, or
 * over the address that the FileName gives. Where the host cannot play the data, the player stays
 * null and the item is silent.
 */
public class MediaItem extends Drawable {
	public Player player;

	public MediaItem(Branch node) {
		super(node);
	}

	public final void prepare() {
		// refresh calls prepare again, and this return stops it from building a second player.
		if (this.player != null) {
			return;
		}
		try {
			String fileName = this.context.getAttribute("FileName");
			// Only the address form is resolved here; findResource resolves a resource name
			// itself.
			if (fileName.indexOf("://") != -1) {
				this.player = Manager.createPlayer(this.context.resolve(fileName, this));
			} else {
				byte[] data = this.node.ui.midlet.getResource(findResource(fileName));
				this.player = Manager.createPlayer(new ByteArrayInputStream(data), contentType(data));
			}
			if (this.player != null) {
				// The player is realized before initVideo sees it.
				this.player.realize();
				if (this instanceof VideoPlayer) {
					((VideoPlayer) this).initVideo(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.player = null;
		}
	}

	private String contentType(byte[] data) {
		// A file shorter than four bytes gives a shorter string, which matches none of the tags
		// below.
		String magic = new String(data, 0, Math.min(4, data.length));
		if (magic.equals("RIFF")) {
			return "audio/x-wav";
		} else if (magic.equals("MThd")) {
			return "audio/midi";
		} else if (magic.equals(".snd")) {
			return "audio/basic";
		}
		// Data without a known tag is taken as MPEG, video or audio according to the class.
		return this instanceof VideoPlayer ? "video/mpeg" : "audio/mpeg";
	}

	public final void activate() {
		try {
			if (this.player != null) {
				this.player.prefetch();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void startAt(int elapsed) {
		show();
	}

	public final void pause() {
		hide();
	}

	public final void resume() {
		show();
	}

	public final void updateBounds() {
		// takeOff calls updateBounds, so taking the item off the canvas, which abort also does,
		// stops playback.
		hide();
	}

	public void show() {
		try {
			if (this.player != null) {
				this.player.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void hide() {
		try {
			if (this.player != null) {
				this.player.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void releaseImage() {
		if (this.player != null) {
			// The player is closed before super removes this view from the variables it listened
			// to.
			this.player.close();
			this.player = null;
		}
		super.releaseImage();
	}
}
