/*
 * Prints a restore job's events to standard output. The job's JobListener calls these
 * BackupEventAdapter methods, and four of them print one line with a bracketed timestamp in front.
 * Message templates are loaded from ObcConfig's resources when the adapter is built. The start and
 * total-size lines are MessageFormat templates, filled with the timestamp and, for the total, a
 * size rendered by SizeFormatter. The current file size and the total size are kept in fields
 * between calls.
 */
package unnamed;

import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.backup.ValueEvent;
import com.ixdaria.backup.BackupEventAdapter;
import com.ixdaria.backup.ObcConfig;
import com.ixdaria.backup.SizeFormatter;

import java.text.MessageFormat;
import java.util.Calendar;

public class RestoreAdapter extends BackupEventAdapter
{

    private ObcRes resources;
    private String startMsg;
    private String statusMsg;
    private final String fileDownloadedMsg;
    private final String downloadingMsg;
    private final String totalSizeMsg;
    private final String totalNoMsg;
    private long totalSize;
    private long currentFileSize;
    private String currentFileName;
    private String statusText;
    private boolean started;

    public RestoreAdapter()
    {
        resources = ObcConfig.getRes();
        startMsg = resources.getMessage("RESTORE_MGR_START_MSG");
        statusMsg = resources.getMessage("RESTORE_MGR_STATUS_MSG");
        fileDownloadedMsg = resources.getMessage("RESTORE_MGR_FILE_DOWNLOADED");
        downloadingMsg = resources.getMessage("RESTORE_MGR_DOWNLOADING");
        totalSizeMsg = resources.getMessage("RESTORE_MGR_TOTAL_SIZE");
        totalNoMsg = resources.getMessage("RESTORE_MGR_TOTAL_NO");
        totalSize = 0L;
        currentFileSize = 0L;
        currentFileName = "";
        statusText = "";
        started = false;
    }

    /**
     * Unlike Restore's timestamp, this prints year-month-day, a space, then hour:minute:second.
     * Every field after the year is padded to two digits, e.g. an hour of 9 prints 09.
     */
    private final String currentTimestamp()
    {
        Calendar now = Calendar.getInstance();
        int year = now.get(1);
        int month = now.get(2) + 1;
        int day = now.get(5);
        int hrs = now.get(11);
        int mins = now.get(12);
        int secs = now.get(13);
        StringBuffer sbTime = new StringBuffer();
        sbTime.append(Integer.toString(year)).append("-");
        sbTime.append(month < 10 ? "0" : "").append(Integer.toString(month)).append("-");
        sbTime.append(day < 10 ? "0" : "").append(Integer.toString(day)).append(" ");
        sbTime.append(hrs < 10 ? "0" : "").append(Integer.toString(hrs)).append(":");
        sbTime.append(mins < 10 ? "0" : "").append(Integer.toString(mins)).append(":");
        sbTime.append(secs < 10 ? "0" : "").append(Integer.toString(secs));
        return sbTime.toString();
    }

    public final void doLogInfo(ValueEvent event)
    {
        String date = currentTimestamp();
        System.out.println((new StringBuffer()).append("[").append(date).append("] ").append(event.toString()).toString());
    }

    public final void doLogWarn(ValueEvent event)
    {
        String date = currentTimestamp();
        System.out.println((new StringBuffer()).append("[").append(date).append("] ").append(event.toString()).toString());
    }

    /**
     * An Exception value prints only its getMessage(), with no stack trace; any other value prints
     * event.toString().
     */
    public final void doLogError(ValueEvent event)
    {
        String date = currentTimestamp();
        Object value = event.getValue();
        String msg;
        if (value instanceof Exception) msg = ((Exception) value).getMessage();
        else msg = event.toString();
        System.out.println((new StringBuffer()).append("[").append(date).append("] ").append(msg).toString());
    }

    public final void doStartRestore(ValueEvent event)
    {
        String date = currentTimestamp();
        Object args[] = {date};
        // startMsg gets the timestamp as argument {0}; this line has no bracket prefix.
        String msg = MessageFormat.format(startMsg, args);
        System.out.println(msg);
    }

    public final void doStopRestore(ValueEvent event)
    {
        String date = currentTimestamp();
        System.out.println((new StringBuffer()).append("[").append(date).append("] ").append(event.toString()).toString());
    }

    public final void doSetCurrentFileSize(ValueEvent event)
    {
        // The value must be a Long, or the cast throws ClassCastException; it is only stored, and
        // nothing is printed.
        currentFileSize = ((Long) event.getValue()).longValue();
    }

    public final void doSetTotalSize(ValueEvent event)
    {
        // The same Long cast applies here. totalSizeMsg is filled with the timestamp as {0} and
        // the formatted size as {1}.
        totalSize = ((Long) event.getValue()).longValue();
        String size = SizeFormatter.format(totalSize);
        String date = currentTimestamp();
        Object args[] = {date, size};
        String msg = MessageFormat.format(totalSizeMsg, args);
        System.out.println(msg);
    }

}
