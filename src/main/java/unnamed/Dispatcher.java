package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * A navigator (a NAV_ row): a sequence whose items are reached with the arrow keys along their
 * targets, in the order up, down, left, right, and run with FIRE. The argument names the item
 * that has the focus first.
 */
public final class Dispatcher extends Sequence {
	private String firstItem;
	private Action focus;

	public Dispatcher(ScriptRunner ui, String navName, int offset, int interval, int repeatCount, String arg, String id) {
		super(ui, navName, offset, interval, repeatCount, id);
		this.firstItem = arg;
	}

	public final boolean isDispatcher() {
		return true;
	}

	/**
	 * An item's branch takes the focus rectangle when the item is selected.
	 */
	public final void register(Action item) {
		if (item.children != null && !item.children.isEmpty()) {
			((Branch) item.children.lastElement()).active = true;
		}
		if (this.focus == null || this.firstItem.equals(item.getAttribute("ID"))) {
			this.focus = item;
		}
	}

	public final void run() {
		super.run();
		if (isRunning()) {
			this.ui.canvas.addNav(this);
			if (this.focus != null) {
				this.focus.select();
			}
		}
	}

	public final void cancel() {
		this.ui.canvas.removeNav(this);
		super.cancel();
	}

	/**
	 * Returns true when the key was used: an arrow with a target moves the focus, FIRE runs the
	 * focused item's actions.
	 */
	public final boolean dispatch(int gameAction) {
		if (this.focus == null) {
			return false;
		}
		if (gameAction == Canvas.FIRE) {
			this.focus.executeActions(0);
			return true;
		}
		int index = gameAction == Canvas.UP ? 0 : gameAction == Canvas.DOWN ? 1
				: gameAction == Canvas.LEFT ? 2 : gameAction == Canvas.RIGHT ? 3 : -1;
		if (index == -1 || this.focus.targets == null || this.focus.targets[index] == null) {
			return false;
		}
		Action next = this.focus.getTarget(index);
		if (next == null) {
			return false;
		}
		this.focus.unselect();
		this.focus = next;
		next.select();
		return true;
	}
}
