/*
 * SAX handler that builds a RemoteFileTree from a remote file-list XML document. F elements become
 * file entries, D and DR elements become directory nodes, and ERROR aborts the parse with the
 * server's reason. currentDir receives new entries: each D start pushes it on parentStack and
 * descends into the new node, and each D end pops it back, so D tags must balance. A DR element
 * sets the owning tree's locked flag; after that, named D elements still become currentDir but are
 * no longer attached to their parent. Progress events fire on the tree's event source every 64
 * entries, and garbage collection runs every 1024 elements.
 */
package com.ixdaria.obc;

import com.ixdaria.encryptedio.Base64Codec;

import com.ixdaria.obc.core.ObcRes;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class FileTreeHandler extends DefaultHandler {

	/**
	 * Directories to return to, one per open D element, including D elements without a name.
	 */
	private Stack parentStack;
	private RemoteFileTree currentDir;
	/**
	 * Counts every start element for the collection cadence; progressCounter counts only F, named
	 * DR and named D entries.
	 */
	private int elementCount;
	private ObcRes messages;
	private int progressCounter;
	private final RemoteFileTree fileTree;

	Object lock;

	boolean rootSeen;

	/**
	 *
	 * @param tree
	 *            owning file tree
	 * @param ftr2
	 *            directory that receives the parsed entries
	 */
	public FileTreeHandler(RemoteFileTree tree, RemoteFileTree ftr2) {
		fileTree = tree;
		parentStack = new Stack();
		elementCount = 0;
		messages = BackupContext.getMessages();
		progressCounter = 0;
		lock = new Object();
		rootSeen = false;

		if (IdMapping.debugEnabled) {
			IdMapping.debugMethod("FileTreeHandler", "init", ftr2.toString());
		}

		// ftr2 is the starting directory, so top-level entries are added to it.
		currentDir = ftr2;
	}

	public final void startElement(String uri, String lName, String qName, Attributes attributes) throws SAXException {

		// Check if user pressed cancel
		if (RemoteFileTree.isParsed(fileTree)) {
			throw new RuntimeException("User Interrupted");
		}

		// The counter increments after the mask test, so elements at counts 0, 1024, 2048 and so
		// on trigger a collection.
		if ((elementCount++ & 0x3FF) == 0) { // Call gc every 1K elements
			System.gc();
			System.runFinalization();
		}

		try {
			String localName = lName;

			if (IdMapping.debugEnabled) {
				IdMapping.debugMethod("FileTreeHandler", "startElement qName", qName);
			}

			if (IdMapping.debugEnabled) {
				IdMapping.debugMethod("FileTreeHandler", "startElement lName", lName);
			}

			// SAX gives an empty local name when namespace processing is off, so the qualified
			// name is used instead.
			if ("".equals(localName)) {
				localName = qName;
			}

			if ("ROOT".equals(localName)) {
				// Root
				if (IdMapping.debugEnabled) {
					IdMapping.debugMethod("FileTreeHandler", "startElement", "ROOT");
				}

			} else if ("F".equals(localName)) {

				if (IdMapping.debugEnabled) {
					IdMapping.debugMethod("FileTreeHandler", "startElement Tag is", "F");
				}

				// When E is Y, the N value is Base64 of UTF-8 bytes and is decoded before use.
				boolean isEncoded = "Y".equals(attributes.getValue("E"));

				String fileName = attributes.getValue("N");
				if (isEncoded) {
					fileName = new String(Base64Codec.decode(fileName), "UTF8");
				}
				String fileType = attributes.getValue("T");
				String fileReference = attributes.getValue("R");
				String filevVision = attributes.getValue("V");
				String fileChecksum = attributes.getValue("C");

				String fsize = attributes.getValue("S");
				// A missing or empty S leaves the size at -1, while D and B default to 0. A
				// non-numeric value throws NumberFormatException, which the catch below wraps in a
				// SAXException.
				long fileSize = -1;
				if (fsize != null && !"".equals(fsize)) {
					fileSize = Long.parseLong(fsize);
				}

				String depth = attributes.getValue("D");
				int fileDepth = 0;
				if (depth != null && !"".equals(depth)) {
					fileDepth = Integer.parseInt(depth);
				}

				String block = attributes.getValue("B");
				int fileBlock = 0;
				if (block != null && !"".equals(block)) {
					fileBlock = Integer.parseInt(block);
				}

				String parentName = currentDir.getName3();
				String slash = new Character(FileUtil.getSeparatorChar(parentName)).toString();

				// The separator FileUtil picks for the parent name is added only when the parent
				// does not already end with it. With separator /, parent /data and file a.txt give
				// /data/a.txt, while parent / gives /a.txt.
				String fileTarget;
				if (parentName.endsWith(slash)) {
					fileTarget = new StringBuffer().append(parentName).append(fileName).toString();
				} else {
					fileTarget = new StringBuffer().append(parentName).append(slash).append(fileName).toString();
				}

				RemoteFileTree.setLastXmlFile(fileTree, fileTarget);

				// Absent mail attributes become empty strings. MFROM, MTO and MSUB are
				// Base64-decoded as UTF-8 when EMFROM, EMTO or EMSUB is Y.
				String mid = attributes.getValue("MID");
				if (mid == null) {
					mid = "";
				}
				String mfrom = attributes.getValue("MFROM");
				if (mfrom == null) {
					mfrom = "";
				}
				String isEncodedMFROM = attributes.getValue("EMFROM");
				if ("Y".equals(isEncodedMFROM)) {
					mfrom = new String(Base64Codec.decode(mfrom), "UTF8");
				}
				String mto = attributes.getValue("MTO");
				if (mto == null) {
					mto = "";
				}
				String isEncodedMTO = attributes.getValue("EMTO");
				if ("Y".equals(isEncodedMTO)) {
					mto = new String(Base64Codec.decode(mto), "UTF8");
				}

				boolean isEncodedMSUB = "Y".equals(attributes.getValue("EMSUB"));
				String msub = attributes.getValue("MSUB");
				if (msub == null) {
					msub = "";
				}
				if (isEncodedMSUB) {
					msub = new String(Base64Codec.decode(msub), "UTF8");
				}

				String mrdate = attributes.getValue("MRDATE");
				if (mrdate == null || "".equals(attributes.getValue("MRDATE"))) {
					mrdate = "";
				} else {
					mrdate = attributes.getValue("MRDATE");
				}
				String msdate = attributes.getValue("MSDATE");
				if (msdate == null || "".equals(attributes.getValue("MSDATE"))) {
					msdate = "";
				} else {
					msdate = attributes.getValue("MSDATE");
				}
				String fpmit = attributes.getValue("FPMIT");
				if (fpmit == null) {
					fpmit = "";
				}
				String etype = attributes.getValue("ETYPE");
				if (etype == null) {
					etype = "";
				}

				String aosize = attributes.getValue("AOSIZE");
				long fileOSize = 0;
				// A missing or empty AOSIZE gives 0, unlike S, which gives -1.
				if (aosize == null || "".equals(attributes.getValue("AOSIZE"))) {
					fileOSize = 0;
				} else {
					fileOSize = Long.parseLong(attributes.getValue("AOSIZE"));
				}

				String msdisplay = attributes.getValue("MSDISPLAY");
				if (msdisplay == null) {
					msdisplay = "";
				}

				String bjob = attributes.getValue("BJOB");
				if (bjob == null) {
					bjob = "";
				}

				boolean cdp = "Y".equals(attributes.getValue("CDP"));

				ServerInfo2 entry = new ServerInfo2(fileTarget, fileType, fileReference, fileChecksum, filevVision, true, false, fileSize, fileDepth, fileBlock, mid, mfrom, mto, msub, mrdate, msdate, fpmit, etype, fileOSize, msdisplay, bjob, cdp);

				// Fires at counter values 0, 64, 128 and so on; the counter is shared across F, DR
				// and D entries.
				boolean fireEvent = (progressCounter++ & 0x3F) == 0;

				if (fireEvent) {
					String msg = messages.getMessage("BS_START_DOWNLOAD_REMOTE_FILES");

					BackupLogEvent innerEvent = new BackupLogEvent();
					innerEvent.key = msg;
					innerEvent.value = fileTarget;
					innerEvent.index = -1;

					RemoteFileTree.getEventSource(fileTree).fireLogBackupEvent(innerEvent);
				}

				if (currentDir == null && IdMapping.debugEnabled) {
					IdMapping.debugMethod("FileTreeHandler", "startElement add file", "ftrCurrent=null");
				}

				currentDir.addFile(entry);

			} else if ("DR".equals(localName)) {

				if (IdMapping.debugEnabled) {
					IdMapping.debugMethod("FileTreeHandler", "startElement Tag is", "DR");
				}

				// Sets the tree's locked flag before the name check, so even a DR without N locks
				// the tree.
				RemoteFileTree.setLocked(fileTree, true);

				String dname;
				boolean isEncode = "Y".equals(attributes.getValue("E"));
				dname = attributes.getValue("N");
				if (isEncode) {
					dname = new String(Base64Codec.decode(dname), "UTF8");
				}
				String mpt_fpmit = attributes.getValue("FPMIT");
				if (mpt_fpmit == null) {
					mpt_fpmit = "";
				}
				String mpt_etype = attributes.getValue("ETYPE");
				if (mpt_etype == null) {
					mpt_etype = "";
				}
				String mpt_type = attributes.getValue("T");
				if (mpt_type == null) {
					mpt_type = "";
				}
				String mpt_msdisplay = attributes.getValue("MSDISPLAY");
				if (mpt_msdisplay == null) {
					mpt_msdisplay = "";
				}
				String mpt_bjob = attributes.getValue("BJOB");
				if (mpt_bjob == null) {
					mpt_bjob = "";
				}

				// A DR without a name adds nothing and does not advance the progress counter.
				if (dname == null) {
					return;
				}

				boolean fireEvent = (progressCounter++ & 0x3F) == 0;

				if (fireEvent) {
					String msg = messages.getMessage("BS_START_DOWNLOAD_REMOTE_FILES");

					BackupLogEvent innerEvent = new BackupLogEvent();
					innerEvent.key = msg;
					innerEvent.value = dname;
					innerEvent.index = -1;

					RemoteFileTree.getEventSource(fileTree).fireLogBackupEvent(innerEvent);
				}

				// The DR node is added under currentDir but not pushed, so the elements that
				// follow still go to the same directory. endElement has no matching pop for DR.
				RemoteFileTree ftr = new RemoteFileTree(RemoteFileTree.getFileTable(fileTree), dname, RemoteFileTree.getEventSource(fileTree));

				if (currentDir == null && IdMapping.debugEnabled) {
					IdMapping.debugMethod("FileTreeHandler", "startElement add Dir", "ftrCurrent=null");
				}

				currentDir.addDirEntry(ftr, mpt_fpmit, mpt_etype, mpt_type, mpt_msdisplay, mpt_bjob);

			} else if ("D".equals(localName)) {

				String dname;
				boolean isEncode = "Y".equals(attributes.getValue("E"));
				dname = attributes.getValue("N");
				if (isEncode) {
					dname = new String(Base64Codec.decode(dname), "UTF8");
				}
				String mpt_fpmit = attributes.getValue("FPMIT");
				if (mpt_fpmit == null) {
					mpt_fpmit = "";
				}
				String mpt_etype = attributes.getValue("ETYPE");
				if (mpt_etype == null) {
					mpt_etype = "";
				}
				String mpt_type = attributes.getValue("T");
				if (mpt_type == null) {
					mpt_type = "";
				}
				String mpt_msdisplay = attributes.getValue("MSDISPLAY");
				if (mpt_msdisplay == null) {
					mpt_msdisplay = "";
				}
				String mpt_bjob = attributes.getValue("BJOB");
				if (mpt_bjob == null) {
					mpt_bjob = "";
				}

				// A D without N adds no directory, but still pushes currentDir so its closing tag
				// restores the same directory.
				if (dname != null) {

					RemoteFileTree.setLastXmlDir(fileTree, dname);

					if (RemoteFileTree.getFileTable(fileTree) == null && IdMapping.debugEnabled) {
						IdMapping.debugMethod("FileTreeHandler", "startElement new FileTreeRemote", "sftFileTree=null");
					}

					RemoteFileTree ftr = new RemoteFileTree(RemoteFileTree.getFileTable(fileTree), dname, RemoteFileTree.getEventSource(fileTree));

					// While the tree is locked, the new node is still descended into but is never
					// attached to currentDir.
					if (!RemoteFileTree.isLocked(fileTree)) {
						if (currentDir == null && IdMapping.debugEnabled) {
							IdMapping.debugMethod("FileTreeHandler", "startElement add Dir", "ftrCurrent=null");
						}

						currentDir.addDirEntry(ftr, mpt_fpmit, mpt_etype, mpt_type, mpt_msdisplay, mpt_bjob);
					}

					boolean fireEvent = (progressCounter++ & 0x3F) == 0;

					if (fireEvent) {
						String msg = messages.getMessage("BS_START_DOWNLOAD_REMOTE_FILES");

						BackupLogEvent innerEvent = new BackupLogEvent();
						innerEvent.key = msg;
						innerEvent.value = dname;
						innerEvent.index = -1;

						RemoteFileTree.getEventSource(fileTree).fireLogBackupEvent(innerEvent);
					}

					parentStack.push(currentDir);

					currentDir = ftr;
				} else {
					parentStack.push(currentDir);
				}

			} else if ("ERROR".equals(localName)) {

				if (IdMapping.debugEnabled) {
					IdMapping.debugMethod("FileTreeHandler", "startElement Tag is", "ERROR");
				}

				// The REASON attribute ends up in the message; the first catch rethrows this
				// SAXException unchanged.
				String msg = attributes.getValue("REASON");

				throw new SAXException(new StringBuffer().append("[FileTreeRemote.FileTreeHandler.startElement] Fail to get Remote File List. Reason=").append(msg).toString());
			}
		} catch (SAXException bsh) {
			throw bsh;
		} catch (Exception e) {
			throw new SAXException("[FileTreeRemote.FileTreeHandler.startElement] Unknown exception", e);
		}
	}

	/**
	 * Returns to the parent directory when a D element is closed.
	 *
	 * @param uri
	 *            URI
	 * @param lName
	 *            String
	 * @param qName
	 *            String
	 */
	public final void endElement(String uri, String lName, String qName) {
		String localName = lName;
		if ("".equals(localName)) {
			localName = qName;
		}

		// Only D pops; F, DR, ROOT and ERROR end tags leave currentDir unchanged. A D end with no
		// matching start would pop an empty Stack and throw EmptyStackException.
		if ("D".equals(localName)) {
			currentDir = (RemoteFileTree) parentStack.pop();
		}
	}
}
