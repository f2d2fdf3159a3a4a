/*
 * Downloads a content package over a stream connection and unpacks it into two record stores named
 * from a prefix: one holds the package's sections and the other holds resource files the sections
 * refer to. During the download, file references are rewritten to absolute URLs or to IDs of
 * resource records that hold fetched files. Both stores can be packed into one byte array and
 * unpacked again, and readRecords later replays the section records into a ScriptRunner. The
 * resource store field is shared: loadStream and readRecords open it, and storeRemoteFile,
 * findRecordId and readRecord use it while it is open.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import tellazo.mobile.jmmobile.Cjmmobile;

public final class ContentStore
{
    /**
     * Marker strings for the archive layout that exportArchive writes and importArchive checks.
     */
    private String _$BeginStrTag;
    private String _$EndStrTag;
    private String _$BeginResTag;
    private String _$EndResTag;
    private String _$RecordTag;
    /**
     * Terminates the string list inside a section record; resolveFileNames and readItems both read
     * until they meet it.
     */
    private String _$EndFilePathTag;
    /**
     * Ends the chunk sequence of a downloaded package and also the whole of an exported archive.
     */
    private String _$EndDataTag;
    /**
     * Size of the chunk buffer in loadStream; it grows to the largest chunk seen and keeps that
     * size for later loads on this instance.
     */
    private int _$BufferSize;
    /**
     * Row markers inside a section record; readItems starts a new row at each one, and the
     * variable marker also sets hasVariables.
     */
    private String _$VarTag;
    private String _$CmdTag;
    private String _$StyleTag;
    private String _$TextTag;
    /**
     * Package URL up to and including its last slash, put before relative file names; fetchBytes
     * downloads only while it is non-null.
     */
    public String baseUrl;
    /**
     * Resource store, open during loadStream and from readRecords until closeStore;
     * storeRemoteFile, findRecordId and readRecord all go through it.
     */
    private RecordStore recordStore;
    /**
     * Package length read from the stream header, used as the denominator for gauge percentages.
     */
    private int totalBytes;
    private int bytesRead;
    /**
     * Set by readItems when it reads the variable marker; readRecords uses it to map record
     * numbers to sections.
     */
    private boolean hasVariables;
    public StreamConnection connection;
    public DataInputStream input;
    /**
     * Cache from stored file name to resource record ID, filled by findRecordId and cleared at the
     * start of each load or read.
     */
    private Hashtable recordIds;
    /**
     * Source of file bytes when no base URL is set.
     */
    public BluetoothSearch fallbackStore;

    public ContentStore(Cjmmobile jmmobile) {
        recordIds = new Hashtable(5);
        fallbackStore = null;
        _$BeginStrTag = "_B_STR";
        _$EndStrTag = "_E_STR";
        _$BeginResTag = "_B_RES";
        _$EndResTag = "_E_RES";
        _$RecordTag = "_B_RR";
        _$EndFilePathTag = "_EFP";
        _$EndDataTag = "_EOD";
        _$BufferSize = 10240;
        _$VarTag = "_V_I";
        _$CmdTag = "_C_I";
        _$StyleTag = "_S_I";
        _$TextTag = "_T_I";
    }

    /**
     * Both deletes share one try, so if the first store is missing, the exception skips the delete
     * of the second.
     */
    public static void deleteStores(String appName) {
        try {
            RecordStore.deleteRecordStore(appName + "_RS");
            RecordStore.deleteRecordStore(appName + "_RES_RS");
        }
        catch(RecordStoreException recordStoreException) {
            recordStoreException.printStackTrace();
        }
    }

    /**
     * The input is closed before its connection; an exception at any step stops the sequence and
     * is only printed.
     */
    public final void closeConnection() {
        try {
            input.close();
            input = null;
            connection.close();
            connection = null;
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Failures are only printed, not thrown, so callers must cope with null or earlier values in
     * connection and input.
     */
    public final void open(String url) {
        try {
            connection = (StreamConnection) Connector.open(url, Connector.READ, true);
            input = connection.openDataInputStream();
        }
        catch(IOException ioException) {
            ioException.printStackTrace();
        }
    }

    public final boolean loadFromUrl(String url, String targetId) {
        if(!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        open(url);
        baseUrl = url.substring(0, url.lastIndexOf('/') + 1);
        return loadStream(input, targetId);
    }

    /**
     * Parses a package stream into freshly emptied stores named from the prefix, and returns true
     * only if the end tag is reached. After the leading marker byte, the stream holds a six-byte
     * header, a four-byte total length, then repeated UTF tag, int size and payload chunks up to
     * the end tag. The stream and the connection field are closed however the parse ends.
     */
    public final boolean loadStream(DataInputStream input, String recordStorePrefix) {
        boolean success = false;
        RecordStore strStore = null;
        int recordIndex = 0;
        bytesRead = 0;
        recordIds.clear();
        try {
            // a downloaded package starts with the byte 71
            if(input.readByte() == 71) {
                String strStoreName = recordStorePrefix + "_RS";
                String resStoreName = recordStorePrefix + "_RES_RS";
                // Old stores are deleted first so that record IDs start again at 1; deleting a
                // store that does not exist throws, and that is ignored.
                try {
                    RecordStore.deleteRecordStore(strStoreName);
                }
                catch(Exception ignored) {
                }
                try {
                    RecordStore.deleteRecordStore(resStoreName);
                }
                catch(Exception ignored) {
                }
                strStore = RecordStore.openRecordStore(strStoreName, true);
                // The resource store must be open before any chunk is parsed, because file
                // references are resolved into it while reading.
                recordStore = RecordStore.openRecordStore(resStoreName, true);
                byte[] data = new byte[_$BufferSize];
                // The six header bytes become record 1, which readRecords later reads as a byte,
                // two shorts and a byte.
                input.readFully(data, 0, 6);
                strStore.addRecord(data, 0, 6);
                totalBytes = input.readInt();
                String tag = input.readUTF();
                ContentListScreen.progressGauge.setValue(1);
                while(!tag.equals(_$EndDataTag)) {
                    int size;
                    // A chunk larger than the buffer replaces it; old contents are not needed
                    // because each chunk is stored before the next one is read.
                    if((size = input.readInt()) > _$BufferSize) {
                        _$BufferSize = size;
                        data = new byte[_$BufferSize];
                    }
                    input.readFully(data, 0, size);
                    // Section chunks get their file references rewritten; parsing stops at the
                    // end-path string, so buffer bytes past size are never read.
                    if(tag.equals("_C")) {
                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
                        DataInputStream dataInput = new DataInputStream(byteArrayInputStream);

                        byte[] resolved = resolveFileNames(dataInput);
                        dataInput.close();
                        byteArrayInputStream.close();
                        strStore.addRecord(resolved, 0, resolved.length);
                    } else if(tag.equals("_V")) {
                        if(new String(data, 0, size).indexOf(_$VarTag) != -1) {
                            strStore.addRecord(data, 0, size);
                        }
                    } else {
                        strStore.addRecord(data, 0, size);
                    }
                    tag = input.readUTF();
                    bytesRead += size;
                    // Example: with totalBytes 2000 and 500 bytes read so far, the gauge shows 25.
                    ContentListScreen.progressGauge.setValue(bytesRead * 100 / totalBytes);
                }
                success = true;
                ContentListScreen.progressGauge.setValue(100);
            }
        }
        catch(Exception exception) {
            success = false;
            exception.printStackTrace();
        }
        finally {
            // The resource store is closed and cleared here, so readRecords must reopen it before
            // readRecord can be used.
            try {
                if(strStore != null) {
                    strStore.closeRecordStore();
                    recordStore.closeRecordStore();
                    recordStore = null;
                }
                if(input != null) {
                    input.close();
                }
                if(connection != null) {
                    connection.close();
                    connection = null;
                }
            }
            catch(Exception exception) {
                exception.printStackTrace();
            }
        }
        return success;
    }

    // Rewrites "FileName:" entries so they point at the base URL or at a stored resource record
    private byte[] resolveFileNames(DataInputStream input) {
        try {
            ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(arrayOutputStream);
            String s = input.readUTF();
            // Progress carries on from the chunk total so far and advances by string lengths, so
            // the gauge moves during long chunks that trigger downloads.
            int bytesProcessed = bytesRead;
            while(!s.equals(_$EndFilePathTag)) {
                if(s.startsWith("FileName:")) {
                    String fileName = s.substring(9);
                    if(fileName.startsWith("{URI}")) {
                        s = "FileName:" + baseUrl + fileName.substring(6);
                    } else if(fileName.indexOf("{$") != -1 && fileName.indexOf("}") != -1) {
                        s = "FileName:" + fileName;
                    } else {
                        int recordId;
                        if((recordId = storeRemoteFile(fileName)) > 0) {
                            s = "FileName:" + recordId;
                        }
                    }
                }
                output.writeUTF(s);
                bytesProcessed += s.length();
                s = input.readUTF();
                ContentListScreen.progressGauge.setValue(bytesProcessed * 100 / totalBytes);
            }
            output.writeUTF(s);
            output.flush();
            byte[] buffer = arrayOutputStream.toByteArray();
            output.close();
            arrayOutputStream.close();
            return buffer;
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the ID of the resource record whose leading UTF name equals fileName, or -1. With
     * useCache set and a non-empty cache, only the cache is consulted. Otherwise the store is
     * scanned from ID 1: without caching the scan stops at the first match; with caching it reads
     * every record, fills the cache and returns the last match.
     */
    public final int findRecordId(String fileName, boolean useCache) throws Exception {
        int recordId = -1;
        if(useCache && !recordIds.isEmpty()) {
            Integer id;
            if((id = (Integer) recordIds.get(fileName)) != null) {
                recordId = id;
            }
        } else {
            int recordCount = recordStore.getNumRecords();
            for(int i = 1; i <= recordCount; ++i) {
                byte[] record = recordStore.getRecord(i);
                ByteArrayInputStream inputStream = new ByteArrayInputStream(record);
                DataInputStream dataInput = new DataInputStream(inputStream);
                String storedTag = dataInput.readUTF();
                dataInput.close();
                inputStream.close();
                if(storedTag.equals(fileName)) {
                    recordId = i;
                    if(!useCache) {
                        break;
                    }
                }
                if(useCache) {
                    recordIds.put(storedTag, new Integer(i));
                }
            }
        }
        return recordId;
    }

    /**
     * Returns the ID of the resource record for fileName. An existing record with that name is
     * reused; otherwise the bytes are downloaded and appended as UTF name, int length and data. It
     * returns 0 when no store is open, the fetch yields nothing or any step throws, so callers
     * treat only positive values as IDs.
     */
    private int storeRemoteFile(String fileName) {
        ByteArrayOutputStream outputStream = null;
        DataOutputStream dataOutput = null;
        int recordId = 0;
        try {
            if(recordStore != null && (recordId = findRecordId(fileName, false)) == -1) {
                byte[] fileData;
                if((fileData = fetchBytes(fileName)) != null) {
                    outputStream = new ByteArrayOutputStream();
                    dataOutput = new DataOutputStream(outputStream);
                    dataOutput.writeUTF(fileName);
                    dataOutput.writeInt(fileData.length);
                    dataOutput.write(fileData);
                    dataOutput.flush();
                    byte[] buffer = outputStream.toByteArray();
                    recordId = recordStore.addRecord(buffer, 0, buffer.length);
                } else {
                    recordId = 0;
                }
            }
        }
        catch(Exception exception) {
            recordId = 0;
        }
        finally {
            try {
                if(dataOutput != null) {
                    dataOutput.close();
                }
                if(outputStream != null) {
                    outputStream.close();
                }
            }
            catch(Exception exception) {
                exception.printStackTrace();
            }
        }
        return recordId;
    }

    /**
     * Reads the whole resource at baseUrl plus fileName in 1024-byte steps; with no baseUrl it
     * asks fallbackStore instead. Returns null when neither source is set or the download fails.
     */
    private byte[] fetchBytes(String fileName) {
        Connection connection = null;
        DataInputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        byte[] buffer = null;
        if(baseUrl != null) {
            try {
                connection = (StreamConnection) Connector.open(baseUrl + fileName);
                inputStream = ((InputConnection) connection).openDataInputStream();
                outputStream = new ByteArrayOutputStream();
                int bytesRead = 0;
                byte[] buffer1 = new byte[1024];
                while((bytesRead = inputStream.read(buffer1)) != -1) {
                    outputStream.write(buffer1, 0, bytesRead);
                }
                outputStream.flush();
                buffer = outputStream.toByteArray();
                outputStream.close();
                outputStream = null;
            }
            catch(Exception exception) {
                exception.printStackTrace();
            }
            finally {
                try {
                    if(connection != null) {
                        connection.close();
                    }
                    if(inputStream != null) {
                        inputStream.close();
                    }
                    if(outputStream != null) {
                        outputStream.close();
                    }
                }
                catch(Exception exception) {
                    exception.printStackTrace();
                }
            }
        } else if(fallbackStore != null) {
            buffer = fallbackStore.loadImage(fileName);
        }
        return buffer;
    }

    /**
     * Packs both stores for a name into one array. It writes the marker byte and the begin-string
     * tag, then each record as record tag, int length and bytes, then the end-string tag.
     * Resources follow the same way between their own tags when that store has records, and the
     * end-data tag closes the array. Returns null if either store is missing, the string store is
     * empty, or any step throws.
     */
    public final byte[] exportArchive(String contentName) {
        RecordStore recordStore = null;
        RecordStore resRecordStore = null;
        ByteArrayOutputStream byteOut = null;
        DataOutputStream dataOut = null;
        byte[] buffer = null;
        try {
            recordStore = RecordStore.openRecordStore(contentName + "_RS", false);
            resRecordStore = RecordStore.openRecordStore(contentName + "_RES_RS", false);
            if(recordStore != null && recordStore.getNumRecords() > 0) {
                int numRecords = recordStore.getNumRecords();
                byteOut = new ByteArrayOutputStream();
                dataOut = new DataOutputStream(byteOut);
                // archive marker byte
                dataOut.writeByte(72);
                dataOut.writeUTF(_$BeginStrTag);
                int i = 1;
                while(i <= numRecords) {
                    byte[] recordData = recordStore.getRecord(i);
                    int length = recordData.length;
                    dataOut.writeUTF(_$RecordTag);
                    dataOut.writeInt(length);
                    dataOut.write(recordData, 0, length);
                    ++i;
                }
                dataOut.writeUTF(_$EndStrTag);
                if(resRecordStore != null && resRecordStore.getNumRecords() > 0) {
                    numRecords = resRecordStore.getNumRecords();
                    dataOut.writeUTF(_$BeginResTag);
                    i = 1;
                    while(i <= numRecords) {
                        byte[] recordData = resRecordStore.getRecord(i);
                        int length = recordData.length;
                        dataOut.writeUTF(_$RecordTag);
                        dataOut.writeInt(length);
                        dataOut.write(recordData, 0, length);
                        ++i;
                    }
                    dataOut.writeUTF(_$EndResTag);
                }
                dataOut.writeUTF(_$EndDataTag);
                dataOut.flush();
                buffer = byteOut.toByteArray();
                dataOut.close();
                byteOut.close();
            }
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
        finally {
            try {
                if(recordStore != null) {
                    recordStore.closeRecordStore();
                }
                if(resRecordStore != null) {
                    resRecordStore.closeRecordStore();
                }
            }
            catch(Exception ignored) {
            }
        }
        return buffer;
    }

    /**
     * Rebuilds both stores from bytes in the exportArchive layout, deleting existing stores for
     * the name first. Returns true once the marker byte and begin-string tag match, even when the
     * resource section is absent. A bad length or truncated data throws and gives false, and
     * records added before that point remain.
     */
    public final boolean importArchive(String contentName, byte[] archiveData) {
        boolean success = false;
        RecordStore primaryStore = null;
        RecordStore secondaryStore = null;
        ByteArrayInputStream byteIn = null;
        DataInputStream dataIn = null;
        try {
            byteIn = new ByteArrayInputStream(archiveData);
            dataIn = new DataInputStream(byteIn);
            String primaryStoreName = contentName + "_RS";
            String secondaryStoreName = contentName + "_RES_RS";
            try {
                RecordStore.deleteRecordStore(primaryStoreName);
            }
            catch(Exception ignored) {
            }
            try {
                RecordStore.deleteRecordStore(secondaryStoreName);
            }
            catch(Exception ignored) {
            }
            primaryStore = RecordStore.openRecordStore(primaryStoreName, true);
            secondaryStore = RecordStore.openRecordStore(secondaryStoreName, true);
            if(dataIn.readByte() == 72 && primaryStore != null) {
                String tag = dataIn.readUTF();
                if(tag.equals(_$BeginStrTag)) {
                    String marker;
                    // Reading stops at the end tag or at any string other than the record tag.
                    while(!(marker = dataIn.readUTF()).equals(_$EndStrTag) && marker.equals(_$RecordTag)) {
                        int recordLength = dataIn.readInt();
                        // available() on a byte-array stream counts the bytes left, so a length
                        // past the end of the archive is rejected before any allocation.
                        if(recordLength < 0 || recordLength > dataIn.available()) {
                            throw new IOException("Invalid record length: " + recordLength);
                        }
                        byte[] recordData = new byte[recordLength];
                        dataIn.read(recordData, 0, recordLength);
                        primaryStore.addRecord(recordData, 0, recordLength);
                    }
                    // Resources are read only when the string section closed with its end tag and
                    // the next tag opens the resource section.
                    if(marker.equals(_$EndStrTag) && (marker = dataIn.readUTF()).equals(_$BeginResTag)) {
                        while(!(marker = dataIn.readUTF()).equals(_$EndResTag) && marker.equals(_$RecordTag)) {
                            int resLength = dataIn.readInt();
                            if(resLength < 0 || resLength > dataIn.available()) {
                                throw new IOException("Invalid record length: " + resLength);
                            }
                            byte[] resData = new byte[resLength];
                            dataIn.read(resData, 0, resLength);
                            secondaryStore.addRecord(resData, 0, resLength);
                        }
                    }
                    success = true;
                }
            }
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
        finally {
            try {
                if(byteIn != null) {
                    byteIn.close();
                }
                if(dataIn != null) {
                    dataIn.close();
                }
                primaryStore.closeRecordStore();
                secondaryStore.closeRecordStore();
            }
            catch(Exception ignored) {
            }
        }
        return success;
    }

    /**
     * Replays a stored package into the runner: record 1 gives the layout, and each later record
     * is parsed into rows and sent to the loader chosen by its position. The resource store stays
     * open for readRecord until closeStore is called; if either store is missing, the open throws
     * and nothing is loaded.
     */
    public final void readRecords(String recordTitle, ScriptRunner runner) {
        RecordStore strStore = null;
        hasVariables = false;
        recordIds.clear();
        try {
            strStore = RecordStore.openRecordStore(recordTitle + "_RS", false);
            recordStore = RecordStore.openRecordStore(recordTitle + "_RES_RS", false);
            if(strStore.getNumRecords() > 0) {
                int recordCount = strStore.getNumRecords();
                for(int i = 1; i <= recordCount; ++i) {
                    ByteArrayInputStream byteIn = new ByteArrayInputStream(strStore.getRecord(i));
                    DataInputStream dataIn = new DataInputStream(byteIn);
                    if(i > 1) {
                        String[][] header = readItems(dataIn);
                        if(header != null) {
                            // without a variables section every later section moves up by one
                            switch(hasVariables ? i : i + 1) {
                                // Example: if record 2 carries the variable marker, records 2 to 5
                                // go to variables, actors, rects and nodes. If not, record 2 goes
                                // to actors, 3 to rects, 4 to nodes, and 5 onward to node data.
                                case 2: {
                                    runner.loadVariables(header);
                                    break;
                                }
                                case 3: {
                                    runner.loadActors(header);
                                    break;
                                }
                                case 4: {
                                    runner.loadRects(header);
                                    break;
                                }
                                case 5: {
                                    runner.loadNodes(header, null);
                                    break;
                                }
                                default: {
                                    runner.setNodeData(header);
                                    break;
                                }
                            }
                        }
                    } else {
                        // The first header byte is skipped; the other five bytes are two shorts
                        // and a byte for the layout.
                        dataIn.readByte();
                        runner.setLayout(dataIn.readShort(), dataIn.readShort(), dataIn.readByte());
                    }
                    dataIn.close();
                    byteIn.close();
                    // Example: record 3 of 6 sets the gauge to 50.
                    ContentListScreen.progressGauge.setValue(i * 100 / recordCount);
                }
            }
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
        finally {
            try {
                strStore.closeRecordStore();
            }
            catch(Exception ignored) {
            }
        }
    }

    /**
     * Splits a record's UTF strings into rows up to the end-path tag, starting a new row at each
     * of the four markers; the markers themselves are not kept. Example: marker, "a", "b", marker,
     * "c", end gives [["a","b"],["c"]]. A value before the first marker has no row to join, so
     * that throws and the method returns null, as it does when reading runs past the end.
     */
    private String[][] readItems(DataInputStream input) {
        Vector items = new Vector(10);
        Vector currentItem = null;
        try {
            String s;
            while(!(s = input.readUTF()).equals(_$EndFilePathTag)) {
                if(s.equals(_$VarTag) || s.equals(_$CmdTag) || s.equals(_$StyleTag) || s.equals(_$TextTag)) {
                    if(s.equals(_$VarTag)) {
                        hasVariables = true;
                    }
                    if(currentItem != null) {
                        items.addElement(currentItem);
                    }
                    currentItem = new Vector(4);
                    continue;
                }
                currentItem.addElement(s);
            }
            if(currentItem != null) {
                items.addElement(currentItem);
            }
            int itemCount = items.size();
            String[][] result = new String[itemCount][];
            for(int i = 0; i < itemCount; ++i) {
                Vector item = (Vector) items.elementAt(i);
                String[] row = new String[item.size()];
                int j = 0;
                while(j < row.length) {
                    row[j] = (String) item.elementAt(j++);
                }
                result[i] = row;
                item.removeAllElements();
            }
            items.removeAllElements();
            return result;
        }
        catch(Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Closes the resource store that readRecords left open; call it after the last readRecord.
     */
    public final void closeStore() {
        try {
            recordStore.closeRecordStore();
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Returns the data part of a resource record by skipping the stored name and reading the
     * length-prefixed bytes written by storeRemoteFile. Returns null if the store is closed or the
     * record is missing or short.
     */
    public final byte[] readRecord(int recordId) {
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(recordStore.getRecord(recordId));
            DataInputStream dataInput = new DataInputStream(inputStream);
            dataInput.readUTF();
            int dataSize = dataInput.readInt();
            byte[] data = new byte[dataSize];
            dataInput.readFully(data);
            dataInput.close();
            inputStream.close();
            return data;
        }
        catch(Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }
}
