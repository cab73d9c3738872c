package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.DriveUtil;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.ProgressHandler;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.backup.MsWinBackupCommand;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.bset.file.ShadowExpt;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
 * Base for backup commands. It connects shares, runs pre- and post-commands, writes the set list
 * files, and drives external backup tools. Subclasses supply run.
 */
public abstract class BackupCommandBase implements Runnable
{
    /**
     * 3,600,000 ms.
     */
    private final long hourInMillis = ( 60 * 60 * 1000 ) ;
    /**
     * Shares already connected by this instance. Nothing in this class removes entries.
     */
    private ArrayList netUsedPaths = new ArrayList( 16 ) ;

    public abstract void run() ;

    /**
     * Instance for internationalized resource.
     */
    protected ObcRes resource = BackupContext.getResource() ;

    /**
     * Instance for BackupContext class.
     */
    protected BackupContext context = null ;

    /**
     * Attribute comparator taken from the context.
     */
    protected MacUtil fileHelper = null ;

    /**
     * Instance for unix connection.
     */
    protected BaseNixUtil connection = null ;

    /**
     * Instance for windows share handler.
     */
    protected ProgressHandler networkShare = null ;

    /**
     * Instance for BackupSetEvent.
     */
    protected BackupSetEvent event = null ;

    /**
     * Creates a new instance of BackupCommandBase.
     *
     * @param context The BackupContext where the BackupSet is in.
     */
    public BackupCommandBase( BackupContext context )
    {
        this.context = context ;

        // With a null context, all helpers stay null. netUseShare then does nothing, and calls to
        // context-dependent methods need a non-null context.
        this.fileHelper = ( ( context != null ) ? context.getAttributeComparator() : null ) ;

        this.connection = ( ( context != null ) ? context.getNixUtil() : null ) ;

        this.networkShare = ( ( context != null ) ? context.getProgressHandler() : null ) ;
    }

    /**
     * Creates a new instance of BackupCommandBase.
     *
     * @param context The BackupContext where the BackupSet is in.
     * @param event The BackupSet event listener.
     */
    public BackupCommandBase( BackupContext context, BackupSetEvent event )
    {
        this( context ) ;

        this.event = event ;
    }

    public void enableBackupPrivilege3( BackupSet backupSet )
    {
        // Only on platforms that report privilege support.
        if ( ProgressHandler.privilegeSupported )
            new ProgressHandler().enableBackupPrivilege() ;
    }

    /**
     * Gets the current date string in YYYY-MM-DD-HH-MM-SS format.
     */
    public static String getCurrentDateTime()
    {
        Calendar today = Calendar.getInstance() ;
        int year = today.get( Calendar.YEAR ) ;
        // Calendar.MONTH is zero-based, so one is added.
        int month = today.get( Calendar.MONTH ) + 1 ;
        int day = today.get( Calendar.DAY_OF_MONTH ) ;
        int hour = today.get( Calendar.HOUR_OF_DAY ) ;
        int minute = today.get( Calendar.MINUTE ) ;
        int second = today.get( Calendar.SECOND ) ;

        // Each field below 10 gets a leading zero, so March gives "03" and 7 seconds gives "07".
        // The default time zone is used.
        return new StringBuffer()
            .append( Integer.toString( year ) )
            .append( "-" )
            .append( ( month < 10 ) ? "0" : "" )
            .append( Integer.toString( month ) )
            .append( "-" )
            .append( ( day < 10 ) ? "0" : "" )
            .append( Integer.toString( day ) )
            .append( "-" )
            .append( ( hour < 10 ) ? "0" : "" )
            .append( Integer.toString( hour ) )
            .append( "-" )
            .append( ( minute < 10 ) ? "0" : "" )
            .append( Integer.toString( minute ) )
            .append( "-" )
            .append( ( second < 10 ) ? "0" : "" )
            .append( Integer.toString( second ) )
            .toString() ;
    }

    public static String getTimestamp()
    {
        Date dateTime = Calendar.getInstance().getTime() ;
        // Produces the same layout as getCurrentDateTime through a format pattern.
        return DateFormatter.format( dateTime, "yyyy-MM-dd-HH-mm-ss" ) ;
    }

    /**
     * Performs netUse on all the paths of the BackupSet.
     */
    protected void netUseAllShares( BackupSet backupSet ) throws IOException
    {
        // Perform netUse on destination path.
        netUsePath( backupSet, backupSet.getDestinationPath() ) ;

        // Perform netUse on source paths.
        ArrayList fileList = backupSet.getSourceList() ;
        // Connects destination, sources, filters, and pre- and post-command working paths, in that
        // order. Shares that repeat are connected only once.
        for ( Iterator i = fileList.iterator() ; i.hasNext() ; )
        {
            netUsePath( backupSet, (String)i.next() ) ;
        }

        // Perform netUse on filter paths.
        ArrayList filterList = backupSet.getFilterList() ;
        for ( Iterator i = filterList.iterator() ; i.hasNext() ; )
        {
            FileFilter filter = (FileFilter)i.next() ;
            netUsePath( backupSet, filter.getPath() ) ;
        }

        // Perform netUse on pre command paths.
        ArrayList preCmdList = backupSet.getPreCommandList() ;
        for ( Iterator i = preCmdList.iterator() ; i.hasNext() ; )
        {
            CommandItem preCmd = (CommandItem)i.next() ;
            netUsePath( backupSet, preCmd.getWorkingPath() ) ;
        }

        // Perform netUse on post command paths.
        ArrayList postCmdList = backupSet.getPostCommandList() ;
        for ( Iterator i = postCmdList.iterator() ; i.hasNext() ; )
        {
            CommandItem postCmd = (CommandItem)i.next() ;
            netUsePath( backupSet, postCmd.getWorkingPath() ) ;
        }
    }

    /**
     * Performs netUse on the specified path.
     *
     * @param backupSet The BackupSet.
     * @param path The target path.
     */
    protected void netUsePath( BackupSet backupSet, String path ) throws IOException
    {
        // Get the share of the path.
        String shareStr = FileOps.getShare( path ) ;

        // A path for which FileOps.getShare returns null needs no connection.
        if ( shareStr != null )
            netUseShare( backupSet, shareStr ) ;
    }

    /**
     * Connects the share of the path and makes the folder when it is missing.
     */
    protected void prepareWorkingDir( BackupSet backupSet, String path ) throws IOException
    {
        netUsePath( backupSet, path ) ;
        File dir = new File( path ) ;
        if ( !FileOps.exists( dir ) && !FileOps.mkdirs( dir, true ) && !FileOps.exists( dir ) )
            throw new IOException( "Unable to create " + path ) ;
    }

    /**
     * Performs netUse on the specified share.
     *
     * @param backupSet The BackupSet.
     * @param share The target share.
     */
    protected void netUseShare( BackupSet backupSet, String share )
    {
        // Each share is connected at most once per instance. A share skipped for having no login
        // or no handler is not recorded, so it is checked again on the next call.
        if ( netUsedPaths.contains( share ) )
            return ;

        // Without a progress handler no connection is attempted.
        if ( networkShare != null )
        {
            // Get the authentication for the share.
            String login = backupSet.getLogin() ;

            // Shares are connected only when the BackupSet has a non-empty login.
            if ( ( login != null ) && !"".equals( login ) )
            {
                String password = backupSet.getPassword() ;

				// The share is recorded before the connect attempt, so a share whose netUse throws
				// is not tried again by this instance.
				try
				{
					// Prefix the login with the domain if one is set.
					if( ( !"".equals( backupSet.getDomain() ) ) && ( backupSet.getDomain() != null ) )
					{
						login      = backupSet.getDomain() + File.separator + backupSet.getLogin() ;
					}

					// Perform netUse.
					netUsedPaths.add( share ) ;
					networkShare.netUse( login, password, share ) ;
				}
				catch ( java.io.IOException e )
				{
					// The password is masked in the message and only the login and share are
					// shown.
					String warnMsg = "[BackupSetCmd.netUseShare] NetUse Login:" + login + " Password:??? Path:" + share + " Error: " + e.getMessage() ;

					event.fireInfoEvent( warnMsg ) ;
				}
            }
        }
    }

    /**
     * Runs the pre commands.
     *
     * @param preCmdList Pre command list.
     */
    protected void runPreCommands( ArrayList preCmdList )
    {
        // Notify the event listeners that pre commands are going to be executed.
        if ( event != null )
        {
            String msg = resource.getMessage( "BS_PRECMD_START" ) ;
            LogBackupEvent backupEvent = new LogBackupEvent() ;
            backupEvent.message = msg ;
            backupEvent.detail = "" ;
            backupEvent.code = -1 ;
            event.fireLogBackupEvent( backupEvent ) ;
            event.fireLogLocalInfoEvent( msg ) ;
            event.fireLogInfoEvent( msg ) ;
            event.fireLogServerInfoEvent( msg ) ;
        }

        // Execute the pre commands.
        executeCommands( preCmdList ) ;

        // Notify the event listeners that pre commands have finished execution.
        if ( event != null )
        {
            String msg = resource.getMessage( "BS_PRECMD_STOP" ) ;
            LogBackupEvent backupEvent = new LogBackupEvent() ;
            backupEvent.message = msg ;
            backupEvent.detail = "" ;
            backupEvent.code = -1 ;
            event.fireLogBackupEvent( backupEvent ) ;
            event.fireLogLocalInfoEvent( msg ) ;
            event.fireLogInfoEvent( msg ) ;
            event.fireLogServerInfoEvent( msg ) ;
        }
    }

    /**
     * Runs the post commands.
     *
     * @param postCmdList Post command list.
     */
    protected void runPostCommands( ArrayList postCmdList )
    {
        // Notify the event listeners that post commands are going to be executed.
        String msg = resource.getMessage( "BS_POSTCMD_START" ) ;
        // The message is fetched even when there is no listener, unlike in runPreCommands.
        if ( event != null )
        {
            LogBackupEvent backupEvent = new LogBackupEvent() ;
            backupEvent.message = msg ;
            backupEvent.detail = "" ;
            backupEvent.code = -1 ;
            event.fireLogBackupEvent( backupEvent ) ;
            event.fireLogLocalInfoEvent( msg ) ;
            event.fireLogInfoEvent( msg ) ;
            event.fireLogServerInfoEvent( msg ) ;
        }

        // Execute the post commands.
        executeCommands( postCmdList ) ;

        // Notify the event listeners that post commands have finished execution.
        msg = resource.getMessage( "BS_POSTCMD_STOP" ) ;
        if ( event != null )
        {
            LogBackupEvent backupEvent = new LogBackupEvent() ;
            backupEvent.message = msg ;
            backupEvent.detail = "" ;
            backupEvent.code = -1 ;
            event.fireLogBackupEvent( backupEvent ) ;
            event.fireLogLocalInfoEvent( msg ) ;
            event.fireLogInfoEvent( msg ) ;
            event.fireLogServerInfoEvent( msg ) ;
        }
    }

    /**
     * Executes the specified commands.
     *
     * @param cmdList Command list.
     */
    private void executeCommands( ArrayList cmdList )
    {
        // Define the output format.
        final String outputFormat = "[{0}][{1}] {2}" ;

        // Execute the commands in the list.
        for ( int i = 0; ( ( cmdList != null ) && ( i < cmdList.size() ) ); i++ )
        {
            // Commands run one after another in list order. A null list runs nothing.
            CommandItem cmd = (CommandItem)cmdList.get( i ) ;
            String prefix = cmd.getName() ;
            String command = cmd.getCommand() ;
            String pathStr = cmd.getWorkingPath() ;

            // A failing command is reported as "[name][command] message" and the loop goes on to
            // the next command.
            try
            {
                // Run one command.
                runCommand( prefix, command, pathStr ) ;
            }
            catch ( Exception e )
            {
                // Output the exception of the command.
                String infoMessage = MessageFormat.format( outputFormat, prefix, command, e.getMessage() ) ;

                // Notify the event listener of the exception.
                if ( event != null )
                    event.fireLogErrorEvent( new Exception( infoMessage ) ) ;
            }
        }
    }

    /**
     * Runs the specified command.
     *
     * @param prefix Output message prefix.
     * @param command Command string.
     * @param pathStr Path in which the command is executed.
     */
    private void runCommand( String prefix, String command, String pathStr ) throws java.io.IOException, InterruptedException
    {
        // Define the output format.
        final String outputFormat = "[{0}] {1}" ;
        // The command line is logged before it runs.
        String infoMsg = MessageFormat.format( outputFormat, prefix, command ) ;

        // Notify the event listeners of command execution.
        if ( event != null )
            event.fireLogInfoEvent( infoMsg ) ;

        if ( event != null )
            event.fireLogServerInfoEvent( infoMsg ) ;

        // Instantiate an output listener.
        PrefixedLogListener logListener = new PrefixedLogListener( this, prefix ) ;
        OutputPublisher publisher = new OutputPublisher() ;

        publisher.addListener( logListener ) ;

        // The listener is removed in the finally block, so the publisher does not keep it after a
        // failure.
        try
        {
            // Execute the command.
            File dirFile = new File( pathStr ) ;
            // A working path that does not exist is passed on as null rather than as a missing
            // directory.
            if ( !dirFile.exists() )
                dirFile = null ;

            CommandRunner.execute( command, null, dirFile, publisher ) ;
        }
        finally
        {
            // Stop listening on the output.
            publisher.removeListener( logListener ) ;
        }
    }

    /**
     * Saves the BackupSet id=name list to the mapping file of the context.
     *
     * @param context The BackupContext object that contains all the BackupSet's.
     * @throws IOException if the file cannot be written.
     */
    protected void saveBackupSetList( BackupContext context )
        throws IOException
    {
        // A null list leaves the mapping file untouched.
        ArrayList list = context.getUserConfig().getBackupSetList() ;

        if ( list != null )
        {
            // Set up the file with write permission.
            File file = context.getBackupSetMappingFile() ;
            // FileWriter truncates, so the file is fully rewritten on every call.
            BufferedWriter writer = new BufferedWriter( new FileWriter( file ) ) ;

            try
            {
                // Write to the file, one line per id-name mapping: id=name.
                for ( int i = 0; i < list.size(); i++ )
                {
                    BackupSet backupSet = (BackupSet)list.get( i ) ;

                    String id = backupSet.getId() ;
                    String name = backupSet.getName() ;
                    backupSet.getLastBackupTime() ;
                    backupSet.getLastBackupInfo() ;

                    // One line per set, in the form "id=name".
                    writer.write( id ) ;
                    writer.write( "=" ) ;
                    writer.write( name ) ;
                    writer.newLine() ;
                }
            }
            finally
            {
                // Close the writer.
                writer.close() ;
            }
        }
    }

    /**
     * Build the LogoutBset.ini file with the information of the logout backupSets
     * <br>Format:
     * <br>
     * <pre>
     *    BackupSetID,ProductID,BackupSetName
     * </pre>
     */
    protected void writeLogoutBsetFile( BackupContext context )
    {
        String strHome    = context.getClientManager().getConfigFile().getParentFile().getAbsolutePath() ;
        File logoutBsetFile = new File( strHome, "LogoutBset.ini" ) ;

        try
        {
            // The file is created first, so it exists even when the feature is off.
            if ( !logoutBsetFile.exists() )
                logoutBsetFile.createNewFile() ;

            // When logout backup is disabled, the file is emptied rather than deleted.
            if ( ! context.getUserConfig().isRunLogoutBackup() )
            {
                // Running on logout is disabled, so empty the file.
                FileOps.clearFile( logoutBsetFile ) ;
                return ;
            }

            ArrayList list = context.getUserConfig().getBackupSetList() ;

            // Set up the file with write permission.
            BufferedWriter writer = new BufferedWriter( new FileWriter( logoutBsetFile ) ) ;

            try
            {
                // Write to the file, one line per BackupSet: id,productID,name.
                for ( int i = 0; i < list.size(); i++ )
                {
                    BackupSet backupSet = (BackupSet)list.get( i ) ;

                    // Only sets marked to run on logout are written. Each line has the form
                    // "id,productID,name".
                    if ( ! backupSet.isRunOnLogout() )
                        continue ;

                    String id = backupSet.getId() ;
                    String name = backupSet.getName() ;
                    String productID = backupSet.getProductId() ;

                    writer.write( id ) ;
                    writer.write( "," ) ;
                    writer.write( productID ) ;
                    writer.write( "," ) ;
                    writer.write( name ) ;
                    writer.newLine() ;
                }
            }
            finally
            {
                // Close the writer.
                writer.close() ;
            }
        }
        catch ( Exception ex )
        {
            // Any failure, including creation and writing, is reported as an error event and not
            // thrown.
            event.fireLogErrorEvent( ex.getMessage() ) ;
        }
    }

    /**
     * Only writes the OfflineBset.ini file when offline backup is enabled, otherwise empties the file.
     * @param context
     */
    protected void writeOfflineBsetFile( BackupContext context )
    {
        //file name is OfflineBset.ini
        String strHome    = context.getClientManager().getConfigFile().getParentFile().getAbsolutePath() ;
        File offlineBsetFile = new File( strHome, "OfflineBset.ini" ) ;

        try
        {
            // As with the logout file, the file always exists and is emptied when offline backup
            // is off.
            if ( ! offlineBsetFile.exists() )
                offlineBsetFile.createNewFile() ;

            if ( ! context.getUserConfig().isOfflineBackupEnabled() )
            {
                //disable the offline destination value, then should empty the file
                FileOps.clearFile( offlineBsetFile ) ;
                return ;
            }

            ArrayList list = context.getUserConfig().getBackupSetList() ;

            // Set up the file with write permission.
            BufferedWriter writer = new BufferedWriter( new FileWriter( offlineBsetFile ) ) ;

            try
            {
                // Write to the file, one line per offline BackupSet.
                for ( int i = 0; i < list.size(); i++ )
                {
                    BackupSet backupSet = (BackupSet)list.get( i ) ;

                    if ( ! backupSet.isOfflineBackup() )
                        continue ;//skip the online backupSet

                    String id = backupSet.getId() ;
                    String name = backupSet.getName() ;
                    String productID = backupSet.getProductId() ;

                    // Each line has the form id,productID,intervalMs,lastBackupMs,date,running
                    // Y/N,flag Y/N,name.
                    long backup_value = backupSet.getLastBackupTime() ;

                    // Interval in milliseconds. For example, 1 day and 6 hours gives 1 * 24 *
                    // 3,600,000 + 6 * 3,600,000 = 108,000,000.
                    long interval = backupSet.getOfflineIntervalDays() * 24 * hourInMillis + backupSet.getOfflineIntervalHours() * hourInMillis ;

                    writer.write( id ) ;
                    writer.write( "," ) ;
                    writer.write( productID ) ; //write the productid
                    writer.write( "," ) ;
                    writer.write( Long.toString( interval ) ) ;
                    writer.write( "," ) ;
                    writer.write( Long.toString( backup_value ) ) ;
                    writer.write( "," ) ;

                    //write the date
                    if ( backup_value <= 0 )
                    {
                        // A last backup time of zero or less is written as " - " instead of a
                        // formatted date.
                        writer.write( " - " ) ;
                    }
                    else
                    {
                        Date backup_Date = new Date( backup_value ) ;
                        String strDate = DateFormatter.format( backup_Date, "yyyy-MM-dd HH:mm" ) ;
                        writer.write( strDate ) ;
                    }
                    writer.write( "," ) ;

                    //check worker's status
                    boolean workingFlag = context.getClientManager().isBackupRunning( id ) ;
                    // "Y" when the client manager reports a backup running for this id.
                    writer.write( workingFlag ? "Y" : "N" ) ;
                    writer.write( "," ) ;

                    boolean cuteFTPLogin = backupSet.isCuteFtpLogin() ;
                    writer.write( cuteFTPLogin ? "Y" : "N" ) ;
                    writer.write( "," ) ;

                    writer.write( name ) ;
                    writer.newLine() ;
                }
            }
            finally
            {
                // Close the writer.
                writer.close() ;
            }
        }
        catch ( Exception ex )
        {
            event.fireLogErrorEvent( ex.getMessage() ) ;
        }
    }

    /**
     * Run System State backup via NT Backup utility.
     *
     * @param backupSet The system state BackupSet.
     * @param backupSetName The display name of the BackupSet.
     * @param tmpPath Path of the temporary file.
     * @param baseContext The initialized BackupContext that supposed to have user data set.
     */
    protected void runNtBackupSystemState( BackupSet backupSet,
                                           String backupSetName,
                                           String tmpPath,
                                           BackupContext baseContext )
    {
        // Runs only for a "System State" set or a set that includes system state. Otherwise it
        // just logs and returns.
        if ( !("System State".equals( backupSet.getType()) || backupSet.isSystemStateIncluded() ) )
        {
        	ObcLog.log( "No select SystemState", "" ) ;
            return ;
        }

        String msg = resource.getMessage( "BS_SYS_STATE_BACKUP_START", backupSetName ) ;
        LogBackupEvent backupEvent = new LogBackupEvent() ;
        backupEvent.message = msg ;
        backupEvent.detail = "" ;
        backupEvent.code = -1 ;
        event.fireLogBackupEvent( backupEvent ) ;
        event.fireLogLocalInfoEvent( msg ) ;
        event.fireLogInfoEvent( msg ) ;
        event.fireLogServerInfoEvent( msg ) ;

        // On other platforms the start message is sent but no end message is, because this return
        // happens before the try block.
        if ( !( AppConfig.isWin2000 || AppConfig.isWinXP || AppConfig.isWin2003 ) )
        {
            msg = resource.getMessage( "BS_NO_SYS_STATE_PLATFORM" ) ;
            event.fireLogLocalWarnEvent( msg ) ;
            event.fireLogWarnEvent( msg ) ;
            return ;
        }

        // Check if file already exists.
        File file = new File( tmpPath ) ;
        // Any old output is removed first, so the size check below measures only this run's file.
        if ( file.exists() )
        {
            file.delete() ;
        }

        // Create directory of the tmp file if it does not exist.
        File dirFile = file.getParentFile() ;
        if ( !dirFile.exists() )
            FileOps.mkdirs( dirFile, true ) ;

        String command[] =
        {
            "ntbackup",
            "backup",
            "systemstate",
            "/F",
            tmpPath
        } ;

        ObcMessageLogger logListener = new ObcMessageLogger( event, resource, "BS_SYS_STATE_BACKUP_OUTPUT", msg ) ;
        OutputPublisher publisher = new OutputPublisher() ;
        try
        {
            // Start listening to output information.
            publisher.addListener( logListener ) ;

            // Perform backup of system state.
            CommandRunner.execute( command, null, baseContext.getWorkingDir(), publisher ) ;

            // Check if file generated is corrupted.
            if ( file.length() < 1024 * 1024 ) // File with less than 1MB is treated as corrupted
            {
                // Output under 1,048,576 bytes only triggers a warning. The method still finishes
                // normally.
                msg = resource.getMessage( "BS_SYS_STATE_BACKUP_INTERNAL_ERROR_OUTPUT", backupSetName ) ;
                event.fireLogWarnEvent( msg ) ;
                event.fireLogLocalWarnEvent( msg ) ;
            }
        }
        catch ( IOException ioe )
        {
            msg = resource.getMessage( "BS_SYS_STATE_BACKUP_OUTPUT", ioe.getMessage() ) ;
            event.fireLogErrorEvent( msg ) ;
            event.fireLogLocalErrorEvent( msg ) ;
        }
        catch ( InterruptedException ie )
        {
            msg = resource.getMessage( "BS_SYS_STATE_BACKUP_OUTPUT", ie.getMessage() ) ;
            event.fireLogErrorEvent( msg ) ;
            event.fireLogLocalErrorEvent( msg ) ;
        }
        finally
        {
            // Stop listening to the command output.
            publisher.removeListener( logListener ) ;

            // Notify BS_SYS_STATE_BACKUP_END.
            msg = resource.getMessage( "BS_SYS_STATE_BACKUP_END" ) ;
            // The end message is sent even after an IOException or an interrupt. The start event
            // object is reused for it.
            backupEvent.message = msg ;
            backupEvent.detail = "" ;
            backupEvent.code = -1 ;
            event.fireLogBackupEvent( backupEvent ) ;
            event.fireLogLocalInfoEvent( msg ) ;
            event.fireLogInfoEvent( msg ) ;
            event.fireLogServerInfoEvent( msg ) ;
        }
    }

    /**
     * Save the current backup set information to the index file.
     *
     * @throws IOException if the file cannot be saved.
     */
    protected void saveIndexFile( BackupContext baseContext )
    	throws IOException
    {
		// Get the file path of the index file.
    	File targetFile = baseContext.getIndexFile() ;

        // Check if the directory of the index file exists.
        File indexPath = targetFile.getParentFile() ;
        // A file without a parent path needs no directory creation.
        if ( ( indexPath != null ) && !indexPath.exists() )
        {
            // Create the path where the file will go.
            FileOps.mkdirs( indexPath, true ) ;
        }

    	// Write the user index file.
    	baseContext.getUserConfig().save( targetFile ) ;
    }

    /**
     * Gets a file in the temporary directory of the BackupSet.
     *
     * @param baseContext The BackupContext.
     * @param backupSet The BackupSet.
     * @param fileName the name of the file
     * @return The file in the temporary directory.
     */
    protected File getBackupFile( BackupContext baseContext, BackupSet backupSet, String fileName )
    {
        // Get the path of the temporary directory.
        File baseDir = backupSet.getTempDir() ;

        // Create a path to store the file.
        return new File( baseDir, fileName ) ;
    }

    /**
     * Append a content to a file.
     *
     * @param path The directory which contains the file
     * @param fileName the name of the file
     * @param content Content of the Item
     */
    protected synchronized void appendToFile( File path, String fileName, String content )
    {
        // Missing directories, including parents, are created before the file.
        if ( !path.exists() )
            FileOps.mkdirs( path, true ) ;

        // Create the file if it does not exist yet.
        File file = new File( path, fileName ) ;


        // Keep trying to create the file for up to 1 minute.
        long startTime = System.currentTimeMillis() ;
        // Creation is retried every 10 seconds while no more than 60,000 ms have passed since the
        // start. That allows about seven attempts, at 0, 10, ... 60 seconds.
        while ( !file.exists() && ( ( System.currentTimeMillis() - startTime ) <= 60 * 1000 ) )
        {
            try
            {
                file.createNewFile() ;
            }
            catch ( Exception e )
            {
            	e.printStackTrace() ;
            }

            // Wait for 10 seconds and try again.
            SignalGate sg = new SignalGate() ;
            sg.awaitSignal( 10000 ) ;
        }


        try
        {
            // Append mode keeps earlier content. The write is attempted even if the retry loop
            // gave up, and any failure is only printed.
            OutputStream os = new FileOutputStream( file, true ) ;
            try
            {
                // The content is always encoded as UTF-8, whatever the platform default is.
                os.write( content.getBytes( "UTF8" ) ) ;
            }
            finally
            {
                os.close() ;
            }

            // The timestamp is set only after the stream is closed, so the close cannot overwrite
            // it.
            file.setLastModified( System.currentTimeMillis() ) ;
        }
        catch ( Exception e )
        {
        	e.printStackTrace() ;
        }
    }

    /**
     * Enable the restore privilege.
     */
    protected void enableRestorePrivilege2()
    {
        // The restore privilege is enabled only when the platform supports privileges and the
        // context allows restore privilege.
        if ( ProgressHandler.privilegeSupported && context.isRestorePrivilegeEnabled() )
        {
            new ProgressHandler().enableRestorePrivilege() ;
        }
    }

    protected static boolean deleteTempFile( com.ixdaria.backup.IpcControlThread ipcThread, RunningBackupInfo backupThread )
    {
    	// Returns false both when there is no temporary file and when deletion could not be
    	// confirmed.
    	if ( ( ipcThread != null ) && ipcThread.isRunning() )
    	{
			// Report the temporary file.
    		try
    		{
    			// A reporting failure is ignored so that the file is still deleted.
    			backupThread.reportTempFile( ipcThread.readRunningStatus() ) ;
    		}
    		catch ( Throwable t )
    		{
    		}

			// Delete the temporary file.
    		File tmpFile = ipcThread.getRunningFile() ;
			FileOps.delete( tmpFile ) ;

			// Wait for 10 seconds.
			SignalGate sg = new SignalGate() ;
			// Always waits 10 seconds after the delete before checking whether the file is gone.
			sg.awaitSignal( 10000 ) ;

			// Notify condition if the delete was not successful.
			if ( !FileOps.isDeleted( tmpFile ) )
				return false ;

			return true ;
    	}

    	return false ;
    }

    /**
     * Run systemState backup via wbadmin to the destDrive
     * @param backupSet systemState BackupSet
     * @param defaultBSetName BackupSet default name
     * @param destDrive which drive will be used to store system state data
     * @param baseContext already initialized baseContext object
     * @param userData
     * @param tmpPath  *dataSource.tmp file path
     * @param resource
     * @param event
     * @return 0 on success, otherwise an error code
     */
    public static int runWbadminSystemState( BackupSet backupSet,
                                             String defaultBSetName,
                                             String destDrive,
                                             BackupContext baseContext,
                                             String userData,
                                             String tmpPath,
                                             ObcRes resource,
                                             BackupSetEvent event )
    {
        // Check that BackupSet is system state.
        if ( !BackupSetMatcher.isSystemBackupType( backupSet.getType() ) )
        {
        	ObcLog.log( "No select MS Server 2008 Backup / MS 2008 sysstate", "" ) ;
            return -1 ;
        }

        // Notify the event listener that backup of the system state is starting.
        String msg = resource.getMessage( "BS_SYS_STATE_BACKUP_START", defaultBSetName ) ;
        LogBackupEvent backupEvent = new LogBackupEvent() ;
        backupEvent.message = msg ;
        backupEvent.detail = "" ;
        backupEvent.code = -1 ;
        event.fireLogBackupEvent( backupEvent ) ;
        event.fireLogLocalInfoEvent( msg ) ;
        event.fireLogInfoEvent( msg ) ;
        event.fireLogServerInfoEvent( msg ) ;

        // Destination drive type 5 is not supported.
        String destDriveName = DriveUtil.getUncPath( destDrive ) ;
        int sysTemp = DriveUtil.getDriveType( destDriveName ) ;
        // A destination of drive type 5 is rejected before any command runs, and the spool failure
        // is reported.
        if( sysTemp == 5 )
        {
            msg = resource.getMessage( "BS_SYSSTATE_DESTDRIVE_TYPE_NOT_SUPPORTED", destDrive ) ;
            event.fireLogLocalWarnEvent( msg ) ;
            event.fireLogWarnEvent( msg ) ;

            //report spool failed
            SystemStateBackupJob.reportSpoolFailure( backupSet, resource, event, tmpPath ) ;
            return -1 ;
        }
        String command[] =
        {
            "wbadmin",
            "start",
            "systemstatebackup",
            "-backuptarget:" + destDrive,
            "-quiet"
        } ;

        int result = 0 ;

        //do the net use before the operation
        if( !BackupSetMatcher.connectShares( backupSet, event ) )
        {
            // The tool is not started if any share of the BackupSet fails to connect.
            return -1 ;
        }
        else
        {
            //disable the backup privilege for backup this backup set
            ProgressHandler progressHandle = new ProgressHandler() ;
            boolean isBackupSwitchOn = progressHandle.isBackupPrivilegeEnabled() ;
            boolean resetBackupPrivilege = false ;

            // The backup privilege is switched off while the tool runs. resetBackupPrivilege is
            // true only if it was on and turning it off succeeded, so the finally block restores
            // only what this method changed.
            if ( isBackupSwitchOn )
                resetBackupPrivilege = progressHandle.setBackupPrivilege( false ) ;

            ObcMessageLogger logListener = new ObcMessageLogger( event, resource, "BS_SYSSTATE_BACKUP_OUTPUT", msg ) ;
            OutputPublisher publisher = new OutputPublisher() ;

            try
            {
                // Start listening to output information.
                publisher.addListener( logListener ) ;

                // Perform backup of system state.
                result = CommandRunner.execute( command, null, baseContext.getWorkingDir(), publisher ).getExitCode() ;

            }
            catch ( IOException ioe )
            {
                msg = resource.getMessage( "BS_SYSSTATE_BACKUP_OUTPUT", ioe.getMessage() ) ;
                event.fireLogErrorEvent( msg ) ;
                event.fireLogLocalErrorEvent( msg ) ;
                result = -1 ;
            }
            catch ( InterruptedException ie )
            {
                // Returns -3 without logging. The finally block still restores the privilege and
                // detaches the listener.
                return -3 ;
            }
            finally
            {
                if ( resetBackupPrivilege )
                    progressHandle.setBackupPrivilege( true ) ;

                // Stop listening to the command output.
                publisher.removeListener( logListener ) ;
            }
        }

        // Possible results: -1 for a wrong type, an unsupported drive type, a failed share
        // connection or an IOException; -3 for an interrupt; otherwise the tool's own exit code.
        return result ;
    }

    /**
     * Run MS windows system backup, passing the sources of the BackupSet to the -include parameter.
     *
     * @param backupSet systemState BackupSet
     * @param callerName BackupSet default name
     * @param destDrive which drive will be used to store system state data
     * @param baseContext already initialized baseContext object
     * @param userData
     * @param tmpPath  *dataSource.tmp file path
     * @param resource
     * @param event
     * @return 0 on success, otherwise an error code
     */
    public static int runMsWinSystemBackup( BackupSet backupSet,
                                            String callerName,
                                            String destDrive,
                                            BackupContext baseContext,
                                            String userData,
                                            String tmpPath,
                                            ObcRes resource,
                                            BackupSetEvent event )
    {
        // Check that BackupSet is system state.
        if ( !BackupSetMatcher.isSystemBackupType( backupSet.getType() ) )
        {
        	ObcLog.log( "No select MS Server System Backup", "" ) ;
            return -1 ;
        }

        // Notify the event listener that backup of the system state is starting.
        String msg = resource.getMessage( "BS_MSWIN_SYSTEM_BACKUP_START", callerName ) ;
        LogBackupEvent backupEvent = new LogBackupEvent() ;
        backupEvent.message = msg ;
        backupEvent.detail = "" ;
        backupEvent.code = -1 ;
        event.fireLogBackupEvent( backupEvent ) ;
        event.fireLogLocalInfoEvent( msg ) ;
        event.fireLogInfoEvent( msg ) ;
        event.fireLogServerInfoEvent( msg ) ;

        // Destination drive type 5 is not supported.
        String destDriveName = DriveUtil.getUncPath( destDrive ) ;
        int sysTemp = DriveUtil.getDriveType( destDriveName ) ;
        if ( sysTemp == 5 )
        {
            msg = resource.getMessage( "BS_MSWIN_SYSTEM_DESTDRIVE_TYPE_NOT_SUPPORTED", destDrive ) ;
            event.fireLogLocalWarnEvent( msg ) ;
            event.fireLogWarnEvent( msg ) ;

            SystemStateBackupJob.reportSpoolFailure( backupSet, resource, event, tmpPath ) ;
            return -1 ;
        }

        //collect all the source data from set, pass them to "-include:" parameter of the command
        ArrayList list = new ArrayList( backupSet.getSourceList() ) ;

        // The source list is copied so that this loop works on its own list.
        StringBuffer tmpStringBuffer = new StringBuffer() ;
        boolean bIncludeCritical = false ;

        // Builds one comma-separated include list. For example, sources "C:\" and "D:\Data\"
        // become "C:,D:\Data". The marker entry is not included, and an empty source list gives an
        // empty string.
        for( int i = 0 ; i < list.size() ; i ++ )
        {
            String temp = (String)list.get( i ) ;

            //the "[-allCritical]" entry turns on critical volume backup
            if ( "[-allCritical]".equals( temp ) )
            {
                // The marker only sets the critical flag and is never passed on as a path.
                bIncludeCritical = true ;
                continue ;
            }

            // The comma goes before every item except the first, so the list never starts or ends
            // with a comma.
            if ( tmpStringBuffer.length() > 0 )
                //append "," to the string buffer before the item
                tmpStringBuffer.append( "," ) ;

            //append the source path to the string buffer
            if ( temp.startsWith( "\\\\" ) ) //share path needs a "\" in the tail
            {
                // A UNC path must end with the separator, while a local path must not. A path is
                // treated as UNC when it starts with two backslashes.
                if ( !temp.endsWith( File.separator ) )
                    //append the "\" to the path tail for the command line
                    temp = new StringBuffer().append( temp ).append( File.separator ).toString() ;
            }
            else if ( temp.endsWith( File.separator ) ) //local path can't have "\" in the tail
            {
                //remove the "\" in tail
                temp = temp.substring( 0, temp.length() - 1 ) ;
            }
            tmpStringBuffer.append( temp ) ;
        }

        String fullIncludeStr = tmpStringBuffer.toString() ;

        int result = 0 ;

		//do the net use before the operation
        if( ! BackupSetMatcher.connectShares( backupSet, event ) )
        {
            return -1 ;
        }
        else
        {
            MsWinBackupCommand mswBackuptemp = new MsWinBackupCommand( userData, //userData
                                               fullIncludeStr, //include source string
                                               destDrive,   //dest drive
                                               event ) ;

            //check if set to backup critical
            mswBackuptemp.buildArguments( bIncludeCritical ) ;


            //disable the backup privilege for backup this backup set
            ProgressHandler progressHandle = new ProgressHandler() ;
            boolean isBackupSwitchOn = progressHandle.isBackupPrivilegeEnabled() ;
            boolean resetBackupPrivilege = false ;

            if ( isBackupSwitchOn )
              resetBackupPrivilege = progressHandle.setBackupPrivilege( false ) ;

            ObcMessageLogger logListener = new ObcMessageLogger( event, resource, "BS_MSWIN_SYSTEM_BACKUP_OUTPUT", msg ) ;
            OutputPublisher publisher = new OutputPublisher() ;

            try
            {
                // Start listening to output information.
                publisher.addListener( logListener ) ;

                // Perform backup of system state.
                result = CommandRunner.execute( mswBackuptemp.args, null, baseContext.getWorkingDir(), publisher ).getExitCode() ;

            }
            catch ( IOException ioe )
            {
                msg = resource.getMessage( "BS_MSWIN_SYSTEM_BACKUP_OUTPUT", ioe.getMessage() ) ;
                event.fireLogErrorEvent( msg ) ;
                event.fireLogLocalErrorEvent( msg ) ;
                result = -1 ;
            }
            catch ( InterruptedException ie )
            {
                return -3 ;
            }
            finally
            {
                //restore the privilege if it was disabled before
                if ( resetBackupPrivilege )
                    progressHandle.setBackupPrivilege( true ) ;

                // Stop listening to the command output.
                publisher.removeListener( logListener ) ;
            }
        }

        return result ;
    }

    /**
     * Stop wbadmin job if existed
     */
    public static void stopWbadminJob( BackupContext baseContext,
                                       ObcRes resource,
                                       BackupSetEvent event )
    {
        // Stops whatever backup job is running, without prompting.
        String command[] =
        {
            "wbadmin",
            "STOP",
            "JOB",
            "-QUIET"
        } ;

        //disable the backup privilege while stopping the job
        ProgressHandler progressHandle = new ProgressHandler() ;
        boolean isBackupSwitchOn = progressHandle.isBackupPrivilegeEnabled() ;
        boolean resetBackupPrivilege = false ;

        // Uses the same privilege switch-off and conditional restore as the backup runs.
        if ( isBackupSwitchOn )
            resetBackupPrivilege = progressHandle.setBackupPrivilege( false ) ;

        try
        {
            // Stop the running wbadmin job.
            CommandRunner.execute( command, null, baseContext.getWorkingDir() ) ;
        }
        catch ( Exception ioe )
        {
            ioe.printStackTrace() ;
            // The finally block still runs after this return, so the privilege is restored.
            return ;
        }
        finally
        {
            if ( resetBackupPrivilege )
                progressHandle.setBackupPrivilege( true ) ;
        }
    }
    /**
     * Run ShadowProtect backup via ShadowProtect utility.
     *
     * @param backupSet The ShadowProtect BackupSet.
     * @param backupSetName The display name of the BackupSet.
     * @param path The temporary directory in which the data files are created.
     * @param dataFile The data file name extension.
     * @param baseContext The initialized BackupContext that supposed to have user data set.
     * @param backupType Type of backup - can be database, differential, or log.
     * @param tmpPath The path reported when the backup fails.
     * @return 0 on success, otherwise an error code
     */
    public static int runShadowProtectBackup( BackupSet backupSet,
                                              String backupSetName,
                                              String path,
                                              String dataFile,
                                              BackupContext baseContext,
                                              String backupType,
                                              String tmpPath,
                                              ObcRes aResource,
                                              BackupSetEvent event )
    {
        // Check that BackupSet is ShadowProtect.
        if ( !"ShadowProtect Bare Metal".equals( backupSet.getType() ) )
        {
        	ObcLog.log( "No select ShadowProtect", "" ) ;
            return -1 ;
        }

        // Compose the message of find the type of backup.
        String shadowProtectBackupType = "unknown" ;
        // Any other backupType leaves the literal "unknown" in the start message.
        if ( "DATABASE".equals( backupType ) )
            shadowProtectBackupType = aResource.getMessage( "BS_SHADOW_PROTECT_TYPE_FULL" ) ;
        else if ( "DIFFERENTIAL".equals( backupType ) )
            shadowProtectBackupType = aResource.getMessage( "BS_SHADOW_PROTECT_TYPE_DIFF" ) ;
        else if ( "LOG".equals( backupType ) )
            shadowProtectBackupType = aResource.getMessage( "BS_SHADOW_PROTECT_TYPE_INCR" ) ;

        // Set when the temporary directory lies on one of the source drives.
        int shadowStatus = -1 ;
        // Set together with shadowStatus 3 when the temporary directory lies on a source drive,
        // and passed to every drive's backup command.
        String shadowFile = null ;

        // Notify the event listener that ShadowProtect backup is starting.

        String msg = aResource.getMessage( "BS_SHADOW_PROTECT_BACKUP_START_WITH_TYPE", shadowProtectBackupType ) ;
        LogBackupEvent backupEvent = new LogBackupEvent() ;
        backupEvent.message = msg ;
        backupEvent.detail = "" ;
        backupEvent.code = -1 ;
        event.fireLogBackupEvent( backupEvent ) ;
        event.fireLogLocalInfoEvent( msg ) ;
        event.fireLogInfoEvent( msg ) ;
        event.fireLogServerInfoEvent( msg ) ;

        //convert the temporary path to an absolute path
        String canPath = new File( path ).getAbsolutePath().trim() ;

        //check whether the tmp dir is on one of the source drives
        for ( int i = 0 ; i < backupSet.getSourceList().size() ; i ++ )
        {
            String eachDrv = (String)backupSet.getSourceList().get( i ) ;

            // The trailing separator is removed so that the prefix test compares the drive without
            // it.
            if ( eachDrv.endsWith( File.separator ) )
                eachDrv = eachDrv.substring( 0, eachDrv.length() - 1 ) ;

            //no need to check source drive in case of database full backup
            if ( "DATABASE".equals( backupType ) )
            {
                // For a DATABASE backup, every iteration skips the check, so shadowStatus stays -1
                // and no earlier data files are removed.
                continue ; //don't check the source drive anymore
            }

            //check tmp dir, should not hit the drive
            if ( canPath.toUpperCase().startsWith( eachDrv.toUpperCase() ) )
            {
                // The match is a case-insensitive prefix test against the source with its trailing
                // separator removed. For example, tmp "c:\tmp" and source "C:\" (stripped to "C:")
                // match.
                String warnMsg = aResource.getMessage( "BS_SHADOW_PROTECT_TMP_HIT_SRCDRIVE", eachDrv, canPath ) ;
                event.fireLogWarnEvent( warnMsg ) ;
                event.fireLogLocalWarnEvent( warnMsg ) ;
                shadowStatus = 3 ;
                shadowFile = new StringBuffer().append( "tmp dir hit one of srcDrive(s), the srcDrive:" ).append( eachDrv ).append( ", tmpDir:" ).append( canPath ).toString() ;
                break ;
            }

        }

        // Earlier data files in the temporary directory are deleted only when the temporary
        // directory lies on a source drive.
        if ( shadowStatus != -1 )
        {
            //clean the data files left from before the backup
            File delTMPDir = new File( path ) ;
            if ( delTMPDir.exists() )
            {
                File[] prvDataFile = delTMPDir.listFiles() ;

                for ( int i = 0 ; i < prvDataFile.length ; i ++ )
                {
                    if ( ShadowProtectBackupSet.isSpfFile( prvDataFile[ i ] ) )
                    //as the tmp hit the source drive, need to remove the data file before backup
                        FileOps.delete( prvDataFile[ i ] ) ;
                }
            }
        }

        //create a ShadowCopy instance if supported, and pass it to the backup command
        ShadowCopy shadowCopyTemp = null ;
        // ShadowCopy is used only when the platform supports it.
        if ( AppConfig.isShadowCopySupported )
        {
            shadowCopyTemp = new ShadowCopy( event ) ;
            //if the volume shadow names can't be obtained, drop the ShadowCopy instance
            //this will let the backup use the source path instead of volume shadow path
            try
            {
                ArrayList srcDrvTmp = new ArrayList() ;
                for ( int i = 0 ; i < backupSet.getSourceList().size() ; i++ )
                {
                    String eachDrv = (String)backupSet.getSourceList().get( i ) ;

                    if ( eachDrv.endsWith( File.separator ) )
                        eachDrv = eachDrv.substring( 0, eachDrv.length() - 1 ) ;
                    srcDrvTmp.add( eachDrv ) ;
                }

                // Every source path is passed without its trailing separator, the same form used
                // for the output file names.
                shadowCopyTemp.getVolumeShadowName( srcDrvTmp, false, false ) ;
            }
            catch ( ShadowExpt ex )
            {
                shadowCopyTemp = null ;
            }
        }


        // Back up each source drive.
        int returnValue = 0 ;
        for ( int i = 0 ; i < backupSet.getSourceList().size() ; i ++ )
        {
            // Get the source drive.
            String drive = (String)backupSet.getSourceList().get( i ) ;
            if ( drive.endsWith( java.io.File.separator ) )
                drive = drive.substring( 0, drive.length() - 1 ) ;

            // The file name is the drive with its trailing separator and colon removed, followed
            // by dataFile. For example, "C:\" gives "C" plus dataFile inside path.
            String pathStr = drive.endsWith( ":" ) ? drive.substring( 0, drive.length() - 1 ) : drive ;
            File outF = new File( path, new StringBuffer().append( pathStr ).append( dataFile ).toString() ) ;

            //if the output file already exists, remove it
            if ( outF.exists() )
                outF.delete() ;

            // The directory is created if needed, so the backup tool can write the output file.
            File outputDir = outF.getParentFile() ;
            if ( !outputDir.exists() )
                FileOps.mkdirs( outputDir, true ) ;

            ShadowProtectBackupSet sbackup = new ShadowProtectBackupSet( backupSet,
            															 backupType,
                                                                         drive,
                                                                         outputDir,
                                                                         outF,
                                                                         event,
                                                                         shadowCopyTemp,
                                                                         shadowStatus ) ;
            sbackup.getSnapshotStatus() ;
            sbackup.getSnapshotFile() ;

            ObcMessageLogger logListener = new ObcMessageLogger( event, aResource, "BS_SHADOW_PROTECT_BACKUP_OUTPUT", msg ) ;
            OutputPublisher publisher = new OutputPublisher() ;

            // Perform backup of shadow protect.
            try
            {
                // Start listening to output information.
                publisher.addListener( logListener ) ;
                // Exit codes are OR-ed together, so the result is 0 only if every drive returned
                // 0. For example, codes 1 and 2 give 3, and once a -1 is OR-ed in, the result
                // stays -1 whatever follows.
                returnValue |= CommandRunner.execute( sbackup.command, null, baseContext.getWorkingDir(), publisher ).getExitCode() ;
            }
            catch ( IOException ioe )
            {
                String errorMsg = aResource.getMessage( "BS_SHADOW_PROTECT_BACKUP_OUTPUT", ioe.getMessage() ) ;
                event.fireLogErrorEvent( errorMsg ) ;
                event.fireLogLocalErrorEvent( errorMsg ) ;
                returnValue |= -1 ;
            }
            catch ( InterruptedException ie )
            {
                String errorMsg = aResource.getMessage( "BS_SHADOW_PROTECT_BACKUP_OUTPUT", ie.getMessage() ) ;
                event.fireLogErrorEvent( errorMsg ) ;
                event.fireLogLocalErrorEvent( errorMsg ) ;
                returnValue |= -1 ;
            }
            finally
            {
                // Stop listening to the command output.
                publisher.removeListener( logListener ) ;
            }
        }

        //mark the ShadowCopy backup as finished
        if ( shadowCopyTemp != null )
        {
            try
            {
                // Called once after all drives, and only when a ShadowCopy instance survived; any
                // exception here is ignored.
                shadowCopyTemp.SetBackupfinish( true ) ;
            }
            catch ( Exception e1 )
            {
            }
        }

        // Notify the event listener that ShadowProtect backup has ended.
        if ( returnValue == 0 )
        {
            // The end message is sent only on full success. Any nonzero result is reported through
            // reportGenerateFailed instead.
            msg = aResource.getMessage( "BS_SHADOW_PROTECT_BACKUP_END" ) ;
            backupEvent.message = msg ;
            backupEvent.detail = "" ;
            backupEvent.code = -1 ;
            event.fireLogBackupEvent( backupEvent ) ;
            event.fireLogLocalInfoEvent( msg ) ;
            event.fireLogInfoEvent( msg ) ;
            event.fireLogServerInfoEvent( msg ) ;
        }
        else
        {
            //the backup failed, report it
            SpoolShadowProtectLogic.reportGenerateFailed( backupSet, aResource, event, tmpPath ) ;
        }

        return returnValue ;
    }
}
