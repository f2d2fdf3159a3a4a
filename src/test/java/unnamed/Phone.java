package unnamed;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import publisher.Publisher;
import tellazo.mobile.jmmobile.Cjmmobile;

/**
 * Test helper: the MIDlet started in the headless emulator, with the sample documents served on
 * the JAD's address, and the user's actions on its screens.
 */
public final class Phone {
	public static final String HOME = "http://127.0.0.1:" + System.getProperty("port", "8765") + "/";
	private static boolean serving;

	public final Cjmmobile midlet;
	public final DisplayAccess access;

	public Phone() throws Exception {
		serve();
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad",
				System.getProperty("jad", "src/main/resources/jmmobile.jad"), Cjmmobile.class.getName() });
		midlet = (Cjmmobile) MIDletBridge.getCurrentMIDlet();
		access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static synchronized void serve() throws Exception {
		if (!serving) {
			File site = new File("target/site");
			Publisher.publish(new File("stubs/sample"), site, HOME);
			Publisher.serve(Integer.parseInt(System.getProperty("port", "8765")), site);
			serving = true;
		}
	}

	public Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits until the current screen has this title (an alert's is its title too). */
	public Displayable waitFor(String title) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Displayable d = current();
			if (d != null && title.equals(d.getTitle())) {
				return d;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no screen \"" + title + "\", current: "
				+ (current() == null ? null : current().getTitle()));
	}

	/** Waits until the player's canvas is shown. */
	public GameCanvas canvas() throws InterruptedException {
		for (int i = 0; i < 100 && !(current() instanceof GameCanvas); i++) {
			Thread.sleep(50);
		}
		return (GameCanvas) current();
	}

	/** Runs the current screen's command of this label, or that of the first item on a form. */
	public void command(String label) throws Exception {
		command(current(), label);
	}

	/** Runs the command of this label of a screen, which another phone's screens may hide. */
	public void command(Displayable d, String label) throws Exception {
		Command c = find(commands(d), label);
		if (c != null) {
			access.commandAction(c, d);
			return;
		}
		for (int i = 0; d instanceof Form && i < ((Form) d).size(); i++) {
			if (itemCommand(i, label)) {
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d.getTitle());
	}

	/** Runs the command of this label on item i of the current form. */
	public boolean itemCommand(int i, String label) throws Exception {
		Item item = ((Form) current()).get(i);
		Command c = find((Vector) field(Item.class, item, "commands"), label);
		if (c != null) {
			((ItemCommandListener) field(Item.class, item, "commandListener")).commandAction(c, item);
		}
		return c != null;
	}

	/** Selects an entry of the current list, as the select key does. */
	public void select(String entry) throws Exception {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(entry)) {
				list.setSelectedIndex(i, true);
				access.commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError("no entry " + entry + " in " + list.getTitle());
	}

	public static String[] entries(Displayable list) {
		String[] names = new String[((List) list).size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((List) list).getString(i);
		}
		return names;
	}

	/** A key by its game action (Canvas.UP, FIRE…) or, for '0'…'9', by its code. */
	public void key(int key) throws InterruptedException {
		access.keyPressed(key < '0' ? canvas().getKeyCode(key) : key);
	}

	/** The colour at screen point x, y of the canvas, painted now. */
	public int pixel(int x, int y) {
		GameCanvas canvas = (GameCanvas) current();
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	static Vector commands(Displayable d) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector) m.invoke(d);
	}

	static Object field(Class type, Object target, String name) throws Exception {
		java.lang.reflect.Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	private static Command find(Vector commands, String label) {
		for (int i = 0; commands != null && i < commands.size(); i++) {
			if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
				return (Command) commands.elementAt(i);
			}
		}
		return null;
	}
}
