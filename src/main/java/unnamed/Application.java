/*
 * Builds the Bluetooth menu and routes its commands: Back returns to the content list of the
 * owning ContentListScreen, the first entry opens a ShareListScreen, and any other selection opens
 * a RemoteSearchScreen, each handed this object. The constructor derives the service UUID from the
 * screen's server URL and makes four solid 12 by 12 icons that the other screens read from the
 * public fields. showMenu and showError both leave the display on the same menu, the error only
 * after its alert.
 */
package unnamed;

import javax.bluetooth.UUID;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Owner of the Bluetooth screens: its menu chooses between sharing this phone's contents and
 * searching another phone's, and goes back to My Contents.
 */
public final class Application implements CommandListener {
	public ContentListScreen ui;
	public UUID serviceUuid;
	public Image listIcon, deviceIcon, sharedIcon, hiddenIcon;
	private List menu;
	private Command backCommand = new Command("Back", Command.BACK, 1);

	public Application(ContentListScreen ui) {
		this.ui = ui;
		// The false flag makes UUID parse the string as a full 128-bit hexadecimal value.
		this.serviceUuid = new UUID(ui.serverUrl, false);
		this.listIcon = icon(0x3366cc);
		this.deviceIcon = icon(0x666666);
		this.sharedIcon = icon(0x00aa00);
		this.hiddenIcon = icon(0xaa0000);
		this.menu = new List("Bluetooth", Choice.IMPLICIT);
		this.menu.append("Share my contents", this.sharedIcon);
		this.menu.append("Search remote contents", this.deviceIcon);
		this.menu.addCommand(this.backCommand);
		this.menu.setCommandListener(this);
	}

	private static Image icon(int color) {
		// Each of the 144 pixels gets the same colour with the alpha byte forced to 0xff, so the
		// icon is fully opaque.
		int[] rgb = new int[12 * 12];
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] = 0xff000000 | color;
		}
		return Image.createRGBImage(rgb, 12, 12, false);
	}

	public final void start() {
		showMenu();
	}

	public final void showMenu() {
		this.ui.display.setCurrent(this.menu);
	}

	public final void showError(String text) {
		Alert alert = new Alert("Bluetooth Error", text, null, AlertType.ERROR);
		alert.setTimeout(2500);
		// The alert shows for 2.5 seconds or until dismissed, then the display moves to the menu.
		this.ui.display.setCurrent(alert, this.menu);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.backCommand) {
			this.ui.display.setCurrent(this.ui.contentList);
		} else if (this.menu.getSelectedIndex() == 0) {
			new ShareListScreen(this);
		} else {
			new RemoteSearchScreen(this);
		}
	}
}
