package com.ixdaria.backup;

import com.ixdaria.obc.core.ObcRes;

import java.io.IOException;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import com.ixdaria.encryptedio.Base64Codec;

/**
 * XML content handler for remote file tree reconstruction.
 *
 * <p>This handler is plugged into a SAX parser to rebuild the file/directory
 * hierarchy from the XML file list sent by the server. It keeps track of the
 * current directory while walking through the XML and adds directories and
 * files to the appropriate tree node as elements are encountered.</p>
 *
 * <p>The handler responds to the following element start events:</p>
 *
 * <table>
 * <tr><td><b>Element</b></td><td><b>Action</b></td></tr>
 * <tr><td>ROOT</td><td>Ignored - just marks the start of the file list.</td></tr>
 * <tr><td>DR</td><td>Marks the root tree as closed and adds a new
 *     {@link com.ixdaria.backup.RemoteFileTree} to the current tree.</td></tr>
 * <tr><td>D</td><td>Directory entry; pushes the current tree onto the
 *     element stack and makes the new directory the current tree.</td></tr>
 * <tr><td>F</td><td>File entry; creates a {@code RemoteFileEntry} with decoded name,
 *     size, date, and other attributes, then calls
 *     {@link com.ixdaria.backup.RemoteFileTree#addFile}.</td></tr>
 * <tr><td>Err</td><td>Remote listing error; throws {@link org.xml.sax.SAXException}.</td></tr>
 * </table>
 *
 * <p>On element end, the handler pops the element stack when the end tag is a
 * directory ({@code D}), restoring the parent as the current node.</p>
 *
 * <p>A progress log event is fired for every 64th F, DR or D element.</p>
 */
class FileTreeXmlHandler
	extends DefaultHandler
{
	private final RemoteFileTree rootTree;
	// Instance of ObcRes for use during this object's lifetime
	private ObcRes resources;

	// Internal stack to store the element stack while parsing the nested file trees
	private Stack elementStack;

	// The file tree relevant to the current logical element
	private RemoteFileTree currentTree;

	// Counter of started elements, used to run the garbage collector periodically
	private int elementCount;

	// Counter to determine whether or not to output backup log messages
	private int fileCounter;

	Object lock;

	boolean ready;

	/**
	 * Constructor
	 * <DL>
	 * <DT> <B>Algorithm: </B>
	 * <DD> Initialize the object variable
	 * </DL>
	 */
	public FileTreeXmlHandler(RemoteFileTree root, RemoteFileTree top)
	{
		rootTree = root;
		elementStack = new Stack();
		elementCount = 0;
		resources = ObcConfig.getRes();
		fileCounter = 0;
		lock = new Object();
		ready = false;
		if (Log.debugEnabled)
		{
			Log.debugMethod("FileTreeHandler", "init", top.toString());
		}
		currentTree = top;
	}	// End of constructor

	/**
	 * Process new element
	 * <DL>
	 * <DT> <B>Algorithm: </B>
	 * <DD> retrieve the attributes of the new element
	 * <DD> create the file or directory entry of the element
	 * <DD> attach it to the current tree
	 * </DL>
	 * @param namespaceURI is not in use
	 * @param localName is lname
	 * @param qName is used when localName is empty
	 * @param attr is attribute list for the new element
	 * @exception java.lang.RuntimeException occur when backup is stopped
	 * @exception org.xml.sax.SAXException occur when an I/O error happens
	 */
	public final void startElement(String namespaceURI, String localName, String qName, Attributes attr)
		throws SAXException
	{
		// Checked on every start tag before the try block, so this RuntimeException is not caught
		// below and aborts the whole parse.
		if (RemoteFileTree.isParsing(rootTree))
		{
			throw new RuntimeException("User Interrupted");
		}
		// elementCount is post-incremented, so the first start tag and then every 1024th (mask
		// 0x3FF) runs a GC and finalization pass, e.g. counts 0, 1024, 2048.
		if ((elementCount++ & 0x3FF) == 0x0)
		{
			System.gc();
			System.runFinalization();
		}

		try
		{
			String tagName = localName;

			if (Log.debugEnabled)
			{
				Log.debugMethod("FileTreeHandler", "startElement qName", qName);
			}
			if (Log.debugEnabled)
			{
				Log.debugMethod("FileTreeHandler", "startElement lName", localName);
			}

			// A parser without namespace support reports an empty localName, so qName is used
			// instead and tag matching works either way.
			if ("".equals(tagName))
			{
				tagName = qName;
			}

			if ("ROOT".equals(tagName))
			{ // <ROOT>
				// ignore, marks the start of the list
				if (Log.debugEnabled)
				{
					Log.debugMethod("FileTreeHandler","startElement", "ROOT");
				}
			} else if ("F".equals(tagName))
			{ // <F>
				// <F N='file' S='size' D='mtime'></F> is file
			
				if (Log.debugEnabled)
				{
					Log.debugMethod("FileTreeHandler","startElement Tag is","F");
				}
				// With E='Y' the N value is decoded through ByteCodec.bma and read as UTF-8;
				// otherwise N is used as given.
				boolean encoded = "Y".equals(attr.getValue("E"));
				String n_value = attr.getValue("N");
				if (encoded)
				{
					n_value = new String(Base64Codec.decode(n_value),"UTF8");
				}
				String t_value = attr.getValue("T");
				String r_value = attr.getValue("R");
				String v_value = attr.getValue("V");
				String c_value = attr.getValue("C");
			
				String s_value = attr.getValue("S");
				// A missing or empty S gives -1; a missing or empty D or B gives 0.
				long s32NewSize = -1;
				if (s_value != null && !"".equals(s_value))
				{
					s32NewSize = Long.parseLong(s_value);
				}
			
				String d_value = attr.getValue("D");
				int u32NewDate = 0;
				if (d_value != null && !"".equals(d_value))
				{
					u32NewDate = Integer.parseInt(d_value);
				}
			
				String b_str = attr.getValue("B");
				int deleteflag = 0;
				if (b_str != null && !"".equals(b_str))
				{
					deleteflag = Integer.parseInt(b_str);
				}

				String newPath = currentTree.getPath();
				String separator = new Character(FileUtil.getSeparator(newPath)).toString();
			
				// Add a separator only when the directory path does not already end in one. With
				// '/', "/home/u" + "a" and "/home/u/" + "a" both give "/home/u/a".
				if (newPath.endsWith(separator))
				{
					newPath += n_value;
				} else
				{
					newPath = newPath + separator + n_value;
				}

				// This is recorded before the entry is built, so it holds this path even if a
				// later step for this element fails.
				RemoteFileTree.setLastXmlFile(rootTree, newPath);

				// Retrieve the information for a mail item
				String uid_str = attr.getValue("MID") == null? "" : attr.getValue("MID");
				// Absent mail attributes become empty strings. MFROM, MTO and MSUB are decoded
				// only when their own EMFROM, EMTO or EMSUB flag is Y.
				String from_str = attr.getValue("MFROM") == null? "" : attr.getValue("MFROM");	
				encoded = "Y".equals(attr.getValue("EMFROM"));
				if (encoded)
				{
					from_str = new String(Base64Codec.decode(from_str),"UTF8");
				}
				String to_str = attr.getValue("MTO") == null? "" : attr.getValue("MTO");
				encoded = "Y".equals(attr.getValue("EMTO"));
				if (encoded)
				{
					to_str = new String(Base64Codec.decode(to_str),"UTF8");
				}
				encoded = "Y".equals(attr.getValue("EMSUB"));
				String subject_str = attr.getValue("MSUB") == null? "" : attr.getValue("MSUB");
				if (encoded)
				{
					subject_str = new String(Base64Codec.decode(subject_str),"UTF8");
				}
				String rdate_str = (attr.getValue("MRDATE") == null || "".equals(attr.getValue("MRDATE"))) ? "" : attr.getValue("MRDATE");
				String sdate_str = ((attr.getValue("MSDATE") == null) || "".equals(attr.getValue("MSDATE"))) ? "" : attr.getValue("MSDATE");
				String fpmit_str = attr.getValue("FPMIT") == null? "" : attr.getValue("FPMIT");
				String etype_str = attr.getValue("ETYPE") == null? "" : attr.getValue("ETYPE");
				long aosize_long = 0;
				if (!(attr.getValue("AOSIZE") == null) && !"".equals(attr.getValue("AOSIZE")))
				{
					aosize_long = Long.parseLong(attr.getValue("AOSIZE"));
				}
				String subType_str = attr.getValue("MSDISPLAY") == null? "" : attr.getValue("MSDISPLAY");
				String accountId_str = attr.getValue("BJOB") == null? "" : attr.getValue("BJOB");
				boolean isCdp = "Y".equals(attr.getValue("CDP")); // Retrieve the information if this is from a CDP session

				RemoteFileEntry file = new RemoteFileEntry(newPath, t_value, r_value, c_value, v_value, true, false, s32NewSize, u32NewDate, deleteflag,
						   	 uid_str, from_str, to_str, subject_str, rdate_str, sdate_str, fpmit_str, etype_str, aosize_long, subType_str, accountId_str, isCdp);

				// fileCounter is shared by F, DR and D. One progress event fires for the first
				// entry and then every 64th (mask 0x3F), e.g. counts 0, 64, 128, whatever tag they
				// fall on.
				if ((fileCounter++ & 0x3F) == 0x0)
				{
					// Retrieve localized resource strings and output the name of the file to the backup log
					String message_str = resources.getString("BS_START_DOWNLOAD_REMOTE_FILES");
					LogEvent logEvent = new LogEvent();
					logEvent.message = message_str;
					logEvent.detail = newPath;
					logEvent.level = -1;
					RemoteFileTree.getEvent(rootTree).fireLogBackupEvent(logEvent);
				}
			
				if (currentTree == null)
				{
					if (Log.debugEnabled)
					{
						Log.debugMethod("FileTreeHandler","startElement add file", "ftrCurrent=null");
					}
				}
				currentTree.addFile(file);
			
			} else if ("DR".equals(tagName))
			{ // <DR>

				if (Log.debugEnabled)
				{
					Log.debugMethod("FileTreeHandler","startElement Tag is","DR");
				}
				// Any DR sets the closed flag on rootTree. After that, D children are no longer
				// attached, but they are still pushed and made current.
				RemoteFileTree.setClosed(rootTree, true);

				boolean encoded = "Y".equals(attr.getValue("E"));
				String n_value = attr.getValue("N");
				if (encoded)
				{
					n_value = new String(Base64Codec.decode(n_value),"UTF8");
				}
				String fpmit_str = attr.getValue("FPMIT") == null? "" : attr.getValue("FPMIT");
				String etype_str = attr.getValue("ETYPE") == null? "" : attr.getValue("ETYPE");
				String t_value = (attr.getValue("T") == null) ? "" : attr.getValue("T");
				String subType_str = (attr.getValue("MSDISPLAY") == null) ? "" : attr.getValue("MSDISPLAY");
				String accountID_str = (attr.getValue("BJOB") == null)? "" : attr.getValue("BJOB");
				// A DR without N returns after setting the closed flag, and it does not advance
				// fileCounter.
				if (n_value == null)
				{
					return;
				} else {

					if ((fileCounter++ & 0x3F) == 0x0)
					{
						// Localize the strings required and output the name of the file to the backup log
						String message_str = resources.getString("BS_START_DOWNLOAD_REMOTE_FILES");
						LogEvent logEvent = new LogEvent();
						logEvent.message = message_str;
						logEvent.detail = n_value;
						logEvent.level = -1;
						RemoteFileTree.getEvent(rootTree).fireLogBackupEvent(logEvent);
					}

					// DR children are never pushed or made current. Later F entries still go to
					// the current tree, not into this child.
					RemoteFileTree child = new RemoteFileTree(RemoteFileTree.getTree(rootTree), n_value, RemoteFileTree.getEvent(rootTree));
					if (currentTree == null)
					{
						if (Log.debugEnabled)
						{
							Log.debugMethod("FileTreeHandler","startElement add Dir","ftrCurrent=null");
						}
					}
					currentTree.addDirWithAttributes(child, fpmit_str, etype_str, t_value, subType_str, accountID_str);
			
				}
			} else if ("D".equals(tagName))
			{ // <D>

				// <D N='xxx' S='0' >is dir
				boolean encoded = "Y".equals(attr.getValue("E"));
				String n_value = attr.getValue("N");
				if (encoded)
				{
					n_value = new String(Base64Codec.decode(n_value),"UTF8");
				}
				String fpmit_str = attr.getValue("FPMIT") == null? "" : attr.getValue("FPMIT");
				String etype_str = attr.getValue("ETYPE") == null? "" : attr.getValue("ETYPE");
				String t_value = (attr.getValue("T") == null) ? "" : attr.getValue("T");
				String subType_str = (attr.getValue("MSDISPLAY") == null) ? "" : attr.getValue("MSDISPLAY");
				String accountID_str = (attr.getValue("BJOB") == null)? "" : attr.getValue("BJOB");
				// endElement pops on every </D>, so a D without N still pushes the current tree.
				if (n_value != null)
				{

					RemoteFileTree.setLastXmlDir(rootTree, n_value);

					if (RemoteFileTree.getTree(rootTree) == null)
					{
						if (Log.debugEnabled)
						{
							Log.debugMethod("FileTreeHandler", "startElement new FileTreeRemote","sftFileTree=null");
						}
					}
			
					RemoteFileTree child = new RemoteFileTree(RemoteFileTree.getTree(rootTree), n_value, RemoteFileTree.getEvent(rootTree));
					// Once rootTree is closed, the child still becomes current but is not linked
					// in, so entries under it are collected in a detached node.
					if (!RemoteFileTree.isClosed(rootTree))
					{
						if (currentTree == null)
						{
							if (Log.debugEnabled)
							{
								Log.debugMethod("FileTreeHandler","startElement add Dir","ftrCurrent=null");
							}
						}
						currentTree.addDirWithAttributes(child, fpmit_str, etype_str, t_value, subType_str, accountID_str);
					}
			
					// Keep track of entries downloaded, and output backup log messages at regular intervals
					if (((fileCounter++) & 0x3F) == 0x0)
					{
						String message_str = resources.getString("BS_START_DOWNLOAD_REMOTE_FILES");

						LogEvent logEvent = new LogEvent();
						logEvent.message = message_str;
						logEvent.detail = n_value;
						logEvent.level = -1;
						RemoteFileTree.getEvent(rootTree).fireLogBackupEvent(logEvent);
					}
			
					// The parent is pushed before the switch, and endElement pops it back on </D>.
					elementStack.push(currentTree);
					currentTree = child;
				}			// if name is not null
				else
				{
					elementStack.push(currentTree);
				}
			} else if ("Err".equals(tagName))
			{ // <Err>

				if (Log.debugEnabled)
				{
					Log.debugMethod("FileTreeHandler", "startElement Tag is", "Err");
				}
				throw new SAXException("Fail to get Remote File List");
			}
		} catch (SAXException e)
		{
			// The listing's own error is rethrown as is, so the parse stops.
			throw e;
		} catch (IOException e)
		{
			// This IOException comes from decoding with the UTF8 charset name. It is rethrown as a
			// SAXException carrying the same message.
			throw new SAXException(e.getMessage());
		} catch (Exception e2)
		{
			// Any other failure, such as a size or date that is not a number, stops the parse too.
			throw new SAXException(e2);
		}	// End of try block
	}	// End of startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)

	/**
	 * Called by parser
	 * <DL>
	 * <DT> <B>Algorithm: </B>
	 * <DD> If the ending element is a directory, pop its parent from elementStack
	 * <DD> Set the parent as the current tree
	 * </DL>
	 * @param namespaceURI is not in use
	 * @param localName is lname
	 * @param qName is used when localName is empty
	 */
	public final void endElement(String namespaceURI, String localName, String qName)
	{
		// Retrieve the ending element
		String tagName = localName;

		if ("".equals(tagName))
		{
			tagName = qName;
		}

		// If the ending element was <D>, restore the parent node as the current tree node
		if ("D".equals(tagName))
		{
			// This restores the parent pushed in startElement. A </D> without a matching push
			// throws java.util.EmptyStackException.
			currentTree = (RemoteFileTree)elementStack.pop();
		}
	} // End of endElement(java.lang.String, java.lang.String, java.lang.String)

}	// End of FileTreeXmlHandler
