/*
 * Reads a backup-set description from an XML file and uploads the blocks it lists in parallel.
 * main takes the application home, an optional XML path and an optional settings home.
 * uploadBackupSet builds one ObcConfig shared by every block, parses the file with
 * BackupSetReader, and starts one thread per block, each running an UploadBackupBlock with the
 * set's name and id. Exit status is 0 after all threads are joined, or -1 on any throwable.
 */
package unnamed;

import com.ixdaria.backup.BackupBlockInfo;
import com.ixdaria.backup.BackupSetReader;
import com.ixdaria.backup.ObcConfig;

import java.io.File;
import java.util.ArrayList;

public class UploadTestData extends ObmCallInterface
{
  public static final void main(String[] arg)
	{
		try
		{
			if(arg.length < 1)
			{
				System.err.println("Usage: java RunBackupSet [OBM_HOME] [TEST_CONFIG_XML_FILE] [SETTING_HOME]");
				System.exit(-1);
				return;
			}
      
      String obmHome = arg[0];
      // With only the application home given, the XML file defaults to "test.xml" and the settings
      // home stays null.
      String testXmlFile = (arg.length > 1) ? arg[1] : "test.xml";
      String settingHome = (arg.length > 2) ? arg[2] : null;
      
      uploadBackupSet(obmHome,settingHome,testXmlFile);

			System.exit(0);
		}
		catch(Throwable t)
		{
			printArguments("[UploadTestData.main]", arg);
			
			t.printStackTrace(System.err);
			
			System.exit(-1);
		}
	}
  
  private static final void uploadBackupSet(String obmHome, String settingHome, String testXmlFile) throws Throwable
  {
    ObcConfig obcConfig = new ObcConfig(obmHome,settingHome);
    // The path is tried first as given, which means relative to the working directory, and then
    // relative to obmHome.
    File xmlFile = new File(testXmlFile);    
    if(!xmlFile.exists())
    {
      xmlFile = new File(obmHome,testXmlFile);      
    }    
    
    if(!xmlFile.exists())
    {
      throw new Exception(testXmlFile + " does not exists!");
    }
    
    BackupSetReader bkSetReader = new BackupSetReader(xmlFile);
    bkSetReader.parse();
    
    String backupSetName = bkSetReader.getName();
    String backupSetId = bkSetReader.getId();
    ArrayList backupBlocks = bkSetReader.getBlocks();
    
    // one upload thread per backup block
    Thread[] threads = new Thread[backupBlocks.size()];
    for(int i=0;i<backupBlocks.size(); i++)
    {      
      BackupBlockInfo bkBlock = (BackupBlockInfo) backupBlocks.get(i);
      // getTimestamp is called once per block rather than once per set.
      UploadBackupBlock uploadBackupBlock = new UploadBackupBlock(
        backupSetName,
        backupSetId,
        bkBlock.getVersion(),
        getTimestamp(),
        bkBlock.getBlockNumber(),
        bkBlock.getSize(),
        new File(bkBlock.getFilePath()),        
        obcConfig
      );
      
      threads[i] = new Thread(uploadBackupBlock,"[Thread][Upload Block][" + bkBlock.getBlockNumber() + "]");      
      threads[i].start();
    }
    
    // join waits for each upload in start order, so this method returns only after every thread
    // has ended; join does not report how a thread ended.
    for(int i=0; i < threads.length; i++)
    {
      threads[i].join();
    }
    
  }

  
}
