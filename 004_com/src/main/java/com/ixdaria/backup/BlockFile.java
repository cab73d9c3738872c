/*
 * Stores the blocks of a B+ tree in one random-access file. The constructor opens an existing file
 * and reads its header from offset 0, or creates a new file and writes a header and an empty root
 * node. Tree key nodes and leaf entries are read through loadFromDisk and can be held in optional
 * caches keyed by block start offset. save writes a block through saveBlock as a chain of segments
 * of at most 16 units each. When a block's start offset moves, save updates the reference to it:
 * the header for the root, otherwise the parent node and, for key nodes, the left sibling leaf.
 * freeBlocks and allocateBlocks keep one free list head per unit length in the header and save the
 * header on every change; commit, rollback and close keep the header, the caches and the
 * underlying file in step.
 */
package com.ixdaria.backup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Each instance works on one file through one BlockRandomAccessFile, which is opened in the
 * constructor and released by close, by deleteFile or by a failed constructor.
 */
class BlockFile implements BdbConstants {

	/**
	 * Read once when the class loads; debug turns on tracing in the private block-level methods.
	 */
	public static final String debugProperty = System.getProperty("com.ixdaria.afc.db.bdb.BlockFile.debug");

	/**
	 * equalsIgnoreCase is called on the literal, so an unset property gives false rather than an
	 * exception.
	 */
	public static final boolean debug = "true".equalsIgnoreCase(debugProperty);

	/**
	 * info turns on tracing in the public methods, independently of debug.
	 */
	public static final String infoProperty = System.getProperty("com.ixdaria.afc.db.bdb.BlockFile.info");

	public static final boolean info = "true".equalsIgnoreCase(infoProperty);

	public static final Comparator comparator = new BlockComparator();

	/**
	 * Maps a Long block start offset to a TreeKeyNode; stays null, which disables caching, when
	 * the key node cache multiplier is not positive.
	 */
	private AbstractLinkedMap keyNodeCache;

	/**
	 * Maps a Long block start offset to a LeafEntry; stays null when the value node cache
	 * multiplier is not positive.
	 */
	private AbstractLinkedMap valueNodeCache;

	/**
	 * Every seek, read and write of blocks goes through this handle.
	 */
	private BlockRandomAccessFile raf;

	private File file;

	/**
	 * In-memory header holding the tree root offset, block sizes and free list heads; the object
	 * is replaced on rollback, so callers should not keep an old reference.
	 */
	private HeaderBlock header;

	/**
	 * Instances made through the no-argument constructors of the classes passed to the
	 * constructor.
	 */
	private ByteSequence keyPrototype;

	private DataStream valuePrototype;

	private String logTag;

	/**
	 * When not null, existence checks, length, deletion and opening go through the registry
	 * instead of java.io.File.
	 */
	private BlockFileRegistry registry;

	/**
	 * 3 cases to initialize BlockFile:
	 * 1) File not found, create a new database file.
	 * 2) File found but empty, create a new database file.
	 * 3) File found and not empty, open the existing database file.
	 * @throws BlockFileException Initialization failure.
	 */
	public BlockFile(BlockFileRegistry registry, File f, String sMode, int iWinUtilAttribFlags, int iBrafCacheBitSize, byte byBlockUnitBitSize, short sBlockBitSize, Class clsKey, Class clsValue, boolean bUniqueKey, int iKeyNodeCacheMultiplier, int iValueNodeCacheMultiplier)
	throws BlockFileException {
		if (info) {
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.getTimestamp()).append("[BlockFile.init][").append(logTag).append("] Opening BlockFile ...").
				append(" f=").append(f == null ? "null" : f.getPath()).
				append(" sMode=").append(sMode == null ? "null" : sMode).
				append(" iWinUtilAttribFlags=").append(iWinUtilAttribFlags).
				append(" iBrafCacheBitSize=").append(iBrafCacheBitSize).
				append(" byBlockUnitBitSize=").append(byBlockUnitBitSize).
				append(" clsKey=").append(clsKey.getName()).
				append(" clsValue=").append(clsValue.getName()).
				append(" bUniqueKey=").append(bUniqueKey).
				append(" iKeyNodeCacheMultiplier=").append(iKeyNodeCacheMultiplier).
				append(" iValueNodeCacheMultiplier=").append(iValueNodeCacheMultiplier);
			System.out.println(sb.toString());
		}
		this.registry = registry;
		this.file = f;
		// The path is used as the tag in every trace line.
		this.logTag = f.getPath();
		// Stays false until every step has succeeded, so the finally block closes the file after
		// any failure, including unchecked ones.
		boolean bInitialized = false;
		try {
			// newInstance needs an accessible no-argument constructor; its failures reach the two
			// catch blocks below.
			keyPrototype = (ByteSequence) clsKey.newInstance();
			valuePrototype = (DataStream) clsValue.newInstance();
			// Open block file
			String sPath = f.getPath();
			// The block unit bit size argument is also passed to the file as the writer expand
			// size.
			byte byDataStreamWriterExpandSize = byBlockUnitBitSize;
			boolean bResetEof = true;
			boolean bExists;
			if (registry != null) {
				bExists = registry.exists(sPath);
				// A zero-length file is treated as missing: it is deleted and then set up as a new
				// database.
				if (bExists && registry.length(sPath) == 0) {
					// delete 0 byte file
					registry.delete(sPath);
					bExists = false;
				}
				raf = registry.open(sPath, sMode, byDataStreamWriterExpandSize, true, iBrafCacheBitSize, 1, bResetEof);
			}
			else {
				bExists = f.exists();
				if (bExists && f.length() == 0) {
					// delete 0 byte file
					f.delete();
					bExists = false;
				}
				raf = new BlockRandomAccessFile(f, sMode, byDataStreamWriterExpandSize, iWinUtilAttribFlags, iBrafCacheBitSize, 1, bResetEof);
			}
			// For an existing file, the cache capacities use the block bit size stored in the
			// header, not sBlockBitSize; for example, a stored value of 8 with a multiplier of 4
			// gives a capacity of 32.
			if (bExists) {
				// When file specified is found and not empty.
				header = loadHeaderFromDisk();
				int iNewCapacity = 0;
				if (iKeyNodeCacheMultiplier > 0) {
					iNewCapacity = header.getBlockBitSize() * iKeyNodeCacheMultiplier;
					keyNodeCache = new LruNodeCache(iNewCapacity);
				}
				if (iValueNodeCacheMultiplier > 0) {
					iNewCapacity = header.getBlockBitSize() * iValueNodeCacheMultiplier;
					valueNodeCache = new LruNodeCache(iNewCapacity);
				}
				// The file was opened with the byBlockUnitBitSize argument, so it is switched to
				// the unit size recorded in the header.
				byte byBlockFileBitSize = header.getBlockUnitBitSize();
				raf.setBlockUnitBitSize(byBlockFileBitSize);
			}
			else {
				// When file specified is not found or is 0 size.
				int iNewCapacity = 0;
				if (iKeyNodeCacheMultiplier > 0) {
					// For a new file, the capacities come from the sBlockBitSize argument.
					iNewCapacity = sBlockBitSize * iKeyNodeCacheMultiplier;
					keyNodeCache = new LruNodeCache(iNewCapacity);
				}
				if (iValueNodeCacheMultiplier > 0) {
					iNewCapacity = sBlockBitSize * iValueNodeCacheMultiplier;
					valueNodeCache = new LruNodeCache(iNewCapacity);
				}
				long lJdbmVersion = -1L;
				long lTotalRecords = 0L;
				// A fresh header starts with zero records and a version of -1. It is saved before
				// any other block, while its start is still unset, so save does no reference
				// updates for it.
				header = new HeaderBlock(this, (short) 0, sBlockBitSize, byBlockUnitBitSize, lJdbmVersion, bUniqueKey, lTotalRecords, 0);
				save(header);
				// A new root has no parent; saving it gives it a start offset, which is then
				// recorded in the header.
				TreeKeyNode tknNode = new TreeKeyNode(this, null);
				save(tknNode);
				long lTreeRootOffset = tknNode.getBlockStart();
				header.setTreeRootOffset(lTreeRootOffset);
				// commit writes the header again, now holding the root offset, and commits the
				// file.
				commit();
			}
			bInitialized = true;
		}
		catch (InstantiationException ie) {
			// Both reflective failures produce the same message and wrap the cause in a
			// BlockFileException.
			String msg = "[BlockFile.init][InstantiationException] Default constructor is probably missing for " + clsKey.getName() + " or " + clsValue.getName();
			throw new BlockFileException(msg, ie);
		}
		catch (IllegalAccessException iae) {
			String msg = "[BlockFile.init][InstantiationException] Default constructor is probably missing for " + clsKey.getName() + " or " + clsValue.getName();
			throw new BlockFileException(msg, iae);
		}
		catch (IOException ioe) {
			// Any I/O failure during opening or the first writes is wrapped together with the
			// file.
			String msg = "[BlockFile.init] Failed to use '" + f + "' as BlockFile";
			throw new BlockFileException(msg, ioe);
		}
		finally {
			// Only a constructor that did not finish closes the file, and it does so without
			// flushing.
			if (!bInitialized && raf != null) {
				raf.close(false);
			}
		}
	}

	public final TreeKeyNode getTreeKeyNode(long lOffset, TreeKeyNode tknParent) {
		try {
			if (info) {
				StringBuffer sb = new StringBuffer();
				sb.append(DateUtil.getTimestamp()).append("[BlockFile.getTreeKeyNode][").append(logTag).append("] Getting getTreeKeyNode ...").
					append(" lOffset=0x").append(Long.toHexString(lOffset)).
					append(" tknParent=").append(tknParent == null ? "null" : tknParent.toString());
				System.out.println(sb.toString());
			}
			DataBlock blk;
			// A cache hit returns the cached node as is; its parent reference is not reset to
			// tknParent.
			if (keyNodeCache != null) {
				Long lobLockStart = new Long(lOffset);
				blk = (DataBlock) keyNodeCache.get(lobLockStart);
				if (blk != null) {
					return (TreeKeyNode) blk;
				}
			}
			// Type 2 makes loadFromDisk build a TreeKeyNode and also puts it in the cache.
			blk = loadFromDisk((byte) 2, lOffset, tknParent, null);
			// Offset 0 always loads the header, so passing 0 here ends in this exception.
			if (!(blk instanceof TreeKeyNode)) {
				StringBuffer sb = new StringBuffer();
				sb.append("[Bptree.getTreeKeyNode] lOffset=0x").append(Long.toHexString(lOffset)).append(" is not an instance of TreeKeyNode.").append(" It is of type=0x").append(blk.getType()).append(".");
				throw new BlockFileException(sb.toString());
			}
			TreeKeyNode tkn = (TreeKeyNode) blk;
				// The parent link set here is what save and getLeftLeafNode later use to find the
				// node's parent entries.
				tkn.setMeta(tknParent);
			if (info) {
				StringBuffer sb = new StringBuffer();
				sb.append(DateUtil.getTimestamp()).append("[BlockFile.getTreeValueNode][").append(logTag).append("] Returning TreeKeyNode").append(" tkn=").append(tkn == null ? "null" : tkn.toString());
				System.out.println(sb.toString());
			}
			return tkn;
		}
		catch (Throwable t) {
			// Checked exceptions from loading are rethrown unchanged, without being wrapped.
			throw sneakyThrow(t);
		}
	}

	public final LeafEntry getTreeValueNode(long lOffset, TreeKeyNode tknParent, ByteSequence ibptkey) {
		if (info) {
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.getTimestamp()).append("[BlockFile.getTreeValueNode][").append(logTag).append("] Getting TreeValueNode ...").
				append(" lOffset=0x").append(Long.toHexString(lOffset)).
				append(" tknParent=").append(tknParent == null ? "null" : tknParent.toString()).
				append(" ibptkey=").append(ibptkey == null ? "null" : ibptkey.toString());
			System.out.println(sb.toString());
		}
		LeafEntry tvn;
		// As with key nodes, a cache hit skips the setMeta and setKey calls below.
		if (valueNodeCache != null) {
			Long lobLockStart = new Long(lOffset);
			tvn = (LeafEntry) valueNodeCache.get(lobLockStart);
			if (tvn != null) {
				return tvn;
			}
		}
		// Type 3 builds a LeafEntry; unlike getTreeKeyNode, the result's type is not checked.
		tvn = (LeafEntry) loadFromDisk((byte) 3, lOffset, tknParent, ibptkey);
			tvn.setMeta(tknParent);
			// The key is set here because getParentRefKeyMapForValue later uses it to find this
			// entry's key map in the parent.
			tvn.setKey(ibptkey);
		if (info) {
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.getTimestamp()).append("[BlockFile.getTreeValueNode][").append(logTag).append("] Returning TreeValueNode").append(" tvn=").append(tvn == null ? "null" : tvn.toString());
			System.out.println(sb.toString());
		}
		return tvn;
	}

	private final DataBlock loadFromDisk(byte byType, long lBlockStart, TreeKeyNode tknParent, ByteSequence ibptkey) {
		try {
			if (debug) {
				StringBuffer sb = new StringBuffer();
				sb.append(DateUtil.getTimestamp()).append("[BlockFile.loadFromDisk][").append(logTag).append("] Loading from disk ...").
					append(" byType=").append(byType).
					append(" lBlockStart=0x").append(Long.toHexString(lBlockStart)).
					append(" tknParent=").append(tknParent == null ? "null" : tknParent.toString()).
					append(" ibptkey=").append(ibptkey == null ? "null" : ibptkey.toString());
				System.out.println(sb.toString());
			}
			// Offset 0 always returns the header, whatever byType is.
			if (lBlockStart == 0) {
				return loadHeaderFromDisk();
			}
			else {
				DataBlock blk = null;
				// Type 0 is a free block, 2 a tree key node and 3 a leaf entry; any other type
				// throws.
				if (byType == 0) {
					blk = new FreeBlock(this, lBlockStart);
				}
				else if (byType == 2) {
					blk = new TreeKeyNode(this, tknParent);
				}
				else if (byType == 3) {
					blk = new LeafEntry(this, -1, -1, tknParent, ibptkey);
				}
				else {
					throw new BlockFileException("[BlockFile.loadFromDisk] Invalid type=" + byType);
				}
				// read fills the block from the file at lBlockStart.
				blk.read(raf, lBlockStart);
				// Only key nodes and leaf entries are cached, keyed by the start offset read from
				// disk; free blocks never are.
				if (byType == 2 && keyNodeCache != null) {
					Long lobLockStart = new Long(blk.getBlockStart());
					keyNodeCache.put(lobLockStart, blk);
				}
				else if (byType == 3 && valueNodeCache != null) {
					Long lobLockStart = new Long(blk.getBlockStart());
					valueNodeCache.put(lobLockStart, blk);
				}
				if (debug) {
					StringBuffer sb = new StringBuffer();
					sb.append(DateUtil.getTimestamp()).append("[BlockFile.loadFromDisk][").append(logTag).append("] Returning ABlock ...").append(" blk=").append(blk == null ? "null" : blk.toString());
					System.out.println(sb.toString());
				}
				return blk;
			}
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Get the left sibling leaf node of tkn.
	 * @param tkn The middle tree key node
	 * @param lBlockStart Block start offset used to look up the key map of tkn in its parent
	 * @return The left sibling leaf node of tkn.
	 */
	public final TreeKeyNode getLeftLeafNode(TreeKeyNode tkn, long lBlockStart) {
		if (info) {
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.getTimestamp()).append("[BlockFile.getLeftLeafNode][").append(logTag).append("] Getting left sibling leaf node for ...").
				append(" tkn=").append(tkn == null ? "null" : tkn.toString()).
				append(" lBlockStart=0x").append(Long.toHexString(lBlockStart));
			System.out.println(sb.toString());
		}
		// The probe pairs the node's smallest key with lBlockStart, which may be the node's old
		// offset when save calls this before patching the parent.
		KeyMap topKeyMap = (KeyMap) tkn.getEntries().first();
		TreeKeyNode tknParent = tkn.getMeta();
		SortedList sltkmParentMap = tknParent.getEntries();
		KeyMap kmLhs = new KeyMap(topKeyMap.getKey(), lBlockStart, null);
		int i = sltkmParentMap.findIndex(kmLhs);
		// A non-negative index means the parent has an entry for the probe; the key map at that
		// index is taken as the left sibling and loaded by its offset.
		if (i >= 0) {
			KeyMap kmLeftSibling = (KeyMap) sltkmParentMap.get(i);
			TreeKeyNode tknLeftSibling = getTreeKeyNode(kmLeftSibling.getOffset(), kmLeftSibling.getNode());
			if (info) {
				StringBuffer sb = new StringBuffer();
				sb.append(DateUtil.getTimestamp()).append("[BlockFile.getLeftLeafNode][").append(logTag).append("] Returning TreeKeyNode ...").
					append(" tknLeftSibling=").append(tknLeftSibling == null ? "null" : tknLeftSibling.toString());
				System.out.println(sb.toString());
			}
			return tknLeftSibling;
		}
		// If the parent has no such entry, the same probe is tried one level up; a parent without
		// its own parent is the root, so null is returned.
		TreeKeyNode tknGrandparent = tknParent.getMeta();
		if (tknGrandparent == null) {
			if (info) {
				StringBuffer sb = new StringBuffer();
				sb.append(DateUtil.getTimestamp()).append("[BlockFile.getLeftLeafNode][").append(logTag).append("] Returning null ...");
				System.out.println(sb.toString());
			}
			return null;
		}
		SortedList sltkmGrandparentMap = tknGrandparent.getEntries();
		i = sltkmGrandparentMap.findIndex(kmLhs);
		if (i >= 0) {
			KeyMap kmLeftSibling = (KeyMap) sltkmGrandparentMap.get(i);
			// Descends from the node held in the grandparent's key map to its rightmost leaf; no
			// path holder is passed.
			return getLargestKeyNode(null, kmLeftSibling.getNode());
		}
		if (info) {
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.getTimestamp()).append("[BlockFile.getLeftLeafNode][").append(logTag).append("] Returning null ...");
			System.out.println(sb.toString());
		}
		return null;
	}

	public final TreeKeyNode getLargestKeyNode(ValueHolder stkKeyPath, TreeKeyNode tkn) {
		if (info) {
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.getTimestamp()).append("[BlockFile.getLargestKeyNode][").append(logTag).append("] Getting largest key node ...").
				append(" stkKeyPath=").append(stkKeyPath == null ? "null" : stkKeyPath.toString()).
				append(" tkn=").append(tkn == null ? "null" : tkn.toString());
			System.out.println(sb.toString());
		}
		// The holder is overwritten at each level, so when the call ends it holds the returned
		// leaf, not the whole path.
		if (stkKeyPath != null) {
			stkKeyPath.setValue(tkn);
		}
		if (tkn.isLeaf()) {
			if (info) {
				StringBuffer sb = new StringBuffer();
				sb.append(DateUtil.getTimestamp()).append("[BlockFile.getLargestKeyNode][").append(logTag).append("] Returning TreeKeyNode ...").append(" tkn=").append(tkn == null ? "null" : tkn.toString());
				System.out.println(sb.toString());
			}
			return tkn;
		}
		else {
			// On an internal node, the right sibling offset works as the pointer to its rightmost
			// child, and the node is given as the child's parent; recursion depth equals the tree
			// height.
			TreeKeyNode tknRight = getTreeKeyNode(tkn.getRightSiblingOffset(), tkn);
			return getLargestKeyNode(stkKeyPath, tknRight);
		}
	}

	public final KeyMap getSmallestKeyNode(ValueHolder vhPath, TreeKeyNode tkn) {
		if (info) {
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.getTimestamp()).append("[BlockFile.getSmallestKeyNode][").append(logTag).append("] Getting smallest key map ...").
				append(" stkKeyPath=").append(vhPath == null ? "null" : vhPath.toString()).
				append(" tkn=").append(tkn == null ? "null" : tkn.toString());
			System.out.println(sb.toString());
		}
		// As in getLargestKeyNode, the holder ends up holding the leaf whose first key map is
		// returned.
		if (vhPath != null) {
			vhPath.setValue(tkn);
		}
		// The first entry of the sorted list holds the smallest key; on an internal node its
		// offset leads to the leftmost child.
		KeyMap km = (KeyMap) tkn.getEntries().first();
		if (tkn.isLeaf()) {
			// Return smallest KeyMap
			if (info) {
				StringBuffer sb = new StringBuffer();
				sb.append(DateUtil.getTimestamp()).append("[BlockFile.getSmallestKeyMap][").append(logTag).append("] Returning TreeKeyNode ...").
					append(" kmLeftMost=").append(km == null ? "null" : km.toString());
				System.out.println(sb.toString());
			}
			return km;
		}
		else {
			// Recurse down into the leftmost child
			return getSmallestKeyNode(vhPath, getTreeKeyNode(km.getOffset(), tkn));
		}

	}

	public final void save(DataBlock blk) {
		try {
			if (info) {
				StringBuffer sb = new StringBuffer();
				sb.append(DateUtil.getTimestamp()).append("[BlockFile.save][").append(logTag).append("] Saving block ...").
					append(" blk=").append(blk == null ? "null" : blk.toString());
				System.out.println(sb.toString());
			}
			// save always passes false, so saveBlock reuses the existing chain wherever it can.
			boolean bForceContinuousBlock = false;
			long lBlockStartBefore = blk.getBlockStart();
			saveBlock(blk, bForceContinuousBlock);
			long lBlockStartAfter = blk.getBlockStart();
			// A start of -1 means the block was never written, so nothing refers to it yet; an
			// unchanged start also needs no updates.
			if (lBlockStartBefore != -1 && lBlockStartAfter != lBlockStartBefore) {
				// Update reference to the block offset
				long lTreeRootOffset = header.getTreeRootOffset();
				// Only the root is referenced from the header, and updating it there is enough.
				if (lBlockStartBefore == lTreeRootOffset) {
					if (info) {
						StringBuffer sb = new StringBuffer();
						sb.append(DateUtil.getTimestamp()).append("[BlockFile.save][").append(logTag).append("] Saving tree root node ...").
							append(" lTreeRootOffset=0x").append(Long.toHexString(lTreeRootOffset));
						System.out.println(sb.toString());
					}
					// Update reference in the header if it is root block, no other update here
					header.setTreeRootOffset(lBlockStartAfter);
					saveBlock(header, bForceContinuousBlock);
					// The saved flag is set by hand because saveBlock does not set it.
					header.setSaved(true);
				}
				else {
					// Any block other than the root must have its parent set, or its moved offset
					// could not be recorded.
					TreeKeyNode tknParent = blk.getMeta();
					if (tknParent == null) {
						StringBuffer sb = new StringBuffer();
						sb.append("[BlockFile.save] tknParent cannot be null for blk (").append(blk).append(")");
						throw new BlockFileException(sb.toString());
					}

					if (blk instanceof TreeKeyNode) {
						// Update the parent's reference and the left sibling leaf (if any)
						KeyMap kmAssociate = getParentRefKeyMapForKey((TreeKeyNode) blk, lBlockStartBefore);
						if (kmAssociate != null) {
							SortedList sltkm_meta = tknParent.getEntries();
							// The entry is removed and then added again around the offset change,
							// so the sorted list never holds an entry whose ordering data changed
							// in place.
							sltkm_meta.remove(kmAssociate);
							kmAssociate.setOffset(lBlockStartAfter);
							sltkm_meta.add(kmAssociate);
						}
						else {
							// No matching key map means the node is reached through the parent's
							// right sibling offset, used as its rightmost child pointer.
							tknParent.setRightSiblingOffset(lBlockStartAfter);
						}
						// The left sibling leaf links to this node through its right sibling
						// offset. It is written with saveBlock directly, so no further reference
						// updates run for it.
						TreeKeyNode tknLeft = getLeftLeafNode((TreeKeyNode) blk, lBlockStartBefore);
						if (tknLeft != null) {
							tknLeft.setRightSiblingOffset(lBlockStartAfter);
							saveBlock(tknLeft, bForceContinuousBlock);
						}
					}
					else if (blk instanceof LeafEntry) {
						// Update the parent's reference
						KeyMap kmAssociate = getParentRefKeyMapForValue((LeafEntry) blk, lBlockStartBefore);
						if (kmAssociate != null) {
							SortedList sltkm_meta = tknParent.getEntries();
							sltkm_meta.remove(kmAssociate);
							kmAssociate.setOffset(lBlockStartAfter);
							sltkm_meta.add(kmAssociate);
						}
					}
					// The parent is rewritten in every non-root case, whether or not an entry was
					// changed.
					saveBlock(tknParent, bForceContinuousBlock);
					tknParent.setSaved(true);
				}
			}
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public final KeyMap getParentRefKeyMapForValue(LeafEntry tvn, long lBlockStart) {
			if (info) {
				StringBuffer sb = new StringBuffer();
				sb.append(DateUtil.getTimestamp()).append("[BlockFile.getParentRefKeyMap][").append(logTag).append("] Getting parent reference key map ...").
					append(" lBlockStart=0x").append(Long.toHexString(lBlockStart)).
					append(" (TreeValueNode) tvn=").append(tvn == null ? "null" : tvn.toString());
				System.out.println(sb.toString());
			}
			// tvn must have a parent set, since the lookup runs on the parent's entries.
			SortedList sltkm_meta = tvn.getMeta().getEntries();
			// The probe uses the entry's key and the given offset, usually the old offset of a
			// block that has just moved; null is returned when the parent has no match.
			KeyMap kmForFindIndex = new KeyMap(tvn.getKey(), lBlockStart, null);
			int idxAssociate = sltkm_meta.findIndex(kmForFindIndex);
			if (idxAssociate >= 0) {
				KeyMap tknkmParentRef = (KeyMap) sltkm_meta.get(idxAssociate);
				if (info) {
					StringBuffer sb = new StringBuffer();
					sb.append(DateUtil.getTimestamp()).append("[BlockFile.getParentRefKeyMap][").append(logTag).append("] Returning ...").
						append(" tknkmParentRef=").append(tknkmParentRef == null ? "null" : tknkmParentRef.toString());
					System.out.println(sb.toString());
				}
				return tknkmParentRef;
			}
			else {
				return null;
			}
	}

	public final KeyMap getParentRefKeyMapForKey(TreeKeyNode tkn, long lBlockStart) {
			if (info) {
				StringBuffer sb = new StringBuffer();
				sb.append(DateUtil.getTimestamp()).append("[BlockFile.getParentRefKeyMap][").append(logTag).append("] Getting parent reference key map ...").
					append(" lBlockStart=0x").append(Long.toHexString(lBlockStart)).
					append(" (TreeKeyNode) tkn=").append(tkn == null ? "null" : tkn.toString());
				System.out.println(sb.toString());
			}
			SortedList sltkm_meta = tkn.getMeta().getEntries();
			// Key nodes are found in the parent by their smallest key, the same probe
			// getLeftLeafNode builds.
			KeyMap kmLhs = (KeyMap) tkn.getEntries().first();
			KeyMap kmForFindIndex = new KeyMap(kmLhs.getKey(), lBlockStart, null);
			int idxAssociate = sltkm_meta.findIndex(kmForFindIndex);
			if (idxAssociate >= 0) {
				KeyMap tknkmParentRef = (KeyMap) sltkm_meta.get(idxAssociate);
				if (info) {
					StringBuffer sb = new StringBuffer();
					sb.append(DateUtil.getTimestamp()).append("[BlockFile.getParentRefKeyMap][").append(logTag).append("] Returning ...").
						append(" tknkmParentRef=").append(tknkmParentRef == null ? "null" : tknkmParentRef.toString());
					System.out.println(sb.toString());
				}
				return tknkmParentRef;
			}
			else {
				return null;
			}
	}

	/**
	 * Remove a block and free all blocks of its chain.
	 */
	public final void remove(DataBlock blk) throws BlockFileException {
		if (info) {
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.getTimestamp()).append("[BlockFile.remove][").append(logTag).append("] Removing block ...").
				append(" blk=").append(blk == null ? "null" : blk.toString());
			System.out.println(sb.toString());
		}
		// The start is saved first because the block's offset fields are reset to -1 below, and
		// the cache is keyed by it.
		long lBlockStart = blk.getBlockStart();
		blk.setRemoved(true);
		LinkedList llExistingChainOffsets = blk.getChainOffsets();
		LinkedList llExistingChainUnitLengths = blk.getChainUnitLengths();
		// Offsets and unit lengths are parallel lists; a size mismatch stops the removal before
		// any segment is freed.
		if (llExistingChainOffsets.size() != llExistingChainUnitLengths.size()) {
			StringBuffer sb = new StringBuffer();
			sb.append("[BlockFile.delete] llChainOffsets.size()=").append(llExistingChainOffsets.size()).append(" is not equal to llChainUnitLengths.size()=").append(llExistingChainUnitLengths.size());
			throw new BlockFileException(sb.toString());
		}
		Iterator itrChainOffsets = llExistingChainOffsets.iterator();
		Iterator itrChainUnitLengths = llExistingChainUnitLengths.iterator();
		// Each segment goes back on the free list for its own unit length, and each freeBlocks
		// call also saves the header.
		while (itrChainOffsets.hasNext()) {
			long lBlockStart2 = ((Long) itrChainOffsets.next()).longValue();
			byte byBlockUnitLength = ((Byte) itrChainUnitLengths.next()).byteValue();
			freeBlocks(lBlockStart2, byBlockUnitLength);
		}
		// Remove from cache
		if (keyNodeCache != null && blk instanceof TreeKeyNode) {
			Long lobLockStart = new Long(lBlockStart);
			keyNodeCache.remove(lobLockStart);
		}
		else if (valueNodeCache != null && blk instanceof LeafEntry) {
			Long lobLockStart = new Long(lBlockStart);
			valueNodeCache.remove(lobLockStart);
		}
		// Null fields of DataBlock
		if (blk != null) {
			// A start of -1 marks the block as not on disk, which is the case save treats as never
			// written.
			blk.setBlockStart(-1);
			blk.setNextBlockStart(-1);
			blk.setFirstBlockStart(-1);
			blk.setLastBlockStart(-1);
			blk.setDataSize(-1);
		}
	}
	
	public final void close(boolean bFlush) {
		if (info) {
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.getTimestamp()).append("[BlockFile.close][").append(logTag).append("] Closing ...").
				append(" bFlush=").append(bFlush);
			System.out.println(sb.toString());
		}
		// The caches are cleared whether or not the close flushes.
		if (keyNodeCache != null) {
			keyNodeCache.clear();
		}
		if (valueNodeCache != null) {
			valueNodeCache.clear();
		}
		// The header is written only when flushing; otherwise changes made since the last commit
		// are not written here.
		if (bFlush) {
			save(header);
		}
		raf.close(bFlush);
	}
	
	public final void commit() {
		if (info) {
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.getTimestamp()).append("[BlockFile.commit][").append(logTag).append("] Committing ...");
			System.out.println(sb.toString());
		}
		// The header is saved before the file commits, so root offset and free list changes are
		// included in the commit.
		save(header);
		raf.commit();
	}

	public final void rollback() {
		if (info) {
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.getTimestamp()).append("[BlockFile.rollback][").append(logTag).append("] Rolling back ...");
			System.out.println(sb.toString());
		}
			// Cached nodes may hold changes that are being discarded, so they are dropped before
			// the file rolls back.
			if (keyNodeCache != null) {
				keyNodeCache.clear();
			}
			if (valueNodeCache != null) {
				valueNodeCache.clear();
			}
			raf.rollback();
			try {
				// The header is read again from the rolled-back file, replacing the in-memory
				// object.
				header = loadHeaderFromDisk();
			}
			catch (Throwable t) {
				throw sneakyThrow(t);
			}
	}
	
	public final void deleteFile() {
		if (info) {
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.getTimestamp()).append("[BlockFile.deleteFile][").append(logTag).append("] Deleting file ...");
			System.out.println(sb.toString());
		}
		// The file is closed without flushing before deletion; the instance cannot be used
		// afterwards.
		close(false);
		if (registry != null) {
			registry.delete(file.getPath());
		}
		else {
			file.delete();
		}
	}

	public final void freeze() {
		if (info) {
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.getTimestamp()).append("[BlockFile.freeze][").append(logTag).append("] Freezing file ...");
			System.out.println(sb.toString());
		}
		// Only passed on to the file; the caches and the header are left as they are.
		raf.freeze();
	}
	
	public final HeaderBlock getHeader() {
		// Returns the live header object itself, which save and the free list methods keep
		// changing.
		return header;
	}

	public final String getFilePath() {
		return file.getPath();
	}

	public final DataStream getValuePrototype() {
		return valuePrototype;
	}

	public final ByteSequence getKeyPrototype() {
		return keyPrototype;
	}

	private final HeaderBlock loadHeaderFromDisk()
	throws BlockFileException {
		// Read in latest header
		if (debug) {
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.getTimestamp()).append("[BlockFile.loadHeaderFromDisk][").append(logTag).append("] Loading header from disk ... ");
			System.out.println(sb.toString());
		}
		// The header always starts at offset 0.
		long lBlockStart = 0;
		HeaderBlock hdr;
		boolean bPut = false;
		raf.seek(lBlockStart);
		// The -1 and false arguments are placeholders; read fills the real values from disk.
		hdr = new HeaderBlock(this, (short) -1, (short) -1, (byte) -1, -1, bPut, 0, 0);
		hdr.read(raf, lBlockStart);
		return hdr;
	}

	/*
	 * Writes a block to disk, reusing its existing chain where possible.
	 */
	private final void saveBlock(DataBlock blk, boolean bForceContinuousBlock)
	throws BlockFileException {
		// Save a specified DataBlock to disk
		if (debug) {
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.getTimestamp()).append("[BlockFile.saveBlock][").append(logTag).append("] Saving block ... ").
				append(" blk=").append(blk == null ? "null" : blk.toString()).
				append(" bForceContinuousBlock=").append(bForceContinuousBlock);
			System.out.println(sb.toString());
		}
		// The old start is kept so the cache entry can be moved to the new start after writing.
		long lBlockStart_old = blk.getBlockStart();
		// The chain state holds the units and bytes still to be placed, and the loops below count
		// them down.
		ChainState cs = blk.getChainState();
		LinkedList llExistingChainOffsets = blk.getChainOffsets();
		LinkedList llExistingChainUnitLengths = blk.getChainUnitLengths();
		// Offsets and unit lengths are parallel lists; a mismatch stops before anything is
		// written.
		if (llExistingChainOffsets.size() != llExistingChainUnitLengths.size()) {
			StringBuffer sb = new StringBuffer();
			sb.append("[BlockFile.saveBlock] (llExistingChainOffsets.size()=").append(llExistingChainOffsets.size()).append(")").append(" != (llExistingChainUnitLengths.size()=").append(llExistingChainUnitLengths.size()).append(")");
			throw new BlockFileException(sb.toString());
		}
		ArrayList arNewOffsets = new ArrayList(32);
		ArrayList arNewUnitLengths = new ArrayList(32);
		Long lobNewOffset;
		Byte objNewUnitLength;
		long lExistingBlockStart;
		byte byExistingBlockUnitLength;
		{
			// Calculate available block space
			Iterator itrExistingChainOffsets = llExistingChainOffsets.iterator();
			Iterator itrExistingChainUnitLengths = llExistingChainUnitLengths.iterator();
			while (itrExistingChainOffsets.hasNext()) {
				lExistingBlockStart = ((Long) itrExistingChainOffsets.next()).longValue();
				byExistingBlockUnitLength = ((Byte) itrExistingChainUnitLengths.next()).byteValue();
				// A segment ends the reuse when fewer than 16 units remain and it can hold all of
				// them. For example, a block needing 20 units over an existing 16+16 chain keeps
				// both: remaining goes 20 to 4, then the second segment qualifies and remaining
				// becomes -12.
				boolean bMeetOnLastBlock = cs.remainingUnits < 16;
				boolean bNeedEnoughUnits = byExistingBlockUnitLength >= cs.remainingUnits;
				boolean bLastForThisChain = bMeetOnLastBlock && bNeedEnoughUnits;
				// With forced continuity, a segment is kept only if it is a full 16-unit segment
				// while at least 16 units remain, or if it qualifies as the last; otherwise it and
				// every later segment are freed.
				if (bForceContinuousBlock && !(cs.remainingUnits >= 16 && byExistingBlockUnitLength == 16) && !bLastForThisChain) {
					freeBlocks(lExistingBlockStart, byExistingBlockUnitLength);
					break;
				}
				else {
					lobNewOffset = new Long(lExistingBlockStart);
					arNewOffsets.add(lobNewOffset);
					objNewUnitLength = new Byte(byExistingBlockUnitLength);
					arNewUnitLengths.add(objNewUnitLength);
					cs.remainingUnits -= byExistingBlockUnitLength;
					if (bLastForThisChain) {
						break;
					}
				}
			}
			// Free the rest of the existing chain
			while (itrExistingChainOffsets.hasNext()) {
				lExistingBlockStart = ((Long) itrExistingChainOffsets.next()).longValue();
				byExistingBlockUnitLength = ((Byte) itrExistingChainUnitLengths.next()).byteValue();
				freeBlocks(lExistingBlockStart, byExistingBlockUnitLength);
			}
		}
		// Add new blocks if needed to accommodate
		while (cs.remainingUnits > 0) {
			byte byNewBlockUnitLengthNeeded = (byte) Math.min(cs.remainingUnits, 16);
			long lNewBlockStart = allocateBlocks(byNewBlockUnitLengthNeeded);
			lobNewOffset = new Long(lNewBlockStart);
			arNewOffsets.add(lobNewOffset);
			objNewUnitLength = new Byte(byNewBlockUnitLengthNeeded);
			arNewUnitLengths.add(objNewUnitLength);
			cs.remainingUnits -= byNewBlockUnitLengthNeeded;
		}
		// Write data to disk
		llExistingChainOffsets.clear();
		llExistingChainUnitLengths.clear();
		// The whole block is serialized up front, then split into segments.
		byte[] abyData = new byte[blk.getSerializedSize()];
		// 0: start position in tmp array
		// abyData.length: length to be written
		blk.serialize(abyData, 0, abyData.length);
		// The first segment's offset becomes the block start, which save compares with the old
		// start to decide whether references need updating.
		long lFirstBlockStart = ((Long) arNewOffsets.get(0)).longValue();
		long lLastBlockStart = ((Long) arNewOffsets.get(arNewOffsets.size() - 1)).longValue();
		blk.setBlockStart(lFirstBlockStart);
		blk.setFirstBlockStart(lFirstBlockStart);
		blk.setLastBlockStart(lLastBlockStart);
		int iReservedForHeader = DataBlock.BLOCK_HEADER_SIZE;
		int iCurrentWritePosition = 0;
		for (int i = 0; i < arNewOffsets.size(); i++) {
			long lNewOffset = ((Long) arNewOffsets.get(i)).longValue();
			byte byNewUnitLength = ((Byte) arNewUnitLengths.get(i)).byteValue();
			// Payload space equals unit size times unit count minus the per-segment header; for
			// example, a 512-byte unit and 2 units give 1024 minus BLOCK_HEADER_SIZE.
			int iBlockSize = header.getBlockUnitSize() * byNewUnitLength - iReservedForHeader;
			if (lFirstBlockStart == -1) {
				lFirstBlockStart = lNewOffset;
			}
			// -1 as the next pointer marks the last segment of the chain.
			long lNextBlockStart = -1;
			if (i + 1 < arNewOffsets.size()) {
				lNextBlockStart = ((Long) arNewOffsets.get(i + 1)).longValue();
			}
			raf.seek(lNewOffset);
			// The shared block fields are set again for each segment, so writeHeader writes that
			// segment's next pointer, length and data size.
			blk.setNextBlockStart(lNextBlockStart);
			blk.setBlockUnitLength(byNewUnitLength);
			// Segments fill in order; the last one may be partly used, and any surplus reused
			// segment gets a data size of 0.
			int iDataSize = Math.min((int) cs.remainingBytes, iBlockSize);
			blk.setDataSize(iDataSize);
			blk.writeHeader(raf);
			raf.write(abyData, iCurrentWritePosition, iDataSize);
			iCurrentWritePosition += iDataSize;
			cs.remainingBytes -= iDataSize;
			// Record the new chain
			lobNewOffset = new Long(lNewOffset);
			llExistingChainOffsets.add(lobNewOffset);
			objNewUnitLength = new Byte(byNewUnitLength);
			llExistingChainUnitLengths.add(objNewUnitLength);
		}
		// Bytes left over mean the chain state promised fewer units than the serialized size
		// needs; this is detected only after the segments have been written.
		if (cs.remainingBytes != 0) {
			throw new BlockFileException("[BlockFile.saveBlock] Not all data can be written to blocks available");
		}
		long lBlockStart = blk.getBlockStart();

		// Update Cache
		Long lobBlockStart_old = new Long(lBlockStart_old);
		Long lobBlockStart = new Long(lBlockStart);
		// The cache entry moves from the old start to the new one, so later lookups by either
		// offset stay consistent.
		if (keyNodeCache != null && blk instanceof TreeKeyNode) {
			keyNodeCache.remove(lobBlockStart_old);
			keyNodeCache.put(lobBlockStart, blk);
		}
		else if (valueNodeCache != null && blk instanceof LeafEntry) {
			valueNodeCache.remove(lobBlockStart_old);
			valueNodeCache.put(lobBlockStart, blk);
		}
	}

	/**
	 * Add a block to the free list of its unit length.
	 * @param lBlockStart Offset of the block.
	 */
	private final void freeBlocks(long lBlockStart, byte byBlockUnitLength)
	throws BlockFileException {
		// Free a specified block and add the block to the free list.
		if (debug) {
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.getTimestamp()).append("[BlockFile.freeBlocks][").append(logTag).append("] Freeing block ... ").append("lBlockStart=0x").append(Long.toHexString(lBlockStart)).append(" byBlockUnitLength=").append(byBlockUnitLength);
			System.out.println(sb.toString());
		}
		// Unit lengths above 16 have no free list, and saveBlock never makes segments longer than
		// 16.
		if (byBlockUnitLength > 16) {
			StringBuffer sb = new StringBuffer();
			sb.append("[BlockFile.freeBlocks] byBlockUnitLength=").append(byBlockUnitLength).append(" cannot be greater than ").append(16);
			throw new BlockFileException(sb.toString());
		}
		FreeBlock freeBlock = new FreeBlock(this, lBlockStart);
			freeBlock.setBlockUnitLength(byBlockUnitLength);
		// Get first free node
		long lFreeListHeadOffset = header.getFreeListHead(byBlockUnitLength);
		if (debug) {
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.getTimestamp()).append("[BlockFile.freeBlocks][").append(logTag).append("] lPrevFreeListHeadOffset=0x").append(Long.toHexString(lFreeListHeadOffset));
			System.out.println(sb.toString());
		}
		// Set next free block
		freeBlock.setNextBlockStart(lFreeListHeadOffset);
		freeBlock.setFirstBlockStart(-1);
		freeBlock.setLastBlockStart(-1);
		freeBlock.setDataSize(FreeBlock.DATA_SIZE);
		// Insert on free list head
		raf.seek(lBlockStart);
		freeBlock.writeHeader(raf);
		// Overwrite the block data
		raf.write(FreeBlock.EMPTY_DATA);
		header.setFreeListHead(lBlockStart, byBlockUnitLength);
		// The header is saved on every free, so the list head on disk changes with it.
		save(header);
	}

	/**
	 * Allocate a new block by a specified number of block units.
	 * @return Offset of the new block.
	 */
	private final long allocateBlocks(byte byBlockUnitLength) {
		if (debug) {
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.getTimestamp()).append("[BlockFile.allocateBlocks][").append(logTag).append("] Allocating block ... ").append("byBlockUnitLength=").append(byBlockUnitLength);
			System.out.println(sb.toString());
		}
		// Check for free list of required byBlockUnitLength
		long lFreeListHeadOffset = header.getFreeListHead(byBlockUnitLength);
		// Reachable free list (reusing old block)
		if (lFreeListHeadOffset != -1) {
			// Determine next free list head node pointed to
			DataBlock blkFreeList = loadFromDisk((byte) 0, lFreeListHeadOffset, null, null);
			long lNextFreeListHeadOffset = blkFreeList.getNextBlockStart();
			if (debug) {
				StringBuffer sb = new StringBuffer();
				sb.append(DateUtil.getTimestamp()).append("[BlockFile.allocateBlocks][").append(logTag).append("] Reusing free node,").append(" lFreeListHead=0x").append(Long.toHexString(lFreeListHeadOffset)).append(" lNextFreeOffset=0x").append(Long.toHexString(lNextFreeListHeadOffset));
				System.out.println(sb.toString());
			}
			// Set head node to the one pointed by old head.
			header.setFreeListHead(lNextFreeListHeadOffset, byBlockUnitLength);
			save(header);
			return lFreeListHeadOffset;
		}
		// No reachable free list (expanding block file)
		else {
			// Expand file by byBlockUnitLength block units
			long lEndOfFile = raf.length();
			if (debug) {
				StringBuffer sb = new StringBuffer();
				sb.append(DateUtil.getTimestamp()).append("[BlockFile.allocateBlocks][").append(logTag).append("] Expanding file, lEndOfFile=0x").append(Long.toHexString(lEndOfFile));
				System.out.println(sb.toString());
			}
			// Writing one byte at the last position of the new range extends the file to cover it.
			// For example, with an end of 4096, a 512-byte unit and 2 units, the byte goes at
			// 5119, the file grows to 5120 bytes and 4096 is returned.
			raf.seek(lEndOfFile + header.getBlockUnitSize() * byBlockUnitLength - 1);
			raf.write(-1);
			return lEndOfFile;
		}
	}

	// Rethrows a checked exception from a method that does not declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original throwable, checked or not,
		// propagates unchanged; the RuntimeException return type lets callers write throw
		// sneakyThrow(t).
		throw (T) thrown;
	}
}
