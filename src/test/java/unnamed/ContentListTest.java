/*
 * End-to-end tests of the content list MIDlet, driven through Phone, which starts it in a headless
 * emulator and serves the sample documents on Phone.HOME. The helper methods reach common starting
 * points by running commands and waiting for screen titles in turn: withIndex fetches the sample
 * index, downloaded then picks one of its entries, and withDocument fetches shapes.jmm directly.
 * The tests then check the visible lists, and they open the record stores the MIDlet writes
 * through the RMS API. Two tests start their own local HTTP servers to produce dropped or stalled
 * connections.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

import tellazo.mobile.jmmobile.Cjmmobile;

public class ContentListTest {
	/**
	 * Title of the address form, used both to wait for that form and to find its text field.
	 */
	static final String ADDRESS = "Address(*.ijm|*.jmm)";

	/** Get new, Ok on the home address and Yes: the sample index. */
	static Phone withIndex() throws Exception {
		Phone phone = new Phone();
		phone.waitFor("My Contents");
		// Each waitFor must come before the next command, because Phone.command acts on whatever
		// screen is current; a command sent before the screen changes would run on the previous
		// one.
		phone.command("Get new");
		phone.waitFor(ADDRESS);
		phone.command("Ok");
		// Fetching an index first shows a "Warning..." screen; Yes goes on to the list of the
		// index's entries.
		phone.waitFor("Warning...");
		phone.command("Yes");
		phone.waitFor("New Contents");
		return phone;
	}

	/** The sample index's entry downloaded, on My Contents. */
	static Phone downloaded(String entry) throws Exception {
		Phone phone = withIndex();
		// Selecting an entry of New Contents downloads it, and the list of stored contents comes
		// back when the download ends.
		phone.select(entry);
		phone.waitFor("My Contents");
		return phone;
	}

	/** Get new, and Ok on the address of the sample shapes document. */
	static Phone withDocument() throws Exception {
		Phone phone = new Phone();
		phone.waitFor("My Contents");
		phone.command("Get new");
		enter(phone, Phone.HOME + "shapes.jmm");
		phone.waitFor("My Contents");
		return phone;
	}

	static void enter(Phone phone, String address) throws Exception {
		((TextField) ((Form) phone.waitFor(ADDRESS)).get(0)).setString(address);
		phone.command("Ok");
	}

	/** The text of the Info alert, dismissed. */
	static String alert(Phone phone) throws Exception {
		Alert alert = (Alert) phone.waitFor("Info");
		// The alert is dismissed through the emulator's DisplayAccess, as the user's dismiss key
		// would do it, and its text is still readable afterwards.
		phone.access.commandAction(Alert.DISMISS_COMMAND, alert);
		return alert.getString();
	}

	static int records(String store) throws Exception {
		// Opening with false throws when the store does not exist, so records also checks that the
		// store was created; closing keeps the open count balanced.
		RecordStore rs = RecordStore.openRecordStore(store, false);
		int n = rs.getNumRecords();
		rs.closeRecordStore();
		return n;
	}

	@Test
	public void startListsStoredContentsWithItsCommands() throws Exception {
		Phone phone = new Phone();
		Displayable list = phone.waitFor("My Contents");
		assertEquals(0, Phone.entries(list).length);
		// Each label is followed by a comma, so contains(label + ",") matches a whole label and
		// not only the start of a longer one ("Exit," would not match "Exiting,").
		String labels = "";
		for (int i = 0; i < Phone.commands(list).size(); i++) {
			labels += ((javax.microedition.lcdui.Command) Phone.commands(list).elementAt(i)).getLabel() + ",";
		}
		for (String label : new String[] { "Exit", "Get new", "Update", "Remove", "Bluetooth" }) {
			assertTrue(labels, labels.contains(label + ","));
		}
	}

	@Test
	public void addressFormIsPrefilledAndCopiesRecentAddresses() throws Exception {
		Phone phone = withIndex();
		phone.command("Add New");
		Form form = (Form) phone.waitFor(ADDRESS);
		// The field is prefilled with the address fetched last.
		assertEquals(Phone.HOME + "index.ijm", ((TextField) form.get(0)).getString());
		// the last of the five recent items holds the first address recorded
		StringItem recent = (StringItem) form.get(5);
		assertEquals(Phone.HOME + "index.ijm", recent.getText());
		((TextField) form.get(0)).setString("");
		phone.itemCommand(5, "Copy");
		assertEquals(Phone.HOME + "index.ijm", ((TextField) form.get(0)).getString());
		phone.command("Back");
		phone.waitFor("New Contents");
	}

	@Test
	public void indexIsStoredAndListsNewContents() throws Exception {
		Phone phone = withIndex();
		assertArrayEquals(new String[] { "Shapes", "Scenes" }, Phone.entries(phone.current()));
		// Record 1 of the index store starts with the title, then the address, then the entry
		// count: 2 here, one for each of Shapes and Scenes.
		RecordStore index = RecordStore.openRecordStore("JMMobile_IndexDoc_RS", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(index.getRecord(1)));
		assertEquals("Sample contents", in.readUTF());
		assertEquals(Phone.HOME + "index.ijm", in.readUTF());
		assertEquals(2, in.readInt());
		index.closeRecordStore();
		phone.select("Shapes");
		phone.waitFor("My Contents");
		// Once Shapes is downloaded, New Contents lists only the entries not yet stored.
		phone.command("Get new");
		assertArrayEquals(new String[] { "Scenes" }, Phone.entries(phone.waitFor("New Contents")));
	}

	@Test
	public void documentAddressStoresDocumentAndResources() throws Exception {
		Phone phone = withDocument();
		assertEquals(5, records("shapes_RS"));
		RecordStore resources = RecordStore.openRecordStore("shapes_RES_RS", false);
		// The first resource record starts with the resource's name, written as UTF.
		assertEquals("logo.png", new DataInputStream(new ByteArrayInputStream(resources.getRecord(1))).readUTF());
		resources.closeRecordStore();
		phone.command("Get new");
		// Fetching the same address again adds a second entry, named with a "shapes_" prefix,
		// instead of replacing the first one.
		enter(phone, Phone.HOME + "shapes.jmm");
		phone.waitFor("My Contents");
		String[] names = Phone.entries(phone.current());
		assertEquals(2, names.length);
		assertTrue(names[1], names[1].startsWith("shapes_"));
		phone.command("Get new");
		// Item 5, the last recent item, now holds the shapes address.
		assertEquals(Phone.HOME + "shapes.jmm", ((StringItem) ((Form) phone.waitFor(ADDRESS)).get(5)).getText());
	}

	@Test
	public void newContentsEntryDownloadsAndBackReturns() throws Exception {
		Phone phone = downloaded("Scenes");
		assertArrayEquals(new String[] { "Scenes" }, Phone.entries(phone.current()));
		assertTrue(records("Scenes_RES_RS") == 1);
		phone.command("Get new");
		phone.waitFor("New Contents");
		phone.command("Back");
		phone.waitFor("My Contents");
	}

	@Test
	public void updateDownloadsTheDocumentAgain() throws Exception {
		Phone phone = downloaded("Shapes");
		// The store is deleted before Update, so the five records counted below can only come from
		// the new download.
		RecordStore.deleteRecordStore("Shapes_RS");
		phone.command("Update");
		// counted once the download ended: a close from here would close the store for it too
		DownloadTask worker = (DownloadTask) Phone.field(ContentListScreen.class,
				Phone.field(Cjmmobile.class, phone.midlet, "screens"), "worker");
		// Polls every 50 ms, up to 200 times or about 10 s, until the task's action is -1; on a
		// timeout the record count assertion reports the failure.
		for (int i = 0; i < 200 && worker.action != -1; i++) {
			Thread.sleep(50);
		}
		assertEquals(5, records("Shapes_RS"));
		phone.waitFor("My Contents");
	}

	@Test
	public void removeDeletesEverythingAndMovesOn() throws Exception {
		Phone phone = downloaded("Shapes");
		phone.command("Remove");
		assertArrayEquals(new String[] { "Shapes", "Scenes" }, Phone.entries(phone.waitFor("New Contents")));
		// A count of 0 means the store still exists but was emptied, since records would throw on
		// a missing store.
		assertEquals(0, records("JMMobile Mag List"));
		assertEquals(0, records("JMMobile_Doc_RS"));
		// listRecordStores gives null when there are no stores, so that case is treated as an
		// empty array; no store whose name starts with Shapes may remain.
		assertArrayEquals(new String[0], RecordStore.listRecordStores() == null ? new String[0]
				: java.util.Arrays.stream(RecordStore.listRecordStores()).filter(s -> s.startsWith("Shapes")).toArray());
	}

	@Test
	public void removingTheLastDownloadedAddressGoesToTheAddressForm() throws Exception {
		Phone phone = withDocument();
		phone.command("Remove");
		// With nothing left to show, Remove opens the address form instead of a list.
		phone.waitFor(ADDRESS);
	}

	@Test
	public void badAddressesGiveTheirAlerts() throws Exception {
		Phone phone = new Phone();
		phone.waitFor("My Contents");
		phone.command("Get new");
		enter(phone, "ftp://127.0.0.1/shapes.jmm");
		assertEquals("The address must be started with http:// or https:// ", alert(phone));
		// a server that drops each connection after a pause: MicroEmulator shows an alert at once but
		// queues other screens, so a failure quicker than the queue may hide behind "Loading..."
		HttpServer dropping = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		dropping.createContext("/", exchange -> {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			// After the pause, the response body is closed before any headers are sent.
			exchange.getResponseBody().close();
		});
		dropping.start();
		String unreachable = "http://127.0.0.1:" + dropping.getAddress().getPort() + "/nothing.jmm";
		enter(phone, unreachable);
		assertEquals("Cannot get data from connection. Review your URL: " + unreachable, alert(phone));
		dropping.stop(0);
		// The address of an image that is not a document gives the same connection alert.
		enter(phone, Phone.HOME + "logo.png");
		assertTrue(alert(phone).startsWith("Cannot get data from connection."));
		enter(phone, Phone.HOME + "index.ijm");
		phone.waitFor("Warning...");
		// Answering No to the warning still shows the index's entries.
		phone.command("No");
		phone.waitFor("New Contents");
	}

	@Test
	public void cancelClosesARunningDownload() throws Exception {
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The port is already bound by create, so the address can be built before start.
		String base = "http://127.0.0.1:" + slow.getAddress().getPort() + "/";
		slow.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(body);
			out.writeUTF("Slow");
			out.writeUTF(base + "slow.ijm");
			out.writeInt(1);
			out.writeUTF("Stalled");
			out.writeUTF(base + "stalled.jmm");
			// One handler serves both paths: a path ending in .ijm gets the index, and any other
			// path gets the stalled document.
			boolean index = exchange.getRequestURI().getPath().endsWith(".ijm");
			// The index length adds 4 bytes for the int length prefix written before the body; a
			// length of 0 makes the JDK send a chunked response.
			exchange.sendResponseHeaders(200, index ? body.size() + 4 : 0);
			OutputStream response = exchange.getResponseBody();
			DataOutputStream reply = new DataOutputStream(response);
			if (index) {
				reply.writeInt(body.size());
				body.writeTo(reply);
			} else {
				// a chunked document: a header, then an empty record every 20 ms for five seconds. A
				// fixed length would let the JDK keep the stream open for reuse when it is closed.
				reply.write(new byte[] { 'G', 1, 0, 1, 0, 1, 0 });
				// The header bytes and this int are sent as they stand.
				reply.writeInt(100);
				try {
					// 250 rounds of 20 ms stream for about 5 s, with a flush before each pause so
					// the client sees data arrive.
					for (int i = 0; i < 250; i++) {
						reply.flush();
						Thread.sleep(20);
						reply.write(new byte[6]);
					}
				} catch (Exception e) {
				}
			}
			exchange.close();
		});
		slow.start();
		Phone phone = new Phone();
		phone.waitFor("My Contents");
		phone.command("Get new");
		enter(phone, base + "slow.ijm");
		phone.waitFor("New Contents");
		long start = System.currentTimeMillis();
		phone.select("Stalled");
		phone.waitFor("Loading...");
		// The pause lets the download get under way before Cancel is sent.
		Thread.sleep(300);
		phone.command("Cancel");
		assertTrue(alert(phone).startsWith("Cannot get data from connection."));
		// 3000 ms is well below the 5 s the server would keep streaming, so only a closed
		// connection can end the download this fast.
		assertTrue(System.currentTimeMillis() - start < 3000);
		slow.stop(0);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone phone = new Phone();
		phone.waitFor("My Contents");
		phone.command("Exit");
		// Waits up to 50 × 50 ms, about 2.5 s, for the emulator to stop reporting this MIDlet as
		// current.
		for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == phone.midlet; i++) {
			Thread.sleep(50);
		}
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
