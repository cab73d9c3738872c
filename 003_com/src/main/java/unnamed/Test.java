/*
 * Prints each logical drive that WindowsUtil reports, with its volume label and free space. A
 * helper prints a millisecond timestamp in a day-month-year time format, followed by a message.
 */
package unnamed;

import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.DateUtil;

import java.util.Date;

public class Test extends ObmCallInterface
{
    public static final void main(String[] args)
    {
        WindowsUtil windowsUtil = new WindowsUtil();
        String[] disks = windowsUtil.getLogicalDrives();
        for (int i = 0; i < disks.length; i++)
        {
            String disk = disks[i];
            String label = windowsUtil.getVolumeLabel(disk);
            long freeSpace = windowsUtil.getFreeDiskSpace(disk);
            System.out.println(disk + " " + label + " free space:" + freeSpace);
        }

    } // main()

    public static final void print(long t, String msg)
    {
        // t is milliseconds since the epoch. If formatting throws, println is never reached, so
        // nothing is printed for that call.
        try
        {
            Date date = new Date(t);
            System.out.println(DateUtil.format(date, "dd-MMM-yy HH:mm:ss") + " " + msg);
        } catch (Exception ex)
        {
            ex.getMessage();
        }
    } // print()


} // Class Test
