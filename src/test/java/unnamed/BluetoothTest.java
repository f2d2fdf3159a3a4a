package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;

/**
 * The Bluetooth jobs in one emulator. Each phone is a device of BlueCove's emulator stack (one
 * thread-local stack each); the program's Bluetooth threads take the device that is the default
 * when they start, so the sharing phone's server and the searching phone's client run on two
 * devices, and find each other as two phones do.
 */
public class BluetoothTest {
	private final Vector devices = new Vector();

	/** A new device; the program's Bluetooth threads started from now on use it. */
	private int device() throws Exception {
		final Object[] id = new Object[1];
		Thread t = new Thread() {
			public void run() {
				BlueCoveImpl.useThreadLocalBluetoothStack();
				try {
					id[0] = BlueCoveImpl.getThreadBluetoothStackID();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		t.start();
		t.join();
		devices.addElement(id[0]);
		use(devices.size() - 1);
		return devices.size() - 1;
	}

	private void use(int device) {
		BlueCoveImpl.setDefaultThreadBluetoothStackID(devices.elementAt(device));
	}

	@After
	public void shutdown() {
		for (int i = 0; i < devices.size(); i++) {
			BlueCoveImpl.setThreadBluetoothStackID(devices.elementAt(i));
			BlueCoveImpl.shutdownThreadBluetoothStack();
		}
		if (!devices.isEmpty()) {
			BlueCoveImpl.setThreadBluetoothStackID(null);
			BlueCoveImpl.setDefaultThreadBluetoothStackID(null);
		}
	}

	/** The phone with both sample documents downloaded, on My Contents. */
	private static Phone download() throws Exception {
		Phone phone = ContentListTest.downloaded("Shapes");
		phone.command("Get new");
		phone.waitFor("New Contents");
		phone.select("Scenes");
		phone.waitFor("My Contents");
		return phone;
	}

	/** Bluetooth, then "Share my contents": the share list. */
	private static List shareList(Phone phone) throws Exception {
		phone.command("Bluetooth");
		phone.waitFor("Bluetooth");
		phone.select("Share my contents");
		return (List) phone.waitFor("My Content List");
	}

	private static int color(Image icon) {
		int[] rgb = new int[1];
		icon.getRGB(rgb, 0, 1, 5, 5, 1, 1);
		return rgb[0];
	}

	/** The Bluetooth screens in My Contents lead to and back from, Cancel on the device search. */
	@Test
	public void j19BluetoothMenu() throws Exception {
		Phone phone = new Phone();
		phone.waitFor("My Contents");
		device();
		phone.command("Bluetooth");
		assertArrayEquals(new String[] { "Share my contents", "Search remote contents" },
				Phone.entries(phone.waitFor("Bluetooth")));
		phone.select("Search remote contents");
		phone.waitFor("Find remote contents");
		phone.command("Find");
		phone.waitFor("Searching...");
		phone.command("Cancel");
		phone.waitFor("Find remote contents");
		phone.command("Back");
		phone.waitFor("Bluetooth");
		phone.select("Share my contents");
		phone.waitFor("My Content List");
		phone.command("Back");
		phone.waitFor("Bluetooth");
		phone.command("Back");
		phone.waitFor("My Contents");
	}

	/** The share list: Share content, Hide content and Share all, with the icons of both states. */
	@Test
	public void j20ShareList() throws Exception {
		Phone phone = download();
		device();
		List list = shareList(phone);
		assertArrayEquals(new String[] { "Shapes", "Scenes" }, Phone.entries(list));
		int hidden = color(list.getImage(0));
		assertEquals(hidden, color(list.getImage(1)));
		list.setSelectedIndex(1, true);
		phone.command("Share content");
		int shared = color(list.getImage(1));
		assertNotEquals(hidden, shared);
		assertEquals(hidden, color(list.getImage(0)));
		phone.command("Hide content");
		assertEquals(hidden, color(list.getImage(1)));
		phone.command("Share all");
		assertEquals(shared, color(list.getImage(0)));
		assertEquals(shared, color(list.getImage(1)));
	}

	/** The server's answers: 'P' lists the shared names, 'Q' sends the document's archive. */
	@Test(timeout = 60000)
	public void serverAnswersListAndDocument() throws Exception {
		Phone empty = new Phone();
		empty.waitFor("My Contents");
		device();
		shareList(empty);
		use(device());
		DataInputStream in = request(service(empty), 'P', null);
		assertEquals("nothing to share", 2, in.readInt());
		assertEquals(0x60, in.readByte());
		assertEquals(0, in.readByte());
		empty.command("Back");
		empty.waitFor("Bluetooth");

		Phone phone = download();
		device();
		shareList(phone);
		phone.command("Share content");
		use(device());
		String url = service(phone);
		in = request(url, 'P', null);
		assertEquals(1 + 1 + 2 + "Shapes".length(), in.readInt());
		assertEquals(0x60, in.readByte());
		assertEquals(1, in.readByte());
		assertEquals("Shapes", in.readUTF());
		assertEquals(-1, in.read());
		in = request(url, 'Q', "Shapes/Shapes");
		byte[] archive = phone.midlet.resourceManager.exportArchive("Shapes");
		assertEquals(archive.length, in.readInt());
		byte[] got = new byte[archive.length];
		in.readFully(got);
		assertArrayEquals(archive, got);
		assertEquals(-1, in.read());
		got[0] = 'Z';
		assertFalse("not an archive", phone.midlet.resourceManager.importArchive("Copy", got));
		phone.command("Hide content");
		assertEquals("hidden", 0, request(url, 'Q', "Shapes/Shapes").readInt());
	}

	/** The client's view: the service of the JAD's UUID on the sharing phone. */
	private static String service(Phone phone) throws Exception {
		return LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(
				new UUID(phone.midlet.getAppProperty("BT_serveur_url"), false),
				ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
	}

	/** A request on a new connection; the whole answer, up to the server's close. */
	private static DataInputStream request(String url, char type, String name) throws Exception {
		StreamConnection conn = (StreamConnection) Connector.open(url);
		DataOutputStream out = conn.openDataOutputStream();
		out.write(type);
		if (name != null) {
			out.writeUTF(name);
		}
		out.flush();
		InputStream in = conn.openInputStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;) {
			answer.write(b);
		}
		in.close();
		out.close();
		conn.close();
		return new DataInputStream(new ByteArrayInputStream(answer.toByteArray()));
	}

	private static void error(Phone phone, String title, String text) throws Exception {
		Alert alert = (Alert) phone.waitFor(title);
		assertTrue(alert.getString(), alert.getString().indexOf(text) != -1);
		phone.waitFor("Find remote contents");
	}

	/**
	 * A second phone finds the first, sees only its shared document, downloads it into My
	 * Contents and plays it; before that, the error alerts of no devices, nothing shared and no
	 * service, and the Back paths.
	 */
	@Test
	public void j21SearchAndDownload() throws Exception {
		Phone phone = download();
		int searcher = device();
		phone.command("Bluetooth");
		List menu = (List) phone.waitFor("Bluetooth");
		phone.select("Search remote contents");
		Displayable find = phone.waitFor("Find remote contents");
		Thread.sleep(500); // the searcher shows the form before it waits for Find
		phone.command("Find");
		error(phone, "Bluetooth Error", "found 0 devices");

		int sharer = device();
		menu.setSelectedIndex(0, true);
		phone.access.commandAction(List.SELECT_COMMAND, menu);
		List share = (List) phone.waitFor("My Content List");
		use(searcher);
		phone.command(find, "Find");
		phone.waitFor("Remote devices");
		phone.command("Select");
		error(phone, "Error", "No services"); // nothing shared
		phone.command(share, "Back"); // the server stops, the phone stays discoverable
		phone.waitFor("Bluetooth");
		phone.command(find, "Find");
		phone.waitFor("Remote devices");
		phone.command("Select");
		error(phone, "Bluetooth Error", "found 0 services");

		use(sharer);
		phone.access.commandAction(List.SELECT_COMMAND, menu);
		share = (List) phone.waitFor("My Content List");
		share.setSelectedIndex(0, true);
		phone.command("Share content");
		use(searcher);
		phone.command(find, "Find");
		phone.waitFor("Remote devices");
		phone.command("Back");
		phone.waitFor("Find remote contents");
		phone.command("Find");
		assertEquals(1, Phone.entries(phone.waitFor("Remote devices")).length);
		phone.command("Select");
		assertArrayEquals(new String[] { "Shapes" }, Phone.entries(phone.waitFor("Remote contents")));
		phone.command("Back");
		phone.waitFor("Remote devices");
		phone.command("Select");
		phone.waitFor("Remote contents");
		phone.command(share, "Hide content");
		phone.command("Download");
		Alert alert = (Alert) phone.waitFor("Error");
		assertTrue(alert.getString(), alert.getString().indexOf("Can't load Jmm Doc: Shapes") != -1);
		phone.waitFor("Remote contents");
		phone.command(share, "Share content"); // the next download connects again
		phone.command("Download");
		String[] names = Phone.entries(phone.waitFor("My Contents"));
		assertEquals(3, names.length);
		assertTrue(names[2], names[2].startsWith("Shapes_"));
		ContentStore store = phone.midlet.resourceManager;
		assertArrayEquals(store.exportArchive("Shapes"), store.exportArchive(names[2]));

		phone.select(names[2]);
		GameCanvas canvas = phone.canvas();
		Thread.sleep(300);
		assertEquals(0x00ff00, phone.pixel(canvas.offsetX + 40, canvas.offsetY + 40)); // the box
	}
}
