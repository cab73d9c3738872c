/*
 * Turns the SAX events of a file list into entries on a single file set object. Each F or T
 * element becomes a BackupFileEntry built from its decoded attributes, and currentFolder decides
 * when setInfo describes a new group. An ERROR element, and any failure while reading an element,
 * surfaces as a SAXException, while a disabled restore stops the parse with an unchecked
 * exception. endElement does nothing, so all of the work happens when an element opens.
 */
package com.ixdaria.backup;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class FileSetXmlHandler extends DefaultHandler {
	rd fileSet;
	/**
	 * Empty between groups; it holds the name of the entry that opened the current group until an
	 * F or T entry closes it.
	 */
	String currentFolder = "";
	/**
	 * Counts every opened element, including ROOT and ERROR, for the garbage collection below.
	 */
	private int elementCount = 0;

	ArrayList entries = new ArrayList();
	private final rd owner;

	/**
	 * The owner is used only to fetch the interrupted message; entries go into fs.
	 */
	public FileSetXmlHandler(final rd owner, final rd fs) {
		super();
		this.owner = owner;
		fileSet = fs;
	}

	/**
	 * Reads a file set entry from an "F" or "T" element; an "ERROR" element aborts the parsing.
	 */
	@Override
	public void startElement(final String uri, final String local,
			final String qName, final Attributes attributes) throws SAXException {
		// Checked before the try block, so this RuntimeException is not wrapped into a
		// SAXException and reaches the caller unchecked.
		if (RunState.isRestoreDisabled()) {
			throw new RuntimeException(rd.getInterruptedMessage(owner));
		}

		// collect garbage every 1024 elements
		if ((elementCount++ & 1023) == 0) {
			System.gc();
			System.runFinalization();
		}

		try {
			String elementName = local;
			// A parser that is not namespace-aware can report an empty local name, so the
			// qualified name is used instead.
			if ("".equals(elementName)) {
				elementName = qName;
			}
			if ("ROOT".equals(elementName)) {
				// do nothing
				return;
			}
			else if ("F".equals(elementName) || "T".equals(elementName)) {
				// Every text field starts as an empty string, so a missing attribute leaves ""
				// rather than null.
				String fileName = "", fileToken = "", fsJobID = "", size = "", lastUpdate = "";
				String chksum = "", property = "", fileOffset = "", blockSize = "";
				String jobName = "", entryType = "";
				String from = "", to = "", subject = "", receivedDate = "", sentDate = "";
				String fpmIt = "", appObjectType = "";
				String fsTargetCanonicalPath = "", fsObjectType = "", fsTargetPath = "", fsTargetCanonicalTitle = "";
				String fsTargetType = "";
				long permission = 0;
				long aoiSize = 0;
				boolean byPassEval = false;
				boolean mergeDelta = false;

				int numOfAttrs = attributes.getLength();
				// Attributes are matched by qualified name; names that match no branch are
				// ignored.
				for (int i = 0; i < numOfAttrs; i++) {
					final String attrName = attributes.getQName(i);
					if ("N".equals(attrName)) {
						fileName = attributes.getValue(i);
					}
					else if ("ENCRYPT".equals(attrName)) {
						// A value of "Y" marks the N attribute as Base64 text, which is decoded
						// after the loop.
						byPassEval = "Y".equals(attributes.getValue(i));
					}
					else if ("E".equals(attrName)) {
						attributes.getValue(i);
					}
					else if ("J".equals(attrName)) {
						jobName = attributes.getValue(i);
					}
					else if ("S".equals(attrName)) {
						size = attributes.getValue(i);
					}
					else if ("T".equals(attrName)) {
						lastUpdate = attributes.getValue(i);
					}
					else if ("C".equals(attrName)) {
						chksum = attributes.getValue(i);
					}
					else if ("Y".equals(attrName)) {
						property = attributes.getValue(i);
					}
					else if ("O".equals(attrName)) {
						fileOffset = attributes.getValue(i);
					}
					else if ("D".equals(attrName)) {
						"Y".equals(attributes.getValue(i));
					}
					else if ("B".equals(attrName)) {
						blockSize = attributes.getValue(i);
					}
					else if ("R".equals(attrName)) {
						fileToken = attributes.getValue(i);
					}
					else if ("Z".equals(attrName)) {
						String permissions = attributes.getValue(i);
						// A missing or empty permission gives 0; any other value must parse as a
						// long or the element fails.
						if (permissions != null && !"".equals(permissions)) {
							permission = Long.parseLong(permissions);
						}
						else {
							permission = 0;
						}
					}
					else if ("FT".equals(attrName)) {
						attributes.getValue(i);
					}
					else if ("DJOB".equals(attrName)) {
						fsJobID = attributes.getValue(i);
					}
					else if ("MID".equals(attrName)) {
						String value = attributes.getValue(i);
						// The literal text "null", a null value and an empty value all become "",
						// and the same rule holds for each M, FPMIT and ETYPE attribute below.
						if ("null".equals(value) || null == value || "".equals(value)) {
							value = "";
						}
						else {
							value = attributes.getValue(i);
						}
						appObjectType = value;
					}
					else if ("MFROM".equals(attrName)) {
						String value = attributes.getValue(i);
						if ("null".equals(value) || null == value || "".equals(value)) {
							value = "";
						}
						else {
							value = attributes.getValue(i);
						}
						from = value;
					}
					else if ("MTO".equals(attrName)) {
						String value = attributes.getValue(i);
						if ("null".equals(value) || null == value || "".equals(value)) {
							value = "";
						}
						else {
							value = attributes.getValue(i);
						}
						to = value;
					}
					else if ("MSUB".equals(attrName)) {
						String value = attributes.getValue(i);
						if ("null".equals(value) || null == value || "".equals(value)) {
							value = "";
						}
						else {
							value = attributes.getValue(i);
						}
						subject = value;
					}
					else if ("MRDATE".equals(attrName)) {
						String value = attributes.getValue(i);
						if ("null".equals(value) || null == value || "".equals(value)) {
							value = "";
						}
						else {
							value = attributes.getValue(i);
						}
						receivedDate = value;
					}
					else if ("MSDATE".equals(attrName)) {
						String value = attributes.getValue(i);
						if ("null".equals(value) || null == value || "".equals(value)) {
							value = "";
						}
						else {
							value = attributes.getValue(i);
						}
						sentDate = value;
					}
					else if ("FPMIT".equals(attrName)) {
						String value = attributes.getValue(i);
						if ("null".equals(value) || null == value || "".equals(value)) {
							value = "";
						}
						else {
							value = attributes.getValue(i);
						}
						fpmIt = value;
					}
					else if ("ETYPE".equals(attrName)) {
						String value = attributes.getValue(i);
						if ("null".equals(value) || null == value || "".equals(value)) {
							value = "";
						}
						else {
							value = attributes.getValue(i);
						}
						entryType = value;
					}
					else if ("AOSIZE".equals(attrName)) {
						String value = attributes.getValue(i);
						if ("null".equals(value) || null == value || "".equals(value)) {
							// Here the same three cases become "0", so for example AOSIZE="null"
							// gives an aoiSize of 0.
							value = "0";
						}
						else {
							value = attributes.getValue(i);
						}
						aoiSize = Long.parseLong(value);
					}
					else if ("FILE_SYSTEM_OBJECT_TYPE".equals(attrName)) {
						fsObjectType = attributes.getValue(i);
					}
					else if ("FILE_SYSTEM_OBJECT_TARGET_PATH".equals(attrName)) {
						fsTargetPath = attributes.getValue(i);
					}
					else if ("FILE_SYSTEM_OBJECT_TARGET_TYPE".equals(attrName)) {
						fsTargetType = attributes.getValue(i);
					}
					else if ("FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH".equals(attrName)) {
						fsTargetCanonicalPath = attributes.getValue(i);
					}
					else if ("MERGE_DELTA".equals(attrName)) {
						mergeDelta = "Y".equals(attributes.getValue(i));
					}
					else if ("CN".equals(attrName)) {
						fsTargetCanonicalTitle = attributes.getValue(i);
					}
				}

				if (byPassEval) {
					// Decoded before the entry is built, so both the entry and setInfo receive the
					// plain name.
					fileName = new String(Base64Encoder.decode(fileName), "UTF8");
				}
				// S and O are parsed here without a default, so if either is missing the empty
				// string makes parseLong throw, and the catch below turns that into a
				// SAXException.
				BackupFileEntry bfe = new BackupFileEntry(null, property, fsJobID, fileName, lastUpdate,
						0L, chksum, true, "", Long.parseLong(size),
						Long.parseLong(fileOffset), jobName, 0, 0, blockSize, appObjectType, from, to, subject,
						receivedDate, sentDate, fpmIt, entryType, Long.toString(aoiSize), "");

				byte fsObjectTypeInt;
				// A missing type becomes -1, which is then replaced by 0 for a directory entry and
				// by 2 for any other entry.
				if (fsObjectType != null && !"".equals(fsObjectType)) {
					fsObjectTypeInt = Byte.parseByte(fsObjectType);
				}
				else {
					fsObjectTypeInt = -1;
				}
				if (fsObjectTypeInt == -1) {
					fsObjectTypeInt = bfe.isDirectory() ? (byte) 0 : (byte) 2;
				}
				byte fsTargetTypeInt;
				// Falls back to 1 when FILE_SYSTEM_OBJECT_TARGET_TYPE is empty or absent.
				if (fsTargetPath != null && !"".equals(fsTargetType)) {
					fsTargetTypeInt = Byte.parseByte(fsTargetType);
				}
				else {
					fsTargetTypeInt = 1;
				}
				bfe.setFileSystemObjectType(fsObjectTypeInt);
				bfe.setTargetPath(fsTargetPath);
				bfe.setTargetCanonicalPath(fsTargetCanonicalPath);
				bfe.setTargetType(fsTargetTypeInt);
				bfe.setCn(fsTargetCanonicalTitle);
				bfe.setPermission(permission);
				bfe.setFileToken(fileToken);
				// A T entry describes itself with setInfo and clears currentFolder, so the next
				// entry starts a new group.
				if ("T".equals(property)) {
					fileSet.setInfo(fileName, lastUpdate, appObjectType, from, to, subject, receivedDate,
							sentDate, fpmIt, entryType, aoiSize, property, fsJobID, fsObjectTypeInt,
							fsTargetPath, fsTargetCanonicalPath, fsTargetTypeInt, mergeDelta, fsTargetCanonicalTitle);
					fileSet.addEntry(bfe);
					currentFolder = "";
				}
				else {
					// The first entry after a reset opens a group: setInfo runs with "F" and the
					// entry's name becomes currentFolder. Entries with Y values "X", "X", "F" give
					// one setInfo call, three added entries, and a reset after the third.
					if ("".equals(currentFolder)) {
						fileSet.setInfo(fileName, lastUpdate, appObjectType, from, to, subject, receivedDate,
								sentDate, fpmIt, entryType, aoiSize, "F", fsJobID, fsObjectTypeInt,
								fsTargetPath, fsTargetCanonicalPath, fsTargetTypeInt, mergeDelta, fsTargetCanonicalTitle);
						currentFolder = fileName;
					}

					fileSet.addEntry(bfe);

					if ("F".equals(property)) {
						currentFolder = "";
					}
				}

			}

			// This check also runs after an F or T element has been handled, but matches only
			// ERROR.
			if ("ERROR".equals(elementName)) {
				if (attributes != null) {
					String fileName = "", errorMsg = "";
					int numOfAttrs = attributes.getLength();
					for (int i = 0; i < numOfAttrs; i++) {
						final String attrName = attributes.getQName(i);
						if ("N".equals(attrName)) {
							fileName = attributes.getValue(i);
						}
						else if ("R".equals(attrName)) {
							errorMsg = attributes.getValue(i);
						}
					}
					// The message reads "Fail to get <N> Error = <R>" and reaches the parser as a
					// SAXException via the catch below; without attributes the element is ignored.
					throw new Exception("Fail to get " + fileName + " Error = " + errorMsg);
				}
				return;
			}

		}
		catch (Exception e) {
			// Only the message text is kept, so the wrapped exception's type and stack are not
			// passed on.
			throw new SAXException(e.getMessage());
		}
	}

	@Override
	public void endElement(final String uri, final String localName, final String qname) {
	}

}
