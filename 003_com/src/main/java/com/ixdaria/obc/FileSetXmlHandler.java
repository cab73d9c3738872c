package com.ixdaria.obc;

import com.ixdaria.encryptedio.Base64Codec;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * FileSetXmlHandler - handler of fileset xml file
 */
class FileSetXmlHandler extends DefaultHandler
{
	/**
	 * Constructor
	 * 
	 * @param dft
	 *            - root of download file set tree
	 * @param currentNode
	 *            - current file set tree node
	 */
	public FileSetXmlHandler(DownloadFileSetTree dft, DownloadFileSetTree currentNode)
	{
		this.dft = dft;
		dirStack = new Stack();
		currentSet = new BackupSetRecord();
		lastFilePath = "";
		index = 0;
		parentPath = "ROOT";
		rootSets = new ArrayList();
		this.currentNode = currentNode;
	}

	/**
	 * Handles one start tag of the file set listing. "F" and "T" elements become tree entries,
	 * "ERROR" elements go to the listener, and "ROOT" is ignored. Exceptions inside the try block
	 * are rethrown as SAXException.
	 */
	public final void startElement(String nameSpace, String localName, String qName, Attributes atts)
			throws SAXException

	// Process the start element event. That is, when a tag is coming
	{
		// This check sits outside the try block, so a stop request escapes as a RuntimeException
		// and is not wrapped into a SAXException by the catch below.
		if (RestoreJob.isStopRequested())
		{
			throw new RuntimeException(
					DownloadFileSetTree.getInterruptMessage(dft));
		}

		// index is post-incremented, so collection runs on the 1st, 1025th, 2049th and later start
		// tags, whenever the count before incrementing is a multiple of 1024.
		if ((index++ & 1023) == 0)
		{
			System.gc();
			System.runFinalization();
		}

		try
		{
			// Get current tag name
			String tag = localName;

			dft.logDebug("Tag =" + tag);
			// Distinguish between the following types of elements...
			// ...directories and files
			if ("".equals(tag)) // OK, we got an empty string, try another
								// method to get tag name
			{
				// A parser that is not namespace-aware may leave localName empty; qName then holds
				// the tag.
				tag = qName;
			}

			if ("ROOT".equals(tag))
			{
				return;
			}
			else if ("F".equals(tag) || "T".equals(tag))
			{
				// Gets the file name and path
				String name = "";
				String client = "";
				String job = "";
				String time = "";
				String file_size = "";
				String file_type = "";
				String checksum = "";
				String type = "";
				String original_size = "";
				int xattr = 0;
				String sid = "";
				String finger = "";
				String flag = "";
				long counter = 0;
				String mailid = "";
				String mailfrom = "";
				String mailto = "";
				String mailsub = "";
				String mailreceived = "";
				String mailsent = "";
				String fpmit = "";
				String entrytype = "";
				long priv = 0;
				boolean bEncrypt = false;

				// Get attributes
				int length = atts.getLength();
				// Attributes are matched by qName. Unknown names are ignored, and a repeated name
				// keeps its last value.
				for (int i = 0; i < length; i++)
				{
					String k = atts.getQName(i); // Get the attribute name
					if ("N".equals(k))
					{
						name = atts.getValue(i);
					}
					else if ("ENCRYPT".equals(k))
					{
						bEncrypt = "Y".equals(atts.getValue(i));
					}
					else if ("E".equals(k)) 
					{
						// Not used
						atts.getValue(i);
					}
					else if ("J".equals(k))
					{
						job = atts.getValue(i);
					}
					else if ("S".equals(k))
					{
						file_size = atts.getValue(i);
					}
					else if ("T".equals(k))
					{
						file_type = atts.getValue(i);
					}
					else if ("C".equals(k))
					{
						checksum = atts.getValue(i);
					}
					else if ("Y".equals(k))
					{
						type = atts.getValue(i);
					}
					else if ("O".equals(k))
					{
						original_size = atts.getValue(i);
					}
					else if ("D".equals(k))
					{
						// not used
						"Y".equals(atts.getValue(i));
					}
					else if ("B".equals(k))
					{
						sid = atts.getValue(i);
					}
					else if ("R".equals(k))
					{
						finger = atts.getValue(i);
					}
					else if ("Z".equals(k))
					{
						String objsize = atts.getValue(i);
						// An absent or empty Z leaves counter at 0. Any other non-numeric text
						// throws NumberFormatException, which the catch turns into a SAXException.
						counter = (objsize != null && !"".equals(objsize)) ? Long.parseLong(objsize)
								: 0;
					}
					else if ("FT".equals(k))
					{
						flag = atts.getValue(i);
					}
					else if ("DJOB".equals(k))
					{
						client = atts.getValue(i);
					}
					else if ("MID".equals(k))
					{
						String attrval = atts.getValue(i);
						// The literal text "null" is treated the same as a missing or empty value.
						mailid = ("null".equals(attrval) || null == attrval || "".equals(attrval)) ? ""
								: atts.getValue(i);
					}
					else if ("MFROM".equals(k))
					{
						String attrval = atts.getValue(i);
						mailfrom = ("null".equals(attrval) || null == attrval || "".equals(attrval)) ? ""
								: atts.getValue(i);
					}
					else if ("MTO".equals(k))
					{
						String attrval = atts.getValue(i);
						mailto = ("null".equals(attrval) || null == attrval || "".equals(attrval)) ? ""
								: atts.getValue(i);
					}
					else if ("MSUB".equals(k))
					{
						String attrval = atts.getValue(i);
						mailsub = ("null".equals(attrval) || null == attrval || "".equals(attrval)) ? ""
								: atts.getValue(i);
					}
					else if ("MRDATE".equals(k))
					{
						String attrval = atts.getValue(i);
						mailreceived = ("null".equals(attrval) || null == attrval || "".equals(attrval)) ? ""
								: atts.getValue(i);
					}
					else if ("MSDATE".equals(k))
					{
						String attrval = atts.getValue(i);
						mailsent = ("null".equals(attrval) || null == attrval || "".equals(attrval)) ? ""
								: atts.getValue(i);
					}
					else if ("FPMIT".equals(k))
					{
						String attrval = atts.getValue(i);
						fpmit = ("null".equals(attrval) || null == attrval || "".equals(attrval)) ? ""
								: atts.getValue(i);
					}
					else if ("ETYPE".equals(k))
					{
						String attrval = atts.getValue(i);
						entrytype = ("null".equals(attrval) || null == attrval || "".equals(attrval)) ? ""
								: atts.getValue(i);
					}
					else if ("AOSIZE".equals(k))
					{
						String attrval = atts.getValue(i);
						// AOSIZE of "null", empty or absent gives 0. Other non-numeric text
						// throws.
						priv = ("null".equals(attrval) || null == attrval || "".equals(attrval)) ? 0
								: Long.parseLong(attrval);
					}
				}

				// With ENCRYPT="Y", N holds Base64 of the UTF-8 name. It is decoded here, before
				// any path handling below.
				if (bEncrypt)
				{
					byte[] b = Base64Codec.decode(name);
					name = new String(b, "UTF8");
				}

				// S and O are parsed unconditionally. If either is missing, its empty default
				// fails Long.parseLong and aborts the parse with a SAXException.
				BackupFile bf = new BackupFile(null, type, client, name, file_type, 0, checksum, true,
						"", Long.parseLong(file_size), Long.parseLong(original_size), job, 0, 0,
						sid, mailid, mailfrom, mailto, mailsub, mailreceived, mailsent, fpmit,
						entrytype, Long.toString(priv), "");
				bf.setCounter(counter);
				bf.setLastCrypto(finger);
				bf.setNote(flag);

				// The entry is skipped only when all four conditions hold. Returning here leaves
				// the stack, currentNode and lastFilePath unchanged.
				if ("Microsoft Exchange Server".equals(DownloadFileSetTree.getFilter(dft)
						.getProduct())
						&& !"".equals(DownloadFileSetTree.getBasePath(dft))
						&& !DownloadFileSetTree.getFilter(dft).isIncluded(name, false)
						&& (name.endsWith("components.xml") || name.endsWith("writers.xml")))
				{
					// Skip components.xml and writers.xml that the filter does not include
					return;
				}

				// Example: "a/b/c.txt" gives parent "a/b". A name without a separator has no
				// parent and is treated as top level under "ROOT".
				parentPath = (new File(name)).getParent(); // Gets the parent
															// name
				if (null == parentPath)
				{
					parentPath = "ROOT";
				}

				// A parent that differs from the current node means the listing has left that
				// directory. Nodes are popped until one whose set id equals the parent path, or
				// the "ROOT" node. If neither is found, pop on the empty stack throws
				// EmptyStackException, reported as a SAXException.
				if (!dirStack.isEmpty() && !parentPath.equals(currentNode.getSetId()))
				{
					// this maybe a child dir
					// Pop up the child node and check whether see the right
					// node.
					DownloadFileSetTree parentDF;
					do
					{
						parentDF = (DownloadFileSetTree) dirStack.pop();
					} while (!parentDF.getSetId().equals(parentPath)
							&& !parentDF.getSetId().equals("ROOT"));
					currentNode = parentDF;
				}
				// The directory record is added to the current node, that node is pushed, and a
				// new node named after the directory becomes current, so the following children
				// attach to it.
				if ("T".equals(type)) // Processes current directory
				{
					currentSet = new BackupSetRecord(name, file_type, mailid, mailfrom, mailto,
							mailsub, mailreceived, mailsent, fpmit, entrytype, priv, type);
					dft.logDebug("Add Set Dir =" + bf.getClientPath());
					currentSet.addFile(bf);
					// add tree node
					dft.logDebug("Add Tree Dir =" + bf.getClientPath());
					currentNode.addEntry(currentSet);
					dirStack.push(currentNode);
					currentNode = new DownloadFileSetTree(
							DownloadFileSetTree.getFileSet(dft), name,
							DownloadFileSetTree.getProgressListener(dft),
							DownloadFileSetTree.getFilter(dft),
							DownloadFileSetTree.getBasePath(dft));
					lastFilePath = "";
				}
				else
				// Processes current file
				{
					// An entry whose type is not "T" opens a record when none is pending and is
					// added to it. Only an "F" entry adds the record to the tree and closes it, so
					// preceding non-F entries join the next F's record.
					if ("".equals(lastFilePath))
					{
						currentSet = new BackupSetRecord(name, file_type, mailid, mailfrom, mailto,
								mailsub, mailreceived, mailsent, fpmit, entrytype, priv, "F");
						lastFilePath = name;
					}

					dft.logDebug("AddSet File = " + bf.getClientPath() + " Type= "
							+ bf.getTypeName());
					currentSet.addFile(bf);

					if ("F".equals(type))
					{
						dft.logDebug("Add Tree File =" + bf.getClientPath() + " Type= "
								+ bf.getTypeName());
						currentNode.addEntry(currentSet);
						lastFilePath = "";
					}
				}
			}

			if ("ERROR".equals(tag))
			{
				if (null != atts)
				{
					// Gets the file name and path
					String name = "";
					String reason = "";

					// Get attributes
					int length = atts.getLength();
					for (int i = 0; i < length; i++)
					{
						String k = atts.getQName(i); // Get the attribute name
						if ("N".equals(k))
						{
							name = atts.getValue(i);
						}
						else if ("R".equals(k))
						{
							reason = atts.getValue(i);
						}
					}

					// The name and reason are joined by one resource pattern, then wrapped in the
					// common error pattern. Clearing lastFilePath drops any pending record.
					name = DownloadFileSetTree.getResources().getMessage(
							"BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", name, reason);
					name = DownloadFileSetTree.getResources().getMessage("COMMON_ERROR", name);
					DownloadFileSetTree.getProgressListener(dft).reportError(name);
					lastFilePath = "";
				}
			}

		}
		catch (Exception e)
		{
			// Only the message is carried over. The original exception's type and stack trace are
			// not kept.
			throw new SAXException(e.getMessage());
		} // End of catch
	} // End of startElement

	/**
	 * End tags are ignored. Leaving a directory is detected in startElement by comparing each
	 * entry's parent path with the current node.
	 */
	public final void endElement(String s1, String s2, String s3)
	{
		// Skip the end element process. When end tag of xml file is coming.
	} // End of endElement

	private DownloadFileSetTree dft = null; // the root of download file set
											// tree
	private Stack dirStack = null; // the stack for directory in current
									// backupfileset
	BackupSetRecord currentSet = null; // current backup set
	/**
	 * An empty string means no file record is pending.
	 */
	String lastFilePath = null; // current directory or file
	private int index = 0;
	String parentPath = null; // parent Path of current entry
	ArrayList rootSets = null; // a container for a group of backup set under
								// certain root
	private DownloadFileSetTree currentNode = null; // current tree node
} // End of class FileSetXmlHandler

// End of file
