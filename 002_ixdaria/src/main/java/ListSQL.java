/*
 * Prints either SQL Server instance names or the database names of one instance, chosen by the
 * first argument. "Instance" with a user name and password calls listInstances. "DataBase" with a
 * user name, password and instance name calls listDatabases. Any other argument count prints a
 * usage line, and any Throwable exits with -1.
 */
import com.ixdaria.afc.microsoft.SQLServerMgr;
import com.ixdaria.encryptedio.SQLServerBackupManager;

import java.util.ArrayList;

/**
 * Lists SQL Server instances or the databases of an instance.
 */
public class ListSQL extends BackupSetUtils
{
    public static void main(String[] args)
    {
        try
        {
            SQLServerBackupManager sqlbm = new SQLServerBackupManager();

            if( args.length == 3 )
            {
                // The keyword is compared case-sensitively; three arguments with any other first
                // word print nothing at all.
                if( args[0].equals("Instance") )
                {
                    // "username" & "password"
                    ArrayList arlSQLInstance = sqlbm.listInstances(args[1], args[2]);
                    for(int i = 0; i < arlSQLInstance.size(); i++)
                    {
                        SQLServerMgr.SQLInstance instance = (SQLServerMgr.SQLInstance)arlSQLInstance.get(i);
                        System.out.println(instance.getInstanceName());
                    }
                }
            }
            else if( args.length == 4 )
            {
                // Four arguments whose first word is not exactly "DataBase" also produce no output
                // and no usage line.
                if( args[0].equals("DataBase") )
                {
                    ArrayList arlSQLDataBase = sqlbm.listDatabases(args[1], args[2], args[3]);
                    for(int i = 0; i < arlSQLDataBase.size(); i++)
                    {
                        Object temp = arlSQLDataBase.get(i);
                        // The list can mix plain strings and SQLServerMgr.SQLDataBase entries; strings are
                        // printed as they are.
                        if( temp instanceof String )
                        {
                            String instance = (String)temp;
                            System.out.println(instance);
                        }
                        else
                        {
                            SQLServerMgr.SQLDataBase instance = (SQLServerMgr.SQLDataBase)temp;
                            System.out.println(instance.getDataBaseName());
                        }
                    }
                }
            }
            else
            {
                // Printed only when the argument count is neither three nor four; the process then
                // ends normally.
                System.out.println("ListSQL.exe \'Instance/DataBase\' \'username\' \'password\' \'InstanceName\'");
            }
        }
        catch(Throwable t)
        {
            printArgs("[ListSQL.main]", args);
            t.printStackTrace(System.err);
            System.exit(-1);
        }
    }
}
