/*
 * Tests of playback. The first tests download a sample entry, open it, and check the canvas by
 * pixel colours and timings. The later tests build Action, Sequence and Branch nodes directly,
 * drive their transitions by hand, and load a ScriptRunner from rows. play waits for the canvas,
 * then until no thread runs DownloadTask code, then 300 ms more, so the nodes have started before
 * any check. Colours are read at layout coordinates shifted by the canvas's centring offsets.
 * shows polls for a colour, because painting and timers run on other threads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class PlayerTest {

	/** The sample index's entry downloaded, then chosen in My Contents. */
	static Phone play(String entry) throws Exception {
		Phone phone = ContentListTest.downloaded(entry);
		phone.select(entry);
		phone.canvas();
		// the download task starts the document's nodes after the canvas is shown
		for (int i = 0; i < 200 && starting(); i++) {
			Thread.sleep(50);
		}
		// The extra pause gives the started nodes time to paint.
		Thread.sleep(300);
		return phone;
	}

	static boolean starting() {
		// getAllStackTraces takes a snapshot of every live thread; a single DownloadTask frame in
		// any of them counts as still starting.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement call : stack) {
				if (call.getClassName().equals(DownloadTask.class.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/** The colour at layout point x, y once it is this colour, or after 5 s. */
	static int shows(Phone phone, int x, int y, int colour) throws InterruptedException {
		// Up to 100 polls of 50 ms. The final colour is returned even if it never matched, so the
		// caller's assertEquals shows what was there.
		for (int i = 0; i < 100 && at(phone, x, y) != colour; i++) {
			Thread.sleep(50);
		}
		return at(phone, x, y);
	}

	/** The colour at layout point x, y. */
	static int at(Phone phone, int x, int y) {
		GameCanvas canvas = (GameCanvas) phone.current();
		// Layout point plus the canvas offsets gives the screen point; for example, x 5 with
		// offsetX 40 reads screen x 45.
		return phone.pixel(canvas.offsetX + x, canvas.offsetY + y);
	}

	@Test
	public void drawsActorsByTypeInZOrderCentred() throws Exception {
		Phone phone = play("Shapes");
		GameCanvas canvas = (GameCanvas) phone.current();
		// The layout is 160 × 160 and is centred: a 240-pixel-wide screen gives an offsetX of (240
		// - 160) / 2 = 40.
		assertEquals((canvas.getWidth() - 160) / 2, canvas.offsetX);
		assertEquals((canvas.getHeight() - 160) / 2, canvas.offsetY);
		assertEquals("Hello Bob", ((Screen) canvas.owner.getAction("hello").drawable).text);
		boolean white = false;
		// The exact text pixels depend on the font, so any white pixel on row 6 between x 0 and 59
		// counts as drawn text.
		for (int x = 0; x < 60; x++) {
			white |= at(phone, x, 6) == 0xffffff;
		}
		assertTrue("text drawn", white);
		assertEquals("image", 0xff8000, shows(phone, 5, 35, 0xff8000));
		assertEquals("rectangle line", 0x0000ff, shows(phone, 31, 31, 0x0000ff));
		assertEquals("rectangle fill", 0x00ff00, shows(phone, 40, 40, 0x00ff00));
		assertEquals("ellipse over the rectangle", 0xff00ff, shows(phone, 80, 65, 0xff00ff));
		assertEquals("round rectangle line", 0xffffff, shows(phone, 125, 30, 0xffffff));
		// 0 is black, so the inside of the round rectangle is left unpainted.
		assertEquals("round rectangle unfilled", 0, shows(phone, 125, 50, 0));
	}

	@Test
	public void sequenceShowsItsStepsOnTimeAndRepeats() throws Exception {
		Phone phone = play("Shapes");
		long start = 0;
		long second = 0;
		long end = 0;
		int gaps = 0;
		// Samples every 50 ms until the second step's end is seen or 10 s have passed.
		for (long t0 = System.currentTimeMillis(); end == 0 && System.currentTimeMillis() - t0 < 10000; Thread.sleep(50)) {
			long now = System.currentTimeMillis();
			int first = at(phone, 20, 120);
			int cyan = at(phone, 80, 120);
			if (start == 0) {
				// start stays 0 until the first sample that shows the first step's red.
				start = first == 0xff0000 ? now : 0;
			} else if (cyan == 0x00ffff && second == 0) {
				second = now - start;
			} else if (cyan == 0x00ffff) {
				assertEquals("one step at a time", 0, first);
			} else if (cyan == 0 && second != 0) {
				end = now - start;
				assertEquals(0, first);
			} else if (second == 0 && first != 0xff0000) {
				gaps++;
			}
		}
		// the first step runs twice for 1500 ms, then the second once; a paint may fall between a tick's two changes
		assertTrue("gaps " + gaps, gaps < 4);
		// The bounds leave room around the expected 3000 ms for the 50 ms sampling and for play's
		// startup delay.
		assertTrue("second step at " + second, second > 2000 && second < 3800);
		// The second step shows for about 1500 ms; the 1000 to 2200 ms window allows for sampling
		// jitter.
		assertTrue("end at " + end, end - second > 1000 && end - second < 2200);
		assertEquals("the par shows all along", 0x00ff00, shows(phone, 40, 40, 0x00ff00));
	}

	@Test
	public void backReturnsToTheSceneAndExitToMyContents() throws Exception {
		Phone phone = play("Scenes");
		ScriptRunner runner = ((GameCanvas) phone.current()).owner;
		assertEquals(0x0000ff, shows(phone, 10, 80, 0x0000ff));
		// Scene B's nodes are absent from the tree until it is navigated to.
		assertNull("scene B not loaded", runner.rootNode.findChild("b_title"));
		phone.key(GameCanvas.DOWN);
		phone.key(GameCanvas.DOWN);
		// Two DOWN presses and then FIRE lead the sample document to scene B.
		phone.key(GameCanvas.FIRE);
		Thread.sleep(300);
		assertEquals("scene B", 0xff0000, shows(phone, 10, 40, 0xff0000));
		assertEquals("scene A gone", 0, shows(phone, 10, 80, 0));
		// Back reloads scene A's colours and clears scene B's red.
		phone.command("Back");
		Thread.sleep(300);
		assertEquals(0x0000ff, shows(phone, 10, 80, 0x0000ff));
		assertEquals(0, shows(phone, 10, 40, 0));
		phone.command("Exit");
		phone.waitFor("My Contents");
	}

	@Test
	public void pauseStopsTheDocument() throws Exception {
		Phone phone = play("Shapes");
		ScriptRunner runner = ((GameCanvas) phone.current()).owner;
		// pauseApp moves the root node from state 2 to state 4.
		assertEquals(2, runner.rootNode.state);
		phone.midlet.pauseApp();
		assertEquals(4, runner.rootNode.state);
		phone.command("Exit");
		// paused and resumed on My Contents, as around a call
		phone.midlet.pauseApp();
		phone.midlet.startApp();
		// After the pause and resume, My Contents still lists the one downloaded entry.
		assertEquals(1, Phone.entries(phone.waitFor("My Contents")).length);
	}

	/** Records the drawable calls that each state handler makes. */
	static final class Recorder extends Drawable {
		/**
		 * Each handler appends its label and a space, so one string holds the whole call order.
		 */
		String calls = "";

		Recorder(Branch node) {
			super(node);
		}

		public void prepare() { calls += "prepare "; }
		public void activate() { calls += "activate "; }
		public void startAt(int elapsed) { calls += "start@" + elapsed + " "; }
		public void takeOff() { calls += "takeOff "; }
		public boolean abort() { calls += "off "; return true; }
		public void pause() { calls += "pause "; }
		public void resume() { calls += "resume "; }
		public void refresh() { calls += "prepareAgain "; }
		public void releaseImage() { calls += "release "; }
	}

	@Test
	public void transitionTableWalksTheHandlers() {
		Branch branch = new Branch(null);
		branch.attributes = new Attributes(null, "Audio");
		Recorder view = new Recorder(branch);
		branch.drawable = view;
		// A single action with Integer.MAX_VALUE as its interval, holding the recorded branch as
		// its only child.
		Action action = new Action(null, 0, Integer.MAX_VALUE, 1, "a");
		action.children = new java.util.Vector();
		action.children.addElement(branch);
		// Operation and expected calls, in pairs. For example, stop after start gives only pause;
		// start after cancel gives prepareAgain rather than prepare.
		String[] steps = { "start", "prepare activate start@0 ", "stop", "pause ", "start", "resume ",
				"cancel", "takeOff off ", "start", "prepareAgain activate start@0 ", "destroy", "takeOff off release " };
		for (int i = 0; i < steps.length; i += 2) {
			view.calls = "";
			if (steps[i].equals("start")) {
				action.startAt(0);
			} else if (steps[i].equals("stop")) {
				action.stop();
			} else if (steps[i].equals("cancel")) {
				action.cancel();
			} else {
				action.destroy();
			}
			assertEquals(steps[i], steps[i + 1], view.calls);
		}
		// After destroy, the action is in state 5 and the branch has no drawable left.
		assertEquals(5, action.state);
		assertNull(branch.drawable);

		// two nodes that show one actor: the second's release leaves the first no view to abort
		Action first = new Action(null, 0, Integer.MAX_VALUE, 1, "f");
		Action second = new Action(null, 0, Integer.MAX_VALUE, 1, "s");
		first.children = new java.util.Vector();
		first.children.addElement(branch);
		second.children = new java.util.Vector();
		second.children.addElement(branch);
		branch.drawable = view;
		first.startAt(0);
		second.startAt(0);
		second.destroy();
		first.cancel();
		// first has no view left to abort, and its cancel still returns it to state 0.
		assertEquals(0, first.state);
	}

	@Test
	public void sequencesStartTheirChildrenAtTheElapsedTime() throws Exception {
		Sequence seq = new Sequence(null, "seq", 0, Integer.MAX_VALUE, 1, "s");
		Action a = new Action(null, 0, 1000, 1, "a");
		Action b = new Action(null, 200, 500, 1, "b");
		seq.addChild(a);
		seq.addChild(b);
		// a ends at 1000, b at 1000 + 200 + 500: at 1300, b is 100 ms in
		seq.startAt(1300);
		// At 1300, a (which ends at 1000) is already over; b started at 1000 + 200 = 1200, so it
		// is 1300 - 1200 = 100 ms in.
		assertEquals(5, a.state);
		assertEquals(2, b.state);
		assertEquals(100, b.elapsed);
		// the last step has finished: activating it starts it again
		seq.childFinished(b);
		seq.activateChildAt(b);
		assertEquals(2, b.state);
		seq.cancel();
		// a jump to a step counts the steps before it
		assertEquals(0, a.startOffset(0));
		// b's start offset puts the sequence exactly where b begins, so a is over and b is at
		// elapsed 0.
		seq.startAt(b.startOffset(0));
		assertEquals(5, a.state);
		assertEquals(0, b.elapsed);
		seq.cancel();
		// the next step starts after its own offset
		seq.startAt(0);
		long t0 = System.currentTimeMillis();
		seq.childFinished(a);
		// Polls every 10 ms, up to 2 s, for b to start after its 200 ms offset.
		for (int i = 0; i < 200 && b.state != 2; i++) {
			Thread.sleep(10);
		}
		assertEquals(2, b.state);
		assertTrue("waits for its offset", System.currentTimeMillis() - t0 >= 200);
		seq.cancel();
		// an unbounded step never ends: it waits for its offset, and a jump past it counts it as 0
		Sequence open = new Sequence(null, "seq", 0, Integer.MAX_VALUE, 1, "o");
		Action unbounded = new Action(null, 300, Integer.MAX_VALUE, 1, "u");
		Action after = new Action(null, 0, 1000, 1, "v");
		open.addChild(unbounded);
		open.addChild(after);
		open.startAt(0);
		// The unbounded step's 300 ms offset leaves a pending timer right after the start.
		assertNotNull(unbounded.timer);
		open.cancel();
		open.startAt(after.startOffset(0));
		// After the jump, the unbounded step is still playing, in state 2.
		assertEquals(2, unbounded.state);
		open.cancel();

		Sequence par = new Sequence(null, "par", 0, Integer.MAX_VALUE, 1, "p");
		Action due = new Action(null, 500, 1000, 1, "due");
		Action later = new Action(null, 2000, 1000, 1, "later");
		Action over = new Action(null, 0, 500, 1, "over");
		par.addChild(due);
		par.addChild(later);
		par.addChild(over);
		// At 800, due (offset 500) is 300 ms in, later (offset 2000) has not begun, and over
		// (which ends at 500) is done.
		par.startAt(800);
		assertEquals(300, due.elapsed);
		assertEquals("waits on its timer", 5, later.state);
		assertEquals("already over", 5, over.state);
		par.cancel();
		// cancel drops the pending timer of the step that was waiting.
		assertNull(later.timer);
	}

	@Test
	public void rowsBuildTheDocumentTree() throws Exception {
		// A Phone is created first, so the emulator is running while the runner is built.
		new Phone();
		ScriptRunner runner = new ScriptRunner();
		runner.loadVariables(new String[][] { { "-", "v", "0", "World" } });
		// {$nothing} names no variable and resolves to empty text, which the assertion at the end
		// shows as "Hello World".
		runner.loadActors(new String[][] { { "Text", "t", "", "Hello {$v}{$nothing}" },
				{ "Rectangle", "r", "LinePaint:ff0000;FillPaint:x:y", "" }, { "Variable", "in", "", "", "v" } });
		// The row for "missing" names no loaded actor, and loading goes on past it.
		runner.loadRects(new String[][] { { "t", "10,20,100,30,2" }, { "missing", "1,1,1,1,1" } });
		// "0::" leaves the interval empty (Integer.MAX_VALUE), "0:500:x" gives an interval of 500
		// and a repeat of x (read as Integer.MAX_VALUE), DEPENDENT attaches r under show, and the
		// NAV_ prefix makes a dispatcher keyed "seq".
		runner.loadNodes(new String[][] { { "par", "0::", "root", "" }, { "t", "0:500:x", "show", "root" },
				{ "r", "DEPENDENT", "", "show" }, { "NAV_seq", "x:x:1", "nav", "root", "first" },
				{ "r", "0:500", "single", "root" } }, null);
		assertEquals(Integer.MAX_VALUE, runner.rootNode.interval);
		Action show = (Action) runner.rootNode.findChild("show");
		assertEquals(500, show.interval);
		assertEquals(Integer.MAX_VALUE, show.repeatCount);
		assertEquals("one colon: no interval", Integer.MAX_VALUE, ((Action) runner.rootNode.findChild("single")).interval);
		assertEquals(2, show.children.size());
		assertEquals("x:y", ((Branch) show.children.elementAt(1)).attributes.getAttribute("FillPaint"));
		assertTrue(((Sequence) runner.rootNode.findChild("nav")).isDispatcher());
		assertEquals("seq", runner.rootNode.findChild("nav").key);
		Branch text = runner.getAction("t");
		// Bounds value 2 is the third number of the rect row (100), and value 4 is the fifth (2).
		assertEquals(100, text.bounds.values[2]);
		assertEquals(2, text.bounds.values[4]);
		assertEquals("Hello World", text.attributes.resolve(text.attributes.getAttribute("TextValue"), null));
		assertTrue(runner.getAction("in").isVariable);
		// A variable actor's attributes are the variable's own node under varRoot.
		assertEquals(runner.varRoot.findChild("v"), runner.getAction("in").attributes);
	}
}
