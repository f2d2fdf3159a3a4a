/*
 * Shows the names from the owner's content list as a selectable list, where the icon and a
 * parallel boolean array mark each entry as shared or hidden. Share and hide change the
 * highlighted entry, share all marks every entry, and getSelectedItems returns the shared names in
 * list order. A BluetoothServer is created with the screen, and the list is displayed only when
 * onServerStarted reports success. Back stops the server, empties the screen and returns to the
 * menu.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

public final class ShareListScreen implements CommandListener
{
    public Application owner;
    private Vector items;
    private boolean[] selection;
    private BluetoothServer btServer;
    private final Command backCommand;
    private final Command shareCommand;
    private final Command hideCommand;
    private final Command shareAllCommand;
    private final List contentList;

    /**
     * Items are loaded before the selection array is sized, so the array matches the list; with no
     * items only Back is offered.
     */
    public ShareListScreen(Application application) {
        backCommand = new Command("Back", Command.BACK, 2);
        shareCommand = new Command("Share content", Command.SCREEN, 1);
        hideCommand = new Command("Hide content", Command.SCREEN, 1);
        shareAllCommand = new Command("Share all", Command.SCREEN, 1);
        contentList = new List("My Content List", List.IMPLICIT);
        owner = application;
        btServer = new BluetoothServer(this);
        loadItems();
        int itemCount = contentList.size();
        contentList.addCommand(backCommand);
        selection = new boolean[itemCount];
        if(itemCount > 0) {
            contentList.addCommand(shareCommand);
            contentList.addCommand(hideCommand);
            contentList.addCommand(shareAllCommand);
        }
        contentList.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if(command == backCommand && displayable == contentList) {
            release();
            owner.showMenu();
        } else if(command == shareAllCommand) {
            int count = contentList.size();
            for(int i = 0; i < count; ++i) {
                setSelected(i, true);
            }
        } else {
            int selectedIndex = contentList.getSelectedIndex();
            boolean shouldShare = command == shareCommand;
            // Asking for the state an entry already has returns before the list is touched.
            if(shouldShare == selection[selectedIndex]) {
                return;
            }
            setSelected(selectedIndex, shouldShare);
        }
    }

    public final Vector getSelectedItems() {
        Vector selectedItems = new Vector(2);
        int itemCount = selection.length;
        for(int i = 0; i < itemCount; ++i) {
            if(selection[i]) {
                selectedItems.addElement(contentList.getString(i));
            }
        }
        return selectedItems;
    }

    /**
     * The string is set again with the owner's shared or hidden icon, which is the only visible
     * sign of the state.
     */
    private void setSelected(int index, boolean selected) {
        selection[index] = selected;
        Image icon;
        if(selected) {
            icon = owner.sharedIcon;
        } else {
            icon = owner.hiddenIcon;
        }
        contentList.set(index, contentList.getString(index), icon);
    }

    public final void onServerStarted(boolean success) {
        if(success) {
            Ticker ticker = new Ticker("Choose content you want to share...");
            contentList.setTicker(ticker);
            owner.ui.display.setCurrent(contentList);
        } else {
            owner.showError("Can't initialize server bluetooth");
        }
    }

    /**
     * Leaves selection and items null and the list empty, after stopping the server.
     */
    public final void release() {
        btServer.stop();
        items.removeAllElements();
        items = null;
        contentList.deleteAll();
        selection = null;
    }

    /**
     * Every entry starts hidden, and names are copied in order, so list index i matches the
     * owner's entry i.
     */
    private void loadItems() {
        items = new Vector();
        contentList.setCommandListener(this);
        int recordCount = owner.ui.contentList.size();
        int i = 0;
        while(i < recordCount) {
            String s = owner.ui.contentList.getString(i);
            items.addElement(s);
            contentList.append(s, owner.hiddenIcon);
            ++i;
        }
    }
}
