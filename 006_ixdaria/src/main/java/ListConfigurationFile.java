/*
 * Prints configuration through ConfigFileExporter. With no arguments or more than two, a default
 * exporter prints; one argument names the application home; two arguments are passed to
 * ConfigFileExporter.process.
 */
import com.ixdaria.backup.ConfigFileExporter;

public class ListConfigurationFile extends ToolBase 
{
	public static void main(String[] args)
	{
		try
		{				
            if (args.length < 1 || args.length > 2)
            {
            	ConfigFileExporter cfe = new ConfigFileExporter();
            	cfe.print();
            }
			if (args.length == 1)
			{
				String appHome = args[0];
				ConfigFileExporter cfe = new ConfigFileExporter(appHome);
				cfe.print();
			}
			else if (args.length == 2)
			{				
			    ConfigFileExporter.process(args[0], args[1]);
			}
		}
		catch (Exception e)
		{
			ListConfigurationFile.logArguments("[ListConfigurationFile.main]", args);				
			e.printStackTrace(System.err);
			System.exit(-1);
		}
	}
}
