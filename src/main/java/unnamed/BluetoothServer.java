/*
 * Runs a Bluetooth serial-port service on a thread of its own, which starts from the constructor
 * and handles one connection at a time. run makes the device generally discoverable, opens the
 * notifier on the application's service UUID, reports the outcome to the owning screen, and then
 * accepts connections. Each connection carries one request, which answer replies to before the
 * connection is closed. answer reads the owner's selection anew on every request, so a change to
 * what is shared applies from the next connection. stop ends the loop by setting the flag and
 * closing the notifier, which makes the blocked acceptAndOpen throw.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Bluetooth server of the shared documents. A 'P' request is answered with the shared names:
 * int length, byte 0x60, byte count, then the names as UTF. A 'Q' request carries the UTF
 * "document/name" and is answered with int length and the document's archive, or with length 0
 * when the document is not shared.
 */
public final class BluetoothServer implements Runnable {
    private final ShareListScreen owner;
    /**
     * Written by the server thread in run and read by stop on the caller's thread, hence volatile.
     */
    private volatile StreamConnectionNotifier notifier;
    private volatile boolean stopped;

    public BluetoothServer(ShareListScreen owner) {
        this.owner = owner;
        new Thread(this).start();
    }

    public final void run() {
        try {
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
            notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:"
                    + owner.owner.serviceUuid.toString() + ";name=JMMobile");
        } catch (Exception e) {
            System.err.println("Can't start the server: " + e);
        }
        // Called on failure too, with false; the notifier then stays null and the loop below never
        // runs.
        owner.onServerStarted(notifier != null);
        while (notifier != null && !stopped) {
            StreamConnection conn;
            try {
                // Blocks until a client connects; the next client waits until this request is
                // answered and closed.
                conn = notifier.acceptAndOpen();
            } catch (Exception e) {
                // closed by stop(), or the stack is gone: no more requests
                if (!stopped) {
                    System.err.println("Bluetooth server stopped: " + e);
                }
                break;
            }
            try {
                answer(conn);
            } catch (Exception e) {
                System.err.println("Bluetooth request failed: " + e);
            } finally {
                try {
                    // Done in finally, so a request that fails still releases its connection;
                    // errors on close are ignored.
                    conn.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private void answer(StreamConnection conn) throws Exception {
        DataInputStream in = conn.openDataInputStream();
        DataOutputStream out = conn.openDataOutputStream();
        // read returns the first byte, or -1 at end of stream; any value but 'P' or 'Q' leaves
        // reply null and is answered with length 0.
        int request = in.read();
        byte[] reply = null;
        if (request == 'P') {
            Vector names = owner.getSelectedItems();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream list = new DataOutputStream(bytes);
            list.writeByte(0x60);
            // The count goes out as a single byte.
            list.writeByte(names.size());
            for (int i = 0; i < names.size(); i++) {
                list.writeUTF((String) names.elementAt(i));
            }
            // With "Shapes" as the only shared name this is 1 + 1 + (2 + 6) = 10 bytes, since
            // writeUTF puts a two-byte length before the characters.
            reply = bytes.toByteArray();
        } else if (request == 'Q') {
            String fullName = in.readUTF();
            // Only the part before the first '/' is checked: "Shapes/Shapes" gives "Shapes".
            String name = fullName.substring(0, fullName.indexOf('/'));
            // A name not in the current selection leaves reply null, so the client receives length
            // 0.
            if (owner.getSelectedItems().contains(name)) {
                reply = owner.owner.ui.app.resourceManager.exportArchive(name);
            }
        }
        // The length comes first, so the client knows how many bytes follow.
        out.writeInt(reply == null ? 0 : reply.length);
        if (reply != null) {
            out.write(reply);
        }
        out.flush();
        in.close();
        out.close();
    }

    public final void stop() {
        // The flag is set before the close, so the exception that close causes in acceptAndOpen is
        // taken as a stop and not logged.
        stopped = true;
        try {
            if (notifier != null) {
                notifier.close();
            }
        } catch (Exception e) {
        }
    }
}
