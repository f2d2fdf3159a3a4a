/*
 * Sends one text message with payload to address when run, so the blocking send can run on a
 * separate thread; set both public fields first. Send failures are only printed, and the
 * connection is closed in any case.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender
  implements Runnable
{
	public String address;
	public String payload;
	  public void run()
	  {
	    MessageConnection smsconn = null;
	    try
	    {
	      smsconn = (MessageConnection) Connector.open(this.address);

	      TextMessage  txtmsg = (TextMessage) smsconn.newMessage(MessageConnection.TEXT_MESSAGE);
	      txtmsg.setPayloadText(this.payload);
	      smsconn.send(txtmsg);
	    }
	    catch (IOException e)
	    {
	      e.printStackTrace();
	    }
	    finally
	    {
	      try
	      {
	        if (smsconn != null)
	          smsconn.close();
	      }
	      catch (IOException e)
	      {
	      }
	    }
	  }
	}
