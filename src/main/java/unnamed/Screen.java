package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The view of a Text actor: its TextValue, with the values of the variables it names, drawn in
 * its bounds.
 */
public class Screen extends Widget {
	public String text;

	public Screen(Branch node) {
		super(node);
	}

	public String applyValue() {
		return this.context.resolve(this.context.getAttribute("TextValue"), this);
	}

	public void setValue(String value) {
		this.text = value == null ? applyValue() : value;
		super.setValue(value);
	}

	/**
	 * Takes the value again after it changed.
	 */
	public final void close() {
		setValue(null);
	}

	public void dispose() {
		this.text = null;
	}

	public final void releaseImage() {
		dispose();
		super.releaseImage();
	}

	public final void paintPlaceholder(Graphics g) {
		int[] bounds = this.node.bounds.values;
		g.setColor(0xffffff);
		g.setFont(Font.getDefaultFont());
		g.drawString(this.text, bounds[0], bounds[1], Graphics.LEFT | Graphics.TOP);
	}
}
