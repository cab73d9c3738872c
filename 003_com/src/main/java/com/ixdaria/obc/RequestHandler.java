/*
 * Serves one replication client over a socket. A handshake first checks credentials and records
 * the sender's version label. A loop then reads typed options and dispatches to handlers that
 * write received files (optionally raw-deflate compressed and CRC32-checked), create or delete
 * paths, list directories as XML, read, replace or move file headers, and track a log sequence
 * whose files go to a redo thread. Client paths are mapped to local paths through the job's
 * filters or its files directory and must resolve inside that base. Transfer state lives in
 * fields, so an interrupted file or listing can be resumed after reconnect installs a new socket.
 */
package com.ixdaria.obc;

import com.ixdaria.ani.fsutil.FolderIterator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Runs on its own thread through run. The public getters expose fields that change while run is
 * blocked reading the socket: socket, stopped, receiving, resume state, remote address and last
 * activity.
 */
public class RequestHandler
    extends RpsHandler
    implements Runnable
{
    /**
     * Passed to the ProgressInputStream that wraps socket input. reconnect wraps the replacement
     * stream with this same tracker, so one tracker is used across connections.
     */
    private ProgressTracker inputCipher    = ProgressTracker.create();
    private ProgressTracker outputCipher   = ProgressTracker.create();

    private Thread thread;
    private Socket socket;
    private AbstractJobSetting server;

    private ThreadGroup threadGroup;
    private LogEventDispatcher logger;

    /**
     * Scratch option reused by getNextLogSequence, setNextLogSequence, listFiles, newDir and
     * deleteFile. Each clears it before every read, and nothing in it is kept from one command to
     * the next.
     */
    private RpsOption option               = new RpsOption();
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Receives each accepted log file in newFile. When a non-log file arrives while it has a log
     * directory, it is cleared and waited on. Its error text is forwarded to the client after a
     * log is accepted.
     */
    private LogFileRedoThread redoManager;

    // receive buffers and checksum / compression state
    private CRC32 checksum                      = new CRC32();
    /**
     * Set from the first data byte of a type-4 option in newFile, where 1 means compressed. It is
     * not reset on a resume, so later blocks keep the same decoding.
     */
    private boolean compressed                  = false;
    /**
     * Backing array handed to the RpsOption that newFile reads its options and data blocks into.
     */
    private byte[] readBuffer                   = new byte[ 32768 ];
    /**
     * Target of each inflate call. A compressed block is decoded in chunks of at most this 32 KB
     * size, and each chunk is written and flushed before the next.
     */
    private byte[] inflateBuffer                = new byte[ 32768 ];

    private File currentFile;
    /**
     * Normally holds the resolved local path of the file being received. Before a reconnect,
     * listFiles stores the unresolved client path here instead. On resume, handleRequests passes
     * it back to newFile or listFiles, and each treats it the way it was stored: newFile skips
     * resolving when resumeType is 1.
     */
    private String currentPath                  = new String();
    /**
     * Null until the first data block of a transfer opens the file. newFile uses null both to open
     * the file lazily and, at the end, to decide that an empty file must be created.
     */
    private OutputStream fileOutput             = null;
    private long lastModifiedTime               = 0;
    private long fileSize                       = 0;
    /**
     * Stays -1 until a type-19 option supplies the expected CRC. CRC32.getValue is never negative,
     * so a file whose checksum option never arrives fails the comparison in newFile.
     */
    private long expectedChecksum               = -1;
    /**
     * -1 marks an ordinary file. Any other value, set by a type-21 option, makes newFile treat the
     * file as a log and check it against the job's current sequence code.
     */
    private short logSequence                   = -1;
    /**
     * Uses nowrap mode, so it decodes raw deflate data with no zlib header or trailer. newFile
     * creates a new one for each fresh transfer and ends it when a transfer finishes without a
     * pending resume.
     */
    private Inflater inflater                   = new Inflater( true );

    /**
     * resumeType is 0 with nothing to resume, 1 when newFile was interrupted by a reconnect
     * request and 2 when listFiles was. savedDepth is the listing depth stored alongside a type 2
     * resume.
     */
    private int savedDepth, resumeType          = 0;
    private String remoteIp                     = "";
    private int remotePort                      = -1;
    /**
     * Millisecond time of the last option read by handleRequests' main loop or its filter
     * sub-loop. Options read inside the other handlers do not update it. Returned by
     * getLastActivity.
     */
    private long lastActivity;

    private boolean stopped                     = false;
    /**
     * True only while newFile is blocked on reading its next option; exposed through isReceiving.
     */
    private boolean receiving                   = false;
    /**
     * Checked after a file has passed its size and CRC checks. Any text here is cleared and
     * rethrown as IOException before the ok reply is written, so the client gets no
     * acknowledgement for that file.
     */
    private String pendingError                 = "";

    /**
     * The filter that last matched in resolvePath. It is tried first on the next call, so
     * consecutive paths under the same filter skip the scan of server.getFilters.
     */
    private PathPair cachedFolder;
    /**
     * Counts listed entries across writeFileEntries calls, recursive ones included, so the read
     * time is touched once per 1024 entries.
     */
    private int listCounter                     = 0;
    /**
     * Set by run after handleReconnect succeeds. handleRequests then writes a ready option before
     * reading commands, and listFiles also treats the flag as a resume.
     */
    private boolean resumeNeeded                = false;

    // timeout related vars
    private Thread timeoutThread;
    /**
     * Started on its own thread by run, with this handler passed in. handleReconnect calls its
     * awaitStop before reading the client's closing command.
     */
    private TimeoutDetector timeoutTask;

    /**
     * Stores the collaborators and stamps lastActivity, then configures the socket. The read
     * timeout is the job's ttl cast to int, so a blocked read fails with SocketTimeoutException
     * after that many milliseconds; 0 would mean no limit. TCP no-delay is set so that small
     * option replies are sent without Nagle batching.
     */
    public RequestHandler( AbstractJobSetting server, Socket socket, ThreadGroup threadGroup, LogEventDispatcher logger,
                           LogFileRedoThread redoManager, String remoteIp, int remotePort ) throws IOException
    {
        this.server = server;
        this.socket = socket;
        this.threadGroup = threadGroup;
        this.logger = logger;
        this.redoManager = redoManager;
        this.remoteIp = remoteIp;
        this.remotePort = remotePort;
        this.lastActivity = System.currentTimeMillis();

        if( RpsConfig.DEBUG )
            logger.fireInfo( Thread.currentThread().getName() + "Remote IP = " + remoteIp + ", port = " + remotePort + ", timeout of socket = " + server.getTtl() );

        socket.setSoTimeout( (int)server.getTtl() );
        socket.setTcpNoDelay( true );
        this.outputStream = socket.getOutputStream();
        // Replies sit in this 32 KB buffer until flushed. listFiles flushes explicitly after
        // streaming XML, and close flushes when it closes the stream.
        this.outputStream = new BufferedOutputStream( this.outputStream, 32768 );

        this.inputStream = socket.getInputStream();
        // Input is buffered, then wrapped with the progress stream. reconnect builds this same
        // chain for a replacement socket.
        this.inputStream = new BufferedInputStream( this.inputStream, 32768 );

        // wrap the input stream with the input throttle
        this.inputStream = new ProgressInputStream( this.inputStream, inputCipher );
    }

    /**
     * Thread body. It records the running thread so close can interrupt it, starts the timeout
     * thread, then runs the handshake and the command loop. A DefaultMessageException from newFile
     * or listFiles is a reconnect request: handleReconnect answers it, and resumeNeeded is set so
     * the next command loop resumes. Any other exception is logged as an error. close runs from
     * the finally block, and the received statistics are logged after it.
     */
    public final void run()
    {
        // thread info
        thread = Thread.currentThread();
        // The timeout thread's name combines the user name with a timestamp taken at the start of
        // this run.
        String timeoutName = "[" + server.getUserName() + "]" + "[RecvHdlr.Timeout]" + DateUtil.getTimestamp();
        // Reset here because close sets it to true, and handleRequests loops only while it is
        // false.
        stopped = false;

        // thread start message
        if( RpsConfig.DEBUG )
        {
            String msg = thread.getName() + "[RequestHandler.run] start running...";
            logger.fireInfo( msg );
        }

        // create timeout thread
        timeoutTask = new TimeoutDetector( this );
        // The thread is created in the caller-supplied group, not in the current thread's group.
        timeoutThread = new Thread( threadGroup, timeoutTask, timeoutName );
        timeoutThread.start();

        // perform the handshake and transfer
        try
        {
            try
            {
                doHandshake();
                handleRequests();
            }
            catch( DefaultMessageException e )
            {
                // resumeNeeded is set only after handleReconnect returns. If handleReconnect
                // throws ConfigException, the outer catch logs it and the flag stays false.
                handleReconnect();
                resumeNeeded = true;
            }
        }
        catch( Exception e )
        {
            String msg = thread.getName() + "[RequestHandler.run] " + e.getMessage();
            if( RpsConfig.DEBUG )
                e.printStackTrace();
            logger.fireError( msg );
        }
        finally
        {
            // close all the streams and at the end
            close();
        }

        // print the stats
        String stat = getReceivedStats();
        logger.fireInfo( stat );
    }

    /**
     * Interrupts the handler thread, then closes input, output and socket in that order. Each
     * close sits in its own try, so a failure is logged and the next step still runs. Closing the
     * buffered output flushes pending replies first. stopped is set last, so isStopped turns true
     * only after all three closes have been attempted.
     */
    public final void close()
    {
        if( RpsConfig.DEBUG )
        {
            String msg = thread.getName() + "[RequestHandler.stop] Stopping connection...";
            logger.fireInfo( msg );
        }

        // When close is called from another thread, this interrupts the run thread; when called
        // from run's own finally, it sets that thread's interrupt flag.
        if( thread != null )
            thread.interrupt();

        // close input stream
        try
        {
            if( RpsConfig.DEBUG )
                logger.fireInfo( thread.getName() + "[RequestHandler.stop] Closing inputstream ..." );

            if( inputStream != null )
                inputStream.close();
        }
        catch( Throwable e )
        {
            String msg = "[RequestHandler.stop] Unable to close inputStream. Error='" + e.getMessage() + "'";
            Exception ex = new Exception( msg );
            logger.fireError( ex );
        }

        // close output stream
        try
        {
            if( RpsConfig.DEBUG )
                logger.fireInfo( thread.getName() + "[RequestHandler.stop] Closing outputstream ..." );

            if( outputStream != null )
                outputStream.close();
        }
        catch( Throwable e )
        {
            String msg = "[RequestHandler.stop] Unable to close outputStream. Error='" + e.getMessage() + "'";
            Exception ex = new Exception( msg );
            logger.fireError( ex );
        }

        // close socket
        try
        {
            if( RpsConfig.DEBUG )
                logger.fireInfo( thread.getName() + "[RequestHandler.stop] Closing socket ..." );

            if( socket != null )
                socket.close();
        }
        catch( Throwable e )
        {
            String msg = "[RequestHandler.stop] Unable to close socket. Error='" + e.getMessage() + "'";
            Exception ex = new Exception( msg );
            logger.fireError( ex );
        }

        if( RpsConfig.DEBUG )
        {
            String msg = thread.getName() + "[RequestHandler.stop] Connection stopped.";
            logger.fireInfo( msg );
        }

        stopped = true;

        if( RpsConfig.DEBUG )
        {
            String msg = thread.getName() + "[RequestHandler.stop] MTH is Ended.";
            logger.fireInfo( msg );
        }
    }

    public final Socket getSocket()
    {
        return this.socket;
    }

    public final boolean isStopped()
    {
        return stopped;
    }

    /**
     * True only during the blocking read inside newFile's receive loop.
     */
    public final boolean isReceiving()
    {
        return receiving;
    }

    // handshake - authentication
    private final void doHandshake() throws ConfigException
    {
        // Reads options until one of type 3 arrives, collecting a username (16), a password (17)
        // and a version label (13); other types are skipped. On type 3 it refuses a range of
        // versions, requires both credentials and calls server.authenticate. A refused version or
        // a wrong password writes a type-3 option carrying the message and throws ConfigException.
        // Success sends this side's full version when a label was received, then an empty option.
        String username = null, password = null;
        RpsOption opt = new RpsOption();

        while( true )
        {
            opt.clear();
            readOption( inputStream, opt );

            if( RpsConfig.DEBUG )
                logger.fireInfo( "[doHandShake]\topt.byCode=0x" + Integer.toHexString( (int)opt.type ) );

            if( opt.type == 3 )
            {
                // tell the user which version of OBS to use.
                if( "5.5.3.0".compareTo( label ) <= 0 && "5.5.5.5".compareTo( label ) > 0 )
                {
                    String msg = "OBS Please upgrade OBS to version v5.5.5.5 or above for username '" + username + "'";
                    writeOptionToStream( outputStream, new RpsOption( (byte) 3, msg ) );
                    throw new ConfigException( msg );
                }

                // Reaching type 3 without both credentials throws, and nothing is written back to
                // the client first.
                if( username == null )
                    throw new ConfigException( "Missing OPEN_OPT_USERNAME option. Username is missing" );
                if( password == null )
                    throw new ConfigException( "Missing OPEN_OPT_PASSWORD option. Password is missing." );

                // kick off the authentication process
                if( server.authenticate( username, password ) == false )
                {
                    String msg = "Password is incorrect for username '" + username + "'";
                    writeOptionToStream( outputStream, new RpsOption( (byte) 3, msg ) );
                    throw new ConfigException( msg );
                }
                else
                {
                    // user is authenticated

                    if( label != null )
                    {
                        // Only a client that sent its own label receives the version option; one
                        // that sent none gets only the empty option.
                        writeOptionToStream( outputStream, new RpsOption( (byte) 13, Version.fullVersion ) );
                    }

                    // send empty response
                    writeOptionToStream( outputStream, EMPTY_OPTION );

                    return;
                }
            }
            else if( opt.type == 16 )
            {
                // A later option of the same type overwrites an earlier one, so only the last
                // username before type 3 counts.
                username = opt.asString();
            }
            else if( opt.type == 17 )
            {
                password = opt.asString();
            }
            else if( opt.type == 13 )
            {
                // Stored in the inherited label field, which listFiles also compares to choose how
                // a listing is sent.
                label = opt.asString();
                logger.fireInfo( "Sender OBS Version: " + label );
            }
        }
    }

    //waiting for request handler
    private final void handleRequests() throws Exception
    {
        // Command loop that runs while neither stopped nor the inherited interrupted flag is set.
        // Each pass first services a pending resume; otherwise it reads one option, stamps
        // lastActivity and dispatches on the option's type. A handler that needs more options
        // reads them itself, usually up to a type-3 terminator. Type 1 returns normally, an
        // unknown type is only logged, and exceptions thrown by the handlers propagate to run.
        RpsOption opt = new RpsOption();

        if( RpsConfig.DEBUG )
        {
            String msg = "[RequestHandler]Wait for Request:  " + resumeType + " " + resumeNeeded;
            logger.fireDebug( msg );
        }

        while( ( stopped == false ) && ( interrupted == false ) )
        {
            // Resume path: writes a zero-length type-0 option, then re-enters the interrupted
            // handler using the state saved in fields. If only resumeNeeded is set and resumeType
            // is 0, nothing is re-entered and the loop goes back to reading commands.
            if( ( resumeType > 0 ) || ( resumeNeeded ))
            {
                resumeNeeded = false;
                if( RpsConfig.DEBUG )
                {
                    String msg = "[RequestHandler][WaitforRequest]Resume needed";
                    logger.fireInfo( msg );
                }
                
                RpsOption resumeOpt = new RpsOption( (byte) 0, new byte[ 0 ] );
                writeOptionToStream( outputStream, resumeOpt, true );
                
                if( RpsConfig.DEBUG )
                    logger.fireDebug( "[RequestHandler]ok sent" );

                if( resumeType == 1 )
                {
                    if( RpsConfig.DEBUG )
                        logger.fireInfo( "Resume new file" );

                    // Here currentPath already holds the resolved local path. newFile sees
                    // resumeType 1, keeps its open stream, CRC and inflater, and resets resumeType
                    // to 0.
                    newFile( currentPath );
                }
                else if( resumeType == 2 )
                {
                    if( RpsConfig.DEBUG )
                        logger.fireInfo( "Resume list file" );

                    // Here currentPath holds the client path saved by listFiles, which resolves it
                    // again after reading the options.
                    listFiles( currentPath );
                }
                // Skips the read below, so the next pass checks the resume state again and then
                // reads a fresh command.
                continue;
            }

            if( RpsConfig.DEBUG )
                logger.fireInfo( Thread.currentThread().getName() + "Remote IP = " + remoteIp + ", port = " + remotePort + ", Reading option..." );

            readOption( inputStream, opt );
            if( RpsConfig.DEBUG )
                logger.fireInfo( Thread.currentThread().getName() + "Remote IP = " + remoteIp + ", port = " + remotePort + ", option received. code = " + opt.type );

            lastActivity = System.currentTimeMillis();

            //additional processing info
            String additionalString;

            if( opt.type == 5 )
            {
                additionalString = opt.asString();

                if( RpsConfig.DEBUG )
                    logger.fireDebug( "Processing CMD_NEW_FILE '" + additionalString + "'" );

                newFile( additionalString );
            }
            else if( opt.type == 6 )
            {
                additionalString = opt.asString();

                if( RpsConfig.DEBUG )
                    logger.fireDebug( "Processing CMD_NEW_DIR '" + additionalString + "'" );

                newDir( additionalString );
            }
            else if( opt.type == 7 )
            {
                additionalString = opt.asString();

                if( RpsConfig.DEBUG )
                    logger.fireDebug( "Processing CMD_LIST_FILES '" + additionalString + "'" );

                listFiles( additionalString );
            }
            else if( opt.type == 8 )
            {
                additionalString = opt.asString();

                if( RpsConfig.DEBUG )
                    logger.fireDebug( "Processing CMD_DELETE_FILE '" + additionalString + "'" );

                deleteFile( additionalString );
            }
            else if( opt.type == 9 )
            {
                if( RpsConfig.DEBUG )
                    logger.fireDebug( "Processing CMD_GET_NEXT_LOG_SEQ" );

                getNextLogSequence();
            }
            else if( opt.type == 10 )
            {
                short seq = SizeFormatter2.readShort( opt.data, opt.offset );

                if( RpsConfig.DEBUG )
                {
                    String msg = "Processing CMD_SET_NEXT_LOG_SEQ for SEQ=0x" + Integer.toHexString( (int)seq );
                    logger.fireDebug( msg );
                }

                setNextLogSequence( seq );
            }
            else if( opt.type == 11 )
            {
                additionalString = opt.asString();

                if( RpsConfig.DEBUG )
                    logger.fireDebug( "Processing CMD_REPLICATE_LOG '" + additionalString + "'" );

                replicateLog( additionalString );
            }
            else if( opt.type == 1 )   // client wants to end the connection
            {
                if( RpsConfig.DEBUG )
                    logger.fireDebug( "[RequestHandler][WaitForRequest]close connection" );

                return;
            }
            else if( opt.type == 14 )
            {
                // Replaces the job's filter list. Each type-16 option names a client path. Its
                // output path reuses the local name of an existing filter with the same client
                // path; otherwise it is the escaped files directory for that path. The loop ends
                // on type 3, and other types are ignored.
                ArrayList newFilters = new ArrayList();

                while( true )
                {
                    readOption( inputStream, opt );
                    lastActivity = System.currentTimeMillis();
                    if( opt.type == 16 )
                    {
                        String clientPath = opt.asString();
                        // resolveFilesDir throws IllegalArgumentException when the path leaves the
                        // files directory. That exception propagates out of handleRequests to run,
                        // and the filter list is not replaced.
                        String escapedPath = resolveFilesDir( clientPath, server.getName() );
                        String outputPath = escapedPath;

                        for( Iterator j = server.getFilters().iterator(); j.hasNext(); )
                        {
                            PathPair oldFilter = (PathPair)j.next();
                            if( oldFilter.getPath().equals( clientPath ) )
                            {
                                outputPath = oldFilter.getName();
                                break;
                            }
                        }

                        // The escaped directory is created even when an existing filter's name is
                        // reused as the output path.
                        newFilters.add( new PathPair( clientPath, outputPath ) );
                        ( new File( escapedPath ) ).mkdirs();
                    }
                    else if( opt.type == 3 )
                    {
                        break;
                    }
                }

                // The new list is stored before the reply, and server.reset follows, as it does
                // after each sequence change in setNextLogSequence and newFile.
                server.setFilters( newFilters );
                server.reset();
                // send response to client
                writeOptionToStream( outputStream, EMPTY_OPTION );
            }
            else if( opt.type == 15 )
            {
                // Sends a file's header. Options are read until type 3; a type-17 option supplies
                // a header size that must be positive before anything is sent. FileHeader2 builds
                // the header, using the file's .att sidecar when it exists, and the header goes
                // out as two type-0 options: first its byte length, then the bytes. Any failure,
                // including a missing file, becomes a type-3 reply carrying the message, and the
                // command loop continues.
                String path = opt.asString();

                try
                {
                    int size = -1;
                    while( true )
                    {
                        opt.clear();
                        readOption( inputStream, opt );

                        if( opt.type == 17 )
                        {
                            size = SizeFormatter2.readInt( opt.data );
                        }
                        else if( opt.type == 3 )
                        {
                            // The received size only gates the reply. The bytes sent are whatever
                            // FileHeader2 serializes, and their length goes in the first option.
                            if( size > 0 )
                            {
                                File file = new File( resolvePath( path ) );
                                if( RpsConfig.DEBUG )
                                    logger.fireInfo( "Get Header, file path = " + file.getAbsolutePath() + ", header size = " + size );
                                if( file.exists() )
                                {
                                    File xmlFile = new File( file.getPath() + ".att" );
                                    FileHeader2 header = null;
                                    if( xmlFile.exists() )
                                        header = new FileHeader2( file, xmlFile, 1536, null );
                                    else
                                        header = new FileHeader2( file, 1536, null );

                                    header.read();
                                    ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
                                    header.writeTo( arrayOutputStream );
                                    byte[] b = arrayOutputStream.toByteArray();
                                    if( RpsConfig.DEBUG )
                                        System.out.println( "Obtained header. Size = " + b.length );

                                    writeOptionToStream( outputStream, new RpsOption( (byte) 0, SizeFormatter2.intToBytes( b.length ) ) );
                                    writeOptionToStream( outputStream, new RpsOption( (byte) 0, b ) );
                                    break;
                                }
                                else
                                {
                                    throw new Exception( "File " + path + " does not exist." );
                                }
                            }
                            // Reached at the terminator when no type-17 option arrived or it
                            // carried a size of zero or less.
                            throw new Exception( "Header size is not received." );
                        }
                    }
                }
                catch( Exception e )
                {
                    writeOptionToStream( outputStream, new RpsOption( (byte) 3, e.getMessage() ) );
                }
            }
            else if( opt.type == 16 )
            {
                // Replaces a file's header. Type 17 gives the header length, type 18 the header
                // bytes and type 19 the new timestamp; at type 3, both bytes and a positive
                // timestamp are required. The LAST_RPS_CRC value from the existing header is
                // written into the new one, so the stored value survives the client's bytes; an
                // absent or unparsable value becomes -1.
                byte[] b = null;
                // Local variable that shadows the field of the same name; newFile's field is not
                // changed here.
                long lastModifiedTime = -1;
                String path = opt.asString();

                try
                {
                    while( true )
                    {
                        opt.clear();
                        readOption( inputStream, opt );

                        if( opt.type == 17 )
                        {
                            if( RpsConfig.DEBUG )
                                logger.fireInfo( "Set Header, header size received, size = " + SizeFormatter2.readInt( opt.data ) );
                            b = new byte[ SizeFormatter2.readInt( opt.data ) ];
                        }
                        else if( opt.type == 18 )
                        {
                            if( RpsConfig.DEBUG )
                                logger.fireInfo( "Set Header, copying header, header size = " + b.length );
                            // Copies exactly b.length bytes from the start of opt.data. The length
                            // sent in type 17 must therefore fit the type-18 data, and type 17
                            // must arrive first or the bytes are dropped.
                            if( b != null )
                                System.arraycopy( opt.data, 0, b, 0, b.length );
                        }
                        else if( opt.type == 19 )
                        {
                            lastModifiedTime = SizeFormatter2.readLong( opt.data );
                        }
                        else if( opt.type == 3 )
                        {
                            if( ( b != null ) && ( lastModifiedTime > 0 ) )
                            {
                                File file = new File( resolvePath( path ) );
                                if( RpsConfig.DEBUG )
                                    logger.fireInfo( "Set Header, file path = " + file.getAbsolutePath() );
                                if( file.exists() )
                                {
                                    File xmlFile = new File( file.getParentFile(), file.getName() + ".att" );
                                    FileHeader2 header = new FileHeader2( file, xmlFile, 1536, null );
                                    header.read();
                                    String lastCRCStr = header.getValue( "LAST_RPS_CRC" );
                                    long lastCRCVal = -1;
                                    try{
                                        lastCRCVal  = ( lastCRCStr == null ) ? -1 : Long.parseLong( lastCRCStr );
                                    }
                                    catch( NumberFormatException ex ){
                                        lastCRCVal = -1;
                                    }
                                    header = new FileHeader2( file, xmlFile, 1536, null );
                                    header.parseRecords( b );
                                    header.putLong( "LAST_RPS_CRC", lastCRCVal );
                                    header.write();
                                }
                                // Applied even when the file does not exist; in that case
                                // File.setLastModified returns false, and the result is not
                                // checked.
                                file.setLastModified( lastModifiedTime );
                                logger.fireRed( file );

                                writeOptionToStream( outputStream, EMPTY_OPTION );
                                break;
                            }
                            throw new Exception( "Header or Timestamp is not received." );
                        }
                    }
                }
                catch( Exception e )
                {
                    writeOptionToStream( outputStream, new RpsOption( (byte) 3, e.getMessage() ) );
                }
            }
            else if( opt.type == 17 )
            {
                // Moves a file from the Current tree back to the given path. It collects header
                // length, header bytes and timestamp as in the header update above, then finds the
                // counterpart through getCurrentFile. The move happens only when the SIZE, CHKSUM,
                // FULLPATH and LAST records in the received header equal what BackupFile reads
                // from the current copy. The header is then written beside the destination, the
                // timestamp set and an empty option sent; every other outcome becomes a type-3
                // reply.
                if( RpsConfig.DEBUG )
                    System.out.println( "Received move file to current operation" );

                byte[] b = null;
                long lastModifiedTime = -1;
                String path = opt.asString();
                if( RpsConfig.DEBUG )
                    System.out.println( "file path = " + path );

                try
                {
                    while( true )
                    {
                        opt.clear();
                        readOption( inputStream, opt );

                        if( opt.type == 17 )
                        {
                            if( RpsConfig.DEBUG )
                                System.out.println( "Header size is received. size = " + SizeFormatter2.readInt( opt.data ) );
                            b = new byte[ SizeFormatter2.readInt( opt.data ) ];
                        }
                        else if( opt.type == 18 )
                        {
                            if( RpsConfig.DEBUG )
                                System.out.println( "Header bytes is received." );
                            if( b != null )
                                System.arraycopy( opt.data, 0, b, 0, b.length );
                        }
                        else if( opt.type == 19 )
                        {
                            if( RpsConfig.DEBUG )
                                System.out.println( "Time stamp is received." );
                            lastModifiedTime = SizeFormatter2.readLong( opt.data );
                        }
                        else if( opt.type == 3 )
                        {
                            if( ( b != null ) && ( lastModifiedTime > 0 ) )
                            {
                                File file = new File( resolvePath( path ) );

                                // Null when the destination's parent is neither named root nor a
                                // four-character name starting with 0x.
                                File current = getCurrentFile( file );
                                if( current == null )
                                    throw new Exception( "File does not exist in current directory" );
                                if( RpsConfig.DEBUG )
                                    logger.fireInfo( "Move current file, file path = " + resolvePath( path ) + ", path in current = " +
                                            current.getAbsolutePath() );

                                if( current.exists() )
                                {
                                    // The .att sidecar is placed next to the destination, not next
                                    // to the current copy.
                                    File xmlFile = new File( file.getParentFile(), file.getName() + ".att" );
                                    FileHeader2 header = new FileHeader2( file, xmlFile, 1536, null );
                                    header.parseRecords( b );
                                    String sizeRecord = header.getValue( "SIZE" );
                                    String checkSumRecord = header.getValue( "CHKSUM" );
                                    String fullPathRecord = header.getValue( "FULLPATH" );
                                    String lastRecord = header.getValue( "LAST" );

                                    BackupFile backup = null;
                                    try
                                    {
                                        backup = new BackupFile( current, null );
                                    }
                                    catch( Exception e )
                                    {
                                        logger.fireError(
                                                "[Move file to current] Failed to open backup file '" + current.getAbsolutePath() + "'. " + e.getMessage() );
                                    }

                                    if( backup == null )
                                        throw new Exception( "Invalid backup file in current directory" );

                                    // All four records must match. A mismatch falls through to the
                                    // does-not-exist exception below rather than producing a
                                    // separate message. Numbers are compared as decimal text, so a
                                    // SIZE record of 4096 must equal Long(4096).toString().
                                    if( sizeRecord.equals( new Long( backup.getSize() ).toString() ) &&
                                            checkSumRecord.equals( new Long( backup.getChecksum() ).toString() ) &&
                                            fullPathRecord.equals( backup.getClientPath() ) &&
                                            lastRecord.equals( backup.getLastTime() ) )
                                    {
                                        if( RpsConfig.DEBUG )
                                            logger.fireInfo( "Moving file " + current.getAbsolutePath() + " to " + file.getAbsolutePath() );
                                        // File.renameTo is platform-dependent and returns false
                                        // instead of throwing; false leads to the move-failure
                                        // message below.
                                        boolean result = current.renameTo( file );

                                        if( result )
                                        {
                                            header.write();
                                            if( RpsConfig.DEBUG )
                                                logger.fireInfo( "Header of file is written" );

                                            result = file.setLastModified( lastModifiedTime );

                                            if( result )
                                            {
                                                writeOptionToStream( outputStream, EMPTY_OPTION );
                                                logger.fireMovedFile( file );
                                                break;
                                            }
                                            throw new Exception( "Failed to set timestamp of file " + file.getAbsolutePath() );
                                        }
                                        else
                                        {
                                            throw new Exception( "Failed to move file from " + current.getAbsolutePath() + " to " + file.getAbsolutePath() );
                                        }
                                    }
                                }
                                throw new Exception( "File does not exist in current directory" );
                            }
                            throw new Exception( "Header or Timestamp is not received." );
                        }
                    }
                }
                catch( Exception e )
                {
                    writeOptionToStream( outputStream, new RpsOption( (byte) 3, e.getMessage() ) );
                }
            }
            else if( opt.type == 18 )
            {
                // Only calls touchReadTime; no reply is written.
                touchReadTime();
            }
            // Invalid COMMAND Received
            else
            {
                // Unknown types are logged together with their string form and otherwise ignored;
                // no reply is written.
                String msg = "[RequestHandler][WaitForRequest]Invalid command: Code='0x" + Integer.toHexString( opt.type ) + "'" +
                        "\tString='" + opt.asString() + "'";
                logger.fireError( msg );
            }
        }
        if( RpsConfig.DEBUG )
        {
            String msg = "[RequestHandler][WaitForRequest]End";
            logger.fireDebug( msg );
        }
    }

    // CMD_GET_NEXT_LOG_SEQ - get the next log-sequence number
    private final void getNextLogSequence()
    {
        // Discards options until type 3, then replies with a type-9 option holding the job's
        // current sequence code as a short.
        do
        {
            option.clear();
            readOption( inputStream, option );
        }
        while( option.type != 3 );

        // get the log sequence code currently in job setting
        // and sent it over to the client.
        short seq = server.getCode();

        writeOptionToStream( outputStream, new RpsOption( (byte) 9, seq ) );
    }

    // CMD_SET_NEXT_LOG_SEQ - set the next log-sequence number
    private final void setNextLogSequence( short seq )
    {
        // The sequence value was already read from the command option. The trailing options up to
        // type 3 are discarded before the job is updated and reset, and an empty option
        // acknowledges the change.
        do
        {
            option.clear();
            readOption( inputStream, option );
        }
        while( option.type != 3 );

        // set job setting object with the logCode sent by the client
        server.setCode( seq );
        server.reset();

        writeOptionToStream( outputStream, EMPTY_OPTION );
    }

    // CMD_LIST_FILES - send the list of files under a path to the client
    private final void listFiles( String clientPath ) throws Exception
    {
        // Lists a client path as XML. Options up to type 3 may set the depth (type 16, first data
        // byte) or request a reconnect (type 12). A reconnect request saves the depth and client
        // path with resumeType 2 and throws DefaultMessageException for run. The depth defaults to
        // 2, or to savedDepth when resuming, and a type-16 option read afterwards still overrides
        // it.
        String logicalPath = clientPath;
        int iDepth = 2;

        // resume a listing interrupted by a reconnect
        if( ( resumeType == 2 ) || ( resumeNeeded ) )
        {
            if( RpsConfig.DEBUG )
            {
                logger.fireDebug( "[RequestHandler][listFiles]Resume Needed" );
                logger.fireDebug( "[RequestHandler][listFiles]bResume: " + resumeType );
            }

            iDepth = savedDepth;
            // Cleared as soon as the resume is taken, so a second interruption saves fresh state.
            resumeType = 0;
            if( RpsConfig.DEBUG )
                logger.fireInfo( "[ListFile] reset iResumeType" );
        }

        while( true )
        {
            option.clear();
            readOption( inputStream, option );

            if( option.type == 3 )
            {
                break;
            }
            else if( option.type == 12 )
            {
                if( RpsConfig.DEBUG )
                {
                    logger.fireDebug( "[RequestHandler][listFiles]Reconnect command received" );
                    logger.fireDebug( "Path: " + iDepth );
                    logger.fireDebug( "[RequestHandler][listFiles]Reconnect command received" );
                }

                // The client path is saved, not the resolved one, and no XML has been written yet.
                // The resumed call reads its options again and produces the whole listing.
                savedDepth = iDepth;
                currentPath = logicalPath;
                resumeType = 2;

                // signal the reconnect to run()
                String sErr = "[RequestHandler][listFiles]";
                throw new DefaultMessageException( sErr );
            }
            else if( option.type == 16 )
            {
                // A single signed byte, so the depth is at most 127. A value of 1 or less lists
                // the top directory's entries without descending into subdirectories.
                iDepth = option.data[ 0 ];
            }
            else
            {
                String sErr = "[RequestHandler][listFiles]Invalid command: Code='0x" + Integer.toHexString( option.type );
                logger.fireError( sErr );
            }

        }

        // resolve the local path
        String path = resolvePath( logicalPath );
        logger.fireListFile( new File( path ) );

        if( "5.5.2.0".compareTo( label ) > 0 )
        {
            // build the whole listing as one XML string
            String xml = buildFileListXml( logicalPath, path, iDepth );
            // send response to client
            writeOptionToStream( outputStream, new RpsOption( (byte) 7, xml ) );
        }
        else
        {
            // stream the listing XML directly to the client
            writeFileListXml( outputStream, logicalPath, path, iDepth );
            // The streamed XML is written straight to the buffered stream without option framing,
            // so part of it could otherwise stay in the 32 KB buffer.
            outputStream.flush();
        }
    }

    // CMD_NEW_DIR - create directory as previously backed up
    private final void newDir( String clientPath )
    {
        // Creates a directory for a client path. Options up to type 3 may carry a timestamp (type
        // 16). A regular file at the path is deleted first. The directory and any missing parents
        // are created only if no directory exists, and only then is the timestamp applied, so an
        // existing directory keeps its time. An empty option acknowledges the command.
        long lastModifiedTime = 0;

        // Get the data from the user
        while( true )
        {
            option.clear();
            readOption( inputStream, option );

            if( option.type == 3 )
                break;
            else if( option.type == 16 )
                lastModifiedTime = SizeFormatter2.readLongAt( option.data, option.offset );
        }

        // resolve the local path
        String path = resolvePath( clientPath );
        File file = new File( path );

        logger.fireDebug( "Path: " + path );

        // delete the original if it's a file
        if( file.isFile() )
            file.delete();

        // create the path if it does not exist
        if( file.isDirectory() == false )
        {
            file.mkdirs();

            if( lastModifiedTime > 0 )
                file.setLastModified( lastModifiedTime );
        }

        // send response to client
        writeOptionToStream( outputStream, EMPTY_OPTION );
    }

    /**
     * Uses the same receive path as ordinary files. What marks the file as a log is a type-21
     * option read inside newFile, not this entry point.
     */
    private final void replicateLog( String clientPath ) throws Exception
    {
        newFile( clientPath );
    }

    /**
     * Receives one file. Unless resuming, the state is reset and the path resolved. Options then
     * set compression, expected CRC, log sequence, size and timestamp. Type-18 data blocks are
     * written, inflated if compressed, through a CheckedOutputStream that feeds the CRC with the
     * bytes that reach the file. Types 1, 3 and 22 end the loop; type 12 sets resumeType 1 and
     * throws DefaultMessageException, leaving the stream open. The size and CRC checks, on
     * failure, write a type-3 reply, delete the file and throw ConfigException.
     */
    private final void newFile( String clientPath ) throws Exception
    {
        RpsOption opt = new RpsOption( readBuffer );
        // resumeType 0 means a fresh transfer. Any other value means handleRequests is resuming an
        // interrupted transfer, so the open stream, CRC and inflater from before the reconnect are
        // reused.
        if( resumeType == 0 )
        {
            fileOutput = null;
            lastModifiedTime = 0;
            fileSize = 0;
            logSequence = -1;
            expectedChecksum = -1;
            // A new CRC32 object for each fresh file. The CheckedOutputStream created on the first
            // data block is bound to this object.
            checksum = new CRC32();
            compressed = false;
            currentPath = resolvePath( clientPath );
            currentFile = new File( currentPath );
            inflater = new Inflater( true );
        }
        else
        {
            resumeType = 0;
            if( RpsConfig.DEBUG )
                logger.fireInfo( "[RequestHandler.newFile]Resumed from reconnection - " + currentPath );
        }

        try
        {
            // receive the data blocks and write them into the output file
            long fileSystemUpdatedTime = System.currentTimeMillis();
            while( true )
            {
                opt.clear();
                receiving = true;
                // The receiving flag covers only the blocking read; the option is processed after
                // it is cleared again.
                readOption( inputStream, opt );
                receiving = false;

                // Types 1, 3 and 22 all leave the loop and go through the finally block. Only 22
                // is treated differently afterwards: the partial file is deleted and no reply is
                // written.
                if( opt.type == 1 )
                {
                    if( RpsConfig.DEBUG )
                        logger.fireInfo( "[RequestHandler.newFile]Trying to exit the newFile Function" );
                    break;
                }
                else if( ( opt.type == 3 ) ||
                        ( opt.type == 22 ) )
                {
                    break;
                }
                else if( opt.type == 5 )
                {
                    // new option indicator
                    currentPath = resolvePath( clientPath );
                    currentFile = new File( currentPath );
                }
                else if( opt.type == 12 )
                {
                    // Must be set before throwing, because the finally block below checks it to
                    // keep the output stream and inflater open for the resume.
                    resumeType = 1;
                    if( RpsConfig.DEBUG )
                        logger.fireInfo( "[RequestHandler.newFile] Received request for a reconnection resume" );

                    // signal the reconnect to run()
                    String sErr = "[RequestHandler.newFile]";
                    throw new DefaultMessageException( sErr );
                }
                else if( opt.type == 4 )
                {
                    // boolean to indicate whether use compression or not
                    compressed = ( opt.data[ 0 ] == 1 );
                }
                else if( opt.type == 19 )
                {
                    // file checksum
                    expectedChecksum = SizeFormatter2.readLongAt( opt.data, opt.offset );
                }
                else if( opt.type == 21 )
                {
                    // log sequence is used for log replication
                    logSequence = SizeFormatter2.readShort( opt.data, opt.offset );
                }
                else if( opt.type == 20 )
                {
                    // Expected length of the file as written to disk. If this option is never sent
                    // the value stays 0, so any non-empty file then fails the size check.
                    fileSize = SizeFormatter2.readLongAt( opt.data, opt.offset );
                }
                else if( opt.type == 17 )
                {
                    // new last modified time
                    lastModifiedTime = SizeFormatter2.readLongAt( opt.data, opt.offset );
                }
                else if( opt.type != 18 )
                {
                    // Any type not handled above, other than 18, aborts the transfer. Type 18
                    // carries a data block and is handled in the else branch.
                    String msg = "[RequestHandler.newFile] Invalid optcode received. opt.byCode=0x" + Integer.toHexString( (int)opt.type );
                    throw new ConfigException( msg );
                }
                else
                {
                    // the output file is only opened when the first block of data arrives
                    if( fileOutput == null )
                    {
                        // notify that a file is about to be written
                        logger.firePreReplicateFile( currentFile );

                        if( RpsConfig.DEBUG )
                            logger.fireDebug( "[RequestHandler.newFile] Saving first block for '" + currentPath + "'" );

                        // create directory if required
                        File parent = currentFile.getParentFile();
                        // Missing parent directories are created before the file is opened, so a
                        // file can arrive before any command for its parent directory.
                        if( parent != null && parent.exists() == false )
                            parent.mkdirs();

                        // if the file already exists as a directory, delete the directory first
                        if( currentFile.exists() && currentFile.isDirectory() )
                        {
                            logger.fireInfo( "Deleting directory '" + currentPath + "' which is now being replicated as a file" );
                            // A directory at the target path is removed with its contents so
                            // FileOutputStream can create a file there.
                            FileUtil.deleteRecursive( currentFile );
                        }

                        // FileOutputStream truncates an existing file, so the new content replaces
                        // the old. The CRC sees only the bytes written through this stream.
                        fileOutput = new CheckedOutputStream( new FileOutputStream( currentFile ), checksum );
                    }

                    int iRead;
                    if( compressed )
                    {
                        // inflate the compressed block into the file
                        try
                        {
                            inflater.setInput( opt.data, opt.offset, opt.length );
                        }
                        catch( Exception e )
                        {
                            if( RpsConfig.DEBUG )
                                logger.fireDebug( "[RequestHandler.newFile]inside zipped" );
                        }

                        // inflate returns 0 once the inflater needs more input or has finished, so
                        // each block is drained fully before the next option is read. Chunks are
                        // at most 32,768 bytes; for example, a block that inflates to 80,000 bytes
                        // takes at least three writes. Corrupt input throws DataFormatException,
                        // which is handled below.
                        while( ( iRead = inflater.inflate( inflateBuffer ) ) > 0 )
                        {
                            fileOutput.write( inflateBuffer, 0, iRead );
                            fileOutput.flush();
                        }
                    }
                    else
                    {
                        // not compressed, save the data block to output
                        fileOutput.write( opt.data, opt.offset, opt.length );
                        fileOutput.flush();
                    }
                }
                // notify the logger about the file every 5 minutes while it is being received
                if( ( System.currentTimeMillis() - fileSystemUpdatedTime ) > 300000L )
                {
                    // The check runs only after an option is handled, so no notification is sent
                    // while nothing arrives. An option handled 301,000 ms after the last
                    // notification fires one and restarts the clock.
                    logger.fireSed( currentFile );
                    fileSystemUpdatedTime = System.currentTimeMillis();
                }
            }//while end

            // check if empty file is received / create empty file
            if( fileOutput == null )
            {
                if( RpsConfig.DEBUG )
                    logger.fireDebug( "[RequestHandler.newFile]Create empty file" );
                // No data block arrived, so the file was never opened. An empty file is created so
                // the size check below can pass when the expected size is 0.
                currentFile.createNewFile();
            }

            // check if file is created
            if( currentFile.exists() == false )
            {
                // Reached when the file still does not exist at this point. The client gets the
                // type-3 message before the exception is thrown.
                String msg = "[RequestHandler.newFile] Invalid Path '" + currentFile + "'";
                if( RpsConfig.DEBUG )
                    logger.fireDebug( "[RequestHandler.newFile]Invalid Path" + currentFile );

                writeOptionToStream( outputStream, new RpsOption( (byte) 3, msg ) );
                throw new ConfigException( msg );
            }
        }
        //Exception caused by data format errors of the input streams
        catch( DataFormatException e )
        {
            // Thrown by inflate on corrupt compressed data. The partial file is left on disk, and
            // the finally block still closes it.
            String msg = "[RequestHandler.newFile][DataFormatException] Zipped content is invalid. Error=" + e.getMessage();
            writeOptionToStream( outputStream, new RpsOption( (byte) 3, msg ) );
            throw new ConfigException( msg );
        }
        finally
        {
            // close streams
            if( resumeType <= 0 )
            {
                // Skipped while resumeType is positive, so an interrupted transfer keeps its
                // stream and inflater for the resume. A fresh transfer creates a new inflater at
                // its start.
                inflater.end();
                if( fileOutput != null )
                    fileOutput.close();
            }
            else
            {
                if( RpsConfig.DEBUG )
                    logger.fireDebug( "[RequestHandler]Stream not closed" + currentPath );
            }
        }

        // the processing of the current file was interrupted; delete the file
        if( opt.type == 22 )
        {
            String sErr = "[RequestHandler.newFile] New file request interrupted";
            if( RpsConfig.DEBUG )
                logger.fireDebug( sErr );

            // The partial file is removed and no reply is written for this interruption.
            currentFile.delete();
            return;
        }

        // check the file size; if it differs, wait 3 seconds and check again
        if( currentFile.length() != fileSize )
        {
            // The length is compared twice, with one TimedLatch wait in between; only a second
            // mismatch rejects the file.
            TimedLatch timedLatch = new TimedLatch();
            timedLatch.await( 3000 );
        }

        if( currentFile.length() != fileSize )
        {
            // For example, with 1048576 bytes expected but 1040000 on disk after the wait, the
            // client gets this message, the file is deleted and ConfigException propagates out of
            // newFile.
            String msg = "[RequestHandler.newFile] File size is incorrect. Expected=" + fileSize + " Received=" + currentFile.length();
            writeOptionToStream( outputStream, new RpsOption( (byte) 3, msg ) );
            currentFile.delete();
            throw new ConfigException( msg );
        }

        // check the checksum of the file
        if( checksum.getValue() != expectedChecksum )
        {
            // Compared against the CRC of the bytes written to disk, which for a compressed
            // transfer is the inflated content.
            String msg = "[RequestHandler.newFile] Checksum is incorrect. Expected=" + expectedChecksum + " Received=" + checksum.getValue();

            if( RpsConfig.DEBUG )
                logger.fireDebug( msg );
            writeOptionToStream( outputStream, new RpsOption( (byte) 3, msg ) );
            currentFile.delete();
            throw new ConfigException( msg );
        }

        // set last modified time
        if( lastModifiedTime > 0 )
            currentFile.setLastModified( lastModifiedTime );

        if( !pendingError.equals( "" ) )
        {
            String msg = pendingError;
            pendingError = "";
            throw new IOException( msg );
        }

        // check if the replication code was sent
        if( logSequence != -1 )
        {
            //compare the short value with client logCode value
            if( logSequence != server.getCode() )
            {
                // An out-of-sequence log is deleted and refused with a type-3 reply. newFile then
                // returns normally, so the command loop continues and the job's code is unchanged.
                // The expected value is shown in hex.
                String msg = "[RequestHandler.newFile] Log file '" + currentFile.getPath() + "' received out of sequence!" +
                        " Expected sequence = " + Integer.toHexString( server.getCode() );
                logger.fireError( msg );

                // delete the out-of-sequence file
                currentFile.delete();
                writeOptionToStream( outputStream, new RpsOption( (byte) 3, msg ) );
                return;
            }

            // the log has been received and written to the disk; advance the log code
            logSequence = LogFileUtil.nextLogSequence( logSequence );
            // The job's code now holds the next expected sequence, which getNextLogSequence
            // reports and which the next log must carry.
            server.setCode( logSequence );
            if( RpsConfig.DEBUG )
                logger.fireInfo( "Expected next log sequence is " + Integer.toHexString( (int)logSequence ) );
            server.reset();

            // A pending redo error is sent as a type-3 option and then cleared. The log is still
            // handed to the redo manager and the empty option is still written, so the client
            // receives both replies.
            String err = redoManager.getError();

            if( !err.equals( "" ) )
            {
                writeOptionToStream( outputStream, new RpsOption( (byte) 3, err ) );
                redoManager.setError( "" );
            }

            // notify the log file thread there is a new log waiting to be applied/redo
            redoManager.newFile( currentFile );
        }
        else
        {
            // a non-log file was received; stop a running redo thread and wait for it
            if( redoManager.hasLogDir() )
            {
                if( RpsConfig.DEBUG )
                    logger.fireInfo( "Received file " + currentFile.getAbsolutePath() + " while redo thread is running. Stopping redo thread... " );

                // Clears queued logs, then waits in TimedLatch.await(200) steps until isApplied is
                // true. The file is acknowledged only after that.
                redoManager.clearLogs();

                // now wait for the redo thread to stop...
                while( redoManager.isApplied() == false )
                {
                    TimedLatch timedLatch = new TimedLatch();
                    while( redoManager.isApplied() == false )
                        timedLatch.await( 200 );
                }
            }

        }

        // send response to client
        writeOptionToStream( outputStream, EMPTY_OPTION );
        logger.fireOk( currentFile );
    }

    // CMD_DELETE_FILE
    private final void deleteFile( String clientPath )
    {
        // Consumes the options up to type 3, then deletes the local counterpart of a client path
        // with everything under it. For each filter whose isParentOf accepts the client path, the
        // files-directory path for that client path is removed with File.delete, which only
        // removes a file or an empty directory. The filter's own directory is then deleted by
        // path. An empty option follows; the results of the deletions are not checked.
        do
        {
            option.clear();
            readOption( inputStream, option );
        }
        while( option.type != 3 );

        String path = resolvePath( clientPath );
        File file = new File( path );
        logger.fireDeleteFile( file );

        FileUtil.deleteRecursive( file );

        // check if we need to delete the associated directory of a filter
        for( Iterator j = server.getFilters().iterator(); j.hasNext(); )
        {
            PathPair filter = (PathPair)j.next();
            if( filter.isParentOf( clientPath ) )
            {
                String filterDir = resolveFilesDir( clientPath, server.getName() );
                new File( filterDir ).delete();

                // delete all the directory of a filter
                FileUtil.deleteByPath( filter.getName() );
            }
        }

        // send response to client
        writeOptionToStream( outputStream, EMPTY_OPTION );
    }

    /**
     * @param path The path from the client
     * @param baseDir The directory where the Replication Set is located
     * @return The files directory corresponding to the path
     */
    public final static String resolveFilesDir( String path, String baseDir )
    {
        // Builds base/files, then appends the escaped client path with its leading slashes removed
        // and its delimiter changed to the platform separator. The delimiter is taken from the
        // escaped path's last character: '/' if it ends with one, a backslash otherwise. A null or
        // empty path yields the files directory itself.
        baseDir = StringUtil.trimTrailing( baseDir, File.separator );
        baseDir += File.separator;
        baseDir += "files";
        // Captured before the client path is appended; this is the base that requireInside checks
        // against.
        String filesDir = baseDir;

        if( ( path != null ) && ( !"".equals( path ) ) )
        {
            path = DirXmlHandler.escapeName( path );

            String delimiter = FileUtil.lastCharOf( path ) == '/' ? "/" : "\\";

            // must trim the path after escaping
            path = StringUtil.trimLeading( path, "/" );

            if( !delimiter.equals( File.separator ) )
                path = StringUtil.replaceSeparator( path, delimiter, File.separator );

            baseDir += File.separator;
            baseDir += path;
        }

        return requireInside( filesDir, baseDir );
    }

    // Returns the path if it lies within the base directory, otherwise rejects it
    private static String requireInside( String base, String path )
    {
        // Both paths are made canonical, which resolves . and .. and symbolic links. The target
        // passes if it equals the base or starts with the base followed by a separator. For
        // example, with base /data/set/files, /data/set/files/a/../b passes, while
        // /data/set/filesX and /data/set/files/../x throw. The non-canonical path string is what
        // gets returned.
        try
        {
            String basePath = new File( base ).getCanonicalPath();
            String target = new File( path ).getCanonicalPath();
            // The added separator stops a sibling whose name merely starts with the base name from
            // matching. The endsWith check avoids doubling the separator when the base is a
            // file-system root.
            String prefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
            if( target.equals( basePath ) || target.startsWith( prefix ) )
                return path;
        }
        catch( IOException e )
        {
            // An I/O error during resolution is also reported as IllegalArgumentException, so
            // callers see one unchecked type for both failures.
            throw new IllegalArgumentException( "Unable to resolve path '" + path + "'. " + e.getMessage() );
        }
        throw new IllegalArgumentException( "Path '" + path + "' is outside of '" + base + "'" );
    }

    // Given a user specified path, returns the path in the local filesystem
    private final String resolvePath( String clientPath )
    {
        // Maps a client path to a local path. If a filter's isUnder accepts the path, the path
        // goes under that filter's local name. The cached filter is tried first, then
        // server.getFilters in order, and the first match is cached. Otherwise the path is escaped
        // and placed under the job's files directory, as in resolveFilesDir. The result must lie
        // inside the chosen base, or IllegalArgumentException is thrown.
        String path = "";
        String fileBase = server.getName();
        boolean matchedFilter = false;
        String suffix = "";

        if( ( clientPath != null ) && ( clientPath.length() > 0 ) )
        {
            // return the cached folder if the path is under the folder
            if( ( cachedFolder != null ) && cachedFolder.isUnder( clientPath ) )
            {
                fileBase = cachedFolder.getName();
                matchedFilter = true;
                suffix = cachedFolder.getPath();
            }
            else
            {
                for( Iterator j = server.getFilters().iterator(); j.hasNext(); )
                {
                    PathPair filter = (PathPair)j.next();
                    if( filter.isUnder( clientPath ) )
                    {
                        fileBase = filter.getName();
                        cachedFolder = filter;
                        matchedFilter = true;
                        suffix = cachedFolder.getPath();
                        break;
                    }
                }
            }
        }

        fileBase = StringUtil.trimTrailing( fileBase, File.separator );
        String baseDir;
        // Filter branch: the part of the client path beyond the filter's own path is appended to
        // the filter's local directory without escaping. A matched filter whose path is empty
        // falls to the files-directory branch instead.
        if( matchedFilter && ( suffix.length() > 0 ) )
        {
            baseDir = fileBase;

            // the file is part of a directory filter
            String delimiter = FileUtil.lastCharOf( clientPath ) == '/' ? "/" : "\\";

            // trim the leading separator
            String relativePath = StringUtil.trimLeading( clientPath, "/" );

            if( !delimiter.equals( File.separator ) )
                relativePath = StringUtil.replaceSeparator( relativePath, delimiter, File.separator );

            suffix = StringUtil.trimTrailing( suffix, File.separator );
            // A client path no longer than the filter path maps to the filter directory itself.
            // Otherwise the characters after the first suffix.length() are appended: with a
            // trimmed filter path of length 6, relativePath home/u/a.txt gives /a.txt.
            if( suffix.length() >= relativePath.length() )
            {
                path = fileBase;
            }
            else
            {
                suffix = relativePath.substring( suffix.length() );
                fileBase += File.separator;
                fileBase += suffix;
                path = fileBase;
            }
        }
        else
        {
            fileBase += File.separator;
            fileBase += "files";
            baseDir = fileBase;
            if( ( clientPath != null ) && !"".equals( clientPath ) )
            {
                // the file path needs to be escaped before being written to file system.
                // make sure the client path is relative to the files directory
                clientPath = DirXmlHandler.escapeName( clientPath );

                String delimiter = FileUtil.lastCharOf( clientPath ) == '/' ? "/" : "\\";

                // must trim the path after escaping
                clientPath = StringUtil.trimLeading( clientPath, "/" );

                if( !delimiter.equals( File.separator ) )
                    clientPath = StringUtil.replaceSeparator( clientPath, delimiter, File.separator );

                fileBase += File.separator;
                fileBase += clientPath;
                path = fileBase;
            }
            else
            {
                // A null or empty client path maps to the files directory itself.
                path = fileBase;
            }
        }

        // The base for the check is the filter directory or the files directory, whichever branch
        // built the path.
        return requireInside( baseDir, path );
    }

    /**
     * Streams a Files element holding the entries of physicalPath straight onto os through a SAX
     * TransformerHandler; the caller does the flush. Transformer setup and SAX errors become
     * ConfigException. An IllegalArgumentException from resolvePath during recursion is unchecked
     * and passes through.
     */
    private final void writeFileListXml( OutputStream os, String logicalPath, String physicalPath, int depth ) throws ConfigException
    {
        try
        {
            // build the XML file
            StreamResult streamResult = new StreamResult( os );
            SAXTransformerFactory tf = (SAXTransformerFactory)SAXTransformerFactory.newInstance();

            TransformerHandler hd = tf.newTransformerHandler();
            hd.setResult( streamResult );
            hd.startDocument();

            AttributesImpl atts = new AttributesImpl();
            hd.startElement( "", "", "Files", atts );

            writeFileEntries( hd, logicalPath, physicalPath, depth );

            hd.endElement( "", "", "Files" );
            hd.endDocument();
        }
        catch( TransformerConfigurationException e )
        {
            throw new ConfigException( e.getMessage() );
        }
        catch( SAXException e )
        {
            throw new ConfigException( e.getMessage() );
        }
    }

    /**
     * Produces the same document as writeFileListXml, but into a StringWriter with an initial
     * capacity of 32 K characters. The whole listing is held in memory and returned as one string
     * for a single option.
     */
    private final String buildFileListXml( String logicalPath, String physicalPath, int depth ) throws ConfigException
    {
        String xmlString = "";
        try
        {
            StringWriter buffer = new StringWriter( 32 * 1024 );

            // build the XML file
            StreamResult streamResult = new StreamResult( buffer );
            SAXTransformerFactory tf = (SAXTransformerFactory)SAXTransformerFactory.newInstance();

            TransformerHandler hd = tf.newTransformerHandler();
            hd.setResult( streamResult );
            hd.startDocument();

            AttributesImpl atts = new AttributesImpl();
            hd.startElement( "", "", "Files", atts );

            writeFileEntries( hd, logicalPath, physicalPath, depth );

            hd.endElement( "", "", "Files" );
            hd.endDocument();

            buffer.close();
            xmlString = buffer.toString();
        }
        catch( TransformerConfigurationException e )
        {
            throw new ConfigException( e.getMessage() );
        }
        catch( SAXException e )
        {
            throw new ConfigException( e.getMessage() );
        }
        catch( IOException e )
        {
            throw new ConfigException( e.getMessage() );
        }

        return xmlString;
    }

    /**
     * Emits one element per entry of physicalPath, in FolderIterator order. A directory becomes D,
     * with N set to the logical path joined with its name. Above depth 1 it gets L=Y and its
     * contents nested inside, read from a path resolved again from the logical path with the name
     * unescaped, so filters apply at every level; otherwise it is an empty D with L=N. A file
     * becomes F with its escaped name, type F, hex timestamp T, M fixed at 0 and hex size S.
     */
    private final void writeFileEntries( TransformerHandler hd, String logicalPath, String physicalPath, int depth )
            throws SAXException
    {
        // list the files
        if( RpsConfig.DEBUG )
            logger.fireDebug( "[RequestHandler.getXMLFileList] Listing " + physicalPath );

        for( Iterator i = FolderIterator.getInstance( physicalPath ); i.hasNext(); )
        {
            // update the last read timestamp every 1024 files
            listCounter++;
            // Fires on every 1024th entry, counted across calls. With listCounter at 1023, the
            // next entry makes it 1024; 1024 & 1023 is 0, so the read time is touched and the
            // counter restarts at 0.
            if( ( listCounter & 1023 ) == 0 )
            {
                if( RpsConfig.DEBUG )
                    logger.fireDebug( "[RequestHandler.getXMLFileList] Updating last read ...  " );
                touchReadTime();
                listCounter = 0;
            }

            String fileName = (String)i.next();

            File file = new File( physicalPath, fileName );
            AttributesImpl atts = new AttributesImpl();

            if( file.isDirectory() )
            {
                String dirName = file.getName();
                String newLogicalPath = FileUtil.joinPath( logicalPath, dirName );

                AttributesImpl dirAtts = new AttributesImpl();

                // directory name
                dirAtts.addAttribute( "", "", "N", "CDATA", newLogicalPath );

                if( depth > 1 )
                {
                    // - contains directories
                    dirAtts.addAttribute( "", "", "L", "CDATA", "Y" );

                    hd.startElement( "", "", "D", dirAtts );
                    writeFileEntries( hd, newLogicalPath,
                            resolvePath( FileUtil.joinPath( logicalPath, DirXmlHandler.unescapeName( file.getName() ) ) ),
                            depth - 1 );
                    hd.endElement( "", "", "D" );
                }
                else
                {
                    // - may contain directories
                    dirAtts.addAttribute( "", "", "L", "CDATA", "N" );

                    hd.startElement( "", "", "D", dirAtts );
                    hd.endElement( "", "", "D" );
                }
            }
            else
            {
                // leaf (ie. fileName), escaped
                atts.addAttribute( "", "", "N", "CDATA", DirXmlHandler.escapeName( fileName ) );
                // type is file, M is always zero
                atts.addAttribute( "", "", "Y", "CDATA", "F" );
                atts.addAttribute( "", "", "T", "CDATA", Long.toHexString( file.lastModified() ) );
                atts.addAttribute( "", "", "M", "CDATA", "0" );
                // Both values are written in hex: a 4096-byte file gets S=1000, and T is
                // File.lastModified in milliseconds, also in hex.
                atts.addAttribute( "", "", "S", "CDATA", Long.toHexString( file.length() ) );

                hd.startElement( "", "", "F", atts );
                hd.endElement( "", "", "F" );
            }
        }
    }

    /**
     * Returns 0, 1 or 2, as set by newFile and listFiles and cleared when a resume is taken.
     */
    public final int getResumeType()
    {
        return resumeType;
    }

    public final boolean isResumeNeeded()
    {
        return resumeNeeded;
    }

    // reconnect to client
    public final void reconnect( Socket newSocket ) throws IOException
    {
        // Installs a new socket with the same timeout and no-delay settings, and rebuilds the same
        // buffered, progress-tracked stream chain as the constructor. Fields holding transfer
        // state are left as they are: open file stream, CRC, inflater, resumeType, savedDepth and
        // currentPath. That is what lets a handler resume on the new connection.
        if( RpsConfig.DEBUG )
            logger.fireDebug( "[RequestHandler.setReconnect] Run reconnect command" );

        // get new socket object
        socket = newSocket;
        socket.setSoTimeout( (int)server.getTtl() );
        socket.setTcpNoDelay( true );
        outputStream = socket.getOutputStream();
        outputStream = new BufferedOutputStream( outputStream, 32768 );
        inputStream = socket.getInputStream();
        inputStream = new BufferedInputStream( inputStream, 32768 );
        inputStream = new ProgressInputStream( inputStream, inputCipher );
    }

    /**
     * Answers a reconnect request. It writes a zero-length type-0 option, waits for the timeout
     * task through awaitStop, then reads and discards options until the client sends type 1. Any
     * failure is rethrown as ConfigException, which run's outer catch logs.
     */
    private final void handleReconnect() throws ConfigException
    {
        if( RpsConfig.DEBUG )
            logger.fireInfo( "[RequestHandler.handleReconnect]Ready for Closing the Connection" );

        RpsOption opt = new RpsOption( (byte) 0, new byte[ 0 ] );
        try
        {
            if( RpsConfig.DEBUG )
                logger.fireInfo( "[requestHandler.handleReconnect]Try to send ok message sent!" );

            writeOptionToStream( outputStream, opt, true );

            if( RpsConfig.DEBUG )
                logger.fireInfo( "[requestHandler.handleReconnect]Ready message sent!" );

            timeoutTask.awaitStop();

            opt = new RpsOption();
            do
            {
                readOption( inputStream, opt );
                if( RpsConfig.DEBUG )
                    logger.fireInfo( "[RequestHandler.handleReconnect]Command received" );
            }
            while( opt.type != 1 );

            if( RpsConfig.DEBUG )
                logger.fireInfo( "[RequestHandler.handleReconnect]Disconnect Command received" );

        }
        catch( Exception e )
        {
            String msg = "[RequestHandler][handleReconnect]Fail to do the reconnect action" + e.getMessage();
            if( RpsConfig.DEBUG )
                logger.fireInfo( msg );
            throw new ConfigException( msg );
        }
    }

    public final String getRemoteIp()
    {
        return remoteIp;
    }

    public final int getRemotePort()
    {
        return remotePort;
    }

    public final long getLastActivity()
    {
        return lastActivity;
    }

    /**
     * Maps a file in a root or 0x-named tree to its counterpart under a Current directory, and
     * returns null when the parent is neither named root nor a four-character 0x name. For root,
     * Current/root goes under the parent's grandparent: /s/A/B/root/f becomes /s/A/Current/root/f.
     * For 0x names, see the note on the walk below.
     */
    public final static File getCurrentFile( File file )
    {
        File parent = file.getParentFile();
        File currentFile = null;
        String parentName = parent.getName();
        if( parentName.equals( "root" ) || ( parentName.startsWith( "0x" ) && ( parentName.length() == 4 ) ) )
        {
            File root;
            if( parentName.equals( "root" ) )
            {
                parent = parent.getParentFile().getParentFile();
                root = new File( parent, "Current" );
                root = new File( root, "root" );
            }
            else
            {
                Stack stack = new Stack();
                // Only the immediate parent's name must be four characters; ancestors further up
                // just need the 0x prefix. Each consecutive 0x directory is pushed while walking
                // up, one more level is skipped, and the names are popped back under Current so
                // their order is kept: /s/A/B/0x1a/0x2b/f becomes /s/A/Current/0x1a/0x2b/f.
                while( parentName.startsWith( "0x" ) )
                {
                    stack.push( parentName );
                    parent = parent.getParentFile();
                    parentName = parent.getName();
                }
                parent = parent.getParentFile();
                root = new File( parent, "Current" );
                while( !stack.isEmpty() )
                {
                    String dir = (String)stack.pop();
                    root = new File( root, dir );
                }
            }
            currentFile = new File( root, file.getName() );
        }
        return currentFile;
    }
}
