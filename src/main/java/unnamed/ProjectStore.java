/*
 * Downloads a project stream over HTTP into two record stores, and later reads it back into a
 * ScriptRunner. importProject copies a fixed header and a sequence of named blocks into the "_RS"
 * store. For "_C" blocks it rewrites file-name strings through convertRecord, which fetches
 * referenced files with storeResource into the "_RES_RS" store and puts record IDs in place of
 * names. loadProject reopens both stores, passes record 1 to setLayout, and parses later records
 * with readSections into string tables that are sent to a loader chosen by record position.
 * readResource, findRecordId and closeStore use the shared resStore, which loadProject leaves
 * open, and progress goes to MagazineListScreen.progressGauge.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ProjectStore
{
  /**
   * Terminates the string list inside a content block and inside each stored section record;
   * convertRecord and readSections stop on it and convertRecord writes it out too.
   */
  private String endFilesMarker = "_EFP";
  /**
   * Block name that ends the outer loop of importProject; it is not followed by a length.
   */
  private String endDataMarker = "_EOD";
  /**
   * Capacity of the shared read buffer; importProject raises it to the length of any larger block,
   * so later blocks reuse that bigger array.
   */
  private int bufferSize = 10240;
  private RecordStore resStore;

  /**
   * Total size read from the stream header and used as the divisor for every progress percentage;
   * a header value of zero makes that division throw, which importProject's catch turns into a
   * false result.
   */
  private int totalSize = 0;
  /**
   * Sum of block lengths consumed so far by importProject; convertRecord starts its own progress
   * count from this value.
   */
  private int bytesRead = 0;

  /**
   * Set by readSections when a variables section appears; loadProject uses it to decide which
   * loader each record goes to.
   */
  private boolean hasVariables = false;

  /**
   * Opened by openConnection and released either by closeInput or by the finally block of
   * importProject, which also sets them back to null.
   */
  public StreamConnection connection = null;
  public DataInputStream input = null;

  /**
   * Project URL up to and including its last slash; relative resource names and "{URI}" names are
   * resolved against it.
   */
  private String baseUrl = null;

  /**
   * Section-start markers recognised by readSections; each one begins a new row of the returned
   * table.
   */
  private String varMarker = "_V_I";
  private String contentMarker = "_C_I";
  private String sptMarker = "_S_I";
  private String tempMarker = "_T_I";

  /**
   * Maps resource name to record ID; findRecordId fills it only when called with useCache, and
   * importProject and loadProject clear it before starting.
   */
  private Hashtable nameIndex = new Hashtable(5);

  public ProjectStore()
  {
    this.baseUrl = null;
  }

  /**
   * Removes both stores of a project; if the first delete throws, the second is not attempted.
   */
  public static void deleteStores(String ressStoreName)
  {
    try
    {
      RecordStore.deleteRecordStore(ressStoreName + "_RS");
      RecordStore.deleteRecordStore(ressStoreName + "_RES_RS");
    }
    catch (RecordStoreException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Closes the stream before the connection; an exception on the stream close skips the connection
   * close.
   */
  public final void closeInput()
  {
    try {
      this.input.close(); this.input = null;
      this.connection.close(); this.connection = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Opens a read-only connection with timeouts enabled; an IOException is only printed, so the
   * caller sees the failure on its first read from input.
   */
  public final void openConnection(String urlIn)
  {
    try {
      this.connection = (StreamConnection)Connector.open(urlIn, Connector.READ, 
        true);
      this.input = ((InputConnection)this.connection).openDataInputStream();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns true only when every block up to the end-of-data marker has been stored. A mismatched
   * header byte or any exception gives false. The old stores are deleted only after the header
   * byte matches, so a bad stream leaves a previous import in place.
   */
  public final boolean importProject(String projectUrl, String ressStoreName)
  {
    this.nameIndex.clear();
    boolean flag;
    RecordStore dataStore = null;

    int bytes = 0;

    ByteArrayInputStream inBuffer = null;
    DataInputStream in = null;
    
    byte[] data = null;
    try
    {
      this.bytesRead = 0;

      if ((!projectUrl.startsWith("http://")) && (!projectUrl.startsWith("https://")))
      {
        projectUrl = "http://" + projectUrl;
      }
      openConnection(projectUrl);

      // For example ".../dir/proj" gives ".../dir/"; this must be set before convertRecord and
      // storeResource run.
      this.baseUrl = projectUrl.substring(0, projectUrl.lastIndexOf('/') + 1);

      // 'G' header byte marks a valid project stream
      if (this.input.readByte() == 71)
      {
        // Delete failures, such as a store that does not exist yet, are ignored so the import
        // always starts from freshly created stores.
        try
        {
          RecordStore.deleteRecordStore(ressStoreName + "_RS");
        }
        catch (Exception e)
        {
        }
        try
        {
          RecordStore.deleteRecordStore(ressStoreName + "_RES_RS");
        }
        catch (Exception e)
        {
        }

        dataStore = RecordStore.openRecordStore(ressStoreName + "_RS", true);
        this.resStore = RecordStore.openRecordStore(ressStoreName + "_RES_RS", true);

        data = new byte[this.bufferSize];

        // These six bytes become record 1, which loadProject reads back as a byte, two shorts and
        // a byte.
        bytes = 6;
        this.input.readFully(data, 0, bytes);
        dataStore.addRecord(data, 0, bytes);

        this.totalSize = this.input.readInt();

        String markName = this.input.readUTF();

        MagazineListScreen.progressGauge.setValue(1);

        // Each block is a UTF name, an int length and that many bytes; the next name is read only
        // after the current block is stored.
        while (!markName.equals(this.endDataMarker))
        {
          int len = this.input.readInt();
          if (len < 0)
          {
            throw new IOException("Invalid record length");
          }
          // A larger block is read by readBlock into an exactly sized array that replaces the
          // buffer; for example, a 20000-byte block after the initial 10240 makes bufferSize
          // 20000.
          if (len > this.bufferSize)
          {
            data = readBlock(len);
            this.bufferSize = data.length;
          }
          else
          {
            this.input.readFully(data, 0, len);
          }

          // Content blocks are parsed from the buffer and stored in rewritten form; if
          // convertRecord returns null, addRecord throws and the import returns false.
          if (markName.equals("_C"))
          {
            inBuffer = new ByteArrayInputStream(data);
            in = new DataInputStream(inBuffer);
            byte[] buf = convertRecord(in);
            in.close();
            inBuffer.close();
            dataStore.addRecord(buf, 0, buf.length);
          }
          else {
            // Stores only the first len bytes, since the buffer may be larger than this block.
            dataStore.addRecord(data, 0, len);
          }
          markName = this.input.readUTF();
          this.bytesRead += len;
          // For example, 5120 bytes read out of a 10240 total sets the gauge to 50.
          MagazineListScreen.progressGauge.setValue(this.bytesRead * 100 / this.totalSize);
        }

        flag = true;
        MagazineListScreen.progressGauge.setValue(100);
      }
      else
      {
        flag = false;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace(); flag = false;
    }
    finally
    {
      try
      {
        if (dataStore != null) {
          dataStore.closeRecordStore();
          this.resStore.closeRecordStore(); this.resStore = null;
        }
        if (this.input != null) {
          this.input.close(); this.input = null;
        }
        if (this.connection != null) {
          this.connection.close(); this.connection = null;
        }
      }
      catch (Exception e)
      {      
        e.printStackTrace();
      }
     
    }
   
	
   
    return flag;
  }

  /**
   * Reads exactly len bytes in chunks of bufferSize because read may return fewer bytes than
   * requested; end of stream before len bytes throws EOFException.
   */
  private byte[] readBlock(int len) throws IOException
  {
    ByteArrayOutputStream block = new ByteArrayOutputStream(this.bufferSize);
    byte[] chunk = new byte[this.bufferSize];
    int remaining = len;
    while (remaining > 0)
    {
      int n = this.input.read(chunk, 0, Math.min(remaining, chunk.length));
      if (n == -1)
        throw new EOFException();
      block.write(chunk, 0, n);
      remaining -= n;
    }
    return block.toByteArray();
  }

  /**
   * Copies UTF strings up to and including the end-files marker and rewrites "FileName:" entries.
   * Names starting with "{URI}" become absolute under baseUrl. Names containing both "{$" and "}"
   * are kept unchanged. Other names are downloaded and replaced by their resource record ID.
   * Returns null on any error.
   */
  private byte[] convertRecord(DataInputStream in)
  {
    byte[] oAns = null;
    try
    {
      ByteArrayOutputStream oData = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(oData);
      String name = in.readUTF();
      // Progress here adds string lengths in characters to bytesRead, so it is an estimate within
      // the current block.
      int pos = this.bytesRead;

      while (!name.equals(this.endFilesMarker))
      {
        if (name.startsWith("FileName:"))
        {
          String resname = name.substring("FileName:".length());
          System.out.println("Detected ressource = " + resname);
          if (resname.startsWith("{URI}"))
          {
            // skips the "{URI}" prefix plus the following separator
            name = "FileName:" + this.baseUrl + resname.substring(6);
          }
          else if ((resname.indexOf("{$") != -1) && (resname.indexOf("}") != -1))
          {
            System.out.println("    ->Detected variable ressource");
            name = "FileName:" + resname;
          }
          else
          {
            int resId = storeResource(resname);
            // storeResource returns 0 on failure, and in that case the original name stays in the
            // record.
            if (resId > 0) name = "FileName:" + resId;
            System.out.println("    ->Detected ressource ID = " + resId);
          }
          System.out.println("    ->Enregistried Str value= " + name);
        }
        out.writeUTF(name);
        pos += name.length();
        name = in.readUTF();

        MagazineListScreen.progressGauge.setValue(pos * 100 / this.totalSize);
      }
      out.writeUTF(name);
      out.flush();

      byte[] oAnsTmp = oData.toByteArray();

      out.close();
      oData.close();

      oAns = oAnsTmp;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return oAns;
  }

  /**
   * Without the cache, scans records from ID 1 and stops at the first name match. With the cache,
   * a full scan runs only while the index is empty; it stores every name, so a later duplicate
   * overwrites an earlier one and iRet keeps the last match. After that, lookups use only the
   * index. Returns -1 when the name is not found.
   */
  public final int findRecordId(String resourceName, boolean useCache)
    throws Exception
  {
    int iRet = -1;
    if ((!useCache) || (this.nameIndex.isEmpty()))
    {
      int num = this.resStore.getNumRecords();

      for (int i = 1; i <= num; i++)
      {
        byte[] oRecData = this.resStore.getRecord(i);
        ByteArrayInputStream in = new ByteArrayInputStream(oRecData);
        DataInputStream din = new DataInputStream(in);
        String resName = din.readUTF();
        din.close(); din = null;
        in.close(); in = null;

        if (resName.equals(resourceName))
        {
          iRet = i;

          if (!useCache) {
            break;
          }
        }
        if (useCache)
        {
          this.nameIndex.put(resName, new Integer(i));
        }
        oRecData = null;
      }
    }
    else {
      Integer idx = (Integer)this.nameIndex.get(resourceName);
      if (idx != null) {
        iRet = idx.intValue();
      }
    }
    return iRet;
  }

  /**
   * Downloads baseUrl plus resourceUrl and appends a record of UTF name, int length and content,
   * the layout that findRecordId and readResource parse. A name already stored returns its
   * existing ID without downloading. A null resStore or any exception returns 0.
   */
  private int storeResource(String resourceUrl)
  {
    int iRet = 0; DataOutputStream out = null; Connection con = null;
    DataInputStream in = null; 
	ByteArrayOutputStream outdata = null;
	ByteArrayOutputStream outres=null;
    byte[] dest = null;
    byte[] data = null;
    try
    {
      if (this.resStore != null)
      {
        iRet = findRecordId(resourceUrl, false);
        if (iRet == -1)
        {
          outdata = new ByteArrayOutputStream();
          out = new DataOutputStream(outdata);
          out.writeUTF(resourceUrl);

          con = (StreamConnection)Connector.open(this.baseUrl + resourceUrl);
          in = ((InputConnection)con).openDataInputStream();

         
          outres = new ByteArrayOutputStream();
          int len = 0;

          data = new byte[1024];

          // Reads to end of stream in 1024-byte pieces, so no content length from the server is
          // needed.
          while ((len = in.read(data)) != -1)
          {
            outres.write(data, 0, len);
          }
          outres.flush();

          dest = outres.toByteArray();
         
          outres.close();
          outres = null;

          out.writeInt(dest.length);
          out.write(dest);

          out.flush();

          data = outdata.toByteArray();

          iRet = this.resStore.addRecord(data, 0, data.length);
        }
      }
    }
    catch (Exception e)
    {
    	iRet=0;
      e.printStackTrace();
    }
    finally
    {
      try
      {
        if (con != null)
          con.close();
        if (in != null)
          in.close();
        if (out != null)
          out.close();
        if (outdata != null)
          outdata.close();
        if (outres != null)
          outres.close();
	}
      catch (Exception e)
      {     
        e.printStackTrace();
      }
      
    }
  

    return iRet;
  }

  /**
   * Record 1 sets the layout, and records from 2 on go to loaders by position. If record 2
   * contains a variables section, it goes to loadVariables; otherwise every position shifts up by
   * one, so record 2 goes to loadActors. Positions past 5 all go to setNodeData. resStore is left
   * open for readResource.
   */
  public final void loadProject(String ressStoreName, ScriptRunner doc)
  {
    RecordStore store = null;

    this.hasVariables = false;
    this.nameIndex.clear();
    try
    {
      store = RecordStore.openRecordStore(ressStoreName + "_RS", false);
      this.resStore = RecordStore.openRecordStore(ressStoreName + "_RES_RS", false);

      if (store.getNumRecords() > 0)
      {
        int num = store.getNumRecords();

        for (int i = 1; i <= num; i++)
        {
          byte[] oRecData = store.getRecord(i);
          ByteArrayInputStream in = new ByteArrayInputStream(oRecData);
          DataInputStream din = new DataInputStream(in);

          if (i > 1)
          {
            String[][] data = readSections(din);
            // A record whose parse failed is skipped and no loader is called for it.
            if (data != null)
              switch (i + (this.hasVariables ? 0 : 1))
              {
              case 2:
                doc.loadVariables(data);
                break;
              case 3:
                doc.loadActors(data);
                break;
              case 4:
                doc.loadRects(data);
                break;
              case 5:
                doc.loadNodes(data, null);
                break;
              default:
                doc.setNodeData(data);
              }
          }
          else
          {
            // Skips the first stored byte before reading the layout values.
            din.readByte();
            doc.setLayout(din.readShort(), din.readShort(), din.readByte());
          }

          din.close();
          in.close();

          din = null;
          in = null;

          MagazineListScreen.progressGauge.setValue(i * 100 / num);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      try {
        store.closeRecordStore();
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Groups strings into rows until the end-files marker: each marker starts a new row and other
   * strings join the current row. For example "_C_I", "a", "b", "_S_I", "c" gives
   * {{"a","b"},{"c"}}. A string before any marker finds vV null, and the method returns null.
   */
  private String[][] readSections(DataInputStream din)
  {
    String[][] aReturn = null;
    Vector vV = null; Vector sections = new Vector(10);

    String tmp = null;
    try
    {
      tmp = din.readUTF();
      while (!tmp.equals(this.endFilesMarker))
      {
        if ((tmp.equals(this.varMarker)) || (tmp.equals(this.contentMarker)) || (tmp.equals(this.sptMarker)) || (tmp.equals(this.tempMarker)))
        {
          if (tmp.equals(this.varMarker)) {
            this.hasVariables = true;
          }
          if (vV != null) sections.addElement(vV);
          vV = new Vector(4);
        }
        else
        {
          vV.addElement(tmp);
        }

        tmp = din.readUTF();
      }

      if (vV != null) sections.addElement(vV);

      int nSize = sections.size();
      aReturn = new String[nSize][];

      for (int i = 0; i < nSize; i++)
      {
        Vector sv = (Vector)sections.elementAt(i);
        int nsvSize = sv.size();
        String[] s = new String[nsvSize];
        for (int j = 0; j < nsvSize; j++)
        {
          s[j] = ((String)sv.elementAt(j));
        }
        aReturn[i] = s;
        sv.removeAllElements();
      }
      sections.removeAllElements();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      aReturn = null;
    }
    return aReturn;
  }

  public final void closeStore()
  {
    try {
      this.resStore.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Skips the stored name and returns the length-prefixed content of record id, or null on any
   * error such as an unknown id.
   */
  public final byte[] readResource(int id)
  {
    byte[] oAns = null;
    try
    {
      ByteArrayInputStream in = new ByteArrayInputStream(this.resStore.getRecord(id));
      DataInputStream din = new DataInputStream(in);

      din.readUTF();
      int len = din.readInt();
      oAns = new byte[len];
      din.readFully(oAns);

      din.close(); din = null;
      in.close(); in = null;
    }
    catch (Exception e)
    {
      oAns = null;
      e.printStackTrace();
    }
    return oAns;
  }
}
