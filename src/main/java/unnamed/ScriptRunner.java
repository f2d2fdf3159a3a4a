/*
 * Builds a scripted UI from string tables and runs it on a GameCanvas. setLayout must come before
 * start, which creates the canvas, offsets it by layout mode and installs Exit. Loading runs in
 * order: loadVariables fills varRoot, which Variable rows in loadActors look up; loadActors fills
 * actorRoot, which loadRects reaches through getAction; then loadNodes and setNodeData. Visited
 * Sequences that carry scene data are stacked in history for the Back command. popNode restarts
 * the root node at the saved offset and shows the wait screen while it works.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tellazo.mobile.jmmobile.Cjmmobile;

public final class ScriptRunner implements CommandListener {
	private Command backCommand;
	public Cjmmobile midlet;
	public ElementGroup varRoot;
	private ElementGroup actorRoot;
	public Sequence rootNode;
	public GameCanvas canvas;
	/**
	 * Stack of Sequences with scene data; the Back command is on the canvas only while it is
	 * non-empty.
	 */
	private Vector history;
	public Vector exclusiveNodes;
	/**
	 * Mode 1 centres horizontally only, mode 8 centres both ways, and any other mode uses no
	 * offset.
	 */
	private int layoutMode;
	private int layoutWidth;
	private int layoutHeight;
	private Image waitImage;
	public int waitImageHeight;
	public int waitImageY;
	public int waitImageX;
	public boolean waiting;
	public Font font;
	public int waitTextWidth;
	public int screenWidth;
	public int screenHeight;

	public ScriptRunner() {
		this.backCommand = new Command("Back", Command.BACK, 1);
		this.history = new Vector(4);
		this.exclusiveNodes = new Vector(3);
		this.waitImageHeight = 0;
		this.waitImageY = 0;
		this.waitImageX = 0;
		this.waiting = false;
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		this.waitTextWidth = (this.font.stringWidth("Please wait ...") + 1);
	}

	public final void commandAction(Command command, Displayable displayable) {
		int i = command.getCommandType();
		// On Exit the MIDlet is told it is destroyed before reset() releases the node tree.
		if (i == Command.EXIT) {
			this.midlet.notifyAppDestroyed();
			this.reset();
			System.gc();
		} else {
			if (i == Command.BACK) {
				this.setWaiting(true);
				this.popNode();
				this.setWaiting(false);
			}
		}
	}

	public final void setLayout(int width, int height, int layoutMode) {
		this.layoutWidth = width;
		this.layoutHeight = height;
		this.layoutMode = layoutMode;
	}

	public final void start(Cjmmobile midlet) {
		this.canvas = new GameCanvas(this);
		this.canvas.setFullScreenMode(true);
		this.screenWidth = this.canvas.getWidth();
		this.screenHeight = this.canvas.getHeight();
		switch (layoutMode) {
			case 1:
				// For example, a 240-pixel screen and a 176-pixel layout give offsetX 32; a layout
				// wider than the screen gives 0 rather than a negative offset.
				canvas.offsetX = (this.screenWidth - layoutWidth) > 0 ? ((this.screenWidth - layoutWidth) / 2) : 0;
				canvas.offsetY = 0;
				break;
			case 8:
				canvas.offsetX = (this.screenWidth - layoutWidth) > 0 ? ((this.screenWidth - layoutWidth) / 2) : 0;
				canvas.offsetY = (this.screenHeight - layoutHeight) > 0 ? ((this.screenHeight - layoutHeight) / 2) : 0;
				break;
			default:
				canvas.offsetX = 0;
				canvas.offsetY = 0;
		}
		this.midlet = midlet;
		Display display = Display.getDisplay(midlet);
		Command exitCommand = new Command("Exit", Command.EXIT, 0);
		this.canvas.addCommand(exitCommand);
		this.canvas.setCommandListener(this);
		display.setCurrent(canvas);
		// If the image fails to load, the exception is printed and the wait image fields stay 0,
		// so paintWait draws only the text, at the top of the screen.
		try {
			this.waitImage = Image.createImage("/waitImage.png");
			if (this.waitImage != null) {
				this.waitImageHeight = this.waitImage.getHeight();
				this.waitImageX = (this.screenWidth - this.waitImage.getWidth()) / 2;
				this.waitImageY = (this.screenHeight - this.waitImageHeight) / 2;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final Branch getAction(String actionName) {
		// Actors are registered under "Exec" plus their id in loadActors, so the lookup adds the
		// same prefix.
		return (Branch) this.actorRoot.findChild("Exec" + actionName);
	}

	public final void pushNode(Sequence node) {
		// Climbs to the nearest enclosing Sequence that has scene data. A node with no such ancestor
		// is not recorded at all.
		while (node.sceneData == null && node.parent instanceof Sequence) {
			node = (Sequence) node.parent;
		}
		if (node.sceneData != null) {
			if (this.history.isEmpty()) {
				this.canvas.addCommand(this.backCommand);
			}
			this.history.addElement(node);
		}
	}

	private void popNode() {
		this.canvas.focused = null;
		// The restart offset and the exclusive nodes are both taken from the top entry before it
		// is popped. lastElement throws on an empty history, which Back never meets, because Back
		// is only shown while entries exist.
		int index = ((Action) this.history.lastElement()).startOffset(0);
		this.collectExclusive((Action) this.history.lastElement());
		this.history.removeElementAt(this.history.size() - 1);
		if (this.history.isEmpty()) {
			this.canvas.removeCommand(this.backCommand);
		}
		this.onLeave();
		this.refresh(index);
		// exclusiveNodes are cleared once refresh returns, so they are only filled during the
		// restart.
		this.exclusiveNodes.removeAllElements();
	}

	public final void pauseNode() {
		if (this.rootNode != null) {
			this.rootNode.stop();
		}
	}

	public final void refresh(int offset) {
		if (this.rootNode != null) {
			this.rootNode.startAt(offset);
			this.canvas.repaint();
		}
	}

	public final void onLeave() {
		if (this.rootNode != null) {
			this.rootNode.cancel();
		}
	}

	public final void reset() {
		if (this.rootNode != null) {
			this.rootNode.cancel();
			this.rootNode.destroy();
		}
		if (this.actorRoot != null) {
			this.actorRoot.elements.removeAllElements();
			this.actorRoot = null;
		}
		// canvas.clear leaves navs and actions null, and backCommand is dropped here, so the
		// runner cannot be reused after reset.
		this.canvas.clear();
		this.backCommand = null;
		this.history.removeAllElements();
		this.rootNode = null;
		this.waitImage = null;
	}

	public final void loadVariables(String[][] variableData) {
		this.varRoot = new ElementGroup(this, "VARs");
		int dataLength = variableData.length;
		// Columns 1, 2 and 3 of each row are the ID, type and value; column 0 is not read.
		for (int i = 0; i < dataLength; ++i) {
			ElementGroup variable = new Variable(this);
			variable.setAttribute("ID", variableData[i][1]);
			variable.setAttribute("type", variableData[i][2]);
			variable.setAttribute("value", variableData[i][3]);
			this.varRoot.addChild(variable);
		}
	}

	public final void loadActors(String[][] actorData) {
		this.actorRoot = new ElementGroup(this, "Actor_Root");
		int dataLength = actorData.length;
		Hashtable cache = new Hashtable(dataLength);
		for (int i = 0; i < dataLength; ++i) {
			boolean isVariable = false;
			Attributes attributes;
			// Variable rows reuse the Attributes of the variable named in column 4. Other rows
			// share one Attributes per row content with column 1 ignored, so two Text rows that
			// differ only in id share a single object.
			if (actorData[i][0].equals("Variable")) {
				attributes = (Attributes) this.varRoot.findChild(actorData[i][4]);
				isVariable = true;
			} else {
				String key = "";
				for (int j = 0; j < actorData[i].length; j++) {
					if (j != 1)
						key += actorData[i][j];
				}
				if ((attributes = (Attributes) cache.get(key)) == null) {
					attributes = new Attributes(this, actorData[i][0]);
					attributes.parseEntries(actorData[i][2]);
					if (actorData[i][0].equals("Text")) {
						attributes.setAttribute("TextValue", actorData[i][3]);
					}
					cache.put(key, attributes);
				}
			}
			// Each row creates its own Branch even when its attributes are shared.
			this.createActor(attributes, isVariable).setAttribute("ID", "Exec" + actorData[i][1]);
		}
		cache.clear();
	}

	private Branch createActor(Attributes attributes, boolean isVariable) {
		Branch actor = new Branch(this);
		actor.attributes = attributes;
		actor.isVariable= isVariable;
		this.actorRoot.addChild(actor);
		return actor;
	}

	public final void loadRects(String[][] rectData) {
		int dataLength = rectData.length;
		Hashtable boundsCache = new Hashtable(dataLength);
		// Column 0 is the action id and column 1 the bounds spec; rows with the same spec share
		// one Bounds object.
		for (int i = 0; i < dataLength; ++i) {
			String boundsKey = rectData[i][1];
			Bounds bounds = (Bounds) boundsCache.get(boundsKey);
			if (bounds == null) {
				bounds = new Bounds(rectData[i][1]);
				boundsCache.put(boundsKey, bounds);
			}
			bounds.attachTo(rectData[i][0], this);
		}
		boundsCache.clear();
	}

	private static int parseIntOrMax(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}

	public final void loadNodes(String[][] nodeData, Sequence parentNode) {
		int nodeCount = nodeData.length;
		// When a parent is given, row 0 is skipped. Column 0 holds the type, column 1 holds three
		// colon-separated numbers, column 2 goes to the constructor, and column 3 names the
		// parent.
		for (int i = parentNode == null ? 0 : 1; i < nodeCount; ++i) {
			if (!nodeData[i][1].equals("DEPENDENT")) {
				int firstColon = nodeData[i][1].indexOf(":");
				int secondColon = nodeData[i][1].lastIndexOf(':');
				int[] parsedIntegers = new int[3];
				parsedIntegers[0] = parseIntOrMax(nodeData[i][1].substring(0, firstColon));
				// "10:20:30" gives 10, 20, 30. With one colon, as in "10:30", both colon indexes
				// match and max() makes the middle substring hold no digits, so the middle becomes
				// Integer.MAX_VALUE.
				parsedIntegers[1] = parseIntOrMax(nodeData[i][1].substring(firstColon + 1, Math.max(firstColon + 1, secondColon)));
				parsedIntegers[2] = parseIntOrMax(nodeData[i][1].substring(secondColon + 1));
				Action action;
				// The type is matched as a substring of "seq|excl|par".
				if ("seq|excl|par".indexOf(nodeData[i][0]) != -1) {
					action = new Sequence(this, nodeData[i][0], parsedIntegers[0], parsedIntegers[1], parsedIntegers[2], nodeData[i][2]);
				} else {
					if (nodeData[i][0].indexOf("NAV_") != -1) {
						action = new Dispatcher(this, nodeData[i][0].substring(4), parsedIntegers[0], parsedIntegers[1], parsedIntegers[2], nodeData[i][4], nodeData[i][2]);
					} else {
						action = new Action(this, parsedIntegers[0], parsedIntegers[1], parsedIntegers[2], nodeData[i][2]);
						action.addAction(nodeData[i][0]);
					}
				}
				// A row with no parent id becomes the root and must be a seq, excl or par node for
				// the cast.
				if (nodeData[i][3].equals("")) {
					this.rootNode = (Sequence) action;
				} else {
					if (parentNode == null) {
						parentNode = this.rootNode;
					}
					parentNode.findChild(nodeData[i][3]).addChild(action);
				}
				// Continues when a NAV_ row has at most 5 columns or any other row has fewer than
				// 5; otherwise the remaining columns are "name:value" pairs, starting after column
				// 4 on NAV_ rows because that column goes to the Dispatcher.
				if ((nodeData[i][0].startsWith("NAV_") || nodeData[i].length < 5) && (!nodeData[i][0].startsWith("NAV_") || nodeData[i].length <= 5)) {
					continue;
				}
				int skip = nodeData[i][0].startsWith("NAV_") ? 5 : 4;
				for (int j = skip; j < nodeData[i].length; ++j) {
					action.init(nodeData[i][j].substring(0, nodeData[i][j].indexOf(":")), nodeData[i][j].substring(nodeData[i][j].indexOf(":") + 1));
				}
			} else {
				Action parentAction;
				if (parentNode != null) {
					parentAction = (Action) parentNode.findChild(nodeData[i][3]);
				} else {
					parentAction = this.rootNode;
				}
				// DEPENDENT rows add the name in column 0 as a further action on the node named in
				// column 3.
				parentAction.addAction(nodeData[i][0]);
			}
		}
	}

	public final void setNodeData(String[][] data) {
		// data[0][0] names the Sequence; the whole table becomes its scene data, which lets
		// pushNode record it.
		Sequence sequence = (Sequence) this.rootNode.findChild(data[0][0]);
		sequence.sceneData = data;
	}

	public final void collectExclusive(Action action) {
		this.exclusiveNodes.removeAllElements();
		ElementGroup last = action;
		ElementGroup parent;
		// Walks up to the top node. Under each ancestor keyed "excl" it records the child on the
		// path, so for excl, then seq, then action, the seq is recorded.
		for (ElementGroup current = action; (parent = current.parent) != null; current = last = parent) {
			if (parent.key.equals("excl")) {
				this.exclusiveNodes.addElement(last);
			}
		}
	}

	public final void paintWait(Graphics g) {
		if (this.waitImage != null) {
			g.drawImage(this.waitImage, this.waitImageX, this.waitImageY, Graphics.TOP | Graphics.LEFT);
		}
		g.setFont(this.font);
		g.setColor(102, 102, 0);
		// The text sits directly below the wait image.
		g.drawString("Please wait ...", (this.screenWidth - this.waitTextWidth) / 2, this.waitImageY + this.waitImageHeight, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * paint and keyPressed read this flag, so the repaint switches between the wait screen and the
	 * items at once.
	 */
	public final void setWaiting(boolean waiting) {
		this.waiting = waiting;
		this.canvas.repaint();
	}
}
