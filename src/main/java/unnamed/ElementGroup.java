package unnamed;

/**
 * A node of the document tree: a tag, attributes held as NumericValues, and child nodes.
 */
public class ElementGroup extends Composite {
	public ScriptRunner ui;
	public ElementGroup parent;
	public KeyedList elements;
	private KeyedList attributes;

	public ElementGroup(ScriptRunner ui, String tag) {
		this.ui = ui;
		this.key = tag;
		this.elements = new KeyedList();
		this.attributes = new KeyedList();
	}

	public final void setAttribute(String name, String value) {
		NumericValue attribute = new NumericValue(name);
		attribute.text = value;
		this.attributes.putItem(attribute);
	}

	/**
	 * An attribute that was never set reads as "".
	 */
	public final String getAttribute(String name) {
		NumericValue attribute = (NumericValue) this.attributes.getItem(name);
		return attribute == null ? "" : attribute.getText();
	}

	public final int getIntAttribute(String name) {
		NumericValue attribute = (NumericValue) this.attributes.getItem(name);
		return attribute == null ? 0 : attribute.getIntValue();
	}

	public final void addChild(ElementGroup child) {
		// A released Sequence has no list until its scene data is loaded again.
		if (this.elements == null) {
			this.elements = new KeyedList();
		}
		child.parent = this;
		this.elements.addElement(child);
	}

	/**
	 * This node or the first descendant, depth first, whose "ID" attribute equals id.
	 */
	public final ElementGroup findChild(String id) {
		if (id.equals(getAttribute("ID"))) {
			return this;
		}
		ElementGroup found = null;
		for (int i = 0; this.elements != null && found == null && i < this.elements.size(); i++) {
			found = ((ElementGroup) this.elements.get(i)).findChild(id);
		}
		return found;
	}

	public final ElementGroup nextSibling() {
		if (this.parent == null || this.parent.elements == null) {
			return null;
		}
		return (ElementGroup) this.parent.elements.get(this.parent.elements.indexOf(this) + 1);
	}

	public final ElementGroup lastChild() {
		return (ElementGroup) this.elements.get(this.elements.size() - 1);
	}

	public boolean isDispatcher() {
		return false;
	}

	/**
	 * Replaces each "{$name}" with the value of the variable name; an unknown variable gives "".
	 * A listener is registered on each variable named, so that it is redrawn when the value
	 * changes.
	 */
	public final String resolve(String text, Drawable listener) {
		int start;
		int end;
		while ((start = text.indexOf("{$")) != -1 && (end = text.indexOf('}', start)) != -1) {
			Variable variable = this.ui.varRoot == null ? null
					: (Variable) this.ui.varRoot.findChild(text.substring(start + 2, end));
			String value = "";
			if (variable != null) {
				value = variable.getAttribute("value");
				if (listener != null) {
					variable.addItem(listener);
				}
			}
			text = text.substring(0, start) + value + text.substring(end + 1);
		}
		return text;
	}
}
