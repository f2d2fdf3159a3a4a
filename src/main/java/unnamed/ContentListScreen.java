/*
 * Runs the main screen of a MIDP content browser. buildUi creates the loading form, both lists and
 * the address form, opens the content store and loads the saved index, and it must run before any
 * other method. Commands then reach commandAction, which either changes screens or sets itemIndex
 * and action on a DownloadTask and runs it on a new thread. contentNames and contentUrls are
 * parallel vectors filled by loadIndex and read by that task. A download thread that asks for
 * confirmation blocks on lock until the alert's Yes or No sets confirmed and notifies it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import tellazo.mobile.jmmobile.Cjmmobile;

/**
 * Main list screen. Commands are dispatched by their MIDP type in commandAction. Names, index data
 * and recent addresses live in four record stores.
 */
public final class ContentListScreen implements CommandListener {
	private String  contentStoreName = "JMMobile Mag List";
	/**
	 * Config holds up to five (name, url) recent-address records, the doc store holds (name, url)
	 * records of directly downloaded files, and the index store keeps the raw downloaded index as
	 * record 1.
	 */
	private String configStoreName = "JMMobile_Config", docStoreName = "JMMobile_Doc_RS", indexStoreName = "JMMobile_IndexDoc_RS";
	private String homeUrl ;
	public Display  display;
	public Cjmmobile app;
	public List contentList;
	private List newContentList;
	private RecordStore contentStore;
	private Image itemIcon, newItemIcon;
	private TextField addressField;
	private DownloadTask worker;
	private Form loadingForm,addressForm;
	/**
	 * Static so that loading code elsewhere can move it; its range is 0 to 100 and values are set
	 * as percentages.
	 */
	public static Gauge   progressGauge;
	public String serverUrl;
	/**
	 * Parallel vectors: element i of contentUrls is the address of element i of contentNames, and
	 * DownloadTask reads both with the same itemIndex.
	 */
	private Vector contentNames, contentUrls;
	private Object lock = new Object();
	/**
	 * Starts true in downloadFrom; only the No command sets it false before notifying lock.
	 */
	private boolean confirmed;
	/**
	 * Ok on the address field starts a download of the typed address, and Copy on a recent-address
	 * item copies that item's text into the field.
	 */
	private ItemCommandListener itemListener = new ItemCommandListener()
	{
		public void commandAction(Command command, Item item)
		{
			if (ContentListScreen.this.addressField == item)
			{
				// A separate task is used because downloadFrom, running on this thread, may reuse
				// worker for the confirmation alert and then block until it is answered.
				DownloadTask downloadTask = new DownloadTask(ContentListScreen.this);
				downloadTask.action = 3;
				(new Thread(downloadTask)).start();
			} else
			{
				ContentListScreen.this.addressField.setString(((StringItem)item).getText());
			}
		}
	};

	/**
	 * Five items, where index i shows the address from config record i + 1.
	 */
	private StringItem recentItems[];

	public ContentListScreen(Cjmmobile app) {
		this.app = app;
		buildUi();
	}
	public void showContentList() {
		populateList();
		display.setCurrent(contentList);
	}

	public void dispose() {

		try{
			addressForm.deleteAll();
			contentStore.closeRecordStore();
			display = null;
			contentList.deleteAll();
			contentList = null;
			newContentList.deleteAll();
			newContentList = null;
			contentStore = null;
			itemIcon = newItemIcon = null;
			worker = null;
			contentNames = null;
			recentItems[0] = recentItems[4] = null;
			recentItems = null;
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}

	}
	/**
	 * Order matters: homeUrl is read before buildAddressForm uses it as the field's initial text,
	 * and the gauge exists before loadStoredIndex moves it. An exception is only printed and
	 * leaves later fields null.
	 */
	private void buildUi() {
		try{
			worker = new DownloadTask(this);
			homeUrl = app.getAppProperty("JMMobile_Home");
			try{
				// A missing property reads null, and trim() then throws into the fallback.
				serverUrl =  app.getAppProperty("BT_serveur_url").trim();
				}catch (Exception e) {
					serverUrl ="E0F0DFC0A0A000908070605040302010";

			}
			loadingForm = new Form("Loading...");
			StringItem stringItem = new StringItem(null, "Example Media\nJavaMultimedia for Mobile");
			stringItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);
			loadingForm.append(stringItem);
			// commandAction handles STOP as cancelling a running download.
			Command command = new Command("Cancel", Command.STOP, 1);
			progressGauge = new Gauge("Loading...", false, 100, 0); 
			progressGauge.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);
			loadingForm.append(progressGauge);
			loadingForm.addCommand(command);
			loadingForm.setCommandListener(this);
			// Created on first run, so a fresh install starts with an empty list.
			contentStore = RecordStore.openRecordStore(contentStoreName, true);
			// An IOException leaves the icon null, and list entries are then appended with no
			// image.
			try {
				itemIcon = Image.createImage(app.getAppProperty("JMM_item"));
				newItemIcon = Image.createImage(app.getAppProperty("JMM_newitem"));
			} catch(IOException e) {
			}        
			Command backCmd = new Command("Back", Command.BACK, 0);
			Command getNewCmd = new Command("Get new", Command.ITEM, 1);
			Command updateCmd = new Command("Update", Command.ITEM, 1);
			Command removeCmd = new Command("Remove", Command.ITEM, 1);
			Command bluetoothCmd = new Command("Bluetooth", Command.ITEM, 1);
			Command exitCmd = new Command("Exit", Command.EXIT, 2);

			display = Display.getDisplay(app);

			// Selecting an entry in an implicit list fires List.SELECT_COMMAND, whose type is
			// SCREEN, so commandAction handles it in its SCREEN branch.
			contentList = new List("My Contents", Choice.IMPLICIT);

			contentList.addCommand(exitCmd);
			contentList.addCommand(getNewCmd);
			contentList.addCommand(updateCmd);
			contentList.addCommand(removeCmd);
			contentList.addCommand(bluetoothCmd);
			contentList.setCommandListener(this);

			Command addNewCmd = new Command("Add New", Command.ITEM, 1);
			newContentList = new List("New Contents", Choice.IMPLICIT);
			newContentList.addCommand(backCmd);
			newContentList.addCommand(addNewCmd);
			newContentList.setCommandListener(this);

			buildAddressForm();

			addressForm.addCommand(backCmd);
			// Fills contentNames before the user can press Update or Get new.
			loadStoredIndex();


		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}


	}

	/**
	 * The gauge is reset so a new task does not start from the previous task's value.
	 */
	private void showLoading(String message) {
		progressGauge.setValue(0);
		progressGauge.setLabel(message);
		display.setCurrent(loadingForm);
	}
	private void populateList() {
		String[] contents;
		contentList.deleteAll();
		// A null result means the store holds no names, and the list is left empty.
		if ((contents = readStoredNames()) == null) {
			return;
		}

		for (int i = 0, n = contents.length; i < n; i++)
			contentList.append(contents[i], itemIcon);
	}

	/**
	 * Shows only index entries whose names are not yet in the content store, comparing each index
	 * name with every stored name. With index names A, B, C and stored B, the list shows A and C.
	 * A null contentNames leaves the list empty.
	 */
	private void refreshNewList() {
		newContentList.deleteAll();
		if (contentNames != null) {
			String[] oldNames = readStoredNames();
			int oldn = oldNames == null ? 0 : oldNames.length;

			for (int i = 0, n = contentNames.size(); i < n; i++) {
				boolean isNew = true;

				for (int j = 0; j < oldn; j++) {
					if (contentNames.elementAt(i).equals(oldNames[j])) {
						isNew = false;
						break;
					}
				}
				if (isNew)
					newContentList.append((String)contentNames.elementAt(i), newItemIcon);
			}
		}
	}

	/**
	 * Sizes the array from getNumRecords and reads one UTF name per record in enumeration order.
	 * Returns null when the store is empty or getNumRecords throws.
	 */
	private String[] readStoredNames() {
		String[] names = null;
		try {
			int size = contentStore.getNumRecords();
			if (size > 0) {
				RecordEnumeration enumer =
					contentStore.enumerateRecords(null, null, false);

				int i = 0;
				names = new String[size];

				while (enumer.hasNextElement()) {
					ByteArrayInputStream bis = new ByteArrayInputStream(enumer.nextRecord());
					DataInputStream dis = new DataInputStream(bis);
					names[i++] = dis.readUTF();
					dis.close();
					bis.close();
				}
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return names;
	}

	/**
	 * Deletes the first matching record in the content store and in the doc store, so a removed
	 * file no longer joins contentNames on the next loadIndex.
	 */
	private void removeContent(String contentName) {
		try {
			deleteRecordByName(contentStore, contentName);
			RecordStore docStore =
					RecordStore.openRecordStore(docStoreName, true);
			deleteRecordByName(docStore, contentName);
			docStore.closeRecordStore();

			app.prepareFile(contentName);

		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	/**
	 * Branches on the command type, and within ITEM on the label, since several commands share
	 * that type.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		int i = -1;
		switch (command.getCommandType()) {
		case Command.SCREEN:
			// Yes from showUnchangedAlert wakes the download thread waiting in downloadFrom and
			// lets it go on.
			if(command.getLabel().equals("Yes"))
			{
				confirmed = true;
				synchronized(lock)
				{
					lock.notifyAll();
				}
			} else
			{
				// Any other SCREEN command is a list selection, so the current screen is one of
				// the two lists. New Contents downloads the chosen entry and My Contents hands it
				// to action 1.
				List list = (List)display.getCurrent();
				if ((i = list.getSelectedIndex()) != -1) {
					if (list == newContentList)
						updateContent(list.getString(i));
					else
						startTask(i, 1, "Playing [" + contentList.getString(i) + "]");
				}
			}
			break;

		case Command.BACK:
			// Back from the address form returns to New Contents when it has entries, and
			// otherwise to the main list.
			if (display.getCurrent() == addressForm
					&& newContentList.size() > 0) {
				display.setCurrent(newContentList);
				break;
			} else {
				display.setCurrent(contentList);
				break;
			}

		case Command.CANCEL:
			// No from the alert makes the waiting downloadFrom show New Contents instead of
			// loading.
			confirmed = false;
			synchronized(lock)
			{
				lock.notifyAll();
			}
			break;

		case Command.ITEM:
			String label;
			if ((label = command.getLabel()).equals("Update")) {
				// The selected name is mapped back to its position in contentNames; a name that is
				// not in the index gives -1, which startTask ignores.
				if ((i = contentList.getSelectedIndex()) != -1
						&& contentNames != null
						&& i < contentNames.size()) {
					String contentName = contentList.getString(i);
					startTask(indexOfContent(contentName), 4, "Updating [" + contentName + "]");
				}
				break;
			} else
				if (label.equals("Get new")) {
					refreshNewList();
					if (newContentList.size() > 0)
						display.setCurrent(newContentList);
					else
						showAddressForm();
				} else if (label.equals("Remove")) {
					if ((i = contentList.getSelectedIndex()) != -1) {
						String contentName = contentList.getString(i);
						// Once the last entry is removed, the user is taken to new contents or, if
						// there are none, to the address form.
						contentList.delete(i);
						removeContent(contentName);
						if (contentList.size() == 0) {
							 refreshNewList();
							 if(newContentList.size() > 0)
								 display.setCurrent(newContentList);
							 else showAddressForm();
						}

						System.gc();
					}
				} else if (label.equals("Bluetooth")) {
					try {
						// Probes for the Bluetooth API; a missing class throws, and the catch
						// shows an error alert for 2.5 seconds before returning to the list. The
						// local app shadows the field.
						Class.forName("javax.bluetooth.LocalDevice");
						Application app = new Application(this);
						app.start();
					} catch (Exception e) {
						Alert alert = new Alert("Bluetooth Error", "Can't initialize bluetooth", null, AlertType.ERROR);
						alert.setTimeout(2500);
						display.setCurrent(alert, contentList);
					}
				} else if (label.equals("Add New")) {
					showAddressForm();
				} else if (label.equals("Ok")) {
					// Ok pressed as a form command is treated as Ok pressed on the address field.
					itemListener.commandAction(command, addressField);
				}
			break;

		case Command.STOP:
			// Cancel acts only while the shared worker's action is 0; run sets it to -1 when it
			// finishes. It then closes the open connection so the blocked download fails.
			if (worker.action == 0) {
				app.resourceManager.closeConnection();
				return;
			}
			break;

		case Command.EXIT:
			// Releases stores and screens before the MIDlet reports itself destroyed.
			this.dispose();
			app.notifyDestroyed();
			break;

		case Command.OK:
		case Command.HELP:
		default:
			break;
		}

	}

	public void addContent(String contentName) {
		storeContentName(contentName);
		contentList.append(contentName, itemIcon);
		display.setCurrent(contentList);
	}

	/**
	 * Writes the name with writeUTF, a two-byte length followed by the encoded text, so "abc"
	 * becomes a 5-byte record. The name is added even if it is already stored.
	 */
	private void storeContentName(String contentName) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeUTF(contentName);
			dos.flush();
			byte[] record = bos.toByteArray();
			contentStore.addRecord(record, 0, record.length);
			dos.close();
			bos.close();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Action 0 downloads the index entry and, on success, adds it to My Contents.
	 */
	private void updateContent(String contentName) {
		try {
			int i = indexOfContent(contentName);
			startTask(i, 0, "Updating [" + contentName + "]");
		} catch (Exception exc) {
			exc.printStackTrace();
		}

	}

	/**
	 * itemIndex and action are written before the thread starts, since run reads them. Every call
	 * starts another thread on the same worker object.
	 */
	private void startTask(int i, int action, String s) {
		if (i != -1) {
			showLoading(s);
			worker.itemIndex = i;
			worker.action = action;
			(new Thread(worker)).start();
		}
	}

	/**
	 * Returns the first matching position by linear search; contentNames must be non-null.
	 */
	private int indexOfContent(String contentName) {
		for (int i = 0; i < contentNames.size(); i++)
			if (contentNames.elementAt(i).equals(contentName))
				return i;
		return -1;
	}

	/**
	 * Runs on a background thread started from the address form, so it may block on lock and do
	 * network I/O.
	 */
	private void downloadFrom(String url) {
		DataInputStream is = null;
		RecordStore indexStore = null;
		RecordStore configStore = null;
		try {
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				showInfo("The address must be started with http:// or https:// ", addressForm);
			} else {
				confirmed = true;
				// Entering the unchanged home address makes worker show the confirmation alert on
				// another thread while this thread waits for Yes or No.
				if (homeUrl.equals(url)) {
					// ask the user before loading the unchanged home address
					worker.action = 2;
					(new Thread(worker)).start();    
					synchronized(lock) {
						lock.wait();
					}
				}
				if (confirmed) {
					showLoading("Loading ...");

					configStore =
						RecordStore.openRecordStore(configStoreName, true);
					// The current count of recent addresses, which saveDocument uses to choose
					// between adding and shifting.
					int j = configStore.getNumRecords();
					// An .ijm address is an index: an int byte length followed by that many bytes.
					if (url.endsWith(".ijm")) {
						progressGauge.setValue(1);
						app.resourceManager.open(url);
						is = this.app.resourceManager.input;

						int len = is.readInt();
						// Bodies of 1024000 bytes or more are rejected. The body replaces record
						// 1, so only the latest index is kept.
						if (len < 1024000) {
							indexStore =
								RecordStore.openRecordStore(
										indexStoreName, true);
							int count = indexStore.getNumRecords();
							byte[] b = new byte[len];
							is.readFully(b, 0, len);
							if (count > 0)
								indexStore.setRecord(1, b, 0, len);
							else
								indexStore.addRecord(b, 0, len);

							// The body begins with the index's name and address, which are saved
							// as a recent address.
							ByteArrayInputStream bis = new ByteArrayInputStream(b);
							DataInputStream dis = new DataInputStream(bis);
							String indexName = dis.readUTF();

							String indexUrl = dis.readUTF();

							dis.close();
							bis.close();
							saveDocument(indexName, indexUrl, configStore, j, false);
							loadIndex(b);
							refreshNewList();
							display.setCurrent(newContentList);
						} else {
							showInfo("Cannot get data from connection. Review your URL: " + url, newContentList);
						}
					} else {
						String contentName = url.substring(url.lastIndexOf('/') + 1, url.length() - 4);
						contentName = uniqueName(contentName);

						if (app.resourceManager.loadFromUrl(url, contentName)) {
							storeContentName(contentName);
							contentList.append(contentName, itemIcon);
							display.setCurrent(contentList);
							// saveDocStore true also records the file in the doc store, so
							// loadIndex adds it to contentNames.
							saveDocument(contentName, url, configStore, j, true);
						} else {
							showInfo("Cannot get data from connection. Review your URL: " + url, addressForm);
						}
					}
				} else {
					display.setCurrent(newContentList);
				}
			}
		} catch (Exception exception) {
			// Any failure, including a connection closed by Cancel, shows this message and then
			// New Contents.
			showInfo("Cannot get data from connection. Review your URL: " + url, newContentList);
		} finally {
			try {
				if (is != null)
					is.close();
				if (configStore != null)
					configStore.closeRecordStore();
				if (indexStore != null) {
					indexStore.closeRecordStore();
					indexStore = null;
				}
			} catch (Exception exception1) {
			}
		}
	}

	/**
	 * Builds a record of two UTF strings, name then url, and uses idx, the config record count, to
	 * decide between appending and shifting. k is the slot already showing docUrl, or -1.
	 */
	private void saveDocument(String docName, String docUrl, RecordStore configStore, int idx, boolean saveDocStore)
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeUTF(docName);
			dos.writeUTF(docUrl);
			dos.flush();
			byte[] buf = bos.toByteArray();
			dos.close();
			bos.close();
			int k = -1;
			int i = 0;

			for (; i < 5; i++)
				if (recentItems[i].getText().equals(docUrl))
				{
					k = i;
					break;
				}

			// keep at most five recent addresses; when full, shift the older ones out
			if (idx < 5)
			{
				if (k == -1)
				{
					idx = configStore.addRecord(buf, 0, buf.length);
					recentItems[idx - 1].setText(docUrl);
				}
			} else
			{
				// When full, records after the match (or after record 1 if the address is new)
				// move down one place and the address goes last. With k = 2, records 4 and 5 move
				// to 3 and 4. A new address drops record 1.
				for (i = k != -1 ? k + 1 : 1; i < 5; i++)
				{
					byte[] b1 = configStore.getRecord(i + 1);
					configStore.setRecord(i, b1, 0, b1.length);
					recentItems[i - 1].setText(recentItems[i].getText());
				}

				configStore.setRecord(5, buf, 0, buf.length);
				recentItems[4].setText(docUrl);
			}
			if (saveDocStore) {
				RecordStore docStore =
					RecordStore.openRecordStore(docStoreName, true);
				docStore.addRecord(buf, 0, buf.length);
				docStore.closeRecordStore();
			}
		}
		catch (Exception exception) { }
	}

	/**
	 * Rebuilds the parallel vectors: first the index entries, then every document from the doc
	 * store. With three index entries and no documents, count is 3 and the gauge reads 25, 50, 75,
	 * then 100.
	 */
	private void loadIndex(byte[] b) {
		ByteArrayInputStream bis = null;
		DataInputStream dis = null;
		int count = 0;
		int len = 0;
		// Cleared first so that a failure before parsing leaves the vectors null.
		contentNames = null;
		String indexUrl = null;
		RecordStore docStore = null;

		try{
			//load stored records
			// Opening without create throws when the store is missing, which is treated as no
			// stored documents.
			try {
				docStore =
					RecordStore.openRecordStore(docStoreName, false);
			} catch (Exception exception) { }


			if (docStore != null)
				count = docStore.getNumRecords();

			if (b != null) {
				bis = new ByteArrayInputStream(b);
				dis = new DataInputStream(bis);

				// skip the index name
				dis.readUTF();
				indexUrl = dis.readUTF();
				// Replaced by the index's own address, so entering that address again asks for
				// confirmation in downloadFrom.
				homeUrl = indexUrl;
				count += len = dis.readInt();
				progressGauge.setValue(100/(count+1));
				contentNames = new Vector(count);
				contentUrls = new Vector(count);
				for (int i = 0; i < len; i++) {

					contentNames.addElement( dis.readUTF());
					contentUrls.addElement(dis.readUTF());

					progressGauge.setValue(100*(i+2)/(count+1));
				}
			}


			if (docStore != null) {
				// With no index, the vectors hold only documents.
				if (contentNames == null) {
					contentNames = new Vector(count);
					contentUrls = new Vector(count);
				}
				RecordEnumeration enumer = docStore.enumerateRecords(null, null, false);
				int j = 0;
				while (enumer.hasNextElement()) {
					bis = new ByteArrayInputStream(enumer.nextRecord());
					dis = new DataInputStream(bis);
					contentNames.addElement(dis.readUTF());
					contentUrls.addElement(dis.readUTF());

					j++;
					dis.close();
					dis = null;
					bis.close();
					bis = null;
					progressGauge.setValue(100*(j+len+2)/(count+1));
				}

				docStore.closeRecordStore();
				docStore = null;
			}

		} catch (Exception exc) 
		{
			exc.printStackTrace();
		} finally {
			try {
				if (docStore != null)
					docStore.closeRecordStore();
				if (dis != null)
					dis.close();
				if (bis != null) 
				{
					bis.close();
				}
			} catch (Exception exception1) {}
		}
	}

	/**
	 * A missing store or any read error gives null, so loadIndex then uses only the doc store.
	 */
	private void loadStoredIndex() {
		byte[] b = null;
		RecordStore indexStore = null;
		try {
			indexStore = RecordStore.openRecordStore(indexStoreName, false);
			if (indexStore.getNumRecords() > 0) {
				b = indexStore.getRecord(1);
			}
			indexStore.closeRecordStore();
		} catch (Exception exception) {
			b = null;
		}
		loadIndex(b);
	}

	private void showAddressForm() {
		display.setCurrent(addressForm);
	}

	/**
	 * The field holds up to 220 characters of URL input. The recent items are appended from 4 down
	 * to 0, so recentItems[4] appears first on the form.
	 */
	private void buildAddressForm() {
		Command okCommand = new Command("Ok", Command.ITEM, 1);
		Command copyCommand = new Command("Copy", Command.ITEM, 1);

		addressForm = new Form("Address(*.ijm|*.jmm)");

		addressField = new TextField("Enter Address:", homeUrl, 220, TextField.URL);
		addressField.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND);
		addressField.addCommand(okCommand);
		addressField.setItemCommandListener(itemListener);
		addressForm.append(addressField);

		addressForm.setCommandListener(this);
		// The emulator's soft keys offer only a screen's own commands, so Ok is on the form too.
		addressForm.addCommand(okCommand);

		recentItems = new StringItem[5];
		for (int i = 4; i >= 0; i--) {
			recentItems[i] = new StringItem(null, "");
			recentItems[i].addCommand(copyCommand);
			recentItems[i].setItemCommandListener(itemListener);
			addressForm.append(recentItems[i]);
		}
		RecordStore configStore = null;
		try {
			configStore =
				RecordStore.openRecordStore(configStoreName, true);
			int count = configStore.getNumRecords();

			ByteArrayInputStream bis = null;
			DataInputStream dis = null;
			
			// Reads config records by id 1 to count into recentItems[i - 1], skipping the name and
			// showing the address.
			for (int i = count; i >= 1; i--) {
				bis = new ByteArrayInputStream(configStore.getRecord(i));
				dis = new DataInputStream(bis);

				dis.readUTF();

				recentItems[i - 1].setText(dis.readUTF());

				dis.close();
				bis.close();
			}
			configStore.closeRecordStore();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * A FOREVER timeout keeps the alert until the user chooses. Yes has type SCREEN and No has
	 * type CANCEL, which sends each to its own branch of commandAction.
	 */
	private void showUnchangedAlert() {
		Alert alert = new Alert("Warning...", "The URL isn't changed. Would you like to continue?", null, AlertType.CONFIRMATION);
		Command yesCommand = new Command("Yes", Command.SCREEN, 1);
		Command noCommand = new Command("No", Command.CANCEL, 1);
		alert.addCommand(yesCommand);
		alert.addCommand(noCommand);
		alert.setCommandListener(this);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert);
	}

	/**
	 * The alert stays until dismissed, and nextDisplayable is shown after it.
	 */
	private void showInfo(String message, Displayable nextDisplayable) {
		Alert alert = new Alert("Info", message, null, AlertType.CONFIRMATION);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, nextDisplayable);
	}

	/**
	 * On a clash with a listed name, appends _month.day.hour.minute.second, unpadded and with
	 * Calendar's zero-based month, and it checks the new name against no other entry.
	 */
	public String uniqueName(String string) {
		for (int i = 0, n = contentList.size(); i < n; i++) {
			if (string.equals(contentList.getString(i))) {
				Calendar calendar = Calendar.getInstance();
				string = new StringBuffer(string).append("_")
						.append(calendar.get(Calendar.MONTH)).append(".")
						.append(calendar.get(Calendar.DATE)).append(".")
						.append(calendar.get(Calendar.HOUR_OF_DAY)).append(".")
						.append(calendar.get(Calendar.MINUTE)).append(".")
						.append(calendar.get(Calendar.SECOND)).toString();
				break;
			}
		}
		return string;
	}

	/**
	 * Matches on the leading UTF string, which in both the content and doc stores is the name.
	 * Only the first match is deleted, and no match deletes nothing.
	 */
	private static void deleteRecordByName(RecordStore recordStore, String contentName)
	throws Exception {
		RecordEnumeration enumer =
			recordStore.enumerateRecords(null, null, false);
		int id = 0;
		boolean hasRecord = false;
		for (; enumer.hasNextElement(); ) {
			id = enumer.nextRecordId();
			ByteArrayInputStream bis =
				new ByteArrayInputStream(recordStore.getRecord(id));
			DataInputStream dis = new DataInputStream(bis);
			String s = dis.readUTF();
			dis.close();
			bis.close();
			if (s.equals(contentName)) {
				hasRecord = true;
				break;
			}
		}

		if (hasRecord)
			recordStore.deleteRecord(id);
	}



	/**
	 * These static forwarders let DownloadTask reach private members of the given instance.
	 */
	public static TextField getAddressField(ContentListScreen contentListScreen) {
		return contentListScreen.addressField;
	}

	public static Vector getContentUrls(ContentListScreen contentListScreen) {
		return contentListScreen.contentUrls;
	}

	public static Vector getContentNames(ContentListScreen contentListScreen) {
		return contentListScreen.contentNames;
	}

	public static Image getItemIcon(ContentListScreen contentListScreen) {
		return contentListScreen.itemIcon;
	}

	public static void saveContentName(
			ContentListScreen contentListScreen, String string) {
		contentListScreen.storeContentName(string);
	}

	public static List getNewContentList(ContentListScreen contentListScreen) {
		return contentListScreen.newContentList;
	}

	public static void showInfoFor(
			ContentListScreen contentListScreen,
			String string,
			Displayable displayable) {
		contentListScreen.showInfo(string, displayable);
	}

	public static void showUnchangedAlertFor(
			ContentListScreen contentListScreen) {
		contentListScreen.showUnchangedAlert();
	}

	public static void downloadFor(
			ContentListScreen contentListScreen, String fileUrl) {
		contentListScreen.downloadFrom(fileUrl);
	}
}
