package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Bluetooth client of remote documents (search, load).
 * The whole work (search, load, etc) runs on the
 * single worker thread of this class, which waits
 * for the client between the steps.
 */
public final class BluetoothSearch
        implements Runnable, DiscoveryListener {
    /*
     * State.
     */
    private static final int IDLE = 0;
    private static final int INQUIRE = 1;
    private static final int SEARCH_SERVICES =
            2;
    private int state = IDLE;
    /*
     * The GUI screen.
     */
    private RemoteSearchScreen owner;
    /*
     * Bluetooth control.
     */
    private DiscoveryAgent agent;
    /*
     * Devices found by the inquiry.
     */
    private Vector foundDevices = new Vector();
    /*
     * Service records found on the selected device.
     */
    public Vector serviceRecords = new Vector();
    /*
     * Thread state.
     */
    private Thread worker;
    private boolean stopped;
    private boolean cancelled;
    /*
     * Result returned by device discovery.
     */
    private int inquiryResult;
    /*
     * UUIDs of the searched service.
     */
    private UUID searchUuids[];
    /*
     * Attribute ids of the searched service.
     */
    private int attributeIds[];
    /*
     * Process states.
     */
    public int selectedDevice = -1;
    private String documentName;
    /*
     * Variables for service search
     */
    private int searchTransactionIds[];
    private Hashtable documentServices
            = new Hashtable();
    public String errorMessage = "";

    public BluetoothSearch(RemoteSearchScreen owner) {
        this.owner = owner;
        worker = new Thread(this);
        worker.start();
    }

    /*
     * Main Thread loop.
     */
    public final void run() {
        boolean btOk = false;
        /*
         * Init bluetooth.
         */
        try {
            agent =
                    LocalDevice.getLocalDevice().getDiscoveryAgent();
            btOk = true;
        } catch (Exception e) {
            System.err.println("Can't initialize bluetooth: " + e);
        }
        /*
         * Inform GUI.
         */
        owner.onInitResult(btOk);
        /*
         * On error, exit fast.
         */
        if (btOk == false)
            return;

        /*
         * Initialize search parameters
         */
        searchUuids = new UUID[1];
        searchUuids[0] = owner.app.serviceUuid;

        attributeIds = new int[1];
        attributeIds[0] = 512;

        /*
         * App is initialized. Now we are ready for
         * device search.
         */
        runSearchLoop();
    }

    /*
     * Central method for interactions with client.
     */
    private synchronized void runSearchLoop() {
        while (stopped == false) {
            state = IDLE;
            /*
             * Wait the client to decide what to
             * do next.
             */
            try {
                wait();
            } catch (InterruptedException e) {
                System.err.println("Unexpected interruption: " + e);
                return;
            }
            if (stopped)
                return;
            /*
             * Now let's go in appointed direction.
             */
            if (searchDevices() == false)
                return;
            if (foundDevices.size() == 0) {
                Alert al = new Alert("Bluetooth Error", " found 0 devices", null, AlertType.ERROR);
                al.setTimeout(2500);
                owner.app.ui.display.setCurrent(al, owner.findForm);
                continue;
            }

            /*
             * We found some devices. Let's
             * search services (if choosed).
             */
            while (true) {
                /*
                 * Display devices and wait a user.
                 */
                if (owner.showDevices(foundDevices) == false)
                    break;
                try {
                    wait();
                } catch (InterruptedException e) {
                    System.err.println("Unexpected interruption: " + e);
                    return;
                }
                if (stopped)
                    return;
                /*
                 * Check flag: if finish ?
                 */
                if (selectedDevice == -1)
                    break;
                /*
                 * Search services of a device.
                 */
                if (searchServices() == false)
                    return;
                if (serviceRecords.size() == 0) {
                    Alert al = new Alert("Bluetooth Error", " FAIL found 0 services ", null, AlertType.ERROR);
                    al.setTimeout(2500);
                    owner.app.ui.display.setCurrent(al, owner.findForm);
                    break;
                }

                /*
                 * Find all my document services.
                 */
                if (collectDocumentServices() == false)
                    break;
                /**
                 * Display service list and wait a decision.
                 */
                while (true) {
                    cancelled = false;
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        System.err.println("Unexpected interruption: " + e);
                        return;
                    }
                    if (stopped)
                        return;
                    if (documentName == null)
                        break;
                    byte[] jmmDocData = loadImage(documentName);
                    if (stopped)
                        return;
                    if (cancelled)
                        continue;
                    if (jmmDocData == null) {
                        owner.showErrorOnList("Can't load Jmm Doc: " + documentName);
                        continue;
                    }
                    /**
                     * Add content to the current viewer's store.
                     */
                    String docName = owner.app.ui.uniqueName(documentName);

                    if (docName.length() > 24) {
                        docName = docName.substring(0, 24);
                    }
                    boolean loaded;
                    if (jmmDocData[0] == 'G') { // JMMDoc format
                        DataInputStream st = new DataInputStream(
                                new ByteArrayInputStream(jmmDocData));
                        owner.app.ui.app.resourceManager.baseUrl = null;
                        owner.app.ui.app.resourceManager.fallbackStore = this;
                        loaded = owner.app.ui.app.resourceManager.loadStream(st, docName);
                        owner.app.ui.app.resourceManager.fallbackStore = null;
                    } else { // other archives
                        loaded = owner.app.ui.app.resourceManager.importArchive(docName, jmmDocData);
                    }
                    if (!loaded) {
                        owner.showErrorOnList("Can't load Jmm Doc: " + documentName);
                        continue;
                    }
                    owner.app.ui.addContent(docName);
                }
            }
        }
    }

    /*
     * Find a device.
     */
    private boolean searchDevices() {
        state = INQUIRE;
        foundDevices.removeAllElements();
        /*
         * Start inquiry.
         */
        try {
            agent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch (BluetoothStateException e) {
            System.err.println("Can't start inquiry now: " + e);
            owner.showError("Can't start device search");
            return true;
        }
        /*
         * Wait for completion.
         */
        try {
            wait();
        } catch (InterruptedException e) {
            System.err.println("Unexpected interruption: " + e);
            return false;
        }
        if (stopped)
            return false;
        /*
         * Make actions depending on
         * the result.
         */
        switch (inquiryResult) {
            case DiscoveryListener.INQUIRY_COMPLETED:
                if (foundDevices.size() == 0)
                    owner.showError("No devices in range");
                break;
            case DiscoveryListener.INQUIRY_ERROR:
                owner.showError("Device discovering error...");
            case DiscoveryListener.INQUIRY_TERMINATED:
                foundDevices.removeAllElements();
                break;
            default:
                System.err.println("system error: unexpected " +
                        "device discovery code: " + inquiryResult);
                stop();
                return false;
        }
        return true;
    }

    /*
     * Service search.
     */
    private boolean searchServices() {
        state = SEARCH_SERVICES;
        serviceRecords.removeAllElements();
        if (selectedDevice != -1) {
            RemoteDevice theDevice = (RemoteDevice) foundDevices.elementAt(selectedDevice);
            try {
                searchTransactionIds = new int[] { agent.searchServices(
                        null, searchUuids, theDevice, this) };
            } catch (BluetoothStateException e) {
                return false;
            }
            /*
             * Wait for completion.
             */
            try {
                wait();
            } catch (InterruptedException e) {
                return false;
            }
        }
        selectedDevice = -1;
        if (stopped)
            return false;
        if (serviceRecords.size() == 0)
            owner.showError("No proper services were found");
        return true;
    }

    /*
     * Fill <code>documentServices</code> structure:
     * document name to its service record(s).
     * Only the first service record is asked.
     */
    private boolean collectDocumentServices() {
        documentServices.clear();
        StreamConnection conn;
        for (int i = 0; i < 1; i++) {
            conn = null;
            ServiceRecord rec = (ServiceRecord)
                    serviceRecords.elementAt(i);
            try {
                /*
                 * Open connection.
                 */
                String url = rec.getConnectionURL(
                        ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                conn = (StreamConnection) Connector.open(url);
                /*
                 * Ask for the list of documents.
                 */
                DataOutputStream dos =
                        conn.openDataOutputStream();
                dos.write('P');
                /*
                 * Execute request.
                 */
                dos.flush();
                dos.close();
                /*
                 * Retrieve reply.
                 */
                DataInputStream dis =
                        conn.openDataInputStream();
                dis.readInt();
                /*
                 * On success (result 0x60).
                 */
                if (dis.readByte() == 0x60) {
                    /*
                     * Number of names specified.
                     */
                    int count = dis.readByte();
                    if (count > 0) {
                        Object elem;
                        String name;
                        for (int j = 0; j < count; j++) {
                            // read document name
                            name = dis.readUTF();
                            // retrieve
                            if ((elem = documentServices.get(name))
                                    != null) {
                                // an old initialized to a vector
                                Vector tmpObjs;
                                if (elem instanceof ServiceRecord) {
                                    tmpObjs = new Vector();
                                    // copy here old elem
                                    tmpObjs.addElement(elem);
                                } else {
                                    tmpObjs = (Vector) elem;
                                }
                                // either the elem exists or has been created
                                tmpObjs.addElement(rec);
                                // set the object
                                elem = tmpObjs;
                            } else {
                                // first time, consider put serviceRecord.
                                elem = rec;
                            }
                            // store.
                            documentServices.put(name, elem);
                        }
                    }
                }
                /*
                 * Close data stream.
                 */
                dis.close();
            } catch (Exception e) {
                errorMessage = " " + e.toString();
            } finally {
                try {
                    if (conn != null)
                        conn.close();
                } catch (IOException ioe) {
                }
            }

        }
        /*
         * Present documents to the user.
         */
        return owner.showContents(documentServices);
    }

    /*
     * Client: when a document is to be loaded.
     */
    public final byte[] loadImage(String imageNameToLoad) {
        if (imageNameToLoad == null) {
            System.err.println("Error: imageNameToLoad=null");
            return null;
        }
        String fullName = documentName + '/' + imageNameToLoad;

        /*
         * Get access to the service.
         */
        StreamConnection conn = null;
        String url = null;
        ServiceRecord rec = (ServiceRecord)
                serviceRecords.elementAt(0);
        if (cancelled)
            return null;
        try {
            /*
             * Open connection.
             */
            url = rec.getConnectionURL(
                    ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            conn = (StreamConnection) Connector.open(url);
        } catch (IOException e) {
            System.err.println("Note: can't connect to: " + url);
            return null;
        }

        /*
         * Ask for this document contents.
         */
        try {
            DataOutputStream dos =
                    conn.openDataOutputStream();
            dos.writeByte('Q');
            dos.writeUTF(fullName);
            /*
             * Execute request.
             */
            dos.flush();
            dos.close();
        } catch (IOException e) {
            System.err.println("Can't write to server for: " + url);
            try {
                conn.close();
            } catch (IOException ioe) {
            }
        }

        /*
         * Retrieve reply.
         */
        byte rec_bytes[] = null;
        try {
            DataInputStream dis =
                    conn.openDataInputStream();
            /*
             * Read the length, then the data.
             */
            int length;
            if ((length = dis.readInt()) > 0) {
                /*
                 * Read this.
                 */
                byte chunk[] = new byte[Math.min(length, 4096)];
                ByteArrayOutputStream bos =
                        new ByteArrayOutputStream(chunk.length);
                for (int bytesRead = 0;
                     bytesRead != length;) {
                    int read = dis.read(chunk,
                            0, Math.min(chunk.length, length - bytesRead));
                    if (read == -1)
                        throw new IOException("Can't read a image data");
                    bos.write(chunk, 0, read);
                    bytesRead += read;
                }
                rec_bytes = bos.toByteArray();
                /*
                 * Close data stream.
                 */
                dis.close();
            } else {
                dis.close();
                throw new IOException("Can't read a length");
            }
        } catch (IOException e) {
            rec_bytes = null;
        } finally {
            /*
             * Close the connection.
             */
            try {
                conn.close();
            } catch (IOException ioe) {
            }
        }
        /*
         * Return bytes.
         */
        return rec_bytes;
    }

    /**
     * Method to wake up the thread from the
     * Idle state.
     * This is a method called from the client
     * to say "Hey, do something"...
     */
    public final synchronized void wakeUp() {
        /*
         * Transition.
         */
        notify();
    }

    /**
     * Inform that the current command is to be stopped.
     */
    public final synchronized void cancelPending() {
        switch (state) {
            case INQUIRE:
                agent.cancelInquiry(this);
                break;
            case SEARCH_SERVICES:
                for (int i = 0;
                     i < searchTransactionIds.length; i++)
                    agent.cancelServiceSearch(
                            searchTransactionIds[i]);
                break;
        }
    }

    /**
     * Load document; inquire device and services
     * before this.
     *
     * @param selDocument to be loaded.
     */
    public final synchronized void setDocumentName(String selDocument) {
        documentName = selDocument;
        notify();
    }

    /**
     * Device found.
     */
    public final void deviceDiscovered(RemoteDevice btDevice,
                                       DeviceClass cod) {
        if (foundDevices.indexOf(btDevice) == -1)
            foundDevices.addElement(btDevice);
    }

    /**
     * Inquiry completed.
     */
    public final void inquiryCompleted(int discType) {
        inquiryResult = discType;
        synchronized (this) {
            notify();
        }
    }

    public final void servicesDiscovered(int id,
                                         ServiceRecord[] servRecord) {
        for (int i = 0; i < servRecord.length; i++)
            serviceRecords.addElement(servRecord[i]);
    }

    /**
     * Search completed.
     */
    public final void serviceSearchCompleted(int id, int respCode) {
        synchronized (this) {
            notify();
        }
    }

    /**
     * Select a device; -1 finishes the device selection.
     */
    public final synchronized void selectDevice(int selDevice) {
        selectedDevice = selDevice;
        /*
         * On cancel, clear the document name.
         */
        if (selectedDevice == -1) {
            documentName = null;
        }

        notify();
    }

    /**
     * Cancel current operation.
     */
    public final void cancel() {
        cancelled = true;
    }

    /**
     * Destroy.
     */
    public final void stop() {
        /*
         * Cancel ongoing operations - if any.
         */
        synchronized (this) {
            stopped = cancelled = true;
            notify();
        }
        try {
            /*
             * Wait for the remaining flow of the
             * Thread to terminate.
             */
            worker.join();
        } catch (InterruptedException ie) {
        }
    }

}
