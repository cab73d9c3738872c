/*
 * Runs a restore of one backup set from the command line. main gathers the set name, source and
 * target paths, date, overwrite choice and options in one of three ways: by prompts, from a saved
 * default file, or from flags. It then builds an ObcConfig, finds the set and hands a
 * BackupSetInfo to a new Restore. restore() wraps these settings in a RestoreJob and attaches a
 * RestoreAdapter for console output. The second field group, third constructor and protected parse
 * helpers serve a decrypt of a local copy and follow the same flag rules as main. restore()
 * rewrites the two path fields before it starts the job.
 */
package unnamed;

import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.GeneralBackupException;
import com.ixdaria.backup.LoginException;
import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.backup.StringUtil;
import com.ixdaria.backup.JobListener;
import com.ixdaria.backup.CryptoSettings;
import com.ixdaria.backup.ObcConfig;
import com.ixdaria.backup.RestoreOptions;
import com.ixdaria.backup.RestoreJob;
import com.ixdaria.backup.ProgressListener;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.encryptedio.BackupSetEntry2;
import com.ixdaria.encryptedio.DecryptOptions;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.BackupContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Calendar;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The unqualified printArguments, retryGetProfile and getBackupSet calls in main resolve to
 * ObmCallInterface or its supertypes.
 */
public class Restore extends ObmCallInterface
{
    private String remoteSourcePath;
    private String destinationPath;
    private BackupSetInfo session;
    /**
     * Stays 0 unless a caller picks another mode; main itself only ever sets 2 or 4.
     */
    protected int overwriteMode = 0;

    /**
     * This holds a date as typed, "Current", or "" when main got no usable answer. It is passed to
     * RestoreJob unchanged.
     */
    protected String restoreDate;
    private ObcConfig config;
    private boolean setPermission = true;
    private boolean skipInvalidKey = false;
    private boolean sync = false;
    private boolean nssync = false;
    /**
     * null means no file filter; main builds one only when -Filter carries a pattern.
     */
    private RestoreOptions filter = null;
    /**
     * One reader over System.in serves the whole class, so all of main's prompts share its buffer.
     * A second reader on System.in could swallow lines already buffered by this one.
     */
    private static BufferedReader stdinReader = new BufferedReader(new InputStreamReader(System.in));
    private static ObcRes resources = ObcConfig.getRes();
    /**
     * Looked up once when the class loads. main prints it for two to four arguments or for an
     * unknown single argument.
     */
    private static String wrongParameterMsg = resources.getMessage("CMD_WRONG_PARAMETER");
    private static String backupSetNotFoundMsg = resources.getMessage("BACKUPSET_NOT_FOUND");

    /**
     * The prompts of a decrypt (Decrypt) read through the same reader.
     */
    protected static BufferedReader consoleReader = stdinReader;

    /**
     * What a decrypt of a local copy (Decrypt) works on: the client, the set found in the copy,
     * the file or folder to decrypt, the folder to decrypt it to, whether permissions come back,
     * and the filter of the files it decrypts (null for all).
     */
    protected BackupContext settings;
    protected BackupSetEntry2 profile;
    protected String sourcePath;
    protected String restoreToDir;
    protected boolean aclPermission;
    protected DecryptOptions fileFilter;

    /**
     * Same as the full constructor, but with no restore filter.
     */
    public Restore(ObcConfig config1, BackupSetInfo session1,
                   String remoteSourcePath,
                   String destinationPath,
                   int overwriteMode,
                   String restoreDate1, boolean setPermission, boolean skipInvalidKey, boolean sync, boolean nssync)
    {
        this(config1, session1, remoteSourcePath, destinationPath, overwriteMode,
                restoreDate1, setPermission, skipInvalidKey, sync, nssync, null);
    }

    public Restore(ObcConfig config1, BackupSetInfo session1,
                   String remoteSourcePath,
                   String destinationPath,
                   int overwriteMode,
                   String restoreDate1, boolean setPermission, boolean skipInvalidKey, boolean sync, boolean nssync, RestoreOptions restoreOption)
    {
        // Only stores the values; path normalising and building the job happen later, in
        // restore().
        config = config1;
        this.remoteSourcePath = remoteSourcePath;
        this.destinationPath = destinationPath;
        session = session1;
        this.overwriteMode = overwriteMode;
        this.restoreDate = restoreDate1;
        this.setPermission = setPermission;
        this.skipInvalidKey = skipInvalidKey;
        this.sync = sync;
        this.nssync = nssync;
        this.filter = restoreOption;
    }

    /**
     * A decrypt of the set found in a local copy (Decrypt) from sourcePath into restoreToDir. The
     * sync answer, volume, link and target path choices have no part in a local copy's decrypt.
     * settings is the BackupContext the decrypt runs in (Decrypt.main makes one).
     */
    public Restore(AppContext settings, BackupSetEntry2 profile, String sourcePath, String restoreToDir, int overwriteMode,
                   String restoreDate, boolean aclPermission, boolean skipInvalidKey, boolean sync, int syncMode, int volumeNo,
                   DecryptOptions fileFilter, boolean followLink, boolean marshalTargetPath)
    {
        // Throws ClassCastException unless the given AppContext is in fact a BackupContext.
        this.settings = (BackupContext) settings;
        this.profile = profile;
        this.sourcePath = sourcePath;
        this.restoreToDir = restoreToDir;
        this.overwriteMode = overwriteMode;
        this.restoreDate = restoreDate;
        this.aclPermission = aclPermission;
        this.skipInvalidKey = skipInvalidKey;
        this.sync = sync;
        this.fileFilter = fileFilter;
    }

    /**
     * Runs the job in the calling thread.
     */
    public void execute() throws Exception
    {
        runRestore(null);
    }

    /**
     * The job; a decrypt runs its own.
     */
    protected void runRestore(ProgressListener listener) throws MSVMExpt
    {
        // The listener is not used here; progress reaches the console through the RestoreAdapter
        // that restore() attaches.
        restore();
    }

    public final void restore()
    {
        // Job events pass through jl, and ra prints them to standard output. ra is removed once
        // startRestore returns, so jl no longer holds it.
        JobListener jl = new JobListener();
        RestoreAdapter ra = new RestoreAdapter();
        jl.addListener(ra);

        // The config store's id and password are passed to RestoreJob as its profile name and
        // profile path arguments.
        String profileName = config.getConfigStore().getId();

        String profilePath = config.getConfigStore().getPassword();

        // Crypto settings are looked up by the session's backup set id. When none are stored, the
        // job gets an empty password.
        CryptoSettings csObj = config.getConfigStore().getBackupSet(session.getBackupSetId());
        String password = "";
        if (csObj != null)
        {
            password = csObj.getPassword();
        }
        // Overwrites the fields, so the paths the job sees are the normalised ones.
        remoteSourcePath = Path_Fix(remoteSourcePath);
        destinationPath = Path_Fix(destinationPath);

        // The timestamp of this run, passed to the job alongside restoreDate as a separate value.
        String date = currentTimestamp();
        RestoreJob restore = new RestoreJob(config,
                profileName, profilePath, password, session,
                remoteSourcePath, destinationPath, jl,
                overwriteMode, restoreDate, date, setPermission, skipInvalidKey, sync, nssync, filter);

        restore.startRestore();
        jl.removeListener(ra);
    }

    // Collapses doubled backslashes into single ones
    public final String Path_Fix(String str)
    {
        // The literal "\\\\" is two backslash characters and "\\" is one, so a path typed as
        // C:\\data\\x comes out as C:\data\x.
        str = StringUtil.replace(str, "\\\\", "\\");
        return str;
    }


    /**
     * Builds local time as year, month, day, hour, minute and second joined by dashes, with every
     * field after the year padded to two digits. Calendar's MONTH is zero-based, hence the +1, so
     * index 0 prints as 01; an hour of 9 prints as 09.
     */
    private final String currentTimestamp()
    {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        int hrs = now.get(Calendar.HOUR_OF_DAY);
        int mins = now.get(Calendar.MINUTE);
        int secs = now.get(Calendar.SECOND);
        StringBuffer sbTime = new StringBuffer();
        sbTime.append(Integer.toString(year)).append("-");
        sbTime.append((month < 10 ? "0" : "")).append(Integer.toString(month)).append("-");
        sbTime.append((day < 10 ? "0" : "")).append(Integer.toString(day)).append("-");
        sbTime.append((hrs < 10 ? "0" : "")).append(Integer.toString(hrs)).append("-");
        sbTime.append((mins < 10 ? "0" : "")).append(Integer.toString(mins)).append("-");
        sbTime.append((secs < 10 ? "0" : "")).append(Integer.toString(secs));
        return sbTime.toString();
    }

    /**
     * Zero arguments prompts on the console; one argument must be -help or -default; five or more
     * are read as flags. Two to four arguments print the wrong-parameter message and return. All
     * accepted paths then share the same config, lookup and restore steps.
     */
    public static void main(String args[]) throws GeneralBackupException, LoginException, IOException, ParserConfigurationException, SAXException
    {
        String backupSetName = "";
        String destinationPath = "";
        String remoteSourcePath = "";
        String restoreDate = "";
        String settingHome = "";
        String appHome = "";
        boolean setPermission = true;
        boolean skipInvalidKey = false;
        boolean sync = false;
        boolean nssync = false;
        int overwriteMode = 0;

        RestoreOptions filter = null;

        if (args.length == 0)
        {
            System.out.print("Enter BackupSet Name: ");
            backupSetName = stdinReader.readLine();
            System.out.print("Enter path of file(s) from server: ");
            remoteSourcePath = stdinReader.readLine();
            System.out.print("Enter path of file(s) restore to: ");
            String input = stdinReader.readLine();
            // An empty answer leaves destinationPath as "".
            if (!input.equals(""))
                destinationPath = input;

            System.out.print("Do you want to restore from previous date? Yes/No >> ");
            // Answers are lowercased, so Yes and YES both work. Any answer other than yes or no
            // leaves restoreDate empty, and a typed date goes on without any format check.
            String previousDateAnswer = stdinReader.readLine().toLowerCase();
            if ("yes".equals(previousDateAnswer))
            {
                System.out.println("Please enter the date you want to restore (yyyy-MM-dd-HH-mm)");
                System.out.println("eg: 10 Jan,2005 16:31 -> 2005-01-10-16-31");
                restoreDate = stdinReader.readLine();
            }
            else if ("no".equals(previousDateAnswer))
                restoreDate = "Current";

            System.out.print("Do you want automatic overwrite files? Yes/No >> ");
            String overwriteAnswer = stdinReader.readLine().toLowerCase();
            // Any other answer leaves overwriteMode at 0.
            if ("yes".equals(overwriteAnswer))
                overwriteMode = 2;
            else if ("no".equals(overwriteAnswer))
                overwriteMode = 4;

            System.out.print("Do you want to save setting as default? Yes/No >> ");
            String saveDefaultAnswer = stdinReader.readLine().toLowerCase();
            if ("yes".equals(saveDefaultAnswer))
            {
                // Writes default.df in the working directory, one value per line, in the order
                // -default reads them back: set name, source, destination, overwrite mode, date.
                FileOutputStream fos = new FileOutputStream("default.df");
                PrintStream ps = new PrintStream(fos);
                ps.println(backupSetName);
                ps.println(remoteSourcePath);
                ps.println(destinationPath);
                ps.println(overwriteMode);
                ps.println(restoreDate);
                fos.close();
                System.out.println("Default file is created!");
            }
            else if ("no".equals(saveDefaultAnswer))
                System.out.println("Default file is not created!");
        }
        else if (args.length == 1)
        {
            // Matched with startsWith, so any argument beginning with -help also shows the usage
            // text.
            if (args[0].startsWith("-help"))
            {
                System.out.println("       Usage:");
                System.out.println(" ");
                System.out.println("       restore              -Use Command Line interface to input and set default file");
                System.out.println(" ");
                System.out.println("       restore [-help]      -View parameters and description");
                System.out.println(" ");
                System.out.println("       restore [-default]   - Read default setting from default file");
                System.out.println(" ");
                System.out.println("       [-backupset=<backupset name>] [-from=<path restore file from>]");
                System.out.println("       [-to=<path restore file to>] [-date=<YYYYMMDDmmss>/Current]");
                System.out.println("       [-all/-none] <--by pass to restore all the same file");
                System.out.println("       [-setPermission=Y/N] <--Restore File with setting File Permission");
                System.out.println("       [-skipInvalidKey=Y/N] <--Skip files with invalid encrypting key");
                System.out.println("       [-sync=Y/N] <--Enable Sync option");
                System.out.println("       [-nssync=Y/N] <--Enable Sync option for not selected (in BackupSet source) items");
                System.out.println("       [-AppHome=<path of Application>] <--Application directory");
                System.out.println("       [-SettingHome=<path of user setting>] <--User setting directory");
                System.out.println("Options:");
                System.out.println("       [-Filter=<-Pattern=<pattern to apply filter>");
                System.out.println("                 -Type=<exact/exactMatchCase/contains/containsMatchCase/startWith/startWithMatchCase/endWith/endWithMatchCase>");
                System.out.println("                 -Target=<toFile/toFileDir/toDir>>]<--Restore File with filter");
                return;
            }
            else if (args[0].startsWith("-default"))
            {
                // Reads up to nine lines; readLine gives null past the end of file, and only the
                // first five are used. A non-numeric fourth line makes Integer.parseInt throw
                // NumberFormatException out of main.
                String temp[] = new String[9];
                BufferedReader br = new BufferedReader(new FileReader("default.df"));
                for (int i = 0; i < temp.length; i++)
                    temp[i] = br.readLine();
                br.close();
                backupSetName = temp[0];
                remoteSourcePath = temp[1];
                destinationPath = temp[2];
                overwriteMode = Integer.parseInt(temp[3]);
                if (temp[4].length() != 0)
                    restoreDate = temp[4];
                else
                    restoreDate = "";
            }
            else
            {
                System.out.println(wrongParameterMsg);
                return;
            }
        }
        else if (args.length >= 5)
        {

            // Each argument is tested against every prefix, so unknown arguments are ignored and a
            // repeated flag keeps its last value. Values are the text after the last '=' of the
            // argument, trimmed.
            for (int i = 0; i < args.length; i++)
            {
                if (args[i].startsWith("-backupset"))
                    backupSetName = args[i].substring(args[i].lastIndexOf("=") + 1).trim();
                if (args[i].startsWith("-from"))
                {
                    String temp = args[i].substring(args[i].lastIndexOf("=") + 1).trim();
                    if (temp.length() == 0)
                        remoteSourcePath = "";
                    else
                        remoteSourcePath = temp;
                }
                if (args[i].startsWith("-to"))
                {
                    String temp = args[i].substring(args[i].lastIndexOf("=") + 1).trim();
                    if (temp.length() == 0)
                        destinationPath = "";
                    else
                        destinationPath = temp;
                }
                // -all and -none take no value; if both appear, whichever comes later wins.
                if (args[i].startsWith("-all"))
                    overwriteMode = 2;
                if (args[i].startsWith("-none"))
                    overwriteMode = 4;
                if (args[i].startsWith("-date"))
                {
                    // -date=current in any case, or -date= with nothing after it, becomes
                    // "Current"; any other text is kept as typed.
                    restoreDate = args[i].substring(args[i].lastIndexOf("=") + 1).trim();
                    if ((restoreDate.toLowerCase()).equals("Current".toLowerCase()) || (restoreDate.length() == 0))
                        restoreDate = "Current";
                }

                if (args[i].startsWith("-setPermission"))
                {
                    String temp = args[i].substring(args[i].lastIndexOf("=") + 1).trim();
                    // An empty value means true; otherwise only an exact Y is true, so y or Yes
                    // give false.
                    if (temp.length() == 0)
                        setPermission = true;
                    else
                        setPermission = "Y".equals(temp);
                }
                if (args[i].startsWith("-AppHome"))
                {
                    appHome = args[i].substring(args[i].lastIndexOf("=") + 1).trim();
                }
                if (args[i].startsWith("-SettingHome"))
                {
                    settingHome = args[i].substring(args[i].lastIndexOf("=") + 1).trim();
                }
                if (args[i].startsWith("-skipInvalidKey"))
                {
                    // Exact Y only; here an empty value gives false, unlike -setPermission.
                    skipInvalidKey = "Y".equals(args[i].substring(args[i].lastIndexOf("=") + 1).trim());
                }
                if (args[i].startsWith("-sync"))
                {
                    sync = "Y".equals(args[i].substring(args[i].lastIndexOf("=") + 1).trim());
                }
                if (args[i].startsWith("-nssync"))
                {
                    nssync = "Y".equals(args[i].substring(args[i].lastIndexOf("=") + 1).trim());
                }
                if (args[i].startsWith("-Filter"))
                {
                    String filterPattern = "";
                    String filterType = "";
                    String filterTarget = "";

                    // The sub-options sit inside one argument, e.g.
                    // -Filter=-Pattern=abc-Type=exact-Target=toDir. Since the argument begins with
                    // -Filter, any sub-option found has an index above 0, so > 0 means present.
                    int targetIndex = args[i].indexOf("-Target");
                    int typeIndex = args[i].indexOf("-Type");
                    int patternIndex = args[i].indexOf("-Pattern");
                    if (targetIndex > 0)
                    {
                        // Target runs from -Target to the end, so "-Target=toDir" gives toDir.
                        filterTarget = args[i].substring(targetIndex);
                        filterTarget = filterTarget.substring(filterTarget.lastIndexOf("=") + 1).trim();
                    }
                    if (typeIndex > 0)
                    {
                        // Type ends where -Target starts, or at the end of the argument, so
                        // "-Type=exact" gives exact. The slicing relies on the order Pattern,
                        // Type, Target.
                        filterType = args[i].substring(typeIndex, targetIndex < 0 ? args[i].length() : targetIndex);
                        filterType = filterType.substring(filterType.lastIndexOf("=") + 1).trim();
                    }
                    if (patternIndex > 0)
                    {
                        // Pattern ends at -Type, else at -Target, else at the end; in the example
                        // the slice is "-Pattern=abc", which gives abc.
                        filterPattern = args[i].substring(patternIndex, typeIndex < 0 ? (targetIndex < 0 ? args[i].length() : targetIndex) : typeIndex);
                        filterPattern = filterPattern.substring(filterPattern.lastIndexOf("=") + 1).trim();
                    }
                    // Without a pattern, filter keeps its earlier value (null unless an earlier
                    // -Filter set it) and the type and target are dropped.
                    if ("".equals(filterPattern))
                    {
                        System.out.println("Filter Pattern not set, filter would not apply to restore");
                    }
                    else
                    {

                        // A missing or unknown type falls back to contains, and a missing or
                        // unknown target falls back to toFile.
                        if (!("contains".equals(filterType) ||
                                "containsMatchCase".equals(filterType) ||
                                "endWith".equals(filterType) ||
                                "endWithMatchCase".equals(filterType) ||
                                "exact".equals(filterType) ||
                                "exactMatchCase".equals(filterType) ||
                                "startWith".equals(filterType) ||
                                "startWithMatchCase".equals(filterType)))
                            filterType = "contains";

                        if (!("toDir".equals(filterTarget) ||
                                "toFileDir".equals(filterTarget) ||
                                "toFile".equals(filterTarget)))
                            filterTarget = "toFile";

                        filter = new RestoreOptions(filterPattern, filterType, filterTarget);
                    }
                }
            }
        }
        else if ((args.length != 0) && (args.length != 1) && (args.length < 5))
        {
            System.out.println(wrongParameterMsg);
            return;
        }

        // Without -AppHome this is the canonical parent of the working directory, e.g. running in
        // /opt/app/bin gives /opt/app.
        if ("".equals(appHome))
        {
            File f = new File("..");
            appHome = f.getCanonicalPath();
        }
        ObcConfig config = new ObcConfig(appHome, settingHome);
        retryGetProfile(config);

        BackupSet bs = getBackupSet(config, backupSetName);
        // The second argument is always empty on this path.
        BackupSetInfo bsi = new BackupSetInfo(bs.getName3(), "", bs.getSessionId(), bs.getBackupSetType());
        Restore restore = new Restore(config, bsi, remoteSourcePath, destinationPath, overwriteMode, restoreDate, setPermission, skipInvalidKey, sync, nssync, filter);
        // A failure inside restore() prints the arguments and a stack trace, while exceptions
        // earlier in main propagate through its throws clause. System.exit(0) runs after success
        // and after a caught failure alike.
        try
        {
            restore.restore();
        }
        catch (Exception e)
        {
            printArguments("[Restore.main]", args);
            e.printStackTrace();
        }
        System.exit(0);
    }


    /**
     * The text after the first '=' of an option, trimmed; "" when it has none. A -Filter value
     * keeps its own '=' signs.
     */
    protected static String getOptionValue(String option)
    {
        // This splits at the first '=', e.g. "-Filter=-Pattern=a-Type=exact" gives
        // "-Pattern=a-Type=exact".
        return option.indexOf('=') < 0 ? "" : option.substring(option.indexOf('=') + 1).trim();
    }

    /**
     * "current" in any case, or an empty value, is "Current".
     */
    protected static String parseDate(String value)
    {
        return ("".equals(value) || "current".equalsIgnoreCase(value)) ? "Current" : value;
    }

    /**
     * -Pattern=xxx-Type=yyy-Target=zzz, in that order, as the -Filter option of main reads it; null
     * without a pattern.
     */
    protected static DecryptOptions parseFilter(String value)
    {
        // Here an index of 0 counts as present, so the value may begin straight with -Pattern. For
        // example, "-Pattern=*.doc-Type=endWith" gives pattern *.doc, type endWith and, with no
        // -Target, target toFile.
        int patternIndex = value.indexOf("-Pattern");
        int typeIndex = value.indexOf("-Type");
        int targetIndex = value.indexOf("-Target");
        String pattern = patternIndex < 0 ? "" : filterPart(value.substring(patternIndex, typeIndex < 0 ? (targetIndex < 0 ? value.length() : targetIndex) : typeIndex));
        String type = typeIndex < 0 ? "" : filterPart(value.substring(typeIndex, targetIndex < 0 ? value.length() : targetIndex));
        String target = targetIndex < 0 ? "" : filterPart(value.substring(targetIndex));
        // No pattern means no filter at all, whatever the type and target say.
        if ("".equals(pattern))
            return null;
        if (!java.util.List.of("contains", "containsMatchCase", "endWith", "endWithMatchCase", "exact", "exactMatchCase",
                "startWith", "startWithMatchCase").contains(type))
            type = "contains";
        if (!java.util.List.of("toDir", "toFileDir", "toFile").contains(target))
            target = "toFile";
        return new DecryptOptions(pattern, type, target);
    }

    /**
     * Returns the text after the last '=' of a slice, trimmed. A slice without '=' comes back
     * whole but trimmed, since lastIndexOf gives -1.
     */
    private static String filterPart(String part)
    {
        return part.substring(part.lastIndexOf("=") + 1).trim();
    }

    /**
     * Y/N; empty is Y, as -setPermission in main.
     */
    protected static boolean parseFollowLink(String value)
    {
        return value.length() == 0 || "Y".equals(value);
    }

    /**
     * Same rule as -setPermission in main: empty is true, otherwise only an exact Y is true.
     */
    protected static boolean parseSetPermission(String value)
    {
        return value.length() == 0 || "Y".equals(value);
    }

    /**
     * Only an exact "Y", as -skipInvalidKey in main.
     */
    protected static boolean parseSkipInvalidKey(String value)
    {
        return "Y".equals(value);
    }

    /**
     * Exact Y only; y, yes and empty are all false.
     */
    protected static boolean isYes(String value)
    {
        return "Y".equals(value);
    }

    /**
     * The whole option: on alone, or with =Y.
     */
    protected static boolean parseMarshalTargetPath(String option)
    {
        return option.indexOf('=') < 0 || "Y".equals(getOptionValue(option));
    }

    /**
     * The application folder; empty is the canonical parent of the working directory, as in main.
     */
    protected static String parseHomeDir(String value) throws IOException
    {
        return "".equals(value) ? new File("..").getCanonicalPath() : value;
    }

    /**
     * Passes straight through to printArguments, the same call main makes with its arguments when
     * a restore throws.
     */
    protected static void logArguments(String prefix, String[] args)
    {
        printArguments(prefix, args);
    }
}
