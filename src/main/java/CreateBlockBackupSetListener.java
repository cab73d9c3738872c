import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.afc.event.ListenerEvent;

/**
 * Prints the info, warning and error events of a CreateTestBlock run.
 */
class CreateBlockBackupSetListener extends BackupSetEventAdapter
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
		System.out.println(e.toString());
	}
}
