/*
 * Drives a Bluetooth remote-content search over LCDUI screens: a find form, a device list and a
 * content list, all using this object as their command listener. Commands are forwarded to a
 * BluetoothSearch, and a form with an indefinite gauge is shown while it works. Results come back
 * through onInitResult, showDevices, showContents and the error methods, which pick the next
 * screen. cleanup stops the searcher and empties and nulls each screen it set up.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public final class RemoteSearchScreen implements CommandListener {
	private Command backCommand, findCommand, cancelFindCommand,
					backFromListCommand, downloadCommand, selectCommand,
					cancelDownloadCommand, backFromDevicesCommand;
	public Form findForm;
	private List contentList, deviceList;
	public Application app;
	private BluetoothSearch searcher;

	public RemoteSearchScreen(Application app) {
		this.app = app;
		createComponents();
	}

	/* Button click */
	public final void commandAction(Command cmd, Displayable d) {
		// Back on the find form tears everything down before returning to the menu.
		if (cmd == this.backCommand) {
			cleanup();
			this.app.showMenu();
			return;
		}
		// The form is shown before the searcher is woken.
		if (cmd == findCommand) {
			// show message
			Form activityForm = new Form("Searching...");
			activityForm.addCommand(cancelFindCommand);
			activityForm.setCommandListener(this);
			activityForm.append(new Gauge("Searching remote contents...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
			this.app.ui.display.setCurrent(activityForm);
			this.searcher.wakeUp();
			
			return;
		}
		// Cancelling a search drops the pending request and returns to the find form.
		if (cmd == cancelFindCommand) {
			this.searcher.cancelPending();
			this.app.ui.display.setCurrent(findForm);
		} else {
			// backFromListCommand sits on both lists, so the displayable tells them apart. From
			// contents it clears the chosen document without switching screens here; from devices
			// it clears the device choice with -1 and returns to the find form.
			if (cmd == backFromListCommand) {
				if (d.equals(contentList))  { // content list
					this.searcher.setDocumentName(null);
				} else {
					this.searcher.selectDevice(-1);
					this.app.ui.display.setCurrent(findForm);
				}
			} else {
				// Download shows progress, then passes the selected entry's text, the content
				// name, to the searcher.
				if (cmd == downloadCommand) {
					Form activityForm = new Form("Downloading...");
					activityForm.addCommand(cancelDownloadCommand);
					activityForm.setCommandListener(this);
					activityForm.append(new Gauge("Downloading content...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
					app.ui.display.setCurrent(activityForm);
					List list = (List) d;
					this.searcher.setDocumentName(list.getString(list.getSelectedIndex()));
				} else if (cmd == selectCommand) {
					Form activityForm = new Form("Searching content ...");
					activityForm.addCommand(cancelDownloadCommand);
					activityForm.setCommandListener(this);
					activityForm.append(new Gauge("Searching content...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
					app.ui.display.setCurrent(activityForm);
					List list = (List) d;
					this.searcher.selectDevice(list.getSelectedIndex());
				} else {
					// Cancelling a download and backFromDevicesCommand both end on the content
					// list; any other command is ignored.
					if (cmd == cancelDownloadCommand) {
						this.searcher.cancel();
					} else if (cmd != backFromDevicesCommand) {
						return;
					}
					this.app.ui.display.setCurrent(contentList);
				}
			}
		}
	}

	/**
	 * Receives the searcher's init outcome; on success a centred ready note is added to the find
	 * form and the form is shown.
	 */
	public final void onInitResult(boolean success) {
		if (success) {
			Item initInfoItem = new StringItem("Ready for remote content search!", null);
			initInfoItem.setLayout(Item.LAYOUT_CENTER|Item.LAYOUT_VCENTER);
			findForm.append(initInfoItem);
			app.ui.display.setCurrent(findForm);
		} else {
			this.app.showError("Can't initialize client bluetooth");
		}
	}

	/**
	 * Stops the searcher, then empties and drops each screen, so the object holds no screens
	 * afterwards.
	 */
	public final void cleanup() {
		this.searcher.stop();
		this.searcher = null;
		
		this.contentList.deleteAll();
		this.contentList = null;
		
		this.deviceList.deleteAll();
		this.deviceList = null;
		this.findForm.deleteAll();
		this.findForm = null;
	}

	/**
	 * The alert stays up 2500 ms and then the display returns to the find form; showErrorOnList
	 * differs only in returning to the content list.
	 */
	public final void showError(String details) {
		Alert alert = new Alert("Error", details, null, AlertType.ERROR);
		alert.setTimeout(2500);
		this.app.ui.display.setCurrent(alert, findForm);
	}

	public final void showErrorOnList(String details) {
		Alert alert = new Alert("Error", details, null, AlertType.ERROR);
		alert.setTimeout(2500);
		this.app.ui.display.setCurrent(alert, this.contentList);
	}

	/**
	 * Only the table's keys are listed, in Hashtable enumeration order, which is unspecified. An
	 * empty table reports the searcher's service record count and error text and returns false.
	 */
	public final boolean showContents(Hashtable contents) {
		Enumeration keys = contents.keys();
		if (!keys.hasMoreElements()) {
			showError("No services " + this.searcher.serviceRecords.size() + " "
					+ this.searcher.errorMessage);
			return false;
		} else {
			this.contentList.deleteAll();
			while (keys.hasMoreElements()) {
				this.contentList.append((String) keys.nextElement(), this.app.listIcon);
			}
			this.app.ui.display.setCurrent(this.contentList);
			return true;
		}
	}

	/**
	 * getFriendlyName(false) may use a cached name instead of querying the device. An IOException
	 * ends the loop, so later devices are missing, yet the list is still shown and true returned.
	 */
	public final boolean showDevices(Vector devices) {
		if (devices == null || devices.size() < 1) {
			showError("No devices " + this.searcher.errorMessage);
			return false;
		} else {
			this.deviceList.deleteAll();
			int size = devices.size();
			try {
				for (int i = 0; i < size; i++) {
					this.deviceList.append(((RemoteDevice) devices.elementAt(i)).getFriendlyName(false), this.app.deviceIcon);
				}
			} catch (IOException e) {
				e.printStackTrace();			
			}
			this.app.ui.display.setCurrent(this.deviceList);
			return true;
		}
	}

	/**
	 * OK commands get priority 1 and Back or Cancel commands get 2. The searcher is created with
	 * this screen after the form and lists exist.
	 */
	private void createComponents() {
		backCommand = new Command("Back", Command.BACK, 2);
		findCommand = new Command("Find", Command.OK, 1);
		cancelFindCommand = new Command("Cancel", Command.BACK, 2);
		backFromListCommand = new Command("Back", Command.BACK, 2);
		downloadCommand = new Command("Download", Command.OK, 1);
		selectCommand = new Command("Select", Command.OK, 1);
		cancelDownloadCommand = new Command("Cancel", Command.BACK, 2);
		backFromDevicesCommand = new Command("Back", Command.BACK, 2);
		
		this.findForm = new Form("Find remote contents");
		this.contentList = new List("Remote contents", List.IMPLICIT);
		this.deviceList = new List("Remote devices", List.IMPLICIT);
		this.searcher = new BluetoothSearch(this);
		
		this.findForm.addCommand(backCommand);
		this.findForm.addCommand(findCommand);
		this.findForm.setCommandListener(this);

		this.contentList.addCommand(backFromListCommand);
		this.contentList.addCommand(downloadCommand);
		this.contentList.setCommandListener(this);
		
		this.deviceList.addCommand(backFromListCommand);
		this.deviceList.addCommand(selectCommand);
		this.deviceList.setCommandListener(this);
	}
}
