/*
 * Prints backup-set events to standard output; errors print the attached exception's message
 * instead of the event text.
 */
import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.afc.event.ListenerEvent;

class ConsoleEventListener extends BackupSetEventAdapter
{
  public void onInfo(ListenerEvent e)
  {
    System.out.println(e.toString());
  }

  public void onWarning(ListenerEvent e)
  {
    System.out.println(e.toString());
  }

  public void onError(ListenerEvent e)
  {
    Object tmpObj = e.getData();
    String msg = null;
    // Null or non-exception data falls back to the event's own text.
    if ((tmpObj instanceof Exception))
      msg = ((Exception)tmpObj).getMessage();
    else
      msg = e.toString();
    System.out.println(msg);
  }
}
