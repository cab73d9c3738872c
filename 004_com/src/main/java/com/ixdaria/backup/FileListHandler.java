/*
 * Turns a SAX stream of F and T elements that describe backed-up files and folders into a tree of
 * RestoreNode folders, each holding RestoreResponseHandlerBase entries built from BackupFile
 * records. Folder nesting does not follow element nesting, because endElement does nothing.
 * Instead, each entry is placed by comparing its parent path with the current folder and popping
 * parentStack until they match. Entries that are not folders are grouped into one set until an
 * entry whose Y flag is F closes it. ERROR elements go to the error reporter, and TaskState can
 * cancel the parse between elements.
 */
package com.ixdaria.backup;

import com.ixdaria.encryptedio.Base64Codec;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class FileListHandler extends DefaultHandler
{

    /**
     * Any exception inside the try is rethrown as a SAXException that carries only its message.
     * This includes a NumberFormatException from a missing or non-numeric S, O, Z or AOSIZE value.
     */
    public final void startElement(String namespaceURI,
            String sName, // simple name

            String qName, // qualified name

            Attributes attrs)
            throws SAXException
    {
        String filePathStr = "";
        String createdTimeStr = "";
        String fileSizeStr = "";
        String fileTypeStr = "";
        String isFileStr = "";
        String originalSizeStr = "";
        String relativePathStr = "";
        String retentionStr = "";
        String expiry = "";
        String fileType = "";

        String dialyJobFolder = "";
        String jobName = "";

        String msgId = "";
        String msgFrom = "";
        String msgTo = "";
        String msgSubject = "";
        String msgReceivedDate = "";
        String msgSentDate = "";

        String msgFullPath = "";

        String eventType = "";
        long addOnSize = 0L;

        boolean isEncrypted = false;

        String str = sName;
        // The cancel check sits outside the try, so it surfaces as a RuntimeException rather than
        // a SAXException.
        if( TaskState.isCancelled() ) 
        {
            throw new RuntimeException( RestoreNode.getCancelMessage( logger ) );
        }

        // run the garbage collector once every 1024 elements
        if ( (eventCount++ & 0x3ff) == 0 ) 
        {
            // eventCount is tested before it is incremented, so collection runs on the 1st element
            // and then on the 1025th, 2049th and so on.
            System.gc();
            System.runFinalization();
        }

        try 
        {
            logger.log( "Tag =" + str);
            // fall back to the qualified name when no local name is given
            if ( "".equals( str ) )
                str = qName;

            // ROOT only wraps the list and adds nothing to the tree.
            if ( "ROOT".equals( str ) ) return;
            // F and T elements are handled alike; whether an entry is a folder comes from its Y
            // attribute, not from the element name.
            if ( "F".equals( str ) || "T".equals( str )  )
            {
                // Attributes are matched by qualified name in any order; unknown names are
                // ignored, and a repeated name keeps its last value.
                for ( int i = 0; i < attrs.getLength(); i++ )
                {
                    String attName = attrs.getQName(i);

                    //save the file path
                    if("N".equals(attName))
                        filePathStr = attrs.getValue(i);

                    else  if("ENCRYPT".equals(attName))
                        isEncrypted = "Y".equals(attrs.getValue(i));

                    else if("E".equals(attName))
                    {
                        // value not used
                        attrs.getValue(i);
                    }

                    else if("J".equals(attName))
                    {
                        // jobName
                        jobName = attrs.getValue(i);
                    }

                    else if("S".equals(attName))
                        fileSizeStr = attrs.getValue(i);

                    else if("T".equals(attName))
                        fileTypeStr = attrs.getValue(i);

                    else if("C".equals(attName))
                        createdTimeStr = attrs.getValue(i);

                    else if("Y".equals(attName))
                        isFileStr = attrs.getValue(i);

                    else if("O".equals(attName))
                        originalSizeStr = attrs.getValue(i);

                    else if("D".equals(attName)) // value not used
                        "Y".equals(attrs.getValue(i));

                    else if("B".equals(attName)) //the relative path to the source root in client machine
                        relativePathStr = attrs.getValue(i);

                    else if("R".equals(attName))
                        retentionStr = attrs.getValue(i);

                    else if("Z".equals(attName))
                    {
                        String tmp = attrs.getValue(i);
                        // Parsing and printing again normalises the number, e.g. "0042" becomes
                        // "42"; an absent or empty Z ends up as 0 at setExpiry.
                        expiry = tmp != null && !"".equals(tmp)? String.valueOf(Long.parseLong(tmp)):"0"; 
                    }

                    else if("FT".equals(attName))
                        fileType = attrs.getValue(i);

                    else if("DJOB".equals(attName))
                        dialyJobFolder = attrs.getValue(i);

                    else if("MID".equals(attName))
                    {
                        String tmp = attrs.getValue(i);
                        // The literal text null, an empty value and a missing value all map to an
                        // empty string, and the message fields below use the same rule.
                        msgId = "null".equals( tmp ) || null == tmp || "".equals( tmp ) ? "" : attrs.getValue(i);
                    }
                    else if("MFROM".equals(attName))
                    {
                        String tmp = attrs.getValue(i);
                        msgFrom = "null".equals( tmp ) || null == tmp || "".equals( tmp ) ? "" : attrs.getValue(i);
                    }
                    else if("MTO".equals(attName))
                    {
                        String tmp = attrs.getValue(i);
                        msgTo = "null".equals( tmp ) || null == tmp || "".equals( tmp ) ? "" : attrs.getValue(i);
                    }
                    else if("MSUB".equals(attName))
                    {
                        String tmp = attrs.getValue(i);
                        msgSubject = "null".equals( tmp ) || null == tmp || "".equals( tmp ) ? "" : attrs.getValue(i);
                    }
                    else if("MRDATE".equals(attName))
                    {
                        String tmp = attrs.getValue(i);
                        msgReceivedDate = "null".equals( tmp ) || null == tmp || "".equals( tmp ) ? "" : attrs.getValue(i);
                    }
                    else if("MSDATE".equals(attName))
                    {
                        String tmp = attrs.getValue(i);
                        msgSentDate = "null".equals( tmp ) || null == tmp || "".equals( tmp ) ? "" : attrs.getValue(i);
                    }

                    else if("FPMIT".equals(attName))
                    {
                        String tmp = attrs.getValue(i);
                        msgFullPath = "null".equals( tmp ) || null == tmp || "".equals( tmp ) ? "" : attrs.getValue(i);
                    }

                    else if("ETYPE".equals(attName))
                    {
                        String tmp = attrs.getValue(i);
                        eventType = "null".equals( tmp ) || null == tmp || "".equals( tmp ) ? "" : attrs.getValue(i);
                    }
                    else if("AOSIZE".equals(attName))
                    {
                        String tmp = attrs.getValue(i);
                        // AOSIZE follows the same rule but maps to 0, and it is passed on to
                        // BackupFile as a decimal string.
                        addOnSize = "null".equals( tmp ) || null == tmp || "".equals( tmp ) ? 0L : Long.parseLong(tmp);
                    }
                }

                // Decoding happens after the loop, so it works whatever order ENCRYPT and N come
                // in; the decoded bytes are read as UTF-8.
                if(isEncrypted)
                {
                    byte[] filePathByte = Base64Codec.decode(filePathStr);
                    filePathStr = new String(filePathByte,"UTF8");
                }

                // S and O must be present and numeric, since Long.parseLong throws on an empty
                // string and the element then fails the parse.
                BackupFile bf = new BackupFile( isFileStr, dialyJobFolder, filePathStr, fileTypeStr, 0, createdTimeStr,
                        true, "", Long.parseLong(fileSizeStr), Long.parseLong(originalSizeStr), jobName,
                        0, 0, relativePathStr, //relativePathStr could be Zero length String.
                        msgId, msgFrom, msgTo, msgSubject, msgReceivedDate, msgSentDate, msgFullPath, eventType, Long.toString(addOnSize), "");

                bf.setExpiry( Long.parseLong( expiry!= null && !"".equals(expiry)? expiry:"0"));

                bf.setRetention( retentionStr );

                bf.setFileType( fileType );

                // On a system that uses slashes, data/a.txt gives data, while a.txt has no parent
                // and gets ROOT.
                parentPath = new File(filePathStr).getParent();

                if(parentPath == null)
                    parentPath = "ROOT";

                //if the new file(folder) is not under the current node
                if(!parentStack.isEmpty() && !parentPath.equals(currentDir.getPath()))
                {
                    // The stack holds the ancestors of currentDir, not currentDir itself. Popping
                    // stops at the first node whose path is the parent path or ROOT, and that node
                    // becomes current. E.g. with current folder data/sub and stack [root, data],
                    // an entry data/b.txt pops the data node and makes it current, leaving [root].
                    // If no node matches, pop on the emptied stack throws and the parse fails.
                    RestoreNode tmpNode;
                    while(true)
                    {
                        tmpNode = (RestoreNode)parentStack.pop();

                        //go back the node which matches the parent path
                        if (tmpNode.getPath().equals(parentPath) ||
                                tmpNode.getPath().equals("ROOT"))
                        {
                            break;
                        }
                    }
                    currentDir = tmpNode;
                }

                // A folder entry gets its own set, which is added to the current folder before a
                // new RestoreNode for the folder becomes current. Clearing lastFileName makes the
                // next file start a fresh set.
                if("T".equals(isFileStr))
                {
                    //if the next folder exists, finish this one & set node to the new folder
                    currentSet = new RestoreResponseHandlerBase(filePathStr, fileTypeStr,
                            msgId, msgFrom, msgTo, msgSubject, msgReceivedDate, msgSentDate, msgFullPath, eventType, addOnSize, isFileStr);

                    logger.log( "Add Set Dir =" +  bf.getName());
                    currentSet.setFolder( bf );
                    logger.log( "Add Tree Dir =" +  bf.getName() );
                    currentDir.addChild( currentSet );
                    parentStack.push(currentDir);
                    currentDir = new RestoreNode( RestoreNode.getContext( logger ), filePathStr,
                            RestoreNode.getErrorReporter( logger ),
                            RestoreNode.getSettings( logger ) );

                    lastFileName = "";
                }
                else
                {
                    // A non-empty lastFileName means a set is still open, so this entry joins it.
                    // E.g. two entries whose Y is neither T nor F, followed by one with Y=F,
                    // become three files in one set, attached to the folder when the F entry
                    // arrives.
                    if("".equals(lastFileName))
                    {
                        currentSet = new RestoreResponseHandlerBase(filePathStr, fileTypeStr,
                                msgId, msgFrom, msgTo, msgSubject, msgReceivedDate, msgSentDate, msgFullPath, eventType, addOnSize, "F");
                        lastFileName = filePathStr;
                    }

                    logger.log( "AddSet File = " +  bf.getName() + " Type= " + bf.getType());
                    currentSet.addFile( bf );
                    if("F".equals(isFileStr))
                    {
                        logger.log( "Add Tree File =" +  bf.getName() + " Type= " + bf.getType());
                        currentDir.addChild( currentSet );
                        lastFileName = "";
                    }
                }
            }
            if( "ERROR".equals( str ) )
            {
                if( attrs != null )
                {
                    String path = "";
                    String message = "";
                    for ( int i = 0; i < attrs.getLength(); i++ )
                    {
                        String attName = attrs.getQName( i );

                        //save the file path
                        if( "N".equals( attName ) )
                        {
                            path = attrs.getValue( i );
                        }
                        else if( "R".equals( attName ) )
                        {
                            message = attrs.getValue( i );
                        }
                    }

                    // The path and reason are joined into one message and wrapped in COMMON_ERROR
                    // before being reported. Clearing lastFileName then makes the next file start
                    // a new set.
                    String desc = RestoreNode.getRes().getMessage( "BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", path, message );
                    desc = RestoreNode.getRes().getMessage( "COMMON_ERROR", desc );
                    RestoreNode.getErrorReporter(logger ).reportError( desc );
                    lastFileName = "";
                }
            }
        } catch ( Exception e )
        {
            throw new SAXException( e.getMessage() );
        }
    }

    /**
     * Nothing happens on close tags; leaving a folder is detected in startElement from the next
     * entry's parent path.
     */
    public final void endElement(String namespaceURI,
            String sName, // simple name

            String qName // qualified name
    )
    {
    }

    private Stack parentStack;
    private RestoreNode currentDir;
    /**
     * The set being filled, which can stay open across several elements until an F entry or an
     * ERROR closes it.
     */
    RestoreResponseHandlerBase currentSet;
    /**
     * Empty when no file set is open; otherwise it is the path of the entry that opened the set.
     */
    String lastFileName;
    private int eventCount;
    String parentPath;
    ArrayList fileList;
    /**
     * Used for logging and also passed to RestoreNode's static lookups for the cancel message,
     * context, error reporter and settings.
     */
    private final  RestoreNode logger;

    /**
     * parent is the starting current folder and the tree is built under it. The stack starts
     * empty, so no unwinding happens until a folder entry has pushed a node.
     */
    public FileListHandler( RestoreNode logger, RestoreNode parent)
    {
        this.logger = logger;
        parentStack = new Stack();
        currentSet = new RestoreResponseHandlerBase();
        lastFileName = "";
        eventCount = 0;
        parentPath = "ROOT";
        fileList = new ArrayList();
        currentDir = parent;
    }
}
