/*
 * Backup set event adapter subclass that adds no behaviour; its constructor only calls the
 * parent's.
 */
import com.ixdaria.afc.event.BackupSetEventAdapter;

class UploadEvent
    extends BackupSetEventAdapter
{
    public UploadEvent()
    {
        super();
    }
}
