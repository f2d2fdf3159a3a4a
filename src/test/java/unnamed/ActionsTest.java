/*
 * JUnit tests that play the sample document "Scenes" on an emulated phone and check key bindings,
 * replies, navigators, text input and media. They also build Sequences, Actions, Dispatchers and
 * Variables by hand to check how action lists are parsed and how variables compute their values.
 * key waits after each press so that the document can react before the next assertion. node builds
 * an Action that has one Text branch.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class ActionsTest {

	/**
	 * The cast means the named actor must be viewed by a Screen.
	 */
	static String text(ScriptRunner runner, String actor) {
		return ((Screen) runner.getAction(actor).drawable).text;
	}

	static void key(Phone phone, int key) throws InterruptedException {
		phone.key(key);
		Thread.sleep(150);
	}

	@Test
	public void keysFocusRepliesAndActionTypes() throws Exception {
		final Vector requests = new Vector();
		// Records the text of every message shown, so that the call started by FIRE can be found
		// in it below.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				requests.addElement(text);
			}
		});
		Phone phone = PlayerTest.play("Scenes");
		ScriptRunner runner = ((GameCanvas) phone.current()).owner;
		assertEquals("reply 200 appended c", "Count 5 abc", text(runner, "counter"));
		key(phone, '5');
		assertEquals("Count 6 abc!", text(runner, "counter"));
		assertEquals(" 6", text(runner, "input"));
		key(phone, '9');
		assertEquals("Count 6 z", text(runner, "counter"));
		key(phone, GameCanvas.DOWN);
		assertEquals("focus on the input", 0xff0000, PlayerTest.shows(phone, 0, 44, 0xff0000));
		key(phone, GameCanvas.DOWN);
		key(phone, GameCanvas.DOWN);
		assertEquals("focus moved to the call box", 0xff0000, PlayerTest.shows(phone, 40, 70, 0xff0000));
		assertEquals(0xffffff, PlayerTest.shows(phone, 0, 70, 0xffffff));
		key(phone, GameCanvas.FIRE);
		// Waits longer here so that the call and both SMS sends have finished before they are
		// checked.
		Thread.sleep(300);
		assertTrue(requests.toString(), requests.toString().contains("tel:5551234"));
		assertTrue(org.microemu.cldc.sms.Connection.SENT.contains("sms://5551234 Hi z"));
		assertTrue(org.microemu.cldc.sms.Connection.SENT.contains("sms://5550000 Bye"));
		key(phone, GameCanvas.UP);
		key(phone, GameCanvas.FIRE);
		Thread.sleep(200);
		assertEquals("jumped to scene B", 0xff0000, PlayerTest.shows(phone, 10, 40, 0xff0000));
		key(phone, '3');
		assertEquals("step A finished", 0, PlayerTest.shows(phone, 10, 40, 0));
		assertEquals("step B runs", 0xffff00, PlayerTest.shows(phone, 60, 40, 0xffff00));
		assertEquals("reply 201 set word", "done", runner.varRoot.findChild("word").getAttribute("value"));
		key(phone, '4');
		assertEquals("step A activated again", 0xff0000, PlayerTest.shows(phone, 10, 40, 0xff0000));
		assertEquals(0, PlayerTest.shows(phone, 60, 40, 0));
	}

	@Test
	public void navigatorMovesAlongTargetsAndFiresItems() throws Exception {
		Phone phone = PlayerTest.play("Scenes");
		ScriptRunner runner = ((GameCanvas) phone.current()).owner;
		key(phone, GameCanvas.DOWN);
		key(phone, GameCanvas.DOWN);
		key(phone, GameCanvas.FIRE);
		Thread.sleep(200);
		assertEquals("first item focused", 0xff0000, PlayerTest.shows(phone, 0, 100, 0xff0000));
		assertEquals("the other navigator's first item", 0xff0000, PlayerTest.shows(phone, 130, 30, 0xff0000));
		String word = runner.varRoot.findChild("word").getAttribute("value");
		key(phone, GameCanvas.FIRE);
		assertEquals("15", runner.varRoot.findChild("count").getAttribute("value"));
		assertEquals("only the newest navigator fires", word, runner.varRoot.findChild("word").getAttribute("value"));
		assertTrue(text(runner, "titleB").startsWith("Scene B 15"));
		key(phone, GameCanvas.UP);
		assertEquals("no target up", 0xff0000, PlayerTest.shows(phone, 0, 100, 0xff0000));
		key(phone, GameCanvas.DOWN);
		assertEquals("down goes on to the other navigator", 0xff0000, PlayerTest.shows(phone, 130, 100, 0xff0000));
		assertEquals(0xffffff, PlayerTest.shows(phone, 130, 30, 0xffffff));
		assertEquals(0xff0000, PlayerTest.shows(phone, 0, 100, 0xff0000));
		key(phone, GameCanvas.RIGHT);
		assertEquals(0xffffff, PlayerTest.shows(phone, 0, 100, 0xffffff));
		assertEquals(0xff0000, PlayerTest.shows(phone, 60, 100, 0xff0000));
		key(phone, GameCanvas.FIRE);
		key(phone, GameCanvas.FIRE);
		assertEquals("-5", runner.varRoot.findChild("count").getAttribute("value"));
	}

	@Test
	public void textInputStoresCancelsAndClears() throws Exception {
		Phone phone = PlayerTest.play("Scenes");
		GameCanvas canvas = (GameCanvas) phone.current();
		key(phone, GameCanvas.DOWN);
		key(phone, GameCanvas.FIRE);
		TextBox box = (TextBox) phone.waitFor("Text Input Box");
		assertEquals("numeric for an integer", TextField.NUMERIC, box.getConstraints());
		assertEquals("5", box.getString());
		box.setString("42");
		phone.command("Ok");
		assertSame(canvas, phone.canvas());
		assertEquals("42", canvas.owner.varRoot.findChild("count").getAttribute("value"));
		assertEquals("Count 42 abc", text(canvas.owner, "counter"));
		assertEquals(" 42", text(canvas.owner, "input"));
		key(phone, GameCanvas.FIRE);
		box = (TextBox) phone.waitFor("Text Input Box");
		box.setString("7");
		phone.command("Cancel");
		assertEquals("42", box.getString());
		assertEquals("42", canvas.owner.varRoot.findChild("count").getAttribute("value"));
		key(phone, GameCanvas.FIRE);
		phone.waitFor("Text Input Box");
		phone.command("Clear");
		assertEquals("", box.getString());
		assertSame(box, phone.current());
		StringBuffer digits = new StringBuffer();
		while (digits.length() <= 120) {
			digits.append("1234567890");
		}
		// a text input on a value past 120 characters, which grows on
		Variable word = (Variable) canvas.owner.varRoot.findChild("word");
		// With op "1", a text variable of type 0 has its value set to 130 digits, so the value
		// below is longer than 120 characters.
		word.update("1", digits.toString());
		Branch words = new Branch(canvas.owner);
		words.attributes = word;
		// The key "Var" lowercases to "var", so createView makes a TextInputScreen for this
		// branch.
		Screen view = (Screen) words.getDrawable();
		word.update("0", "0123456789");
		// Op 0 appends, and the expected text shows that the view follows the longer value.
		assertEquals(" " + digits + "0123456789", view.text);
	}

	@Test
	public void mediaItemDrivesItsPlayerOrStaysSilent() throws Exception {
		Phone phone = PlayerTest.play("Scenes");
		ScriptRunner runner = ((GameCanvas) phone.current()).owner;
		// this machine has no sound device: the item is silent and the document runs on
		assertTrue(runner.getAction("beep").drawable instanceof MediaItem);
		assertEquals(0x0000ff, PlayerTest.shows(phone, 10, 80, 0x0000ff));

		final StringBuffer calls = new StringBuffer();
		Branch branch = new Branch(runner);
		branch.attributes = new Attributes(runner, "Audio");
		// The key "Audio" lowercases to "audio", so the branch gets a MediaItem.
		MediaItem item = (MediaItem) branch.getDrawable();
		// The proxy records the name of each Player method called and returns null; because player
		// is already set, prepare keeps it and builds no real player.
		item.player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
				(proxy, method, args) -> {
					calls.append(method.getName()).append(' ');
					return null;
				});
		Action action = new Action(runner, 0, Integer.MAX_VALUE, 1, "a");
		action.children = new Vector();
		action.children.addElement(branch);
		action.startAt(0);
		action.stop();
		action.startAt(0);
		action.destroy();
		// One string checks both the order and the number of player calls made over start, stop, a
		// second start and destroy.
		assertEquals("prefetch start stop start stop stop close ", calls.toString());
	}

	@Test
	public void actionListsFillTheirSlots() throws Exception {
		new Phone();
		ScriptRunner runner = new ScriptRunner();
		runner.canvas = new GameCanvas(runner);
		runner.loadVariables(new String[][] { { "-", "v", "0", "" } });
		Sequence parent = new Sequence(runner, "par", 0, Integer.MAX_VALUE, 1, "p");
		// "200$v>>0%c" sets replyOk and puts "v>>0%c" in slot 2; on start, op 0 appends "c" to the
		// empty v, which gives "c" below.
		Action reply = node(parent, "200", "6", "200$v>>0%c");
		assertTrue(reply.replyOk);
		assertArrayEquals(new String[] { "v>>0%c" }, reply.actionArgs[2]);
		assertTrue(node(parent, "201", "6", "201$v>>0%c").replyFail);
		// Types "0&6" and actions "53$a&v>>12%1" fill slot 1 with two types and two arguments
		// split at '&', and bind the action under "53".
		Action bound = node(parent, "key", "0&6", "53$a&v>>12%1");
		assertArrayEquals(new byte[] { 0, 6 }, bound.actionTypes[1]);
		assertArrayEquals(new String[] { "a", "v>>12%1" }, bound.actionArgs[1]);
		Action focusable = node(parent, "focus", "1", "$555");
		Action plain = node(parent, "plain", "0", "x");
		assertTrue(((Branch) plain.children.lastElement()).active);
		parent.startAt(0);
		assertEquals("reply 200 ran on start", "c", runner.varRoot.findChild("v").getAttribute("value"));
		assertSame(bound, runner.canvas.keyBindings.get("53"));
		// Of these nodes only the one of type 1 is expected among the canvas's actions.
		assertEquals(1, runner.canvas.actions.size());
		assertSame(focusable, runner.canvas.actions.firstElement());
		parent.cancel();
		// cancel must remove both the key bindings and the actions that the start registered.
		assertTrue(runner.canvas.keyBindings.isEmpty() && runner.canvas.actions.isEmpty());

		Sequence excl = new Sequence(runner, "excl", 0, Integer.MAX_VALUE, 1, "e");
		Sequence only = new Sequence(runner, "par", 0, Integer.MAX_VALUE, 1, "o");
		excl.addChild(only);
		excl.startAt(0);
		only.cancel();
		excl.select();
		assertEquals("focus starts the first container child", 2, only.state);

		Dispatcher nav = new Dispatcher(runner, "par", 0, Integer.MAX_VALUE, 1, "second", "nav");
		// "[,second]" gives the targets {"", "second", null, null}, in the order up, down, left,
		// right.
		Action first = node(nav, "first", "6", "v>>11%1[,second]");
		Action second = node(nav, "second", "6", "v>>10%1[first]");
		assertArrayEquals(new String[] { "", "second", null, null }, first.targets);
		assertArrayEquals(new byte[] { 6 }, first.actionTypes[0]);
		assertTrue(((Branch) second.children.lastElement()).active);
		nav.startAt(0);
		assertTrue(runner.canvas.navs.contains(nav));
		// The navigator's argument is "second", so second has the focus; its up target "first"
		// exists, so UP is used and returns true.
		assertTrue(nav.dispatch(GameCanvas.UP));
		// getTarget(1) resolves first's down target "second" to that Action.
		assertSame(first.getTarget(1), second);
		nav.cancel();
		assertTrue(runner.canvas.navs.isEmpty());
	}

	/** A node with one Text branch under parent, its action list parsed. */
	static Action node(Sequence parent, String id, String types, String actions) {
		Branch branch = new Branch(parent.ui);
		branch.attributes = new Attributes(parent.ui, "Text");
		branch.bounds = new Bounds("0,0,10,10,1");
		Action action = new Action(parent.ui, 0, Integer.MAX_VALUE, 1, id);
		action.children = new Vector();
		action.children.addElement(branch);
		parent.addChild(action);
		action.init(types, actions);
		return action;
	}

	@Test
	public void variableOperations() throws Exception {
		new Phone();
		ScriptRunner runner = new ScriptRunner();
		runner.canvas = new GameCanvas(runner);
		Variable text = new Variable(runner);
		text.setAttribute("type", "0");
		text.setAttribute("value", "ab");
		// Each row is op, argument, expected value; op 12 has no case for type 0, so "xy" is kept.
		String[][] stringOps = { { "0", "c", "abc" }, { "1", "xy", "xy" }, { "12", "q", "xy" } };
		for (String[] op : stringOps) {
			text.update(op[0], op[1]);
			assertEquals(op[0], op[2], text.getAttribute("value"));
		}
		Variable number = new Variable(runner);
		number.setAttribute("type", "1");
		number.setAttribute("value", "5");
		// 5 + 3 = 8, 8 - 10 = -2, set to 40, "x" counts as 0 and leaves 40, and op 0 has no case
		// for type 1 and leaves 40.
		String[][] numberOps = { { "11", "3", "8" }, { "10", "10", "-2" }, { "12", "40", "40" }, { "11", "x", "40" },
				{ "0", "9", "40" } };
		for (String[] op : numberOps) {
			number.update(op[0], op[1]);
			assertEquals(op[0] + op[1], op[2], number.getAttribute("value"));
		}
	}
}
