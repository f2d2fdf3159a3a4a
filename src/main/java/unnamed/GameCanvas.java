/*
 * Full-screen canvas that paints widgets in bounds order, shifted by offsetX and offsetY, and
 * routes key presses. A press goes first to the focused widget, then to a binding for the raw key
 * code, then to a binding for its game action. If nothing has handled it, it either moves the
 * selection through the registered actions or is offered to the navigators. While the owning
 * runner is waiting, the wait screen replaces all items and key presses are ignored.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
	public ScriptRunner owner;
	public Vector items;
	public Vector navs;
	public Vector actions;
	public Hashtable keyBindings;
	/**
	 * Index into actions of the selected action, or -1 when none is selected.
	 */
	public int actionIndex;
	public int offsetX;
	public int offsetY;
	public Widget focused;

	public GameCanvas(ScriptRunner runner) {
		this.items = new Vector(10);
		this.navs = new Vector(4);
		this.actions = new Vector(4);
		this.keyBindings = new Hashtable(4);
		this.actionIndex = -1;
		this.offsetX = 0;
		this.offsetY = 0;
		this.focused = null;
		this.owner = runner;
	}

	public final int toScreenX(int offset) {
		return offset + this.offsetX;
	}

	public final int toScreenY(int offset) {
		return offset + this.offsetY;
	}

	public final void paint(Graphics g) {
		// Items are drawn in node coordinates, so the translate turns them into screen positions;
		// it is undone afterwards so later drawing uses plain screen coordinates.
		if (this.owner.waiting) {
			g.setGrayScale(255);
			g.fillRect(0, 0, this.getWidth() + 1, this.getHeight() + 1);
			this.owner.paintWait(g);
		} else {
			g.setGrayScale(0);
			g.fillRect(0, 0, this.getWidth() + 1, this.getHeight() + 1);
			g.translate(this.offsetX, this.offsetY);
			synchronized (this.items) {
				int j = this.items.size();
				for (int i = 0; i < j; ++i) {
					((Widget) this.items.elementAt(i)).paint(g);
				}
			}
			g.translate(-this.offsetX, -this.offsetY);
		}
	}

	public final void keyPressed(int keyCode) {
		if (!this.owner.waiting) {
			// Bindings are keyed by the decimal string of either the raw key code or the game
			// action, and the raw code is checked first.
			String key = "" + keyCode;
			int gameAction = super.getGameAction(keyCode);
			String actionKey = "" + gameAction;
			if (this.focused != null && this.focused.handleKey(gameAction)) {
				this.focused.onAction();
			} else {
				if (this.keyBindings.get(key) != null) {
					Action action = (Action) this.keyBindings.get(key);
					action.executeActions(1);
				} else {
					if (this.keyBindings.get(actionKey) != null) {
						Action action = (Action) this.keyBindings.get(actionKey);
						action.executeActions(1);
					} else {
						// While selectable actions exist, navigation keys only move the selection
						// and the navigators never see the key.
						if (this.actions.isEmpty()) {
							// Navigators are tried from the most recently added, stopping at the
							// first that consumes the key.
							for (int i = this.navs.size() - 1; i >= 0; --i) {
								boolean consumed = ((Dispatcher) this.navs.elementAt(i)).dispatch(gameAction);
								if (consumed) {
									break;
								}
							}
						} else {
							this.handleNavKey(gameAction);
						}
					}
				}
			}
		}
	}

	private void handleNavKey(int gameAction) {
		// DOWN and RIGHT move forward, UP and LEFT move back, FIRE runs the selected action.
		if (Canvas.DOWN == gameAction || gameAction == Canvas.RIGHT) {
			this.moveSelection(true);
		} else {
			if (Canvas.UP == gameAction || gameAction == Canvas.LEFT) {
				this.moveSelection(false);
			} else {
				if (this.actionIndex > -1 && Canvas.FIRE == gameAction) {
					((Action) this.actions.elementAt(this.actionIndex)).executeActions(1);
				}
			}
		}
	}

	public final void removeItem(Drawable item, int x, int y, int width, int height) {
		this.items.removeElement(item);
		// The extra pixel covers the right and bottom edge that drawRect paints beyond width and
		// height.
		this.repaint(this.offsetX + x, this.offsetY + y, width + 1, height + 1);
	}

	public final void repaintRegion(int x, int y, int width, int height) {
		this.repaint(this.offsetX + x, this.offsetY + y, width, height);
	}

	public final boolean containsItem(Drawable item) {
		return this.items.contains(item);
	}

	/**
	 * Items stay sorted by bounds value 4, ascending, so items with higher keys paint on top. A
	 * new item goes after existing ones with an equal key: with keys [1,3,3], a new 3 goes to
	 * index 3 and a new 2 goes to index 1.
	 */
	public final void addItem(Widget item, int elapsed) {
		if (item != null) {
			int size;
			if ((size = this.items.size()) == 0) {
				this.items.addElement(item);
			} else {
				this.insertSorted(item, item.node.bounds.values[4], size);
			}
			item.attach(this);
		}
	}

	private void insertSorted(Drawable item, int sortKey, int size) {
		for (int i = size - 1; i >= 0; --i) {
			if (sortKey >= ((Drawable) this.items.elementAt(i)).node.bounds.values[4]) {
				this.items.insertElementAt(item, i + 1);
				return;
			}
		}
		this.items.insertElementAt(item, 0);
	}

	public final void addNav(Dispatcher nav) {
		this.navs.addElement(nav);
	}

	public final void removeNav(Dispatcher nav) {
		this.navs.removeElement(nav);
	}

	public final void addAction(Action action) {
		this.actions.addElement(action);
	}

	public final void removeAction(Action action) {
		// Keeps actionIndex on the same action after an earlier one is removed, for example 2
		// becomes 1 when index 0 goes; removing the selected action clears the selection.
		if (this.actionIndex != -1) {
			int index = this.actions.indexOf(action);
			if (index == this.actionIndex) {
				this.actionIndex = -1;
			} else {
				if (index != -1 && index < this.actionIndex) {
					--this.actionIndex;
				}
			}
		}
		this.actions.removeElement(action);
		if (this.actions.isEmpty()) {
			this.actionIndex = -1;
		}
	}

	private void moveSelection(boolean forward) {
		if (this.actionIndex != -1) {
			((Action) this.actions.elementAt(this.actionIndex)).unselect();
		}
		// Moving forward from -1 gives 0; moving back from -1 wraps to the last action. Going past
		// the end or back from 0 leaves no selection: with 3 actions, forward from 2 gives -1, and
		// the next forward gives 0.
		this.actionIndex = (forward ? this.actionIndex + 1 : (this.actionIndex == -1 ? this.actions.size() : this.actionIndex) - 1);
		if (this.actionIndex >= this.actions.size()) {
			this.actionIndex = -1;
		} else {
			if (this.actionIndex >= 0) {
				((Action) this.actions.elementAt(this.actionIndex)).select();
			}
		}
	}

	public final void clear() {
		this.items.removeAllElements();
		this.navs.removeAllElements();
		this.actions.removeAllElements();
		// After clear, navs and actions are null, so the canvas takes no further navigators,
		// actions or navigation keys.
		this.navs = null;
		this.actions = null;
	}
}
