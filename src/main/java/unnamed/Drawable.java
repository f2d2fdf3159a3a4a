package unnamed;

/**
 * The view of one branch. Action's state handlers drive it: suspend calls prepare, activate
 * puts widgets on the canvas and calls activate on the others, run calls startAt, halt calls
 * takeOff, abort calls abort, freeze calls pause, hold calls resume, proceed calls refresh
 * (prepare again) and reset releases it.
 */
public abstract class Drawable {
	public Branch node;
	public Attributes context;

	public Drawable(Branch node) {
		this.node = node;
		this.context = node.attributes;
	}

	public final boolean isWidget() {
		return this instanceof Widget;
	}

	public void setValue(String value) {
	}

	public void prepare() {
		setValue(null);
		this.node.shown = this;
	}

	public void refresh() {
		prepare();
	}

	public void activate() {
	}

	public void startAt(int elapsed) {
	}

	public void takeOff() {
		if (!isWidget() || ((Widget) this).isOnCanvas()) {
			updateBounds();
		}
	}

	/**
	 * Nothing of an aborted node stays on the canvas, even one cancelled before it ran.
	 */
	public boolean abort() {
		takeOff();
		return this.node.shown != null;
	}

	public void pause() {
	}

	public void resume() {
	}

	public void show() {
	}

	public void updateBounds() {
	}

	/**
	 * A released view no longer listens to the variables that it showed.
	 */
	public void releaseImage() {
		KeyedList variables = this.node.ui.varRoot == null ? null : this.node.ui.varRoot.elements;
		for (int i = 0; variables != null && i < variables.size(); i++) {
			((Variable) variables.get(i)).items.removeElement(this);
		}
	}

	/**
	 * The record id of a stored resource: a number as the download rewrote it, else the record
	 * whose name matches.
	 */
	public final int findResource(String fileName) {
		fileName = this.context.resolve(fileName, this);
		try {
			return Integer.parseInt(fileName);
		} catch (NumberFormatException e) {
			return this.node.ui.midlet.findResFromName(fileName);
		}
	}
}
