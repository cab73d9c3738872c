/*
 * Stores tree nodes, a header and free space in one random-access file, writing each logical block
 * as a chain of runs of at most 16 units. The constructor opens or creates the file and writes a
 * lock file beside it. For an existing file it loads the header from offset 0; for a new file it
 * writes a fresh header and an empty root key node, then commits. Reads go through getTreeKeyNode
 * and getTreeValueNode, which check optional caches keyed by offset before calling loadBlock.
 * Writes go through save, which lays out the chain with saveBlock and then, if the head offset
 * moved, repoints the header, the parent's key map or the left leaf. Freed runs go onto per-length
 * free lists whose heads live in the header, allocateBlocks takes from them before growing the
 * file, and commit or rollback on the file decides what persists.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.util.LogUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import com.ixdaria.encryptedio.BytesException;

class BlockFile implements BlockFileApi
{
	/**
	 * Both flags are read once when the class loads, and only the text true, in any letter case,
	 * turns logging on. Debug covers the low-level block reads, writes and allocation, and info
	 * covers the public operations.
	 */
	private static final String debugProperty = System.getProperty("com.ixdaria.afc.db.bdb.BlockFile.debug");
	private static final boolean debugEnabled = "true".equalsIgnoreCase(debugProperty);

	private static final String infoProperty = System.getProperty("com.ixdaria.afc.db.bdb.BlockFile.info");
	private static final boolean infoEnabled = "true".equalsIgnoreCase(infoProperty);

	public static final Comparator keyComparator = new KeyComparator();

	/**
	 * Holds loaded key nodes under their head offset as a Long. It is null when the key multiplier
	 * is not positive, and then every lookup reads the file. saveBlock, loadBlock and remove keep
	 * its entries in step when a node is loaded, moves or is dropped.
	 */
	private KeyValueCache keyNodeCache;

	/**
	 * Same role as keyNodeCache but for value nodes, sized by the value multiplier.
	 */
	private KeyValueCache valueNodeCache;

	/**
	 * Every seek, read and write goes through this file, and commit, rollback, freeze, unfreeze
	 * and close are passed on to it.
	 */
	private FileHandle transactionalFile;

	/**
	 * Optional store used to test, open and delete the file. When it is null, the file is handled
	 * directly through FileStore and java.io.File.
	 */
	private BackupFileStore fileManager;

	private File file;

	// lock file written next to the block file while it is open
	private File lockFile;

	/**
	 * In-memory header holding the root offset, block and unit sizes, buffer level and free-list
	 * heads. It is always read from offset 0, and every free-list change saves it again.
	 */
	private BlockHeader header;

	/**
	 * Prototype instances built through the no-arg constructors of the classes passed in.
	 */
	private BptKey keyClass;

	private BptValue valueClass;

	private String path;

	public BlockFile(BackupFileStore bfs, File f, String sMode, int iWinUtilAttribFlags, int iBrafCacheBitSize, byte byBlockUnitBitSize, short blockSize,
			Class clsKey, Class clsValue, boolean bUniqueKey, int iKeyNodeCacheMultiplier, int iValueNodeCacheMultiplier) throws BytesException
	{
		if (infoEnabled)
		{
			String s = LogUtil.getLogPrefix() + "[BlockFile.init][" + path + "] Opening BlockFile ..."
					+ " f=" + (f == null ? "null" : f.getPath())
					+ " sMode=" + (sMode == null ? "null" : sMode)
					+ " iWinUtilAttribFlags=" + iWinUtilAttribFlags
					+ " iBrafCacheBitSize=" + iBrafCacheBitSize
					+ " byBlockUnitBitSize=" + byBlockUnitBitSize 
					+ " clsKey=" + clsKey.getName() 
					+ " clsValue=" + clsValue.getName()
					+ " bUniqueKey=" + bUniqueKey 
					+ " iKeyNodeCacheMultiplier=" + iKeyNodeCacheMultiplier 
					+ " iValueNodeCacheMultiplier=" + iValueNodeCacheMultiplier;
			System.out.println(s);
		}

		fileManager = bfs;
		file = f;
		lockFile = getLockFile(file);
		path = f.getPath();

		try
		{
			// Both classes need an accessible no-arg constructor. Otherwise the
			// InstantiationException or IllegalAccessException handlers below wrap the failure in
			// a BytesException.
			keyClass = (BptKey) clsKey.newInstance();
			valueClass = (BptValue) clsValue.newInstance();

			String sPath = f.getPath();
			boolean bFileExists;
			if (bfs != null)
			{
				// A file that exists but has zero length is deleted and treated as missing. It
				// then gets a fresh header below instead of failing to load one.
				bFileExists = bfs.exists(sPath);

				if (bFileExists && bfs.length(sPath) == 0)
				{
					bfs.delete(sPath);
					bFileExists = false;
				}

				// Creating a file needs a mode that contains w, so a missing file opened without
				// it is rejected before anything is opened.
				if (!bFileExists && sMode.indexOf('w') == -1)
				{
					throw new IOException("[BlockFile.init] Failed to create new file '" + f.getPath() + "' with mode=" + sMode);
				}

				// The lock file is written only after the open succeeds, and it holds this
				// object's hash code in hex.
				transactionalFile = bfs.openFile(sPath, sMode, byBlockUnitBitSize, false, iBrafCacheBitSize, 1, true);
				OutputStream os = new FileOutputStream(lockFile);
				try
				{
					os.write(Integer.toHexString(hashCode()).getBytes());
				}
				finally
				{
					os.close();
				}
			}
			else
			{
				// Same checks as the store branch, applied directly to the local file system.
				bFileExists = f.exists();
				if (bFileExists && f.length() == 0)
				{
					f.delete();
					bFileExists = false;
				}

				if (!bFileExists && sMode.indexOf('w') == -1)
				{
					throw new IOException("[BlockFile.init] Failed to create new file '" + f.getPath() + "' with mode=" + sMode);
				}

				transactionalFile = new FileStore(null, sPath, sMode, null, byBlockUnitBitSize, false, iBrafCacheBitSize, 1, true);
				OutputStream os = new FileOutputStream(lockFile);
				try
				{
					os.write(Integer.toHexString(hashCode()).getBytes());
				}
				finally
				{
					os.close();
				}
			}

			// For an existing file, the header on disk wins over the blockSize and bUniqueKey
			// arguments. The cache sizes use its block size, and its buffer level is applied to
			// the file.
			if (bFileExists)
			{
				header = loadHeaderFromDisk();

				if (iKeyNodeCacheMultiplier > 0)
				{
					// The cache capacity is the block size times the multiplier; for example,
					// block size 512 and multiplier 4 give 2048.
					keyNodeCache = new HashKeyValueCache(header.getBlockSize() * iKeyNodeCacheMultiplier);
				}

				if (iValueNodeCacheMultiplier > 0)
				{
					valueNodeCache = new HashKeyValueCache(header.getBlockSize() * iValueNodeCacheMultiplier);
				}

				// apply the buffer level stored in the header
				byte byBufferLevel = header.getBufferLevel();

				transactionalFile.setBufferLevel(byBufferLevel);
			}
			else
			{
				if (iKeyNodeCacheMultiplier > 0)
				{
					keyNodeCache = new HashKeyValueCache(blockSize * iKeyNodeCacheMultiplier);
				}

				if (iValueNodeCacheMultiplier > 0)
				{
					valueNodeCache = new HashKeyValueCache(blockSize * iValueNodeCacheMultiplier);
				}

				// The new header is saved before any other block, so in an empty file allocation
				// takes the current end, offset 0. That is where loadHeaderFromDisk and loadBlock
				// expect the header.
				header = new BlockHeader(this, (short) 0, blockSize, byBlockUnitBitSize, -1, bUniqueKey, 0, 0);
				save(header);

				// An empty root key node with no parent is written next. Its offset is known only
				// after save, so the header is pointed at it afterwards, and commit saves the
				// header again and commits the file.
				TreeKeyNode root = new TreeKeyNode(this, null);
				save(root);

				// get current tree root node offset
				long lTreeRootOffset = root.getOffset();

				// set tree root node offset in header
				header.setTreeRootOffset(lTreeRootOffset);

				commit();
			}
		}
		catch (InstantiationException e)
		{
			throw new BytesException("[BlockFile.init][InstantiationException] Default constructor is probably missing for " + clsKey.getName() + " or "
					+ clsValue.getName(), e);
		}
		catch (IllegalAccessException e)
		{
			throw new BytesException("[BlockFile.init][InstantiationException] Default constructor is probably missing for " + clsKey.getName() + " or "
					+ clsValue.getName(), e);
		}
		catch (IOException e)
		{
			// On an I/O or format failure, the partly opened file is closed without flushing
			// before the error is passed on.
			if (transactionalFile != null)
			{
				transactionalFile.close(false);
			}
			throw new BytesException("[BlockFile.init] Failed to use '" + f + "' as BlockFile", e);
		}
		catch (BytesException e)
		{
			if (transactionalFile != null)
			{
				transactionalFile.close(false);
			}
			throw e;
		}
	}
	
	/**
	 * The lock file sits in the same directory with .lck appended to the name; for example,
	 * store.dat becomes store.dat.lck.
	 */
	public static File getLockFile(File file) {
		return new File(file.getParentFile(), file.getName() + ".lck");
	}

	// get tree key node
	public TreeKeyNode getTreeKeyNode(long lOffset, TreeKeyNode tknParent)
	{
		// Returns the cached node for lOffset when there is one, leaving its parent link as it
		// was. Otherwise it loads the node as type 2 and records tknParent on it. Checked
		// exceptions pass through rethrow unchanged.
		try
		{
			if (infoEnabled)
			{
				String s = LogUtil.getLogPrefix() + "[BlockFile.getTreeKeyNode][" + path + "] Getting getTreeKeyNode ..."
						+ " lOffset=0x" + Long.toHexString(lOffset) 
						+ " tknParent=" + (tknParent == null ? "null" : tknParent.toString()) ;
				System.out.println(s);
			}

			if (keyNodeCache != null)
			{
				// get key node from cache
				Long lKey = new Long(lOffset);

				TreeKeyNode tkn = (TreeKeyNode) keyNodeCache.get(lKey);

				if (tkn != null)
				{
					return tkn;
				}
			}

			// check block type
			Block blk = loadBlock((byte) 2, lOffset, tknParent, null);

			// loadBlock returns the header for offset 0, so asking for offset 0 ends here in a
			// BytesException rather than a header.
			if (!(blk instanceof TreeKeyNode))
			{
				String sMsg = "[Bptree.getTreeKeyNode] lOffset=0x" + Long.toHexString(lOffset) + " is not an instance of TreeKeyNode. It is of type=0x"
						+ blk.getType() + ".";
				throw new BytesException(sMsg);
			}

			TreeKeyNode tkn = (TreeKeyNode) blk;

			// register parent
			tkn.setParent(tknParent);

			if (infoEnabled)
			{
				String s = LogUtil.getLogPrefix() + "[BlockFile.getTreeValueNode][" + path + "] Returning TreeKeyNode" + " tkn=" + (tkn == null ? "null" : tkn.toString());
				System.out.println(s);
			}

			return tkn;
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	// ibptkey found in key map
	public TreeValueNode getTreeValueNode(long lOffset, TreeKeyNode tknParent, BptKey ibptkey)
	{
		if (infoEnabled)
		{
			String s = LogUtil.getLogPrefix() + "[BlockFile.getTreeValueNode][" + path + "] Getting TreeValueNode ..."
					+ " lOffset=0x" + Long.toHexString(lOffset) 
					+ " tknParent=" + (tknParent == null ? "null" : tknParent.toString()) 
					+ " ibptkey=" + (ibptkey == null ? "null" : ibptkey.toString()) ;
			System.out.println(s);
		}

		// A cache hit is returned as it is. Only a freshly loaded node gets tknParent and ibptkey
		// set, which getParentRefKeyMap later uses to find the parent entry that points at it.
		if (valueNodeCache != null)
		{
			// get value node from cache
			Long lKey = new Long(lOffset);

			TreeValueNode tvn = (TreeValueNode) valueNodeCache.get(lKey);

			if (tvn != null)
			{
				return tvn;
			}
		}
		TreeValueNode tvn = (TreeValueNode) loadBlock((byte) 3, lOffset, tknParent, ibptkey);

		// register parent
		tvn.setParent(tknParent);

		// register this ibptkey
		tvn.setKey(ibptkey);

		if (infoEnabled)
		{
			String s = LogUtil.getLogPrefix() + "[BlockFile.getTreeValueNode][" + path + "] Returning TreeValueNode" + " tvn=" + (tvn == null ? "null" : tvn.toString());
			System.out.println(s);
		}

		return tvn;
	}

	/**
	 * Unlike the typed getters, this reads the type tag stored at lBlockStart and lets loadBlock
	 * build the matching kind of block.
	 */
	public Block loadFromDisk(long lBlockStart, TreeKeyNode tknParent, BptKey ibptkey) throws IOException
	{
		if (debugEnabled)
		{
			String s = LogUtil.getLogPrefix() + "[BlockFile.loadFromDisk][" + path + "] Loading from disk ..." + " lBlockStart=0x" + Long.toHexString(lBlockStart)
					+ " tknParent=" + (tknParent == null ? "null" : tknParent.toString()) + " ibptkey=" + (ibptkey == null ? "null" : ibptkey.toString());
			System.out.println(s);
		}

		// Offset 0 is reserved for the header, so the header is returned without reading a type
		// tag.
		if (lBlockStart == 0)
		{
			return loadHeaderFromDisk();
		}

		// first tag is type
		transactionalFile.seek(lBlockStart);
		byte byType = Block.readType((DataInput) transactionalFile);

		Block blk = loadBlock(byType, lBlockStart, tknParent, ibptkey);

		if (debugEnabled)
		{
			String s = LogUtil.getLogPrefix() + "[BlockFile.loadFromDisk][" + path + "] Returning ABlock ..." + " blk=" + (blk == null ? "null" : blk.toString());
			System.out.println(s);
		}

		return blk;
	}

	/**
	 * Builds an empty block of the requested type and fills it from the file at lBlockStart: 0
	 * gives a free block, 2 a key node, 3 a value node, and any other value throws. Loaded key and
	 * value nodes are cached under their offset, so a later getter call for the same offset skips
	 * the file.
	 */
	private Block loadBlock(byte byType, long lBlockStart, TreeKeyNode tknParent, BptKey ibptkey)
	{
		try
		{
			if (debugEnabled)
			{
				String s = LogUtil.getLogPrefix() + "[BlockFile.loadFromDisk][" + path + "] Loading from disk ..." + " byType=" + byType + " lBlockStart=0x"
						+ Long.toHexString(lBlockStart) + " tknParent=" + (tknParent == null ? "null" : tknParent.toString()) + " ibptkey="
						+ (ibptkey == null ? "null" : ibptkey.toString());
				System.out.println(s);
			}

			if (lBlockStart == 0)
			{
				return loadHeaderFromDisk();
			}
			
			Block blk = null;
			if (byType == 0)
			{
				// create a FreeBlock
				blk = new FreeBlock(this, lBlockStart);
			}
			else if (byType == 2)
			{
				// create tree key node to be loaded into
				blk = new TreeKeyNode(this, tknParent);
			}
			else if (byType == 3)
			{
				// create tree value node to be loaded into
				blk = new TreeValueNode(this, -1, -1, tknParent, ibptkey);
			}
			else
			{
				throw new BytesException("[BlockFile.loadFromDisk] Invalid type=" + byType);
			}

			blk.load(transactionalFile, lBlockStart);

			if (byType == 2 && keyNodeCache != null)
			{
				Long lNewKey = new Long(blk.getOffset());

				keyNodeCache.put(lNewKey, blk);
			}
			else if (byType == 3 && valueNodeCache != null)
			{
				Long lNewKey = new Long(blk.getOffset());

				valueNodeCache.put(lNewKey, blk);
			}

			if (debugEnabled)
			{
				String s = LogUtil.getLogPrefix() + "[BlockFile.loadFromDisk][" + path + "] Returning ABlock ..." + " blk=" + (blk == null ? "null" : blk.toString());
				System.out.println(s);
			}

			return blk;
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	// get left leaf node
	public TreeKeyNode getLeftLeafNode(TreeKeyNode tkn, long lOldOffset)
	{
		// Builds a probe entry from this node's first key and lOldOffset and searches the parent's
		// key map with it. If found, the matched entry's offset is loaded as a key node. Otherwise
		// the same probe is searched one level up in the grandparent, and the largest-key leaf
		// under the matched entry's node is returned. Null comes back when the parent has no
		// parent or neither level matches.
		if (infoEnabled)
		{
			String s = LogUtil.getLogPrefix() + "[BlockFile.getLeftLeafNode][" + path + "] Getting left sibling leaf node for ..." + " tkn=" + (tkn == null ? "null" : tkn.toString())
					+ " lBlockStart=0x" + Long.toHexString(lOldOffset);
			System.out.println(s);
		}

		// get first key map entry, assume there is one
		KeyMapEntry kmFirst = (KeyMapEntry) tkn.getKeyMap().first();

		// get key parent
		TreeKeyNode tknParent = tkn.getParent();

		// get parent's node key map
		SortedList sdlKeyMapOfParent = tknParent.getKeyMap();

		// create target node
		KeyMapEntry kmKey = new KeyMapEntry(kmFirst.getKey(), lOldOffset, null);

		// search for target node in parent
		int iIndex = sdlKeyMapOfParent.search(kmKey);

		if (iIndex >= 0)
		{
			kmKey = (KeyMapEntry) sdlKeyMapOfParent.get(iIndex);

			// get child node offset from child node key map
			long lLeftSiblingOffset = kmKey.getOffset();

			// get child node
			TreeKeyNode tknLeftSibling = getTreeKeyNode(lLeftSiblingOffset, kmKey.getNode());

			if (infoEnabled)
			{
				String s = LogUtil.getLogPrefix() + "[BlockFile.getLeftLeafNode][" + path + "] Returning TreeKeyNode ..." + " tknLeftSibling="
						+ (tknLeftSibling == null ? "null" : tknLeftSibling.toString());
				System.out.println(s);
			}

			return tknLeftSibling;
		}

		// get the parent's parent
		TreeKeyNode tknRoot = tknParent.getParent();

		// root node has no parent
		if (tknRoot == null)
		{
			if (infoEnabled)
			{
				String s = LogUtil.getLogPrefix() + "[BlockFile.getLeftLeafNode][" + path + "] Returning null ...";
				System.out.println(s);
			}

			return null;
		}

		sdlKeyMapOfParent = tknRoot.getKeyMap();

		iIndex = sdlKeyMapOfParent.search(kmKey);

		if (iIndex >= 0)
		{
			kmKey = (KeyMapEntry) sdlKeyMapOfParent.get(iIndex);

			// the left leaf is the largest key node of the found subtree
			return getLargestKeyNode(null, kmKey.getNode());
		}

		if (infoEnabled)
		{
			String s = LogUtil.getLogPrefix() + "[BlockFile.getLeftLeafNode][" + path + "] Returning null ...";
			System.out.println(s);
		}

		return null;
	}

	// get leaf node holding the largest key
	public TreeKeyNode getLargestKeyNode(Stack2 stkKeyPath, TreeKeyNode tknRoot)
	{
		// Recursively follows each node's right offset down to a leaf. When stkKeyPath is given,
		// every visited node is pushed, root first, so the stack ends with the leaf on top.
		if (infoEnabled)
		{
			String s = LogUtil.getLogPrefix() + "[BlockFile.getLargestKeyNode][" + path + "] Getting largest key node ..." + " stkKeyPath="
					+ (stkKeyPath == null ? "null" : stkKeyPath.toString()) + " tkn=" + (tknRoot == null ? "null" : tknRoot.toString());
			System.out.println(s);
		}

		if (stkKeyPath != null)
		{
			// push for largest key
			stkKeyPath.push(tknRoot);
		}

		if (tknRoot.isLeaf())
		{
			if (infoEnabled)
			{
				String s = LogUtil.getLogPrefix() + "[BlockFile.getLargestKeyNode][" + path + "] Returning TreeKeyNode ..." + " tkn=" + (tknRoot == null ? "null" : tknRoot.toString());
				System.out.println(s);
			}

			return tknRoot;
		}

		// follow the right-most child node
		return getLargestKeyNode(stkKeyPath, getTreeKeyNode(tknRoot.getRightOffset(), tknRoot));
	}

	// get smallest key map
	public KeyMapEntry getSmallestKeyNode(Stack2 stkKeyPath, TreeKeyNode tknRoot)
	{
		// Walks down through the first entry of each node's key map and returns the first entry of
		// the leftmost leaf, not the node. Pushing onto stkKeyPath works as in getLargestKeyNode,
		// and every node on the way must have at least one entry.
		if (infoEnabled)
		{
			String s = LogUtil.getLogPrefix() + "[BlockFile.getSmallestKeyNode][" + path + "] Getting smallest key map ..." + " stkKeyPath="
					+ (stkKeyPath == null ? "null" : stkKeyPath.toString()) + " tkn=" + (tknRoot == null ? "null" : tknRoot.toString());
			System.out.println(s);
		}

		if (stkKeyPath != null)
		{
			// push for smallest key
			stkKeyPath.push(tknRoot);
		}

		// get left most key map
		KeyMapEntry kmLeftMost = (KeyMapEntry) tknRoot.getKeyMap().first();

		// if this is a leaf node then return it
		if (tknRoot.isLeaf())
		{
			if (infoEnabled)
			{
				String s = LogUtil.getLogPrefix() + "[BlockFile.getSmallestKeyMap][" + path + "] Returning TreeKeyNode ..." + " kmLeftMost="
						+ (kmLeftMost == null ? "null" : kmLeftMost.toString());
				System.out.println(s);
			}

			return kmLeftMost;
		}
		// follow the node of the left most key map
		return getSmallestKeyNode(stkKeyPath, getTreeKeyNode(kmLeftMost.getOffset(), tknRoot));
	}

	// the old offset may not be the same as the new offset
	public void save(Block blk)
	{
		// Writes blk through saveBlock. If it had an offset before (not -1) and now has a
		// different head offset, everything that referred to the old offset is repointed: the
		// header for the root, otherwise the parent's key map entry or right offset, plus the left
		// leaf's right offset for key nodes. A new block at -1 needs no repointing because nothing
		// refers to it yet.
		try
		{
			if (infoEnabled)
			{
				String s = LogUtil.getLogPrefix() + "[BlockFile.save][" + path + "] Saving block ..." + " blk=" + (blk == null ? "null" : blk.toString());
				System.out.println(s);
			}

			boolean bForceContinuousBlock = false;

			// -1 if block is new
			long lBlockStart = blk.getOffset();

			saveBlock(blk, bForceContinuousBlock);
			
			long lNewOffset = blk.getOffset();

			// block has moved, update the references to it
			if (lBlockStart != -1 && lNewOffset != lBlockStart)
			{
				long lTreeRootOffset = header.getTreeRootOffset();

				// A moved root has no parent, so only the header's root offset changes, and the
				// method returns early.
				if (lBlockStart == lTreeRootOffset)
				{
					if (infoEnabled)
					{
						String s = LogUtil.getLogPrefix() + "[BlockFile.save][" + path + "] Saving tree root node ..." + " lTreeRootOffset=0x" + Long.toHexString(lTreeRootOffset);
						System.out.println(s);
					}

					header.setTreeRootOffset(lNewOffset);

					// save BlockHeader
					saveBlock(header, bForceContinuousBlock);

					header.setUpdated(true);

					return;
				}

				// Any other moved block must know its parent, or its reference cannot be found;
				// that case raises a BytesException.
				TreeKeyNode tknParent = blk.getParent();

				if (tknParent == null)
				{
					String sMsg = "[BlockFile.save] tknParent cannot be null for blk (" + blk + ")";
					throw new BytesException(sMsg);
				}

				KeyMapEntry kmEntry = null;

				if (blk instanceof TreeKeyNode)
				{
					// get key map entry of parent that contains reference to this node
					kmEntry = getParentRefKeyMapOfKeyNode((TreeKeyNode) blk, lBlockStart);

					if (kmEntry != null)
					{
						// re-insert the entry since its reference part changes
						SortedList sdlKeyMapOfParent = tknParent.getKeyMap();

						// Removing first lets the list find the entry while it still holds the old
						// offset. Adding it back after setOffset places it under the new one.
						sdlKeyMapOfParent.remove(kmEntry);

						kmEntry.setOffset(lNewOffset);

						sdlKeyMapOfParent.add(kmEntry);
					}
					else
					{
						// not referred by any key map entry, so the parent refers to it as its right-most node
						tknParent.setRightOffset(lNewOffset);
					}

					// update left leaf node so it knows about the new offset of its right leaf node
					TreeKeyNode tknLeftSibling = getLeftLeafNode((TreeKeyNode) blk, lBlockStart);

					if (tknLeftSibling != null)
					{
						tknLeftSibling.setRightOffset(lNewOffset);

						saveBlock(tknLeftSibling, bForceContinuousBlock);
					}
				}
				else if (blk instanceof TreeValueNode)
				{
					kmEntry = getParentRefKeyMap((TreeValueNode) blk, lBlockStart);

					if (kmEntry != null)
					{
						// re-insert the entry since its reference part changes
						SortedList sdlKeyMapOfParent = tknParent.getKeyMap();

						sdlKeyMapOfParent.remove(kmEntry);

						kmEntry.setOffset(lNewOffset);

						sdlKeyMapOfParent.add(kmEntry);
					}
				}

				// save parent key node
				saveBlock(tknParent, bForceContinuousBlock);

				tknParent.setUpdated(true);
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	/**
	 * Searches the parent's key map with a probe made of this value node's key and its offset
	 * before the move. It returns the stored entry, not the probe, so save edits the instance held
	 * in the list, or null when nothing matches. The node's parent and key must already be set, as
	 * getTreeValueNode does on a load.
	 */
	public KeyMapEntry getParentRefKeyMap(TreeValueNode tvn, long lOldOffset)
	{
		if (infoEnabled)
		{
			String s = LogUtil.getLogPrefix() + "[BlockFile.getParentRefKeyMap][" + path + "] Getting parent reference key map ..." + " lBlockStart=0x" + Long.toHexString(lOldOffset)
					+ " (TreeValueNode) tvn=" + (tvn == null ? "null" : tvn.toString());
			System.out.println(s);
		}

		TreeKeyNode tknParent = tvn.getParent();

		SortedList sdlKeyMapOfParent = tknParent.getKeyMap();

		KeyMapEntry kmOld = new KeyMapEntry(tvn.getKey(), lOldOffset, null);

		int iIndex = sdlKeyMapOfParent.search(kmOld);

		if (iIndex >= 0)
		{
			kmOld = (KeyMapEntry) sdlKeyMapOfParent.get(iIndex);

			if (infoEnabled)
			{
				String s = LogUtil.getLogPrefix() + "[BlockFile.getParentRefKeyMap][" + path + "] Returning ..." + " tknkmParentRef=" + (kmOld == null ? "null" : kmOld.toString());
				System.out.println(s);
			}

			return kmOld;
		}

		return null;
	}

	/**
	 * Same lookup as getParentRefKeyMap, but the probe key is this node's first key. A null result
	 * makes save treat the node as the parent's right-most child and update the right offset
	 * instead.
	 */
	public KeyMapEntry getParentRefKeyMapOfKeyNode(TreeKeyNode tkn, long lOldOffset)
	{
		if (infoEnabled)
		{
			String s = LogUtil.getLogPrefix() + "[BlockFile.getParentRefKeyMap][" + path + "] Getting parent reference key map ..." + " lBlockStart=0x" + Long.toHexString(lOldOffset)
					+ " (TreeKeyNode) tkn=" + (tkn == null ? "null" : tkn.toString());
			System.out.println(s);
		}

		TreeKeyNode tknParent = tkn.getParent();

		SortedList sdlKeyMapOfParent = tknParent.getKeyMap();

		// get the first key in node key map, assume there is one
		KeyMapEntry kmFirst = (KeyMapEntry) tkn.getKeyMap().first();

		// create the temporary holder
		KeyMapEntry kmOld = new KeyMapEntry(kmFirst.getKey(), lOldOffset, null);

		int iIndex = sdlKeyMapOfParent.search(kmOld);

		if (iIndex >= 0)
		{
			// get existing key map that refers to the child node
			kmOld = (KeyMapEntry) sdlKeyMapOfParent.get(iIndex);

			if (infoEnabled)
			{
				String s = LogUtil.getLogPrefix() + "[BlockFile.getParentRefKeyMap][" + path + "] Returning ..." + " tknkmParentRef=" + (kmOld == null ? "null" : kmOld.toString());
				System.out.println(s);
			}

			return kmOld;
		}

		return null;
	}

	public void remove(Block blk) throws BytesException
	{
		if (infoEnabled)
		{
			String s = LogUtil.getLogPrefix() + "[BlockFile.remove][" + path + "] Removing block ..." + " blk=" + (blk == null ? "null" : blk.toString());
			System.out.println(s);
		}

		// Releases each run of the block's chain onto the free list for its unit length. It then
		// evicts the node from its cache under the old offset and sets the offsets and write size
		// to -1. The two chain lists run in parallel, one unit length per offset, so they must be
		// the same size.
		long lBlockStart = blk.getOffset();

		blk.setRemoved(true);

		// free the chained blocks
		LinkedList llChainOffsets = blk.getChainOffsets();
		LinkedList llChainUnitSizes = blk.getChainUnitLengths();

		if (llChainOffsets.size() != llChainUnitSizes.size())
		{
			String sMsg = "[BlockFile.delete] llChainOffsets.size()=" + llChainOffsets.size() + " is not equal to llChainUnitLengths.size()="
					+ llChainUnitSizes.size();
			throw new BytesException(sMsg);
		}

		Iterator li1 = llChainOffsets.iterator();
		Iterator li2 = llChainUnitSizes.iterator();

		while (li1.hasNext())
		{
			long lBlockOffset = ((Long) li1.next()).longValue();
			byte byBlockUnitLength = ((Byte) li2.next()).byteValue();

			freeBlocks(lBlockOffset, byBlockUnitLength);
		}

		if (keyNodeCache != null && (blk instanceof TreeKeyNode))
		{
			Long lKey = new Long(lBlockStart);

			keyNodeCache.remove(lKey);
		}
		else if (valueNodeCache != null && (blk instanceof TreeValueNode))
		{
			Long lKey = new Long(lBlockStart);

			valueNodeCache.remove(lKey);
		}

		if (blk != null)
		{
			blk.setOffset(-1L);

			blk.setNextChainOffset(-1L);

			blk.setHeadOffset(-1L);

			blk.setTailOffset(-1L);

			blk.setWriteSize(-1);
		}
	}

	public void close(boolean bFlush)
	{
		if (infoEnabled)
		{
			String s = LogUtil.getLogPrefix() + "[BlockFile.close][" + path + "] Closing ..." 
					+ " bFlush=" + bFlush;
			System.out.println(s);
		}

		// The caches are cleared first. The header is saved only when flushing, the flag is passed
		// to the file close, and the lock file is deleted last.
		if (keyNodeCache != null)
		{
			keyNodeCache.clear();
		}

		if (valueNodeCache != null)
		{
			valueNodeCache.clear();
		}

		// save header
		if (bFlush)
		{
			save(header);
		}

		transactionalFile.close(bFlush);

		// delete the lock file on close
		lockFile.delete();
	}

	public void commit()
	{
		if (infoEnabled)
		{
			String s = LogUtil.getLogPrefix() + "[BlockFile.commit][" + path + "] Committing ...";
			System.out.println(s);
		}

		// The header is saved before the file commits, so the committed state carries the current
		// root offset and free-list heads.
		save(header);

		transactionalFile.commit();
	}
	
	public void setLastModified(long time)
	{
		// This sets the time on the lock file, not on the block file.
		lockFile.setLastModified(time);
	}

	public void rollback()
	{
		if (infoEnabled)
		{
			String s = LogUtil.getLogPrefix() + "[BlockFile.rollback][" + path + "] Rolling back ...";
			System.out.println(s);
		}

		// All the cached info is now invalid. 
		if (keyNodeCache != null)
		{
			keyNodeCache.clear();
		}

		if (valueNodeCache != null)
		{
			valueNodeCache.clear();
		}

		transactionalFile.rollback();
		header = loadHeaderFromDisk();
	}

	public void deleteFile()
	{
		if (infoEnabled)
		{
			String s = LogUtil.getLogPrefix() + "[BlockFile.deleteFile][" + path + "] Deleting file ...";
			System.out.println(s);
		}

		// Closing without a flush also deletes the lock file. The block file is then deleted
		// through the store when there is one.
		close(false);

		if (fileManager != null)
		{
			fileManager.delete(file.getPath());
		}
		else
		{
			file.delete();
		}
	}
	
	/**
	 * Prevent the attached file from being changed
	 */
	public void freeze() throws IOException
	{
		if (infoEnabled)
		{
			String s = LogUtil.getLogPrefix() + "[BlockFile.freeze][" + path + "] Freezing file ...";
			System.out.println(s);
		}

		transactionalFile.freeze();
	}

	/**
	 * Removed the freeze of the attached file
	 */
	public void unfreeze()
	{
		if (infoEnabled)
		{
			String s = LogUtil.getLogPrefix() + "[BlockFile.unfreeze][" + path + "] Unfreezing file ...";
			System.out.println(s);
		}

		transactionalFile.unfreeze();
	}

	public InputStream getFileInputStream(boolean bLatestView)
	{
		if (infoEnabled)
		{
			String s = LogUtil.getLogPrefix() + "[BlockFile.getFileInputStream][" + path + "] Getting BlockFile InputStream ..."
					+ " bLatestView=" + bLatestView;
			System.out.println(s);
		}

		return transactionalFile.getInputStream(bLatestView);
	}

	public BlockHeader getHeader()
	{
		return header;
	}

	public String getPath()
	{
		return file.getPath();
	}

	public BptValue getValueClass()
	{
		return valueClass;
	}

	public BptKey getKeyClass()
	{
		return keyClass;
	}

	private BlockHeader loadHeaderFromDisk() throws BytesException
	{
		if (debugEnabled)
		{
			String s = LogUtil.getLogPrefix() + "[BlockFile.loadHeaderFromDisk][" + path + "] Loading header from disk ... ";
			System.out.println(s);
		}

		long lBlockStart = 0;

		boolean bSkipBuffer = false;

		transactionalFile.seek(lBlockStart);

		// A header is built with -1 sizes and then filled by load from offset 0.
		BlockHeader bh = new BlockHeader(this, (short) -1, (short) -1, (byte) -1, -1, bSkipBuffer, 0, 0);

		bh.load(transactionalFile, lBlockStart);

		return bh;
	}

	// a block may be written over several chained blocks
	private void saveBlock(Block blk, boolean bForceContinuousBlock) throws BytesException
	{
		// Lays out blk as a chain of runs of at most 16 units each. The needed unitsRemaining is
		// covered by the existing runs in order, then extra runs are freed and any shortfall is
		// allocated in runs of up to 16 units. Finally the serialized data is split across the
		// runs, each with a header carrying its next offset (-1 on the last), its unit length and
		// its byte count.
		if (debugEnabled)
		{
			String s = LogUtil.getLogPrefix() + "[BlockFile.saveBlock][" + path + "] Saving block ... " + " blk=" + (blk == null ? "null" : blk.toString())
					+ " bForceContinuousBlock=" + bForceContinuousBlock;
			System.out.println(s);
		}

		long lOldOffset = blk.getOffset();

		BlockSizeState blksizestat = blk.getSizeState();

		LinkedList llExistingChainOffsets = blk.getChainOffsets();

		LinkedList llExistingChainUnitLengths = blk.getChainUnitLengths();

		if (llExistingChainOffsets.size() != llExistingChainUnitLengths.size())
		{
			String sMsg = "[BlockFile.saveBlock] (llExistingChainOffsets.size()=" + llExistingChainOffsets.size() + ")" + " != "
					+ "(llExistingChainUnitLengths.size()=" + llExistingChainUnitLengths.size() + ")";
			throw new BytesException(sMsg);
		}

		ArrayList alNewChainOffsets = new ArrayList(32);

		ArrayList alNewChainUnitLengths = new ArrayList(32);

		Iterator i1 = llExistingChainOffsets.iterator();
		Iterator i2 = llExistingChainUnitLengths.iterator();

		while (i1.hasNext())
		{
			long lIndividualOffset = ((Long) i1.next()).longValue();

			byte byIndividualUnitLength = ((Byte) i2.next()).byteValue();

			// Example: unitsRemaining is 20 and the existing runs are 16 and 8 units. The 16-unit
			// run is reused, leaving 4. For the 8-unit run, 4 < 16 and 8 >= 4, so it is reused and
			// the loop stops at -4, nothing new is allocated, and any later runs are freed below.
			boolean bDataBlockTooSmall = (blksizestat.unitsRemaining < 16);

			boolean bExistingUnitLengthTooLarge = (byIndividualUnitLength >= blksizestat.unitsRemaining);

			boolean bEnoughToStopHere = (bDataBlockTooSmall && bExistingUnitLengthTooLarge);

			boolean bDataRequiresMaxIndividualBlock = (blksizestat.unitsRemaining >= 16);

			boolean bExistingUnitLengthMaxBlockLength = (byIndividualUnitLength == 16);

			// With bForceContinuousBlock, a run is kept only if it is a full 16-unit run the data
			// still needs, or the last run needed. The first run failing that is freed and
			// scanning stops. Every call in this class passes false, so existing runs are simply
			// reused in order.
			if (bForceContinuousBlock && !(bDataRequiresMaxIndividualBlock && bExistingUnitLengthMaxBlockLength) && !bEnoughToStopHere)
			{
				// existing block cannot be reused, free it
				freeBlocks(lIndividualOffset, byIndividualUnitLength);

				break;
			}

			// reuse the existing block
			alNewChainOffsets.add(new Long(lIndividualOffset));

			alNewChainUnitLengths.add(new Byte(byIndividualUnitLength));

			blksizestat.unitsRemaining = blksizestat.unitsRemaining - byIndividualUnitLength;

			if (bEnoughToStopHere)
			{
				break;
			}
		}

		// free the blocks no longer needed
		while (i1.hasNext())
		{
			long lIndividualOffset = ((Long) i1.next()).longValue();

			byte byIndividualUnitLength = ((Byte) i2.next()).byteValue();

			freeBlocks(lIndividualOffset, byIndividualUnitLength);
		}

		// allocate the remaining blocks
		while (blksizestat.unitsRemaining > 0)
		{
			// Example: a new block with unitsRemaining 37 and no existing runs gets runs of 16, 16
			// and 5 units.
			byte byAllocUnitLength = (byte) Math.min(blksizestat.unitsRemaining, 16);

			long lNewBlockOffset = allocateBlocks(byAllocUnitLength);

			alNewChainOffsets.add(new Long(lNewBlockOffset));

			alNewChainUnitLengths.add(new Byte(byAllocUnitLength));

			blksizestat.unitsRemaining -= byAllocUnitLength;
		}

		// The chain lists are cleared here and refilled in the write loop, so they end up listing
		// exactly the runs written.
		llExistingChainOffsets.clear();

		llExistingChainUnitLengths.clear();

		// === PREPARATION WORK DONE. NOW SETUP THE LINKED LIST FOR THE BLOCK.

		byte[] abyData = new byte[blk.getDataSize()];

		blk.writeData(abyData, 0, abyData.length);

		long lHeadBlockOffset = ((Long) alNewChainOffsets.get(0)).longValue();

		long lTailBlockOffset = ((Long) alNewChainOffsets.get(alNewChainOffsets.size() - 1)).longValue();

		// The first run's offset becomes the block's offset. If it differs from before, the block
		// has moved and save repoints its referrers.
		blk.setOffset(lHeadBlockOffset);

		blk.setHeadOffset(lHeadBlockOffset);

		blk.setTailOffset(lTailBlockOffset);

		// write out data
		int iBytesWritten = 0;

		for (int j = 0; j < alNewChainOffsets.size(); j++)
		{
			long lIndividualOffset = ((Long) alNewChainOffsets.get(j)).longValue();

			byte byIndividualUnitLength = ((Byte) alNewChainUnitLengths.get(j)).byteValue();

			// A run holds the unit size times its unit length, minus a per-run header. For
			// example, with 64-byte units a 2-unit run carries 128 - HEADER_SIZE data bytes.
			int iCapacity = header.getBlockUnitSize() * byIndividualUnitLength - Block.HEADER_SIZE;

			if (lHeadBlockOffset == -1)
			{
				lHeadBlockOffset = lIndividualOffset;
			}

			long lNextOffset = -1;

			if (1 + j < alNewChainOffsets.size())
			{
				lNextOffset = ((Long) alNewChainOffsets.get(1 + j)).longValue();
			}

			transactionalFile.seek(lIndividualOffset);

			blk.setNextChainOffset(lNextOffset);

			blk.setUnitLength(byIndividualUnitLength);

			// data may exceed this block's capacity and continue in the next blocks
			int iChunk = Math.min((int) blksizestat.bytesRemaining, iCapacity);

			// set write size of block
			blk.setWriteSize(iChunk);

			// The run header is written from the fields just set, and the chunk follows it
			// directly at the same position.
			blk.writeHeader((DataOutput) transactionalFile);

			transactionalFile.write(abyData, iBytesWritten, iChunk);

			iBytesWritten += iChunk;

			blksizestat.bytesRemaining -= iChunk;

			llExistingChainOffsets.add(new Long(lIndividualOffset));

			llExistingChainUnitLengths.add(new Byte(byIndividualUnitLength));
		}

		// A leftover byte count means the runs were too small for the data. The runs were already
		// written when this is thrown.
		if (blksizestat.bytesRemaining != 0)
		{
			String sMsg = "[BlockFile.saveBlock] Not all data can be written to blocks available";
			throw new BytesException(sMsg);
		}

		long lNewOffset = blk.getOffset();

		// update the block cache with the new offset
		Long lOldKey = new Long(lOldOffset);

		Long lNewKey = new Long(lNewOffset);

		// The cache entry moves from the old offset to the new one. For a new block the old key is
		// -1, which matches no entry.
		if (keyNodeCache != null && (blk instanceof TreeKeyNode))
		{
			keyNodeCache.remove(lOldKey);

			keyNodeCache.put(lNewKey, blk);
		}
		else if (valueNodeCache != null && (blk instanceof TreeValueNode))
		{
			valueNodeCache.remove(lOldKey);

			valueNodeCache.put(lNewKey, blk);
		}
	}

	private void freeBlocks(long lBlockOffset, byte byBlockUnitLength) throws BytesException
	{
		if (debugEnabled)
		{
			String s = LogUtil.getLogPrefix() + "[BlockFile.freeBlocks][" + path + "] Freeing block ..." + " lBlockStart=0x" + Long.toHexString(lBlockOffset)
					+ " byBlockUnitLength=" + byBlockUnitLength;
			System.out.println(s);
		}

		// Runs are never longer than 16 units, the limit saveBlock uses when it allocates.
		if (byBlockUnitLength > 16)
		{
			String sMsg = "[BlockFile.freeBlocks] byBlockUnitLength=" + byBlockUnitLength + " cannot be greater than " + 16;
			throw new BytesException(sMsg);
		}

		// Pushes one run onto the free list for its unit length. The run is overwritten with a
		// free-block header whose next offset is the old list head, followed by EMPTY_DATA. The
		// header then records this run as the head and is saved.
		FreeBlock fb = new FreeBlock(this, lBlockOffset);

		fb.setUnitLength(byBlockUnitLength);

		long lPrevFreeListHeadOffset = header.getFreeListHead(byBlockUnitLength);

		if (debugEnabled)
		{
			String s = LogUtil.getLogPrefix() + "[BlockFile.freeBlocks][" + path + "] lPrevFreeListHeadOffset=0x" + Long.toHexString(lPrevFreeListHeadOffset);
			System.out.println(s);
		}

		// link the freed block to the previous head of the free list
		fb.setNextChainOffset(lPrevFreeListHeadOffset);

		fb.setHeadOffset(-1L);

		fb.setTailOffset(-1L);

		fb.setWriteSize(FreeBlock.WRITE_SIZE);

		transactionalFile.seek(lBlockOffset);

		fb.writeHeader((DataOutput) transactionalFile);

		transactionalFile.write(FreeBlock.EMPTY_DATA);

		// the freed block becomes the new head of the free list
		header.setFreeListHead(lBlockOffset, byBlockUnitLength);

		save(header);
	}

	private long allocateBlocks(byte byBlockUnitSize)
	{
		if (debugEnabled)
		{
			String s = LogUtil.getLogPrefix() + "[BlockFile.allocateBlocks][" + path + "] Allocating block ..." + " byBlockUnitLength=" + byBlockUnitSize;
			System.out.println(s);
		}

		long lOldOffset = -1;

		// Returns the start of a run of byBlockUnitSize units. That is the head of that length's
		// free list if there is one, otherwise the current end of file. Runs are reused only on an
		// exact unit-length match.
		long lFreeListHeadOffset = header.getFreeListHead(byBlockUnitSize);

		// reuse a free block of this length if there is one
		if (lFreeListHeadOffset != -1)
		{
			// Only the free block's next offset is needed. It becomes the new list head, which
			// unlinks the returned run.
			long lNextFreeOffset = loadBlock((byte) 0, lFreeListHeadOffset, null, null).getNextChainOffset();

			if (debugEnabled)
			{
				String s = LogUtil.getLogPrefix() + "[BlockFile.allocateBlocks][" + path + "] Reusing free node," + " lFreeListHead=0x" + Long.toHexString(lFreeListHeadOffset)
						+ " lNextFreeOffset=0x" + Long.toHexString(lNextFreeOffset);
				System.out.println(s);
			}

			lOldOffset = lFreeListHeadOffset;

			header.setFreeListHead(lNextFreeOffset, byBlockUnitSize);

			save(header);

			return lOldOffset;
		}
		// no free block found, expand the file
		long lEndOfFile = this.transactionalFile.length();

		if (debugEnabled)
		{
			String s = LogUtil.getLogPrefix() + "[BlockFile.allocateBlocks][" + path + "] Expanding file, lEndOfFile=0x" + Long.toHexString(lEndOfFile);
			System.out.println(s);
		}

		lOldOffset = lEndOfFile;

		// hook for a debugging breakpoint
		if (lOldOffset == 424960L)
		{
			int iDebug = 0;
			iDebug++;
		}

		// write the last byte of the new blocks to extend the file
		transactionalFile.seek(lEndOfFile + header.getBlockUnitSize() * byBlockUnitSize - 1);

		transactionalFile.write(0xFFFFFFFF);

		return lOldOffset;
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T
	{
		// The cast to the type variable is erased, so the original Throwable, checked or not, is
		// thrown unchanged. Callers write throw rethrow(t) only to satisfy the compiler, since
		// this never returns.
		throw (T) exception;
	}
}
