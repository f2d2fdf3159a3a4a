/*
 * Runs one timed node of a script tree. init parses an outcome list and its arguments into one of
 * four slots, and executeActions later dispatches a slot by numeric type code: jump to another
 * node, dial, send a message, end or start a sequence child, or update a variable. Lifecycle calls
 * such as startAt, stop, cancel and destroy all go through transition. transition looks up
 * TransitionTable by the current state and an action code, and runs handlers until it reads 516;
 * each handler drives the drawables of the Branch entries in children and sets state. Timed starts
 * and interval ends are queued on the node's own Timer as ActionTask objects, so resetTimer must
 * run before anything is scheduled.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

public class Action extends ElementGroup {
	/**
	 * Integer.MAX_VALUE in offset or interval means unset or unbounded, and getOffset and run
	 * treat it that way.
	 */
	public int offset;
	public int interval;
	/**
	 * repeatIndex counts the current pass from 1 up to repeatCount, and advance resets it to 1
	 * after the last pass.
	 */
	public int repeatCount = 1;
	public int repeatIndex = 1;
	/* state */
	public int state;
	/**
	 * Milliseconds already into the interval when the node starts; run starts drawables at this
	 * point and schedules the end for interval minus elapsed.
	 */
	public int elapsed;
	public Timer timer;
	public Vector children;
	/**
	 * When init sets this, activate stores the node in canvas.keyBindings under it and cancel
	 * removes it.
	 */
	private String bindingKey = null;
	/**
	 * init sets these for prefix codes 200 and 201. Either one keeps the node out of
	 * canvas.addAction, and they fire slots 2 and 3 from startAt and fireIfFlagged.
	 */
	public boolean replyOk = false;
	public boolean replyFail = false;
	/**
	 * Slot index is 0 under a dispatcher or without a '$' prefix, 1 for other prefixes, 2 for code
	 * 200 and 3 for code 201. actionArgs uses the same index, and each args row has the same
	 * length as its types row.
	 */
	public byte[][] actionTypes = new byte[4][];
	public String[][] actionArgs = new String[4][];
	/**
	 * Names parsed from the bracket list in init and read by getTarget; the array has four slots.
	 */
	public String[] targets;

	/**
	 * The default tag is "ExecInterval"; every constructor starts in state 5, the same state reset
	 * returns to.
	 */
	public Action(ScriptRunner ui) {
		super(ui, "ExecInterval");
		this.state = 5;
	}

	public Action(ScriptRunner ui, String tag) {
		super(ui, tag);
		this.state = 5;
	}

	public Action(ScriptRunner ui, int offset, int interval) {
		this(ui);
		this.interval=interval;
		this.offset=offset;			
	}

	public Action(ScriptRunner ui, int offset, int interval, int repeatCount, String id) {
		this(ui, offset, interval);
		this.repeatCount = repeatCount;
		setAttribute("ID", id);
	}

	public void unselect() {
		Widget activeWidget;
		if ((activeWidget = (Widget) findActiveBranch()) != null) {
			activeWidget.unfocus();
			this.ui.canvas.focused = null;
		}
	}

	public void select() {
		Widget activeWidget;
		if ((activeWidget = (Widget) findActiveBranch()) != null) {
			activeWidget.focus();
			this.ui.canvas.focused = activeWidget;
		}
	}

	/**
	 * Returns the drawable of the first child Branch flagged active, or null when none is; select
	 * and unselect cast it to Widget.
	 */
	private Drawable findActiveBranch() {
		for (int i = 0; i < children.size(); i++) {
			if (((Branch) children.elementAt(i)).active)
				return ((Branch) children.elementAt(i)).drawable;
		}
		return null;
	}

	/**
	 * Looks the stored name up among the parent's children, so targets resolve to siblings.
	 */
	public final Action getTarget(int index) {
		return (Action) this.parent.findChild(this.targets[index]);
	}

	/**
	 * Example outside a dispatcher: pfx "0&1" and actions "200$next&555" give ix 2, replyOk true,
	 * actionTypes[2] {0,1} and actionArgs[2] {"next","555"}. A numeric prefix other than 200 or
	 * 201 becomes bindingKey in slot 1. A non-numeric prefix logs the parse error and still uses
	 * slot 1, but without a key. Without '$', the last child branch is marked active and slot 0 is
	 * used.
	 */
	public final void init(String pfx, String actions) {
		int ix = 0, k, length;
		if (this.parent.isDispatcher()) {
			((Dispatcher) this.parent).register(this);
			// Under a dispatcher, a bracket part such as "go[a,b]" is cut off, leaving "go", and
			// its comma-separated names fill targets.
			if ((k = actions.indexOf("[")) != -1) {
				String temp = actions.substring(k + 1, actions.indexOf("]"));
				actions = actions.substring(0, k);
				String[] list = this.targets = new String[4];
				k = 0;
				while ((length = temp.indexOf(",")) != -1) {
					list[k++] = temp.substring(0, length);
					temp = temp.substring(length + 1);
				}
				list[k] = temp;
			}
		} else {
			if ((k = actions.indexOf('$')) != -1) {
				String prefix = actions.substring(0, k);				
				ix = 1;
				try {
					int code = Integer.parseInt(prefix);
					if (code == 200) {
						ix = 2; replyOk = true;
					} else if (code == 201) {
						ix = 3; replyFail = true;
					} else {
						bindingKey = prefix;
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} 
				actions = actions.substring(k + 1);
			} else {
				((Branch) this.children.elementAt(this.children.size() - 1)).active = true;
			}
		}
		// parsing outcomes
		Vector vec = new Vector(3);
		// Each '&'-separated part of pfx must parse as a byte, or Byte.parseByte throws.
		while ((k = pfx.indexOf('&')) != -1) { 
			vec.addElement(pfx.substring(0, k));
			pfx = pfx.substring(k + 1);
		}
		vec.addElement(pfx);

		length = vec.size();
		this.actionTypes[ix] = new byte[length];
		for (k = 0; k < length; k++)
			this.actionTypes[ix][k] = Byte.parseByte((String) vec.elementAt(k));
		// make args
		this.actionArgs[ix] = new String[length];
		k = 0;
		// The row is sized by the type count, so the i-th argument pairs with the i-th type code.
		while ((length = actions.indexOf('&')) != -1) {
			String action = actions.substring(0, length);
			this.actionArgs[ix][k++] = action;
			actions = actions.substring(length + 1);
		}
		this.actionArgs[ix][k] = actions; 
	}

	public boolean isReady() {
		return false;
	}

	/**
	 * Takes the target's start from the offsets up the tree, passes the target to
	 * collectExclusive, calls onLeave and refreshes at that start. It then empties
	 * ui.exclusiveNodes so the next jump begins with an empty list.
	 */
	private void executeChild(Action child) {
		int start = child.startOffset(0);
		this.ui.collectExclusive(child);
		this.ui.onLeave();
		this.ui.refresh(start);
		this.ui.exclusiveNodes.removeAllElements();
	}

	/* current action execution */
	public final void executeActions(int which) {
		String currentTrigger = null;
		// Runs every entry of the slot in order; type 5 and any unlisted code are skipped, and a
		// slot with a null row throws.
		for (int i = 0; i < this.actionTypes[which].length; i++) {
			switch (this.actionTypes[which][i]) {
			case 0:
				// Type 0 jumps to a node found by name from the root. When that node reports
				// isReady, the current container is pushed and the runner is held in waiting state
				// around the jump.
				currentTrigger = resolve(this.actionArgs[which][i], null); 
				Action targetAction = (Action) this.ui.rootNode.findChild(currentTrigger);
				if (targetAction != null) {
					if (!targetAction.isReady()) {
						executeChild(targetAction);
					} else {
						this.ui.setWaiting(true);
						this.ui.pushNode(getContainer());
						executeChild(targetAction);
						this.ui.setWaiting(false);
					} 
				}
				break;			
			case 1:
				try {
					// Type 1 asks the platform to dial the resolved number; a failed request is
					// only logged.
					currentTrigger = resolve(this.actionArgs[which][i], null);
					this.ui.midlet.platformRequest("tel:" + currentTrigger);
				} catch (ConnectionNotFoundException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				try {
					int index = this.actionArgs[which][i].indexOf(">>");
					String dest = resolve(this.actionArgs[which][i].substring(0, index), null); 
					String address = "sms://" + dest;
					String msg = resolve(this.actionArgs[which][i].substring(index + 2), null);
					// Each message has its own sender, so a second send cannot overwrite the first.
					SmsSender smsSender = new SmsSender();
					smsSender.address = address;
					smsSender.payload = msg;
					Thread t = new Thread(smsSender);
					t.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 3:
				// Type 3 tells the named node's parent Sequence that the node finished, the same
				// call advance makes.
				currentTrigger = resolve(this.actionArgs[which][i], null);			
				Action action = (Action) this.ui.rootNode.findChild(currentTrigger);
				if (action != null) {
					Sequence seq = (Sequence) action.parent;
					seq.childFinished(action);
				}
				break;
			case 4: {
				currentTrigger = resolve(this.actionArgs[which][i], null);
				Action targetSequence = (Action) this.ui.rootNode.findChild(currentTrigger);
				if (targetSequence != null) {
					Sequence seq = (Sequence) targetSequence.parent;
					if (!targetSequence.isReady()) {
						seq.activateChildAt(targetSequence);
					} else {
						this.ui.setWaiting(true);
						this.ui.pushNode(getContainer());
						seq.activateChildAt(targetSequence);
						this.ui.setWaiting(false);
					}
					// Clearing exclusiveNodes after activation matches what executeChild does for
					// type 0.
					this.ui.exclusiveNodes.removeAllElements();
				}
				break;
			}
			case 6:
				// target>>type%value
				int delim = this.actionArgs[which][i].indexOf(">>");
				// Example: "score>>int%5" gives targetVar "score", type "int" and value "5". The
				// variable is looked up under ui.varRoot and skipped if absent; type 6 arguments
				// are not passed through resolve.
				String targetVar = this.actionArgs[which][i].substring(0, delim);
				String left;
				int split = (left = this.actionArgs[which][i].substring(delim + 2)).indexOf("%");
				String type = left.substring(0, split);
				String newValue = left.substring(split + 1);
				Variable var = (Variable) this.ui.varRoot.findChild(targetVar);
				if (var != null) {
					var.update(type, newValue);
				}
				break;
			}
		}
	}

	/**
	 * Adds this node's offset at each Action ancestor. Example: offset 100 inside a seq whose
	 * earlier siblings have offsets 0 and 20 and intervals 50 and 30 gives 200 at that level, and
	 * the parent adds its own on top.
	 */
	public final int startOffset(int offset) {
		if (this.parent instanceof Action) {
			offset = ((Action) this.parent).startOffset(offset + getOffset());
		}
		return offset;
	}
	/*
	 * own offset, plus the offsets and intervals of all preceding siblings when the parent is a
	 * sequence
	 */
	private int getOffset() {
		// Integer.MAX_VALUE marks an unset offset or an unbounded interval and counts as 0.
		int offset = this.offset == Integer.MAX_VALUE ? 0 : this.offset;
		// Only a "seq" parent lays its children end to end, so only there do earlier siblings'
		// offsets and intervals shift this node.
		if ("seq".equals(this.parent.key)) {
			for (int i = 0; this.parent.elements.get(i) != this; i++) {
				Action a = (Action) this.parent.elements.get(i);
				offset += (a.offset == Integer.MAX_VALUE ? 0 : a.offset) + (a.interval == Integer.MAX_VALUE ? 0 : a.interval);
			}
		}
		return offset;
	}

	/**
	 * Replaces the timer only when a positive, finite interval or offset exists; Timer.cancel
	 * drops any tasks still queued on the old one.
	 */
	public final void resetTimer() {
		if (((this.interval > 0) && (this.interval != Integer.MAX_VALUE)) ||
				((this.offset > 0) && (this.offset != Integer.MAX_VALUE))) {
			if (this.timer != null) {
				this.timer.cancel();
			}
			this.timer = new Timer();
		}
	}

	/**
	 * Climbs parents until a node reports isContainer, which is false here, and casts that node to
	 * Sequence.
	 */
	public final Sequence getContainer() {
		if (isContainer()) {
			return (Sequence) this;
		} else {
			return ((Action) this.parent).getContainer();
		}
	}

	public final boolean isRoot() {
		if (this.ui.rootNode == this) {
			return true;
		}
		return false;
	}

	public void destroy() {
		// Transition 5 runs while elements, parent and timer still exist, and only then are they
		// released.
		this.transition(5);
		if (super.elements != null) {
			super.elements.removeAllElements();
			super.elements = null;
		}
		this.parent = null;
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
	}

	public final void stop() {
		this.transition(4);
	}

	/**
	 * A negative offset means start later: -1500 queues a start task 1500 ms out. Zero or more
	 * means already that far in: elapsed takes the value, transition 2 runs at once, and the
	 * 200-reply slot follows when replyOk is set.
	 */
	public final void startAt(int offset) {
		resetTimer();
		if (offset < 0) { // if negative
			this.timer.schedule(new ActionTask(this, ActionTask.MODE_START),-1 * offset);
		} else {	
			this.elapsed = offset;
			this.transition(2);
			// check response status
			if (this.replyOk) {
				executeActions(2);
			}
		}
	}

	public final void begin() {
		// A node with a parent is started through its Sequence's activateChild; only a parentless
		// node starts itself at 0.
		if (this.parent != null) {
			((Sequence) this.parent).activateChild(this);
		} else {
			startAt(0);
		}		
	}
	
	/* trigger next in parent sequence */
	public final void advance() {
		if (isRoot()) {
			// A finished root cancels itself and refreshes the runner from 0.
			cancel();
			this.ui.refresh(0);
		} else {
			// A container reports to the container above its parent rather than to itself. With
			// repeatCount 3, the first two finishes raise repeatIndex to 2 and 3 and reactivate
			// the node; the third resets it to 1 and stops, giving three passes.
			Sequence seq = (this.isContainer() ? (Action) this.parent : this).getContainer();
			seq.childFinished(this);
			if (this.repeatIndex >= this.repeatCount) {
				this.repeatIndex = 1;
			} else {
				this.repeatIndex++;
				seq.activateChildAt(this);
			}
		}
	}

	public boolean isContainer() {
		return false;
	}

	public final void addAction(String name) {
		if (this.children == null) {
			this.children = new Vector();
		}
		Branch br;
		// Branches are fetched by name from the runner, and an unknown name adds nothing.
		if ((br = this.ui.getAction(name)) != null) {
			this.children.addElement(br);
		}
	}
	/*
	 * release dependencies
	 */
	public void cancel() {
		transition(0);
		// remove from pending events
		if (this.actionArgs[1] != null && !this.parent.isDispatcher()) {
			if (this.bindingKey != null)
				this.ui.canvas.keyBindings.remove(this.bindingKey);
			else  {
				if (!replyOk && !replyFail)
					this.ui.canvas.removeAction(this);
			}
		}
		// stop timer
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
	}
	/* runs the state handlers until the table yields 516 */
	public final void transition(int action) {
		int state;
		// Each handler changes state, so the next lookup uses a new row with the same action code;
		// one call can chain several handlers, and the table must reach 516 for the loop to end.
		// The handlers set these states: reset 5, suspend and proceed 6, activate 1, freeze 4, run
		// and hold 2, halt 3, abort 0.
		while ((state = this.nextState(action)) != 516) {
			switch (state) {
			case 513:
				activate();
				break;
			case 60:
				reset();
				break;
			case 515:
				abort();
				break;
			case 517:
				suspend();
				break;
			case 511:
				freeze();
				break;
			case 56:
				hold();
				break;
			case 54:
				run();
				break;
			case 61:
				proceed();
				break;
			case 59:
				halt();
				break;
		   }
		}
	}

	public void reset() {
		// Walks backwards because each branch is removed as it is released, then drops the list
		// and returns to state 5.
		if (this.children != null) {
			int i = this.children.size() - 1;
			Branch branch;
			while (i >= 0) {
				if ((branch = ((Branch) this.children.elementAt(i))) != null) {
					branch.release();
					this.children.removeElement(branch);
				}
				i--;
			}
			this.children = null;
		}
		this.state = 5;
	}

	public void suspend() {
		Branch branch;
		if (this.children != null) {
			int i = 0;
			while (i < this.children.size()) {
				if ((branch = ((Branch) this.children.elementAt(i))) != null) {
					branch.getDrawable().prepare();
				}
				i++;
			}
		}
		this.state = 6;
	}

	public final void activate() {
		// A widget drawable is added to the canvas at elapsed only when its branch has shown set;
		// other drawables activate themselves. After that, slot 1 events are registered, as a key
		// binding or in the canvas action list when there is no binding and no reply code.
		if (this.children != null) {
			int i = 0;
			while (i < this.children.size()) {
				Branch branch;
				if ((branch = (Branch) this.children.elementAt(i)).drawable != null) {
					if (branch.drawable.isWidget()) {
						if (branch.shown != null) {
							this.ui.canvas.addItem((Widget) branch.drawable, this.elapsed);
						}
					} else
						branch.drawable.activate();
				}
				i++;
			}
		}
		// associate events with this action
		if (this.actionArgs[1] != null && !this.parent.isDispatcher()) {
			if (this.bindingKey != null)
				this.ui.canvas.keyBindings.put(this.bindingKey, this);
			else  {
				if (!replyOk && !replyFail)
					this.ui.canvas.addAction(this);
			}
		}
		this.state = 1;
	}

	public final void freeze() {
		if (this.children != null) {
			int i = 0;
			while (i < this.children.size()) {
				if (((Branch) this.children.elementAt(i)).drawable != null) {
					((Branch) this.children.elementAt(i)).drawable.pause();
				}
				i++;
			}
		}
		this.state = 4;
	}

	public void run() {
		Branch branch;
		if (this.children != null) {
			int i = 0;
			while (i < this.children.size()) {
				if (((branch = (Branch) this.children.elementAt(i)).drawable) != null) {
					branch.drawable.startAt(elapsed);
				}
				i++;
			}
		}
		this.state = 2;
		// schedule the end of the interval
		int start;
		// Example: interval 3000 and elapsed 1000 queue a stop task in 2000 ms. Nothing is queued
		// when elapsed already reaches the interval or the interval is unbounded.
		if (this.interval != Integer.MAX_VALUE) {
			 if ((start = (this.interval - this.elapsed)) > 0) {
				this.timer.schedule(new ActionTask(this, ActionTask.MODE_STOP), start);
			}
		}
	}

	public void proceed() {
		Branch branch;
		if (this.children != null) {
			int i = 0;
			while (i < this.children.size()) {
				if ((branch=(Branch) this.children.elementAt(i)).drawable != null) {
					branch.drawable.refresh();
				}
				i++;
			}
		}
		this.state = 6;
	}

	public final void hold() {
		Branch branch;
		if (this.children != null) {
			int i = 0;
			while (i < this.children.size()) {
				if ((branch = ((Branch) this.children.elementAt(i))).drawable != null) {
					branch.drawable.resume();
				}
				i++;
			}
		}
		this.state = 2;
	}

	public final void halt() {
		Branch branch;
		if (this.children != null) {
			int i = 0;
			while (i < this.children.size()) {
				if ((branch = ((Branch) this.children.elementAt(i))).drawable != null) {
					branch.drawable.takeOff();
				}
				i++;
			}
		}
		this.state = 3;
	}

	public void abort() {
		Branch branch;
		if (this.children != null) {
			int i = 0;
			while (i < this.children.size()) {
				if ((branch = ((Branch) this.children.elementAt(i))).drawable != null && branch.drawable.abort()) {
				}
				i++;
			}
		}
		this.state = 0;
	}

	public final int nextState(int action) {
		// The row is the current state and the column is the requested action code.
		return TransitionTable.table[this.state][action];
	}

	public final void fireIfFlagged() {
		// Runs the 201-reply slot only when init saw that code.
		if (replyFail) {
			executeActions(3);
		}
	}
}
