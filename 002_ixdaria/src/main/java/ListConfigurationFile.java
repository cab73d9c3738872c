/*
 * Prints the client's configuration files through ConfigurationFileLister, choosing the call from
 * the argument count. It exits with -1 on an exception.
 */
import com.ixdaria.encryptedio.ConfigurationFileLister;

/**
 * 
 * Lists the configuration files of the client.
 * 
 */
public class ListConfigurationFile extends BackupSetUtils
{
    public static void main(String[] args)
    {
        try
        {
            // With no arguments, or with more than two, the default lister is used; the one- and
            // two-argument branches below do not run in those cases.
            if( args.length < 1 || args.length > 2 )
                (new ConfigurationFileLister()).listAll();

            if( args.length == 1 )
            {
                String SETTING_HOME = args[0];
                (new ConfigurationFileLister(SETTING_HOME)).listAll();
            }
            else if( args.length == 2 )
            {
                ConfigurationFileLister.list(args[0], args[1]);
            }
        }
        catch(Exception e)
        {
            printArgs("[ListConfigurationFile.main]", args);
            e.printStackTrace(System.err);
            System.exit(-1);
        }
    }
}
