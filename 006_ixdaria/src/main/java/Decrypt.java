/*
 * Command-line decrypt tool built on the Restore base. main gathers the source, target, key,
 * overwrite, date and home settings from options, from a default.df file or from console prompts,
 * then finds the backup folder and calls execute. runRestore builds a BackupSet2 that uses the
 * key, selects the whole source path, and hands the work to one of three decryptors chosen by the
 * set's application name. One EventDispatcher with a console listener is passed to whichever
 * decryptor runs. Interactive answers can be saved to default.df in the same six-line order that
 * -default reads back.
 */
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.backup.HyperVDecryptor;
import com.ixdaria.backup.ProgressListener;
import com.ixdaria.encryptedio.BackupSet2;
import com.ixdaria.encryptedio.BackupSetEntry2;
import com.ixdaria.encryptedio.DecryptListCmd;
import com.ixdaria.encryptedio.DecryptOptions;
import com.ixdaria.encryptedio.DecryptSetFileTask;
import com.ixdaria.encryptedio.EventDispatcher;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.RestoreOptions;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.ui.ConsoleRestoreListener;
import com.ixdaria.obc.ui.window.JDecryptProgressDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;

import lombok.SneakyThrows;

import unnamed.Restore;

public class Decrypt extends Restore
{
  /**
   * The key comes from -key, from the prompt or from default.df through the last constructor
   * argument; it opens the BackupSet2 and is also passed to the Hyper-V and VMware decryptors.
   */
  private String decryptKey;

  /**
   * restoreEncoding is not forwarded to Restore but kept as decryptKey; the other arguments are
   * positional, and main passes from as dstSetID and the literal 4 as dstVol.
   */
  public Decrypt(AppContext settings, BackupSetEntry2 dstProfile, String dstSetID, String dstDir, int overwriteAll, String restoreDate, boolean aclPerm, boolean keyAll, boolean prompt, int promptAnswer, int dstVol, DecryptOptions filterset, boolean restoreLink, boolean isRestoringTarget, String restoreEncoding)
  {
    super(settings, dstProfile, dstSetID, dstDir, overwriteAll, restoreDate, aclPerm, keyAll, prompt, promptAnswer, dstVol, filterset, restoreLink, isRestoringTarget);
    
    this.decryptKey = restoreEncoding;
  }
  
  protected void runRestore(ProgressListener t_PrgLis)
    throws MSVMExpt
  {
		// The job id is the current timestamp; a date of Current, in any letter case, is replaced
		// by it, so the set gets that timestamp as its backup job instead of the literal word.
		String bkupJobId = getTimestamp();
		
		if (restoreDate.equalsIgnoreCase("Current"))
		{
			restoreDate = bkupJobId;
		}
		
		// Opens the set with the running OS name and the decrypt key, then selects the backup job
		// by restoreDate.
		BackupSet2 bset = new BackupSet2(settings, profile, System.getProperty("os.name"), decryptKey);
		bset.setBackupJob(restoreDate);
		
		// a single source entry: the folder (or file) to decrypt, with all under it
		FileEntry entry = new FileEntry();
		entry.setFullPath(sourcePath);
		entry.setType("T");
		bset.getSelectedFiles().add(entry);
		bset.setFilter(fileFilter);
		bset.setRestorePermission(aclPermission);
		
		// The same dispatcher is passed to every branch, and the default branch also gets the
		// console listener directly.
		EventDispatcher context = new EventDispatcher();
		ConsoleRestoreListener console = new ConsoleRestoreListener();
		context.addListener(console);
		
		// The branch depends on the set's application name: Hyper-V sets use HyperVDecryptor,
		// VMware sets use DecryptSetFileTask and anything else uses DecryptJob; only the Hyper-V
		// and default branches receive overwriteMode.
		if ("Microsoft Windows Virtualization".equals(bset.getApplicationInfo().getName()))
		{
			HyperVDecryptor runner = new HyperVDecryptor(settings, bset, bkupJobId, decryptKey, restoreToDir, context, t_PrgLis);
			runner.setOverwriteMode(overwriteMode);
			
			runner.run();
		}
		else if ("VMware Virtualization".equals(bset.getApplicationInfo().getName()))
		{
			// This branch gets an empty string argument and fresh RestoreOptions, and no overwrite
			// mode is set on it.
			DecryptSetFileTask in = new DecryptSetFileTask(settings, bset, "", decryptKey, restoreToDir, new RestoreOptions(), context);
			in.run();
		}
		else
		{
			JDecryptProgressDialog.DecryptJob outrunner = new JDecryptProgressDialog.DecryptJob(settings, bset, restoreToDir, new RestoreOptions(), context, null, console);
			outrunner.setOverwriteMode(overwriteMode);
			outrunner.run();
		}
	}
  
  @SneakyThrows
  public static void main(String[] args) {
	  String  syncValue, wrongSourceMsg = AppContext.getResources().getMessage("WRONG_SOURCE_LOCATION");
      // Overwrite codes used in main: -1 when unset, 2 for -all or a yes answer, 4 for -none or a
      // no answer.
      int     overwrite = -1;
      String  date = "Current";
      String  sourceLoc = "";
      String  toDir = "";
      String  appHome = "";
      boolean setPerm = true;
      boolean sync = false;
      boolean skipKey = false;
      // Sync answer codes follow the same scheme: -1 to prompt, 2 for yes, 4 for no.
      int     syncAnswer = -1;
      boolean followLink = true;
      boolean marshal = false;
      DecryptOptions filter = null;
      String from = "";
      String key = "";
      
      if (args.length != 0) {
          try {
              // Options match by prefix and are tested in this order, so an argument that starts
              // with a known option name counts as that option; unknown arguments are skipped
              // without a message.
              for (int i = 0 ; i < args.length ; i++) {
                  if (args[i].startsWith("-all")) {
                      overwrite = 2;
                  }
                  else if (args[i].startsWith("-date")) {
                      date = parseDate(getOptionValue(args[i]));
                  }
                  else if (args[i].startsWith("-default")) {
                      // The first six lines of default.df map to source, target, key, overwrite,
                      // date and home, in the order the interactive save writes them. A file
                      // shorter than six lines makes trim throw on a null line, which is caught
                      // below.
                      String[] ca = new String[6];
                      // The file is opened relative to the working directory.
                      BufferedReader inFile = new BufferedReader(new FileReader("default.df"));
                      
                      int countdefault = 0;
                      for (countdefault = 0 ; countdefault < ca.length ; countdefault++) {
                          ca[countdefault] = inFile.readLine().trim();
                      }
                      
                      inFile.close();
                      
                      if (countdefault < ca.length) {
                          throw new Exception("Information not enough in default setting file.");
                      }
                      
                      sourceLoc = ca[0];
                      toDir = ca[1];
                      key = ca[2];
                      overwrite = Integer.parseInt(ca[3]);
                      date = ca[4];
                      appHome = ca[5];
                      // break ends option parsing, so options after -default are ignored, and
                      // earlier values for the six fields are replaced by the file's.
                      break;
                  }
                  else if (args[i].startsWith("-Filter")) {
                	  filter = parseFilter(getOptionValue(args[i]));
                	  if (filter == null){
                		  System.out.println("Filter Pattern not set, filter would not apply to decrypt");
                	  } 
                  }
                  else if (args[i].startsWith("-followLink")) {
                	  followLink = parseFollowLink(getOptionValue(args[i]));
                  }
                  else if (args[i].startsWith("-marshalTargetPath")) {
                	  marshal = parseMarshalTargetPath(args[i]);
                  }
                  else if (args[i].startsWith("-from")) {
                	  from = getOptionValue(args[i]);
                  }
                  else if (args[i].startsWith("-help")) {
                      printUsage();
                      System.exit(0);
                  }
                  else if (args[i].startsWith("-home")) {
                      appHome = parseHomeDir(getOptionValue(args[i]));
                  }
                  else if (args[i].startsWith("-key")) {
                      key = getOptionValue(args[i]);
                  }
                  
                  else if (args[i].startsWith("-none")) {
                      overwrite = 4;
                  }
                  else if (args[i].startsWith("-setPermission")) {
                	  setPerm = parseSetPermission(getOptionValue(args[i]));
                  }
                  else if (args[i].startsWith("-skipInvalidKey")) {
                	  skipKey = parseSkipInvalidKey(getOptionValue(args[i]));
                  }
                  else if (args[i].startsWith("-source") || args[i].startsWith("-SourceFromDir")) {
                      sourceLoc = getOptionValue(args[i]);
                      if ("".equals(sourceLoc)) {
                          System.out.println(wrongSourceMsg);
                          return;
                      }
                  }
                  else if (args[i].startsWith("-sync")) {
                      // Three-way value: empty turns sync on and prompts (-1), a value isYes
                      // accepts turns it on with answer 2, and anything else turns it off with
                      // answer 4.
                      syncValue = getOptionValue(args[i]);
                      if ("".equals(syncValue)) {
                          sync = true;
                          syncAnswer = -1;
                      }
                      else if (isYes(syncValue)) {
                          sync = true;
                          syncAnswer = 2;
                      }
                      else {
                          sync = false;
                          syncAnswer = 4;
                      }
                  }
                  else if (args[i].startsWith("-to")) {
                	  toDir = getOptionValue(args[i]);
                  }
              }
          }
          catch (Throwable t) {
        	  System.out.println(t);
              System.exit(1);
          }
      }
      else {
          // With no arguments each setting is asked for on the console; answers are lower-cased,
          // and anything other than yes or no leaves overwrite at -1 and the date at Current.
          System.out.print("Enter Source File Location ");
          sourceLoc = consoleReader.readLine();
          System.out.print("Enter path of file(s) restore to: ");
          toDir = consoleReader.readLine();
          System.out.print("Enter Decrypting Key: ");
          key = consoleReader.readLine();
          System.out.print("Enter Application Location: ");
          appHome = consoleReader.readLine();
          System.out.print("Do you want automatic overwrite files? Yes/No >> ");
          String overwriteAnswer = consoleReader.readLine();
          overwriteAnswer = overwriteAnswer.toLowerCase();
          if ("yes".equals(overwriteAnswer)) {
              overwrite = 2;
          }
          else if ("no".equals(overwriteAnswer)) {
              overwrite = 4;
          }
          System.out.print("Do you want to restore from previous date? Yes/No >> ");
          String dateAnswer = consoleReader.readLine();
          dateAnswer = dateAnswer.toLowerCase();
          if ("yes".equals(dateAnswer)) {
              System.out.println("Please enter the date you want to restore (yyyy-MM-dd-HH-mm)");
              System.out.println("eg: 10 Jan,2005 16:31 -> 2005-01-10-16-31");
              date = consoleReader.readLine();
          }
          else if ("no".equals(dateAnswer)) {
              date = "Current";
          }

          System.out.print("Do you want to save setting as default? Yes/No >> ");
          String saveDefault = consoleReader.readLine();
          saveDefault = saveDefault.toLowerCase();
          if ("yes".equals(saveDefault)) {
              // Writes the six values in the order -default reads them back; overwrite is written
              // as its number, for example 2 after a yes answer.
              FileOutputStream dfOut = new FileOutputStream("default.df");
              PrintStream pOut = new PrintStream(dfOut);
              pOut.println(sourceLoc);
              pOut.println(toDir);
              pOut.println(key);
              pOut.println(overwrite);
              pOut.println(date);
              pOut.println(appHome);
              dfOut.close();

              System.out.println("Default file is created!");

          } else if ("no".equals(saveDefault)) {
              System.out.println("Default file is not created!");
          }
    
      }
  	BackupContext settings = new BackupContext(appHome); 
	// Splits sourceLoc at its last separator into the parent folder and the final name, so on Unix
	// /data/bk/1001 gives /data/bk and 1001; the path must contain a separator, because
	// lastIndexOf otherwise returns -1 and substring(0, -1) throws.
	BackupSetEntry2 profile = DecryptListCmd.findBackupFolder(settings, sourceLoc.substring(0, sourceLoc.lastIndexOf(File.separator)), sourceLoc.substring(sourceLoc.lastIndexOf(File.separator)+1, sourceLoc.length()));

	Decrypt decrypt = new Decrypt(settings, profile, from, toDir, overwrite, date, setPerm, skipKey, sync, syncAnswer, 4,
				filter, followLink, marshal, key);
      
      // A failed execute is logged with the arguments and exits with a non-zero status.
      try {
    	  decrypt.execute();
      } catch (Exception e) {
  		String funcname = "[Decrypt.main]";
  		logArguments(funcname, args);
  	  
  		System.err.print(e.getMessage());
  		e.printStackTrace(System.err);
  		System.exit(1);
      }

      // Exit status 0 is reached only when execute returned without throwing.
      System.exit(0);
  }

  
  /**
   * Help text printed for -help, after which main exits with 0.
   */
  private static void printUsage()
  {
    System.out.println();
    System.out.println("Usage: Decrypt [OPTION]");
    System.out.println("Decrypt file(s) from backup files.");
    System.out.println();
    System.out.println("  -all                         overwrite existing files with the backup files, never prompt");
    System.out.println("  -home=DIRECTORY              specify the DIRECTORY of application installation location");
    System.out.println("  -SourceFromDir=DIRECTORY     specify the DIRECTORY of files go to decrypt");
    System.out.println("  -key=TEXT                    specify the TEXT as the key for decrypt");
    System.out.println("  -date=Current/               Current: restore the latest backup snapshot");
    System.out.println("        \"yyyy-MM-dd-HH-mm-ss\"  \"yyyy-MM-dd-HH-mm-ss\": restore a specific point-in-time backup snapshot");
    System.out.println("                                                      (e.g., 2005-01-10-16-31-00 for 4:31:00 PM January 10, 2005)");
    System.out.println("  -default                     read default setting from file \"default.df\" in working directory");
    System.out.println("  -followLink=Y/N              Y: restore link target, never prompt");
    System.out.println("                               N: do NOT restore link target, never prompt");
    System.out.println("  -Filter=FILTER               FILTER should be in the format -Pattern=xxx-Type=yyy-Target=zzz");
    System.out.println("                               where xxx is the filter pattern,");
    System.out.println("                                     yyy is the filter type, whice can be one of the following:");
    System.out.println("                                     [ exact | exactMatchCase | contains | containsMatchCase |");
    System.out.println("                                     startWith | startWithMatchCase | endWith | endWithMatchCase ]");
    System.out.println("                                     zzz is the filter target, which can be one of the following:");
    System.out.println("                                     [ toFile | toFileDir | toDir ]");
    System.out.println("                               (e.g., -Pattern=.txt-Type=endWith-Target=toFile)");
    System.out.println("  -from=FILE                   specify the FILE, or directory, to restore");
    System.out.println("  -help                        display this help and exit");
    System.out.println("  -none                        bypass restoring existing files, never prompt");
    System.out.println("  -setPermission=Y/N           Y: restore permissions on files");
    System.out.println("                               N: do NOT restore permissions");
    System.out.println("  -skipInvalidKey=Y/N          Y: skip to restore files,");
    System.out.println("                                  if the encrypting key stored in user settings directory is incorrect");
    System.out.println("                               N: prompt to input encrypting key");
    System.out.println("  -sync=Y/N/\"\"                 Y: enable Sync option to delete extra files in the DIRECTORY to restore files to, never prompt");
    System.out.println("                               N: do NOT delete extra files");
    System.out.println("                               \"\": enable Sync option, prompt before delete any extra file");
    System.out.println("  -to=DIRECTORY                specify the DIRECTORY to restore files to");
    System.out.println("                               \"\": restore to original location");
    System.out.println();
	System.out.println("DATE FORMAT:");
	System.out.println("  yyyy  year");
	System.out.println("  MM    month in year");
	System.out.println("  dd    day in month");
	System.out.println("  HH    hour in day");
	System.out.println("  mm    minute in hour");
	System.out.println("  ss    second in minute");
  }
}
