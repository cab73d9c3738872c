/*
 * A small console program. main prints each logical drive reported by WindowsUtil with its volume
 * label and free space. print writes a line prefixed by its time argument, read as epoch
 * milliseconds and formatted as dd-MMM-yy HH:mm:ss.
 */
package unnamed;

import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.backup.DateUtil;

import java.util.Date;

public class Test extends ObmCallInterface
{
	public static final void main(String[] args)
	{
		WindowsUtil wUtil = new WindowsUtil();
		
		String[] drives = wUtil.getLogicalDrives();
		
		for (int i = 0; i < drives.length; i++)
		{
			String drive = drives[i];
			String volumeLabel = wUtil.getVolumeLabel(drive);
			long freeSize = wUtil.getFreeDiskSpace(drive);
			
			System.out.println(drive + " " + volumeLabel + " free space:" + freeSize);
		}
	}
  
  public static final void print(long longTime, String sLine)
  {
    try
    {
      Date date = new Date(longTime);
      System.out.println(DateUtil.formatDate(date, "dd-MMM-yy HH:mm:ss") + " " + sLine);
    }
    catch (Exception e)
    {
    	e.getMessage();
    }
  }
}
