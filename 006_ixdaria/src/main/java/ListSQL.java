/*
 * Lists SQL Server instances, or the databases of one instance, one name per line, chosen by the
 * first argument and the argument count. With three arguments, 'Instance' lists instances for the
 * given user and password. With four, 'DataBase' lists the databases of the instance named last.
 */
import com.ixdaria.afc.microsoft.SQLServerMgr.SQLDataBase;
import com.ixdaria.afc.microsoft.SQLServerMgr.SQLInstance;
import com.ixdaria.backup.SqlServerBackupHelper;

import java.util.ArrayList;

public class ListSQL extends ToolBase 
{
	public static void main(String[] args)
	{
		try
		{
			SqlServerBackupHelper sql = new SqlServerBackupHelper();				
			if (args.length == 3)				
			{
				//ex: ListSQL.exe 'Instance' 'admin' ''							
				if (args[0].equals("Instance")) 
				{
					ArrayList instance = sql.listInstances(args[1],args[2]);
					for (int i= 0 ; i < instance.size(); i++) 
					{						
						SQLInstance sqlinfo = (SQLInstance)instance.get(i);
						System.out.println(sqlinfo.getInstanceName());									
					}					
				}					
			} 
			else if (args.length == 4)
			{
				//ex: ListSQL.exe 'DataBase' 'admin' '' 'instanceName'	
				if (args[0].equals("DataBase"))
				{
					ArrayList db = sql.listDatabases(args[1],args[2],args[3]);
					for (int i= 0 ; i < db.size(); i++) 
					{						
						// Entries may be plain strings or SQLDataBase objects; both are printed as
						// a name.
						Object d = db.get(i);
						if (d instanceof String) 
						{
							System.out.println((String)d);
						}
						else 
						{
							System.out.println(((SQLDataBase)d).getDataBaseName());
						}						
					}
				}
			}
			else 
			{
				// Other argument counts print usage but exit normally; a matching count with
				// another first word prints nothing.
				System.out.println("ListSQL.exe 'Instance/DataBase' 'username' 'password' 'InstanceName'");							
			}
		}
		catch (Throwable e)
		{
			ListSQL.logArguments("[ListSQL.main]", args);				
			e.printStackTrace(System.err);
			System.exit(-1);
		}
	}
}
