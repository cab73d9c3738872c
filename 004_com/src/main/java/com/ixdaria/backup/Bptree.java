/*
 * Persistent B+ tree over a block file: every node and value lives in the BlockFile store, and the
 * header holds the root offset, uniqueness flag and counters. Writes call the recursive search,
 * which walks from the root and records each visited node in a ValueHolder. insertKey and
 * splitKeyMap then take those nodes back, last visited first, to push splits upward, while
 * deleteFromLeaf and fixUnderflow use them to borrow from or merge with siblings. Values are
 * LeafEntry nodes in a doubly linked chain per key when keys may repeat. A value's stream carries
 * its key as state and its offset as a RowId handler, which the removal and replacement paths read
 * back.
 */
package com.ixdaria.backup;

import java.io.File;
import java.util.Iterator;

import lombok.SneakyThrows;

class Bptree implements BlockTableApi
{
    /**
     * Each flag is read once from a system property when the class loads and compares
     * case-insensitively with "true", so an absent property leaves it false.
     */
    public static final String debugProperty = (System.getProperty("com.ixdaria.afc.db.bdb.Bptree.debug")); 
    public static final boolean debug = "true".equalsIgnoreCase(debugProperty);    
    public static final String infoProperty = (System.getProperty("com.ixdaria.afc.db.bdb.Bptree.info")); 
    /**
     * Debug output implies the lighter per-call logging, so either property turns on logEnabled.
     */
    public static final boolean logEnabled = debug || "true".equalsIgnoreCase(infoProperty);    
    public static final String performProperty = (System.getProperty("com.ixdaria.afc.db.bdb.Bptree.perform")); 
    public static final boolean perform = "true".equalsIgnoreCase(performProperty);    

    /**
     * Backing block file holding the header, index nodes and value nodes; every read and write of
     * the tree goes through it.
     */
    private BlockFile store;

    /**
     * Opens an existing tree: the path must already be known to the registry when one is given,
     * otherwise the file must exist on disk. The type bytes of -1 and unique=false are passed
     * because they belong to the creating constructor.
     */
    @SneakyThrows
    public Bptree(
        BlockFileRegistry rgstr,
        File file, 
        String signature, 
        int ibptHeaderSize,
		int keyMapRecordSize,
		Class keyEntryCls,
		Class leafEntryCls,
		int keySize,
		int leafEntrySize)
    {
        if (rgstr != null) {
            if (! rgstr.contains(file.getPath())) {
                throw new BlockFileException("[Bptree.init] Cannot open " + file);
            }
        } else {
            if (! file.exists()) {
                throw new BlockFileException("[Bptree.init] Cannot open " + file);
            }            
        }
        
        // A BlockFileException from the store is rethrown wrapped, with the file name and the
        // original message added.
        try {
            store = new BlockFile(rgstr, file, signature, ibptHeaderSize, keyMapRecordSize, (byte)-1, (short)-1, keyEntryCls, leafEntryCls, false, keySize, leafEntrySize);
        } catch (BlockFileException e) {
            if (store != null) {
                 store.close(false);
            }
            throw new BlockFileException(
                    "[Bptree.init] Failed to open '" + file + "'. Error='" + e.getMessage() + "'", e);
        }

    }
    

    /**
     * Creates a new tree, the reverse check of the opening constructor: it fails if the registry
     * already lists the path or, with no registry, if the file exists. The uniqueness flag given
     * here is what the insert and delete paths later read from the header.
     */
    @SneakyThrows
    public Bptree(
            BlockFileRegistry rgstr,
            File file, 
            String signature, 
            int ibptHeaderSize,
    		int keyMapRecordSize,
    		byte tktype,
    		short type,
    		Class keyEntryCls,
    		Class leafEntryCls,
    		boolean unique,
    		int keySize,
    		int leafEntrySize)
    {
        if (rgstr != null) {
            if (rgstr.contains(file.getPath())) {
                throw new BlockFileException("[Bptree.init] Failed to create '" + file + "' because it exists already");
            }
        } else {
            if (file.exists()) {
                throw new BlockFileException("[Bptree.init] Failed to create '" + file + "' because it exists already");
            }            
        }
        
        try {
            store = new BlockFile(rgstr, file, signature, ibptHeaderSize, keyMapRecordSize, tktype, type, keyEntryCls, leafEntryCls, unique, keySize, leafEntrySize);
        } catch (BlockFileException e) {
            if (store != null) {
                 store.deleteFile();
            }
            throw new BlockFileException(
                    "[Bptree.init] Failed to create '" + file + "'. Error='" + e.getMessage() + "'", e);
        }
    }
    
    /**
     * Lazy range scan; the iterator gets this tree and walks it itself, so nothing is read until
     * it is advanced.
     */
    public final Iterator iterate(ByteSequence from, ByteSequence to, boolean inclusive) {
        return new KeyRangeIterator(this, from, to, inclusive);
    }

    /**
     * Looks the key up by starting an open-ended range at it and taking the first element the
     * iterator yields. An empty iterator is reported as a missing key with a StringException.
     */
    @SneakyThrows
    public final LeafEntry getRow(ByteSequence ibptkey) {
        if (logEnabled) {
            System.out.println(DateUtil.getTimestamp() + "[Bptree.get][" + store.getFilePath() + "]" +
                    " ibptKey='" + ibptkey + "'");
        }
        Iterator keyRangeIterator = iterate(ibptkey, null, false);
        if (! keyRangeIterator.hasNext()) {
            // key does not exist
            throw new StringException("[Bptree.get] Key (" + ibptkey + ") not found");
        }

        return (LeafEntry)keyRangeIterator.next();
    }

    /**
     * Loads the value node stored at pos. It then tags its stream with a RowId of that offset and
     * with the key as state; deleteFromLeaf later reads the handler to find this exact node in a
     * chain, and the state gives the key to search for.
     */
    public final LeafEntry getRowByPosition(long pos, TreeKeyNode tknParent, ByteSequence ibptkey) {
        if (logEnabled) {
            System.out.println(DateUtil.getTimestamp() + "[Bptree.get][" + store.getFilePath() + "]" +
                    " lTreeValueOffset=0x" + Long.toHexString(pos) +
                    " tknParent=" + (tknParent == null ? "null" : tknParent.toString()) +
                    " ibptkey=" + (ibptkey == null ? "null" : ibptkey.toString()));
        }
        LeafEntry ltn = store.getTreeValueNode(pos, tknParent, ibptkey);

        DataStream ibptValue = ltn.getStream();
        ibptValue.setHandler(new RowId(pos));
        ibptValue.setState(ibptkey);

        return ltn;
    }

    /**
     * A new value for an existing key becomes the head of that key's chain, unless the tree is
     * unique, which rejects it. A new key gets a
     * single value and is added to the leaf, splitting nodes upward as needed.
     */
    @SneakyThrows
    public final void putRow(ByteSequence ibptkey, DataStream ibptValue) {
        if (logEnabled) {
            System.out.println(DateUtil.getTimestamp() + "[Bptree.insert][" + store.getFilePath() + "]" +
                    " ibptkey=" + (ibptkey == null ? "null" : ibptkey.toString()) +
                    " ibptValue=" + (ibptValue == null ? "null" : ibptValue.toString()));
        }
        // Search records every node from the root down to the leaf; the insert paths below take
        // them back from this holder, the leaf first.
        ValueHolder tknStack = new NodeStackImpl();
        // With bNextIfNotFound=true a missing key returns a negative insertion code from the leaf
        // instead of throwing.
        int index = search(tknStack, null, ibptkey, true);
        if (index >= 0 && store.getHeader().isUnique()) {
            throw new BlockFileException("[Bptree.insert] Key (" + ibptkey + ") exists already");
        }
        if (index >= 0) {
            // key exists already: chain the new value in front of the existing ones
            TreeKeyNode tknParent = (TreeKeyNode)tknStack.getValue();
            KeyMap keyMap = (KeyMap)tknParent.getEntries().get(index);
            LeafEntry ltn = store.getTreeValueNode(keyMap.getChildOffset(), tknParent, keyMap.getKey());
            long lOldTree = ltn.getOffset();
            LeafEntry ltnNew = new LeafEntry(store, -1L, -1L, tknParent, ibptkey);
            ibptValue.setState(ibptkey);
            ltnNew.setNextOffset(lOldTree);
            ltnNew.setStream(ibptValue);
            // The new head is saved first because it is built with offset -1 and only gets a real
            // offset on save, which the old head's back link and the key's child pointer below
            // both need.
            store.save(ltnNew);
            ltnNew.setEnabled(true);
            ltn.setPrevOffset(ltnNew.getOffset());
            store.save(ltn);
            ltn.setEnabled(true);
            ibptValue.setHandler(new RowId(ltnNew.getOffset()));
            // The leaf key now points at the new head, so a plain lookup of the key returns the
            // newest value first.
            keyMap.setChildOffset(ltnNew.getOffset());
            store.save(tknParent);
            tknParent.setEnabled(true);
        } else {
            // findIndex encodes a missing key as -(insertion point)-1; for example -3 means the
            // key belongs at position 2.
            int insertIndex = (-index) - 1;
            LeafEntry ltn = new LeafEntry(store, -1L, -1L, (TreeKeyNode)tknStack.getOldValue(), ibptkey);
            ibptValue.setState(ibptkey);
            ltn.setStream(ibptValue);
            store.save(ltn);
            ltn.setEnabled(true);
            ibptValue.setHandler(new RowId(ltn.getOffset()));
            // The new value's offset becomes the key's child pointer; -1 is passed as the right
            // offset because a leaf insert adds no new child node.
            insertKey(
                tknStack, 
                new KeyMap(ibptkey, ltn.getOffset(), (TreeKeyNode)tknStack.getOldValue()), 
                -1L);
        }
        getHeight();
    }
    
    /**
     * Replaces the stored value of the key named by the stream's state. With bNextIfNotFound=false
     * the search throws for a missing key; when the key exists, the head value node of its chain
     * gets the new stream and is saved in place.
     */
    public final void removeRow(DataStream ibptValue) {
        if (logEnabled) {
            System.out.println(DateUtil.getTimestamp() + "[Bptree.update][" + store.getFilePath() + "]" +
                    " ibptValue=" + (ibptValue == null ? "null" : ibptValue.toString()));
        }
        ByteSequence ibptkey = ibptValue.getState();
        ValueHolder tknStack = new NodeStackImpl();
        int index = search(tknStack, null, ibptkey, false);
        if (index < 0) {
            int insertIndex = (-index) - 1;
            LeafEntry ltn = new LeafEntry(store);
            ltn.setStream(ibptValue);
            store.save(ltn);
            insertKey(
                tknStack, 
                new KeyMap(ibptkey, ltn.getOffset(), null), 
                -1L);
        } else {
            TreeKeyNode tknDelete = (TreeKeyNode)tknStack.getValue();
            KeyMap keyMapChild = (KeyMap)tknDelete.getEntries().get(index);
            LeafEntry ltn = store.getTreeValueNode(keyMapChild.getChildOffset(), tknDelete, keyMapChild.getKey());
            ltn.setStream(ibptValue);
            store.save(ltn);
            ltn.setEnabled(true);
        }
    }

    /**
     * Removes one value: the key comes from the stream's state and, for non-unique trees, the
     * exact node from its RowId handler, as set by getRowByPosition or putRow. A key not in the
     * tree makes the search throw before anything changes.
     */
    public final void insertRow(DataStream ibptValue) throws BlockFileException {
        if (logEnabled) {
            System.out.println(DateUtil.getTimestamp() + "[Bptree.delete][" + store.getFilePath() + "]" +
                    " ibptValue=" + (ibptValue == null ? "null" : ibptValue.toString()));
        }
        ByteSequence ibptkey = ibptValue.getState();
        NodeStackImpl tknStack = new NodeStackImpl();
         deleteFromLeaf(
                tknStack, 
                search(tknStack, null, ibptkey, false),
                ibptValue);
        getFreeCount();
    }

    /**
     * Commits the store's pending changes.
     */
    public final void begin() {
        if (logEnabled) {
            System.out.println(DateUtil.getTimestamp() + "[Bptree.commit][" + store.getFilePath() + "]");
        }
        store.commit();
    }
    
    /**
     * Rolls the store back to its last commit.
     */
    public final void end() {
        if (logEnabled) {
            System.out.println(DateUtil.getTimestamp() + "[Bptree.rollback][" + store.getFilePath() + "]");
        }
        store.rollback();
    }
    
    /**
     * Freezes the store.
     */
    public final void close() {
        if (logEnabled) {
            System.out.println(DateUtil.getTimestamp() + "[Bptree.freeze][" + store.getFilePath() + "]");
        }
        store.freeze();
    }
    
    /**
     * Closes the store with false; the argument only appears in the log line.
     */
    public final void setUnique(boolean bUnique) {
        if (logEnabled) {
            System.out.println(DateUtil.getTimestamp() + "[Bptree.close][" + store.getFilePath() + "]" +
                    " bCommit=" + bUnique);
        }
        store.close(false);
    }
    
    /**
     * Deletes the tree's backing file through the store.
     */
    public final void open() {
        if (logEnabled) {
            System.out.println(DateUtil.getTimestamp() + "[Bptree.deleteTree][" + store.getFilePath() + "]");
        }
        store.deleteFile();
    }

    @Override
    public final boolean isUnique() {
        return store.getHeader().isUnique();
    }

    @Override
    public final int size2() {
        return store.getHeader().getSize();
    }
    
    @Override
    public final int getHeight() {
        return store.getHeader().getHeight();
    }

    @Override
    public final int getFreeCount() {
        return store.getHeader().getFreeCount();
    }

    /**
     * Recursive descent from the root (tknParent null) to a leaf, pushing each loaded node into
     * tknStack. Internal nodes route as follows: each entry's child holds keys below that entry's
     * key, and the node's right-sibling offset is its rightmost child. With keys [10,20], key 15
     * misses at insertion point 1 and goes to 20's child. Key 20 hits the last entry and goes to
     * the rightmost child. Key 10 hits index 0 and goes to 20's child, so keys equal to a
     * separator go right.
     */
    @SneakyThrows
    private final int search(ValueHolder tknStack, TreeKeyNode tknParent, ByteSequence ibptkey, boolean bNextIfNotFound) {
        // The two nodes read for logging are set back in reverse order, so the holder ends as it
        // started.
        if (debug) {
            TreeKeyNode tknStackTop = (TreeKeyNode)tknStack.getValue();
            TreeKeyNode tknStack2ndTop = (TreeKeyNode)tknStack.getValue();
            System.out.println(DateUtil.getTimestamp() + "[Bptree.search][" + store.getFilePath() + "]" +
                    " tknStackTop=" + (tknStackTop == null ? "null" : tknStackTop.toString()) +
                    " tknStack2ndTop=" + (tknStack2ndTop == null ? "null" : tknStack2ndTop.toString()) +
                    " tkn=" + (tknParent == null ? "null" : tknParent.toString()) +
                    " ibptkey=" + (ibptkey == null ? "null" : ibptkey.toString()) +
                    " bNextIfNotFound=" + bNextIfNotFound);
            if (tknStack2ndTop != null) {
                tknStack.setValue(tknStack2ndTop);
            }
            if (tknStackTop != null) {
                tknStack.setValue(tknStackTop);
            }
        }
        long lChild;
        // More than 200 recorded nodes is treated as runaway recursion and aborts the search with
        // an exception.
        if (tknStack.getCount() > 200) {
            while (! tknStack.isEnabled()) {
                System.out.println(((TreeKeyNode)tknStack.getValue()).toString());
            }
            throw new StringException("[Bptree.search] Possible stack overflow error");
        }
        if (tknParent == null) {
            lChild = store.getHeader().getRoot();
        } else {
            SortedList entries = tknParent.getEntries();
            int index = entries.findIndex(new KeyMap(ibptkey, 0L, null));
            // Only a leaf decides found or missing; in an internal node a miss just selects the
            // subtree.
            if (index < 0) {
                if (tknParent.isLeaf()) {
                    if (bNextIfNotFound) {
                        return index;
                    } else {
                        throw new StringException("[Bptree.search] Cannot find ibptkey (" + ibptkey.toString() + ") from tkn (" + tknParent + ").");
                    }
                }
                int insertIndex = (-index) - 1;
                if (insertIndex == entries.size()) {
                    lChild = tknParent.getRightSiblingOffset();
                } else {
                    lChild = ((KeyMap)entries.get(insertIndex)).getChildOffset();
                }
            } else {
                if (tknParent.isLeaf()) {
                    return index;
                } else if (index == entries.size() - 1) {
                    lChild = tknParent.getRightSiblingOffset();
                } else {
                    lChild = ((KeyMap)entries.get(index + 1)).getChildOffset();
                }
            }
        }
        // The next child is loaded with the current node as its parent and recorded before
        // recursing; when the leaf is reached, the last recorded node is that leaf.
        tknParent = store.getTreeKeyNode(lChild, tknParent);
        if (tknStack != null) {
            tknStack.setValue(tknParent);
        }
        return search(tknStack, tknParent, ibptkey, bNextIfNotFound);
    }

    /**
     * Inserts keyMap into the deepest node left in tknStack, splitting upward as needed.
     * lNewRightOffset is the node produced by a split one level below, or -1 for a leaf insert.
     * Each split returns a separator that is inserted into the next node taken from the stack.
     */
    @SneakyThrows
    private final void insertKey(ValueHolder tknStack, KeyMap keyMap, long lNewRightOffset) {
        if (debug) {
            TreeKeyNode tknStackTop = (TreeKeyNode)tknStack.getValue();
            TreeKeyNode tknStack2ndTop = (TreeKeyNode)tknStack.getValue();
            System.out.println(DateUtil.getTimestamp() + "[Bptree.insert][" + store.getFilePath() + "]" +
                    " tknStackTop=" + (tknStackTop == null ? "null" : tknStackTop.toString()) +
                    " tknStack2ndTop=" + (tknStack2ndTop == null ? "null" : tknStack2ndTop.toString()) +
                    " km=" + (keyMap == null ? "null" : keyMap.toString()) +
                    " lNewRightOffset=0x" + Long.toHexString(lNewRightOffset));
            if (tknStack2ndTop != null) {
                tknStack.setValue(tknStack2ndTop);
            }
            if (tknStackTop != null) {
                tknStack.setValue(tknStackTop);
            }
        }
        TreeKeyNode tknPopped = (TreeKeyNode)tknStack.getValue();
        // An empty holder means the split reached above the root. The new root has one key whose
        // child is the old left node and whose right-sibling offset is the new right node, and the
        // header is repointed at it.
        if (tknPopped == null) {
            // no parent left on the stack: the tree grows by a new root
            TreeKeyNode tknRoot = new TreeKeyNode(store, null);
            keyMap.setOwner(tknRoot);
            tknRoot.getEntries().add(keyMap);
            tknRoot.setLeaf(false);
            tknRoot.setRightSiblingOffset(lNewRightOffset);
            store.save(tknRoot);
            tknRoot.setEnabled(true);
            HeaderBlock header = store.getHeader();
            header.setRoot(tknRoot.getOffset());
            store.save(header);
            header.setEnabled(true);
            return;
        }
        boolean bLeaf = tknPopped.isLeaf();
        // The right-sibling offset is captured before the node changes and passed to the new right
        // node; splitKeyMap then overwrites it with the full node's current value.
        long lRightSibling = tknPopped.getRightSiblingOffset();
        if (tknPopped.isLeaf()) {
            tknPopped.getEntries().add(keyMap);
            keyMap.setOwner(tknPopped);
            store.save(tknPopped);
            tknPopped.setEnabled(true);
        } else {
            SortedList entries = tknPopped.getEntries();
            // The entry after the insertion point, or the rightmost pointer when inserting at the
            // end, is redirected to the new right node. The inserted separator's own child already
            // points at the old left node, set in splitKeyMap.
            int index = entries.findIndex(keyMap);
            if (index >= 0) {
                throw new BlockFileException("[Bptree.insert] km (" + keyMap + ") exists already in tknPopped (" + tknPopped + ")");
            }
            int insertIndex = (-index) - 1;
            if (insertIndex == entries.size()) {
                tknPopped.setRightSiblingOffset(lNewRightOffset);
            } else {
                ((KeyMap)entries.get(insertIndex)).setChildOffset(lNewRightOffset);
            }
            entries.add(insertIndex, keyMap);
            store.save(tknPopped);
            tknPopped.setEnabled(true);
        }
        TreeKeyNode tknNewRight = new TreeKeyNode(store, -1L, -1L, bLeaf, lRightSibling, tknPopped.getMeta());
        KeyMap kmSplit = splitKeyMap(tknPopped, tknNewRight);
        // A null separator means the node was not full and no split happened, so the upward pass
        // stops here.
        if (kmSplit == null) {
            return;
        }
        insertKey(tknStack, kmSplit, tknNewRight.getOffset());
    }

    /**
     * Moves the entries from getSplitIndex() onward into tknNewRight and returns a separator for
     * the parent whose child is tknFull. A split index of zero or less means no split. Leaf
     * [1,2,3,4] with split index 2 keeps [1,2], moves [3,4] and returns a copy of 3. In an
     * internal node [a,b,c,d], c only goes up and the right node gets [d].
     */
    private final KeyMap splitKeyMap(TreeKeyNode tknFull, TreeKeyNode tknNewRight) {
        if (debug) {
            System.out.println(DateUtil.getTimestamp() + "[Bptree.splitKeyMap][" + store.getFilePath() + "]" +
                    " tknFull=" + (tknFull == null ? "null" : tknFull.toString()) +
                    " tknNewRight=" + (tknNewRight == null ? "null" : tknNewRight.toString()));
        }
        int splitIndex = tknFull.getSplitIndex();
        if (splitIndex <= 0) {
            return null;
        }
        SortedList entriesFull = tknFull.getEntries();
        SortedList entriesNewRight = tknNewRight.getEntries();
        int count = entriesFull.size() - splitIndex;
        KeyMap kmMiddle = null;
        int removeIndex = splitIndex;
        for (; count > 0; count--) {
            KeyMap km = (KeyMap)entriesFull.remove(removeIndex);
            if (kmMiddle == null) {
                kmMiddle = new KeyMap(km);
                // in an index node the first moved key only goes up to the parent
                if (!tknFull.isLeaf()) {
                    continue;
                }
            }
            // Entries are moved in order and appended, so the new right node stays sorted without
            // a search per entry.
            entriesNewRight.addAtEnd(km);
            km.setOwner(tknNewRight);
        }
        // Taken before tknFull's offset is changed below, so the new node inherits the old
        // next-leaf link or the old rightmost child.
        tknNewRight.setRightSiblingOffset(tknFull.getRightSiblingOffset());
        // Saved before its offset is read, since the node is built with offset -1.
        store.save(tknNewRight);
        tknNewRight.setEnabled(true);
        // Leaves become linked left to right for range scans. In an internal node, the promoted
        // key's former child becomes the left node's rightmost child, and the separator key is the
        // smallest key reachable under the new right node.
        if (tknFull.isLeaf()) {
            tknFull.setRightSiblingOffset(tknNewRight.getOffset());
        } else {
            kmMiddle.setKey(store.getSmallestKeyNode(null, tknNewRight).getKey());
            tknFull.setRightSiblingOffset(kmMiddle.getChildOffset());
        }
        store.save(tknFull);
        tknFull.setEnabled(true);
        kmMiddle.setChildOffset(tknFull.getOffset());
        return kmMiddle;
    }

    /**
     * Removes the value at iLeafNodeKeyIdx in the leaf taken from the stack. A non-unique tree
     * unlinks one node from the key's chain and drops the key only when the chain empties. A
     * unique tree drops the key and its single value node. Dropping a key always ends in
     * fixUnderflow, which may rebalance up to the root.
     */
    private final void deleteFromLeaf(ValueHolder tknStack, int iLeafNodeKeyIdx, DataStream ibptValue) throws BlockFileException {
        if (debug) {
            TreeKeyNode tknStackTop = (TreeKeyNode)tknStack.getValue();
            TreeKeyNode tknStack2ndTop = (TreeKeyNode)tknStack.getValue();
            System.out.println(DateUtil.getTimestamp() + "[Bptree.delete][" + store.getFilePath() + "]" +
                    " tknStackTop=" + (tknStackTop == null ? "null" : tknStackTop.toString()) +
                    " tknStack2ndTop=" + (tknStack2ndTop == null ? "null" : tknStack2ndTop.toString()) +
                    " iLeafNodeKeyIdx=" + Integer.toString(iLeafNodeKeyIdx) +
                    " ibptval=" + (ibptValue == null ? "null" : ibptValue.toString()));
            if (tknStack2ndTop != null) {
                tknStack.setValue(tknStack2ndTop);
            }
            if (tknStackTop != null) {
                tknStack.setValue(tknStackTop);
            }
        }
        TreeKeyNode tknPopped = (TreeKeyNode)tknStack.getValue();
        if (!tknPopped.isLeaf()) {
            throw new BlockFileException("[Bptree.delete] tknPopped (" + tknPopped + ") must be leaf node");
        }
        SortedList entries = tknPopped.getEntries();
        if (!store.getHeader().isUnique()) {
            // duplicate keys: unlink the value from the chain of values sharing the key
            KeyMap keyMap = (KeyMap)entries.get(iLeafNodeKeyIdx);
            // The target is the offset stored in the stream's RowId handler; the walk follows next
            // links from the chain head until it reaches that offset.
            long lTarget = ibptValue.getHandler().getValue();
            long lOffset = keyMap.getChildOffset();
            LeafEntry ltnPrev = null;
            LeafEntry ltnNext = null;
            LeafEntry ltn;
            do {
                ltn = store.getTreeValueNode(lOffset, tknPopped, keyMap.getKey());
                if (ltn.getOffset() == lTarget) {
                    break;
                }
                lOffset = ltn.getNextOffset();
                ltnPrev = ltn;
            } while (lOffset != -1L);
            // Reaching -1 means the walk ran off the chain end without meeting the target offset.
            if (lOffset == -1L) {
                throw new BlockFileException("[Bptree.delete] Cannot find ibptval (" + ibptValue + ") from tknPopped (" + tknPopped + ")");
            }
            long lNext = ltn.getNextOffset();
            if (lNext != -1L) {
                ltnNext = store.getTreeValueNode(lNext, tknPopped, keyMap.getKey());
            }
            // Both neighbours are relinked around the removed node, with -1 marking a chain end,
            // before the node itself is removed from the store.
            if (ltnPrev != null) {
                ltnPrev.setNextOffset(ltnNext != null ? ltnNext.getOffset() : -1L);
                store.save(ltnPrev);
                ltnPrev.setEnabled(true);
            }
            if (ltnNext != null) {
                ltnNext.setPrevOffset(ltnPrev != null ? ltnPrev.getOffset() : -1L);
                store.save(ltnNext);
                ltnNext.setEnabled(true);
            }
            store.remove(ltn);
            if (ltnPrev == null) {
                if (ltnNext == null) {
                    // last value of the key: drop the key itself
                    entries.remove(iLeafNodeKeyIdx);
                    store.save(tknPopped);
                    tknPopped.setEnabled(true);
                    fixUnderflow(tknStack, tknPopped);
                    return;
                }
                // Removing the head of a longer chain leaves the key in place and points it at the
                // next value.
                keyMap.setChildOffset(ltnNext.getOffset());
                store.save(tknPopped);
                tknPopped.setEnabled(true);
            }
            return;
        }
        // Unique path: the key entry is taken out and the leaf saved first, then the value node it
        // pointed to is loaded and removed.
        KeyMap keyMap = (KeyMap)entries.remove(iLeafNodeKeyIdx);
        if (keyMap == null) {
            throw new BlockFileException("[Bptree.delete] Cannot remove iLeafNodeKeyIdx=" + iLeafNodeKeyIdx + " from tknPopped='" + tknPopped + "'");
        }
        long lOffset = keyMap.getChildOffset();
        store.save(tknPopped);
        tknPopped.setEnabled(true);
        LeafEntry ltn = store.getTreeValueNode(lOffset, tknPopped, keyMap.getKey());
        store.remove(ltn);
        fixUnderflow(tknStack, tknPopped);
    }

    /**
     * Rebalances a node left underfull after a removal, using the parent taken from the stack. It
     * borrows from a sibling not at its minimum, otherwise merges with one. A merge removes a
     * parent key, so the method recurses on the parent until a node is not underfull or the root
     * empties.
     */
    private final void fixUnderflow(ValueHolder tknStack, TreeKeyNode tkn) throws BlockFileException {
        if (debug) {
            TreeKeyNode tknStackTop = (TreeKeyNode)tknStack.getOldValue();
            System.out.println(DateUtil.getTimestamp() + "[Bptree.fixUnderflow][" + store.getFilePath() + "]" +
                    " tknStackTop=" + (tknStackTop == null ? "null" : tknStackTop.toString()) +
                    " tkn=" + (tkn == null ? "null" : tkn.toString()));
        }
        if (!tkn.isUnderfull()) {
            return;
        }
        TreeKeyNode tknParent = (TreeKeyNode)tknStack.getValue();
        SortedList entries = tknParent.getEntries();
        int index = 0;
        KeyMap kmChild = null;
        KeyMap kmLeft = null;
        // The loop finds the entry whose child is tkn. If none matches, tkn must be the parent's
        // rightmost child, and index ends equal to the entry count.
        for (KeyMap km : (Iterable<KeyMap>)entries) {
            if (km.getChildOffset() == tkn.getOffset()) {
                kmChild = km;
                break;
            }
            index++;
        }
        if (kmChild == null && tknParent.getRightSiblingOffset() != tkn.getOffset()) {
            throw new BlockFileException("[Bptree.fixUnderflow] Cannot find TreeKeyNode (" + tkn.toString() + ")" +
                    " from TreeKeyNode '" + tknParent + "'");
        }
        TreeKeyNode tknLeft = null;
        TreeKeyNode tknRight = null;
        if (index > 0) {
            kmLeft = (KeyMap)entries.get(index - 1);
            tknLeft = store.getTreeKeyNode(kmLeft.getChildOffset(), tknParent);
        }
        // The right sibling is the next entry's child; when tkn sits under the last entry, it is
        // the parent's rightmost child. A rightmost tkn has no right sibling.
        if (index < entries.size() - 1) {
            KeyMap kmRight = (KeyMap)entries.get(index + 1);
            tknRight = store.getTreeKeyNode(kmRight.getChildOffset(), tknParent);
        } else if (index == entries.size() - 1) {
            tknRight = store.getTreeKeyNode(tknParent.getRightSiblingOffset(), tknParent);
        }
        // prefer borrowing from the fuller sibling
        if (tknRight != null && !tknRight.isAtMinimum() && (tknLeft == null || tknRight.getEntries().size() >= tknLeft.getEntries().size())) {
            evenTreeKeyNodes(tkn, tknRight, tknParent, kmChild);
            return;
        }
        if (tknLeft != null && !tknLeft.isAtMinimum() && (tknRight == null || tknLeft.getEntries().size() >= tknRight.getEntries().size())) {
            evenTreeKeyNodes(tknLeft, tkn, tknParent, kmLeft);
            return;
        }
        // Both siblings are at their minimum here. The merge goes to the one with more entries, or
        // to the left on a tie.
        boolean bMergeLeft;
        if (tknRight == null) {
            bMergeLeft = true;
        } else if (tknLeft == null) {
            bMergeLeft = false;
        } else if (tknLeft.getEntries().size() < tknRight.getEntries().size()) {
            bMergeLeft = false;
        } else {
            bMergeLeft = true;
        }
        TreeKeyNode tknMerged;
        if (bMergeLeft) {
            if (--index < 0) {
                throw new BlockFileException("[Bptree.fixUnderflow] Cannot merge with left sibling because iIdxKm=" + index + " is less than zero");
            }
            // Merging into the left sibling removes the separator above it (kmLeft). The merged
            // node takes tkn's place: under kmChild, or as rightmost child when tkn was rightmost.
            tknMerged = mergeTreeKeyNodes(tknLeft, tkn, tknParent, (KeyMap)tknParent.getEntries().remove(index));
            if (kmChild == null) {
                tknParent.setRightSiblingOffset(tknMerged.getOffset());
            } else {
                kmChild.setChildOffset(tknMerged.getOffset());
            }
        } else {
            // Merging the right sibling into tkn removes kmChild; the entry that slides into its
            // index then points at the merged node. Parent [k0,k1,k2] with tkn under k1 becomes
            // [k0,k2], and k2 points at the merged node. If tkn was under k2, index equals the new
            // size and the rightmost pointer is updated instead.
            tknMerged = mergeTreeKeyNodes(tkn, tknRight, tknParent, kmChild);
            tknParent.getEntries().remove(index);
            if (index == entries.size()) {
                tknParent.setRightSiblingOffset(tknMerged.getOffset());
            } else {
                ((KeyMap)tknParent.getEntries().get(index)).setChildOffset(tknMerged.getOffset());
            }
        }
        store.save(tknParent);
        tknParent.setEnabled(true);
        // A root with no keys left is skipped, and the merged node becomes the root through the
        // header.
        if (tknParent.isRootNode() && tknParent.getEntries().size() == 0) {
            // the root lost its last key: the merged node becomes the new root
            HeaderBlock header = store.getHeader();
            header.setRoot(tknMerged.getOffset());
            store.save(header);
            header.setEnabled(true);
            return;
        }
        fixUnderflow(tknStack, tknParent);
    }

    /**
     * Appends everything from tknRight to tknLeft, emptying and saving the right node. For
     * internal nodes, the parent's separator comes down first, with the left node's old rightmost
     * child, so no subtree is lost. The left node then takes the right node's right-sibling
     * offset, which is the next-leaf link or the rightmost child.
     */
    private final TreeKeyNode mergeTreeKeyNodes(TreeKeyNode tknLeft, TreeKeyNode tknRight, TreeKeyNode tknParent, KeyMap kmParent) {
        if (debug) {
            System.out.println(DateUtil.getTimestamp() + "[Bptree.mergeTreeKeyNodes][" + store.getFilePath() + "]" +
                    " tknLeft=" + (tknLeft == null ? "null" : tknLeft.toString()) +
                    " tknRight=" + (tknRight == null ? "null" : tknRight.toString()) +
                    " tknParent=" + (tknParent == null ? "null" : tknParent.toString()) +
                    " kmParent=" + (kmParent == null ? "null" : kmParent.toString()));
        }
        boolean bLeaf = tknLeft.isLeaf();
        SortedList entries = tknLeft.getEntries();
        if (!bLeaf) {
            // pull the separating key down from the parent
            entries.addAtEnd(new KeyMap(kmParent.getKey(), tknLeft.getRightSiblingOffset(), tknLeft));
        }
        for (Object km : tknRight.getEntries()) {
            entries.addAtEnd(km);
        }
        tknLeft.setRightSiblingOffset(tknRight.getRightSiblingOffset());
        tknRight.setEntries(null);
        store.save(tknRight);
        tknRight.setEnabled(true);
        tknLeft.setMeta(tknParent);
        store.save(tknLeft);
        tknLeft.setEnabled(true);
        return tknLeft;
    }

    /**
     * Redistributes two adjacent siblings by joining all their entries and cutting the result in
     * half. For internal nodes, the separator comes down before joining. The parent's separator
     * key kmParent is updated in place.
     */
    private final void evenTreeKeyNodes(TreeKeyNode tknLeft, TreeKeyNode tknRight, TreeKeyNode tknParent, KeyMap kmParent) {
        if (debug) {
            System.out.println(DateUtil.getTimestamp() + "[Bptree.evenTreeKeyNodes][" + store.getFilePath() + "]" +
                    " tknLeft=" + (tknLeft == null ? "null" : tknLeft.toString()) +
                    " tknRight=" + (tknRight == null ? "null" : tknRight.toString()) +
                    " tknParent=" + (tknParent == null ? "null" : tknParent.toString()) +
                    " kmParent=" + (kmParent == null ? "null" : kmParent.toString()));
        }
        boolean bLeaf = tknLeft.isLeaf();
        SortedList entries = tknLeft.getEntries();
        if (!bLeaf) {
            entries.addAtEnd(new KeyMap(kmParent.getKey(), tknLeft.getRightSiblingOffset(), tknLeft));
        }
        for (Object km : tknRight.getEntries()) {
            entries.addAtEnd(km);
        }
        // split the combined entries evenly between both nodes
        int middle = entries.size() >> 1;
        // In an internal node the middle entry goes up instead of staying: its key becomes the
        // separator and its child becomes the left node's rightmost pointer.
        KeyMap kmMiddle = bLeaf ? null : (KeyMap)entries.remove(middle);
        // Both halves are views of the joined list taken after the middle removal, so the indexes
        // match the shortened list.
        SortedList entriesRight = (SortedList)entries.subList(middle, entries.size());
        SortedList entriesLeft = (SortedList)entries.subList(0, middle);
        if (bLeaf) {
            kmParent.setKey(((KeyMap)entriesRight.first()).getKey());
        } else {
            tknLeft.setRightSiblingOffset(kmMiddle.getChildOffset());
            kmParent.setKey(kmMiddle.getKey());
        }
        tknLeft.setEntries(entriesLeft);
        tknRight.setEntries(entriesRight);
        store.save(tknLeft);
        tknLeft.setEnabled(true);
        store.save(tknRight);
        tknRight.setEnabled(true);
        store.save(tknParent);
        tknParent.setEnabled(true);
    }

    /**
     * Gives other code in the package the store behind a tree.
     */
    static final BlockFile getStore(Bptree tree) {
        return tree.store;
    }
    
    /**
     * Runs the private recursive search for other code in the package, starting from any given
     * node, with the same not-found rule.
     */
    static final int searchFrom(Bptree tree, ValueHolder tknStack, TreeKeyNode tknParent, ByteSequence ibptkey, boolean bNextIfNotFound) {
        return tree.search(tknStack, tknParent, ibptkey, bNextIfNotFound);
    }
}
