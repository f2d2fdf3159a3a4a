/*
 * Base class for items placed on a GameCanvas. attach records the canvas and repaints the item's
 * area. paint clips to the bounds plus a one-pixel margin, draws the placeholder, then draws
 * either a red focus outline or the subclass content. focus and unfocus change the highlight and
 * repaint. Subclasses supply content, key handling and activation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget extends Drawable {
	public GameCanvas screen;
	public boolean highlighted;

	public Widget(Branch node) {
		super(node);
		this.highlighted = false;
	}

	public final boolean isOnCanvas() {
		return this.screen != null && this.screen.containsItem(this);
	}

	public final boolean canFocus() {
		return true;
	}

	public final void attach(GameCanvas screen) {
		// GameCanvas.addItem calls this after inserting the item, so screen is set before any
		// repaint or invalidate.
		super.show();
		this.screen = screen;
		int[] bounds = super.node.bounds.values;
		this.screen.repaintRegion(bounds[0], bounds[1], bounds[2] + 1, bounds[3] + 1);
	}

	public final void invalidate() {
		int[] bounds = super.node.bounds.values;
		// Adds one pixel on each side: bounds 10,20,30,40 repaint 9,19,32,42.
		this.screen.repaintRegion(bounds[0] - 1, bounds[1] - 1, bounds[2] + 2, bounds[3] + 2);
	}

	public final void paint(Graphics g) {
		// The caller's clip is saved and restored so later items are not clipped to this one.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int[] bounds = super.node.bounds.values;
		g.setClip(bounds[0] - 1, bounds[1] - 1, bounds[2] + 2, bounds[3] + 2);
		this.paintPlaceholder(g);
		if (this.highlighted) {
			Widget.drawFocusRect(g, bounds);
		} else {
			this.paintContent(g, bounds);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static void drawFocusRect(Graphics g, int[] bounds) {
		g.setColor(0xff0000);
		g.drawRect(bounds[0], bounds[1], bounds[2], bounds[3]);
	}

	public void paintContent(Graphics g, int[] bounds) {
	}

	public void paintPlaceholder(Graphics g) {
		g.drawString("To do", 10, 10, Graphics.TOP | Graphics.LEFT);
	}

	public final void updateBounds() {
		super.updateBounds();
		int[] bounds = super.node.bounds.values;
		// The rectangle repainted is the one in the node's bounds as read after
		// super.updateBounds().
		this.screen.removeItem(this, bounds[0], bounds[1], bounds[2], bounds[3]);
	}

	public void setValue(String v) {
	}

	public final void focus() {
		this.highlighted = true;
		this.invalidate();
	}

	public final void unfocus() {
		this.highlighted = false;
		this.invalidate();
	}

	/**
	 * Returning false lets GameCanvas.keyPressed try its bindings and navigation instead.
	 */
	public boolean handleKey(int keyCode) {
		return false;
	}

	public void onAction() {
	}
}
