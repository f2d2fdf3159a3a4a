/*
 * Drives the midlet's content screens: a My Contents list of downloaded items whose names are kept
 * one per record in listStore, a New Contents list of catalog entries not yet downloaded, an
 * address form with a five-entry URL history, and a loading form with a progress gauge. The
 * catalog is built from a cached index document followed by stored document records. Slow work
 * runs on threads through ListWorker, which calls back through the static accessors at the end.
 * Loading the home URL blocks its thread on lock until commandAction handles the Yes/No alert.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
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

public final class MagazineListScreen implements CommandListener {

    /**
     * To persistently store the content list
     *
     * @see listStore, contentList
     */
    private String listStoreName = "JMMobile Mag List";
    /**
     * To persistently store the address history
     */
    private String configStoreName = "JMMobile_Config";
    /**
     * To persistently store the loaded jmm documents (name and source)
     */
    private String docStoreName = "JMMobile_Doc_RS";
    /**
     * To persistently store the <code>indexDoc</code> file
     */
    private String indexDocStoreName = "JMMobile_IndexDoc_RS";
    /**
     * Starts as the JMMobile_Home application property and prefills the address field. loadCatalog
     * replaces it with the home address read from the index document. Entering exactly this
     * address triggers the confirmation step in loadFromUrl.
     */
    private String homeUrl;
    /**
     * A reference to the display instance for this program
     */
    private Display display;
    private Cjmmobile controller;
    public List contentList;
    private List newContentsList;
    /**
     * Opened in initUi and kept open until releaseResources. Each record holds one writeUTF name,
     * the format that saveContentName writes and that readStoredNames and deleteRecordNamed read.
     */
    private RecordStore listStore;
    private Image itemIcon, newItemIcon;
    private TextField addressField;
    /**
     * The single worker shared by startTask and the home-URL check; commandAction reads its action
     * to decide whether Cancel closes the connection.
     */
    private ListWorker workerTask;
    private Form loadingForm, addressForm;
    /**
     * Public and static; its range is 0 to 100. showLoading resets it to 0, and loadCatalog and
     * loadFromUrl advance it.
     */
    public static Gauge progressGauge;
    /**
     * Rows of {name, source}: index-document entries first, then stored document records. It is
     * null until loadCatalog builds it, or when building fails before the array is allocated.
     */
    private String catalog[][];
    /**
     * lock and confirmed form a handshake: loadFromUrl waits on lock, and the Yes (SCREEN) or No
     * (CANCEL) command sets confirmed before calling notifyAll.
     */
    private Object lock = new Object();
    private boolean confirmed;
    /**
     * Handles the address form's item commands. Ok on the field starts a fresh ListWorker with
     * action 3, separate from workerTask, so the load runs off the UI thread. Copy on any history
     * item puts that item's text into the field.
     */
    private ItemCommandListener itemListener = new ItemCommandListener() {

        public final void commandAction(Command cmd, Item itm) {
            if (addressField == itm) {
                ListWorker task = new ListWorker(unnamed.MagazineListScreen.this);
                task.action = 3;
                Thread t = new Thread(task);
                t.start();
            } else {
                addressField.setString(((StringItem) itm).getText());
            }
        }
    };
    /**
     * Five history entries, appended to the form in reverse so that index 4 appears first; index i
     * mirrors config record i + 1.
     */
    private StringItem[] urlItems;

    public MagazineListScreen(Cjmmobile mid) {
        // Sets the reference to the controller midlet
        controller = mid;

        // Initiate GUI and controls
        initUi();
    }

    /**
     * --- Display APIs ---
     *
     */
    public final void showContents() {
        populateContentList();
        display.setCurrent(contentList);
    }

    public final void releaseResources() {
        try {
            // All steps share one try, so an exception at any step skips the remaining ones and is
            // only printed.
            addressForm.deleteAll();
            listStore.closeRecordStore();
            display = null;
            contentList.deleteAll();
            contentList = null;
            newContentsList.deleteAll();
            newContentsList = null;
            listStore = null;
            itemIcon = null;
            newItemIcon = null;
            workerTask = null;
            catalog = null;
            urlItems[0] = null;
            urlItems[4] = null;
            urlItems = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * --- Internal Methods ---
     *
     */
    private void initUi() {
        // Everything sits in one try, so a failure at any step, such as opening listStore, leaves
        // every later field unset and is only printed.
        try {
            workerTask = new ListWorker(this);
            homeUrl = controller.getAppProperty("JMMobile_Home");

            // Render the progress gauge UI
            loadingForm = new Form("Loading...");
            StringItem si = new StringItem(null,
                    "Acme Studio\nJavaMultimedia for Mobile");
            si.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);
            loadingForm.append(si);
            progressGauge = new Gauge("Loading...", false, 100, 0);
            progressGauge.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);
            loadingForm.append(progressGauge);
            Command cancelCmd = new Command("Cancel", Command.STOP, 1);
            loadingForm.addCommand(cancelCmd);
            loadingForm.setCommandListener(this);

            // Open the persistent data.
            listStore = RecordStore.openRecordStore(listStoreName, true);

            // Gets the item icon as an image
            try {
                itemIcon = Image.createImage(controller.getAppProperty(
                        "JMM_item"));
                newItemIcon = Image.createImage(controller.getAppProperty(
                        "JMM_newitem"));
            } catch (IOException ioe) {
            }

            // Commands of the content lists
            Command exitCmd = new Command("Exit", Command.EXIT, 2);
            Command backCmd = new Command("Back", Command.BACK, 0);
            Command updateCmd = new Command("Update", Command.ITEM, 1);
            Command loadCmd = new Command("New Contents", Command.ITEM, 1);
            Command removeCmd = new Command("Remove", Command.ITEM, 1);

            display = Display.getDisplay(controller);

            contentList = new List("My Contents", List.IMPLICIT);
            contentList.addCommand(exitCmd);
            contentList.addCommand(updateCmd);
            contentList.addCommand(loadCmd);
            contentList.addCommand(removeCmd);
            contentList.setCommandListener(this);

            Command newCmd = new Command("Add New", Command.ITEM, 1);
            newContentsList = new List("New Contents", List.IMPLICIT);
            newContentsList.addCommand(backCmd);
            newContentsList.addCommand(newCmd);
            newContentsList.setCommandListener(this);

            // The form is built before loadIndexDoc, so the address field is prefilled with the
            // property value of homeUrl rather than the one the index document supplies.
            buildAddressForm();

            addressForm.addCommand(backCmd);

            loadIndexDoc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * --- Loading methods ---
     *
     */
    private void showLoading(String message) {
        progressGauge.setValue(0);
        progressGauge.setLabel(message);
        display.setCurrent(loadingForm);
    }

    private void populateContentList() {
        String storedNames[] = readStoredNames();

        // Null means there are no stored names, or that reading failed before the array was
        // allocated; in either case the list is left unchanged.
        if (storedNames == null) {
            return;
        }
        int last = storedNames.length;
        for (int i = 0; i < last; i++) {
            contentList.append(storedNames[i], itemIcon);
        }
    }

    private void refreshNewContents() {
        // The list is rebuilt from scratch on each call, listing every catalog name not found
        // among the stored names. For example, catalog A, B, C with B stored lists A and C. With
        // no catalog the list stays empty.
        newContentsList.deleteAll();
        String storedNames[] = null;
        int count;

        if (catalog == null) {
            return;
        }

        storedNames = readStoredNames();
        count = 0;
        if (storedNames != null) {
            count = storedNames.length;
        }

        int i, j, k;
        boolean isNew;

        for (i = 0, j = catalog.length; i < j; i++) {
            isNew = true;
            for (k = 0; k < count; k++) {
                if (catalog[i][0].equals(storedNames[k])) {
                    isNew = false;
                    break;
                }
            }
            if (isNew) {
                newContentsList.append(catalog[i][0], newItemIcon);
            }
        }
    }

    private String[] readStoredNames() {
        String[] catalog = null;
        try {
            // The array is sized from getNumRecords and filled in enumeration order. RMS leaves
            // that order unspecified when no comparator is given, so names may not come back in
            // insertion order.
            int noRc = listStore.getNumRecords();

            if (noRc > 0) {
                RecordEnumeration re = listStore.enumerateRecords(null, null,
                        false);
                catalog = new String[noRc];
                int i = 0;
                ByteArrayInputStream bais;
                DataInputStream dis;
                while (re.hasNextElement()) {
                    bais = new ByteArrayInputStream(re.nextRecord());
                    dis = new DataInputStream(bais);
                    // Only the first UTF string of each record is read; an exception part-way
                    // returns the array with the unread slots still null.
                    catalog[i++] = dis.readUTF();
                    dis.close();
                    bais.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return catalog;
    }

    /**
     * Removes the first record starting with this name from listStore and from the document store,
     * so loadCatalog no longer includes it, then calls controller.prepareFile with the name. Any
     * failure is printed and stops the remaining steps.
     */
    private void deleteContent(String name) {
        try {
            deleteRecordNamed(listStore, name);
            RecordStore rs = RecordStore.openRecordStore(docStoreName, true);
            deleteRecordNamed(rs, name);
            rs.closeRecordStore();
            controller.prepareFile(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void commandAction(Command c, Displayable s) {
        String label;
        List cl;
        int selectedIndex;
        // Dispatches on command type first, then on label for SCREEN and ITEM commands, since
        // several commands share a type.
        switch (c.getCommandType()) {
            case Command.EXIT:
                releaseResources();
                controller.notifyDestroyed();
                break;
            case Command.BACK:
                // backCmd is shared by newContentsList and addressForm: from the address form,
                // Back returns to New Contents; from anywhere else, it returns to My Contents.
                if (display.getCurrent() == addressForm) {
                    display.setCurrent(newContentsList);
                } else {
                    display.setCurrent(contentList);
                }
                break;

            case Command.SCREEN:
                label = c.getLabel();
                // Yes from the unchanged-URL alert sets confirmed and wakes the thread waiting in
                // loadFromUrl, without changing the screen. Any other SCREEN command is taken as
                // an implicit List selection.
                if (label.equals("Yes")) {
                    confirmed = true;
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                    break;
                }
                // List selection
                cl = (List) display.getCurrent();
                // On New Contents, a selection downloads the entry looked up by catalog name
                // (action 0); on My Contents, it plays the chosen entry by list index (action 1).
                selectedIndex = cl.getSelectedIndex();
                if (selectedIndex != -1) {
                    if (cl == newContentsList) {
                        updateContent(cl.getString(selectedIndex));
                    } else {
                        startTask(selectedIndex, 1,
                                "Playing [" + contentList.getString(
                                selectedIndex) + "]");
                    }
                }
                break;

            case Command.ITEM:
                label = c.getLabel();
                if (label.equals("Update")) {
                    selectedIndex = contentList.getSelectedIndex();
                    if (selectedIndex != -1) {
                        String content = contentList.getString(selectedIndex);
                        // Update passes the catalog index found by name rather than the list
                        // index; a name absent from the catalog starts nothing.
                        startTask(indexOfContent(content), 4,
                                "Updating [" + content + "]");
                    }
                } else if (label.equals("New Contents")) {
                    // Recomputes the entries not yet downloaded; if there are none, the user goes
                    // straight to the address form.
                    refreshNewContents();

                    if (newContentsList.size() > 0) {
                        display.setCurrent(newContentsList);
                    } else {
                        showAddressForm();
                    }
                } else if (label.equals("Remove")) {
                    selectedIndex = contentList.getSelectedIndex();
                    if (selectedIndex != -1) {
                        String content = contentList.getString(selectedIndex);
                        // The list entry is removed first, then the stored records. When the last
                        // item is removed, the user is moved on to New Contents or, if that is
                        // empty, to the address form.
                        contentList.delete(selectedIndex);
                        deleteContent(content);
                        if (contentList.size() == 0) {
                            refreshNewContents();
                            // Force to view addressForm
                            if (newContentsList.size() > 0) {
                                display.setCurrent(newContentsList);
                            } else {
                                showAddressForm();
                            }
                        }
                        System.gc();
                    }
                } else if (label.equals("Add New")) {
                    showAddressForm();
                }
                break;
            case Command.CANCEL:
                // No from the unchanged-URL alert clears confirmed and wakes the waiting
                // loadFromUrl thread, which then returns to New Contents.
                confirmed = false;
                synchronized (lock) {
                    lock.notifyAll();
                }
                break;
            case Command.STOP:
                // Cancel on the loading form closes the connection only while the shared worker is
                // adding new content (action 0). For other actions, or once the worker has reset
                // action to -1, it does nothing.
                if (workerTask.action == 0) {
                    // Closes the pending download
                    controller.resourceManager.closeConnection();
                }
                break;

        }
    }

    // Saves the content name
    private void saveContentName(String name) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Writes a single writeUTF string per record, the layout readStoredNames and
            // deleteRecordNamed expect. addRecord always adds, so a repeated name gets a second
            // record.
            dos.writeUTF(name);
            dos.flush();
            byte[] data = baos.toByteArray();
            listStore.addRecord(data, 0, data.length);
            dos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateContent(String content) {
        try {
            // Resolves the catalog index by name and starts action 0, which downloads the entry
            // and appends it to My Contents. An unknown name gives -1, and startTask returns
            // without showing anything.
            startTask(indexOfContent(content), 0,
                    "Updating [" + content + "]");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * index and action are set before Thread.start, so the new thread sees them. The same worker
     * object is shared by every task, and an index of -1 starts nothing.
     */
    private void startTask(int index, int action, String message) {
        if (index == -1) {
            return;
        }
        showLoading(message);
        workerTask.index = index;
        workerTask.action = action;
        Thread t = new Thread(workerTask);
        t.start();
    }

    /**
     * A name that is not found, or no catalog, yields -1.
     */
    private int indexOfContent(String name) {
        int i = 0, j;
        for (j = catalog == null ? 0 : catalog.length; i < j; i++) {
            if (catalog[i][0].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private void loadFromUrl(String url) {
        // Runs on a worker thread (action 3). Only http and https addresses pass; anything else
        // shows an alert and returns to the address form.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            showInfoAlert(
                    "The address must be started with http:// or https:// ",
                    addressForm);
            return;
        }

        DataInputStream dis = null;
        RecordStore rs = null;
        RecordStore configStore = null;

        try {
            confirmed = true;
            if (homeUrl.equals(url)) {
                // Check change details
                workerTask.action = 2; // checkChange
                Thread t = new Thread(workerTask);
                t.start();
                // The shared worker shows the warning on another thread, while this one blocks
                // until the Yes or No handler calls notifyAll on lock.
                synchronized (lock) {
                    lock.wait();
                }
            }

            if (confirmed) {
                showLoading("Loading ...");

                configStore = RecordStore.openRecordStore(configStoreName, true);
                // Number of recorded addresses
                int noRec = configStore.getNumRecords();
                // A .ijm address is an index document: an int byte length followed by that many
                // bytes, which are cached and then parsed as the new catalog.
                if (url.endsWith(".ijm")) {
                    progressGauge.setValue(1); // must begin at 1
                    controller.resourceManager.open(url);
                    dis = controller.resourceManager.input;

                    // Gets the document by streaming and saves it as a record
                    // for later use
                    int sizeLimit = dis.readInt();
                    // Maximum 1Mb
                    if (sizeLimit >= 0 && sizeLimit < 1024000) {
                        // Lengths from 0 up to 1,023,999 bytes are accepted; a larger or negative
                        // length shows the alert instead of allocating. readFully then throws if
                        // the stream ends early, which lands in the catch below.
                        rs = RecordStore.openRecordStore(indexDocStoreName,
                                true);
                        int noRc = rs.getNumRecords();
                        byte[] data = new byte[sizeLimit];
                        dis.readFully(data, 0, sizeLimit);
                        if (noRc > 0) {
                            // Only record 1 is ever used: it is replaced when present and added
                            // otherwise. loadIndexDoc reads that same record at startup.
                            rs.setRecord(1, data, 0, sizeLimit);
                        } else {
                            rs.addRecord(data, 0, sizeLimit);
                        }

                        // Records this url in the address history
                        ByteArrayInputStream bais =
                                new ByteArrayInputStream(data);
                        DataInputStream dataStream =
                                new DataInputStream(bais);
                        // The index document starts with a project name and a second string that
                        // loadCatalog takes as the home address. That second string, not the typed
                        // address, goes into the history, with addFlag false so no document record
                        // is written.
                        String projectName = dataStream.readUTF();
                        String content = dataStream.readUTF();
                        recordUrlHistory(projectName, content, configStore,
                                noRec, false);
                        dataStream.close();
                        bais.close();

                        // Applies the loaded doc
                        loadCatalog(data);
                        refreshNewContents();
                        display.setCurrent(newContentsList);
                    } else {
                        showInfoAlert(
                                "Cannot get data from connection. Review your URL: " + url,
                                newContentsList);
                    }
                } else {
                    // Any other address is treated as a single document named after its last path
                    // segment minus the final four characters. For example, an address ending in
                    // /show.jmm gives show, which is then made unique against My Contents.
                    String projectName = uniqueContentName(url.substring(
                            url.lastIndexOf('/') + 1, url.length() - 4));
                    // On success the name is persisted, listed and shown. The history call with
                    // addFlag true also stores a name/address record in the document store, so
                    // later catalogs include it.
                    if (controller.resourceManager.loadFromUrl(url,
                            projectName)) {
                        saveContentName(projectName);
                        contentList.append(projectName, itemIcon);
                        display.setCurrent(contentList);
                        // Records this url in the address history
                        recordUrlHistory(projectName, url, configStore, noRec,
                                true);
                    } else {
                        showInfoAlert(
                                "Cannot get data from connection. Review your URL: " + url,
                                addressForm);
                    }
                }
            } else {
                display.setCurrent(newContentsList);
            }
        } catch (Exception ioe) {
            // Any exception, including a failed read or an early end of stream in readFully, ends
            // with the alert leading back to New Contents.
            showInfoAlert("Cannot get data from connection. Review your URL: " + url, newContentsList);
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
                if (configStore != null) {
                    configStore.closeRecordStore();
                }
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each history record is two UTF strings, project name then address. count is the number of
     * existing records, whose IDs run from 1 to count because this store is only ever added to or
     * overwritten.
     */
    private void recordUrlHistory(String projectName, String url,
            RecordStore configStore, int count, boolean addFlag) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(projectName);
            dos.writeUTF(url);
            dos.flush();
            byte[] data = baos.toByteArray();
            dos.close();
            baos.close();
            // Display a list of url
            int exist = -1, i;
            for (i = 0; i < 5; i++) {
                if (urlItems[i].getText().equals(url)) {
                    exist = i;
                    break;
                }
            }

            if (count < 5) {
                if (exist == -1) {
                    // Below five records, a new address is added and its returned record ID
                    // selects the item; for example, the third record fills urlItems[2]. An
                    // address already present changes nothing.
                    count = configStore.addRecord(data, 0, data.length);
                    urlItems[count - 1].setText(url);
                }
            } else {
                // With five records, the entries after the match, or after record 1 for a new
                // address, shift down one place and the address takes record 5 as the newest. For
                // example, with A to E stored and C entered, D and E move to records 3 and 4 and C
                // goes to 5; with a new address F, A is dropped.
                i = (exist == -1) ? 1 : (exist + 1);
                byte[] tmpData;
                for (; i < 5; i++) {
                    tmpData = configStore.getRecord(i + 1);
                    configStore.setRecord(i, tmpData, 0, tmpData.length);
                    urlItems[i - 1].setText(urlItems[i].getText());
                }
                configStore.setRecord(5, data, 0, data.length);
                urlItems[4].setText(url);
            }

            if (addFlag) {
                RecordStore rs =
                        RecordStore.openRecordStore(docStoreName, true);
                rs.addRecord(data, 0, data.length);
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
            // Do nothing
        }
    }

    /**
     * Builds catalog as the index-document entries followed by one row per document-store record,
     * advancing the gauge as it goes.
     */
    private void loadCatalog(byte[] data) {
        ByteArrayInputStream bais = null;
        DataInputStream dataStream = null;
        RecordStore rs = null;
        int count = 0;
        int docCount = 0;
        int index = 0;

        // Cleared first, so a failure before allocation leaves catalog null and a failure after it
        // leaves the later rows null.
        catalog = null;

        try {
            // Opens the stored jmm document list
            try {
                // Opened without create: a missing store throws, the exception is ignored, and rs
                // stays null, so only the index document is used.
                rs = RecordStore.openRecordStore(docStoreName, false);
            } catch (Exception ex) {
            }

            // The count for limiting loading progress
            if (rs != null) {
                count = rs.getNumRecords();
            }

            if (data != null) {
                // Begin with the indexDoc
                bais = new ByteArrayInputStream(data);
                dataStream = new DataInputStream(bais);
                dataStream.readUTF(); // skipped
                // The index document layout is a skipped UTF string, the home address, an int
                // entry count, then that many name/source UTF pairs.
                homeUrl = dataStream.readUTF(); // reads home URL
                docCount = dataStream.readInt(); // reads the ijm doc count
                // Each entry holds at least two UTF length prefixes
                if (docCount < 0 || docCount > data.length / 4) {
                    // For example, a 400-byte document allows at most 100 entries; a larger or
                    // negative count aborts before the array is allocated.
                    throw new IOException("Invalid document count");
                }
                count += docCount;
                // Progress counts index + 2 steps out of count + 1. With three index entries and
                // no stored documents, it goes 25, 50, 75, 100.
                progressGauge.setValue(100 / (count + 1));
                catalog = new String[count][2]; // name and source
                // Loads ijm docs
                for (index = 0; index < docCount; index++) {
                    catalog[index][0] = dataStream.readUTF(); // Document name
                    catalog[index][1] = dataStream.readUTF(); // Document source
                    progressGauge.setValue(100 * (index + 2) / (count + 1));
                }
            }

            if (rs != null) {
                // Without an index document, the array holds only the stored documents and filling
                // starts at row 0; otherwise it continues after the index entries.
                if (catalog == null) {
                    catalog = new String[count][2]; // name and source
                }
                RecordEnumeration re = rs.enumerateRecords(null, null, false);

                // Loads jmm documents
                while (re.hasNextElement()) {
                    bais = new ByteArrayInputStream(re.nextRecord());
                    dataStream = new DataInputStream(bais);
                    catalog[index][0] = dataStream.readUTF(); // Document name
                    catalog[index++][1] = dataStream.readUTF(); // Document source
                    dataStream.close();
                    dataStream = null;
                    bais.close();
                    bais = null;
                    progressGauge.setValue(100 * (index + 2) / (count + 1));
                }
                rs.closeRecordStore();
                rs = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
                if (dataStream != null) {
                    dataStream.close();
                }
                if (bais != null) {
                    bais.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     *
     * Loads cached doc index record
     */
    private void loadIndexDoc() {
        byte[] data = null;
        RecordStore rs;
        try {
            // The cached index sits in record 1. A missing store or any read error gives null, so
            // loadCatalog builds from stored documents alone.
            rs = RecordStore.openRecordStore(indexDocStoreName, false);
            if (rs.getNumRecords() > 0) {
                data = rs.getRecord(1);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            data = null;
        }
        loadCatalog(data);
    }

    private void showAddressForm() {
        display.setCurrent(addressForm);
    }

    /**
     * Ok and Copy are ITEM commands routed to itemListener, whereas the form's own commands, such
     * as Back, go to commandAction.
     */
    private void buildAddressForm() {
        Command okCmd = new Command("Ok", Command.ITEM, 1);
        Command copyCmd = new Command("Copy", Command.ITEM, 1);
        addressForm = new Form("Address(*.ijm|*.jmm)");
        // Allows at most 220 characters under the URL input constraint and is prefilled with
        // homeUrl.
        addressField = new TextField("Enter Address:", homeUrl,
                220, TextField.URL);
        addressField.setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_SHRINK
                | Item.LAYOUT_NEWLINE_AFTER);
        addressField.addCommand(okCmd);
        addressField.setItemCommandListener(itemListener);
        addressForm.append(addressField);
        addressForm.setCommandListener(this);
        // Handle list in reverse.
        urlItems = new StringItem[5];
        // Appended from index 4 down, so the item holding record 5 shows first and the one holding
        // record 1 shows last.
        for (int i = 4; i >= 0; i--) {
            urlItems[i] = new StringItem(null, "");
            urlItems[i].addCommand(copyCmd);
            urlItems[i].setItemCommandListener(itemListener);
            addressForm.append(urlItems[i]);
        }

        // Loads the recorded addresses into the history items
        int noRc;
        RecordStore configStore;
        ByteArrayInputStream bais = null;
        DataInputStream dataStream = null;
        try {
            configStore =
                    RecordStore.openRecordStore(configStoreName, true);
            // Number of recorded addresses
            noRc = configStore.getNumRecords();
            // Record i fills urlItems[i - 1]; only the stored address is kept, while the project
            // name is read and dropped.
            for (int i = noRc; i >= 1; i--) {
                bais = new ByteArrayInputStream(configStore.getRecord(i));
                dataStream = new DataInputStream(bais);
                dataStream.readUTF(); // project name;
                urlItems[i - 1].setText(dataStream.readUTF()); // project source;
                dataStream.close();
                bais.close();
            }
            configStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Yes is a SCREEN command and No a CANCEL command, and commandAction handles both by releasing
     * the thread waiting in loadFromUrl. The FOREVER timeout keeps the alert up until one is
     * chosen.
     */
    private void showUnchangedWarning() {
        Alert alert = new Alert("Warning...",
                "The URL isn't changed. Would you like to continue?", null,
                AlertType.CONFIRMATION);
        Command yesCmd = new Command("Yes", Command.SCREEN, 1);
        Command noCmd = new Command("No", Command.CANCEL, 1);
        alert.addCommand(yesCmd);
        alert.addCommand(noCmd);
        alert.setCommandListener(this);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
    }

    private void showInfoAlert(String info, Displayable curScreen) {
        Alert alert = new Alert("Info", info, null, AlertType.CONFIRMATION);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, curScreen);
    }

    /**
     * Only My Contents is checked. On a clash, the name gets a suffix
     * _month.day.hour.minute.second from the current time, with no zero padding and with
     * Calendar's month counted from 0.
     */
    private String uniqueContentName(String name) {
        int noContent = contentList.size();
        boolean alreadyExists = false;
        for (int i = 0; i < noContent; i++) {
            if (name.equals(contentList.getString(i))) {
                alreadyExists = true;
                break;
            }
        }

        if (alreadyExists) {// Rename the current content with time appendix
            Calendar now = Calendar.getInstance();
            StringBuffer newName = new StringBuffer(name);
            newName.append('_');
            newName.append(now.get(Calendar.MONTH));
            newName.append('.');
            newName.append(now.get(Calendar.DAY_OF_MONTH));
            newName.append('.');
            newName.append(now.get(Calendar.HOUR_OF_DAY));
            newName.append('.');
            newName.append(now.get(Calendar.MINUTE));
            newName.append('.');
            newName.append(now.get(Calendar.SECOND));
            return newName.toString();
        } else {
            return name;
        }
    }

    private static void deleteRecordNamed(RecordStore rs, String name)
            throws Exception {
        // Walks the records reading only each one's leading UTF name and deletes the first match,
        // if any, leaving later duplicates in place. Both listStore and the document store begin
        // each record with the name, so this works on either.
        RecordEnumeration re = rs.enumerateRecords(null, null, false);
        ByteArrayInputStream bais;
        DataInputStream dis;
        String recordedName;
        int recordId = 0;
        boolean found = false;
        while (re.hasNextElement()) {
            recordId = re.nextRecordId();
            bais = new ByteArrayInputStream(rs.getRecord(recordId));
            dis = new DataInputStream(bais);
            recordedName = dis.readUTF();
            dis.close();
            bais.close();
            if (recordedName.equals(name)) {
                found = true;
                break;
            }
        }
        if (found) {
            rs.deleteRecord(recordId);
        }
    }

    /**
     * These static accessors give ListWorker, running on its own thread, access to the screen's
     * private fields and methods.
     */
    public static TextField getAddressField(MagazineListScreen screen) {
        return screen.addressField;
    }

    public static String[][] getCatalog(MagazineListScreen screen) {
        return screen.catalog;
    }

    public static Cjmmobile getMidlet(MagazineListScreen screen) {
        return screen.controller;
    }

    public static Image getItemIcon(MagazineListScreen screen) {
        return screen.itemIcon;
    }

    public static void saveContentFor(MagazineListScreen screen, String name) {
        screen.saveContentName(name);
    }

    public static Display getDisplay(MagazineListScreen screen) {
        return screen.display;
    }

    public static List getNewContentsList(MagazineListScreen screen) {
        return screen.newContentsList;
    }

    public static void showInfoFor(MagazineListScreen screen, String info,
            Displayable curScreen) {
        screen.showInfoAlert(info, curScreen);
    }

    public static void showUnchangedWarningFor(MagazineListScreen screen) {
        screen.showUnchangedWarning();
    }

    public static void loadFromUrlFor(MagazineListScreen screen, String url) {
        screen.loadFromUrl(url);
    }
}
