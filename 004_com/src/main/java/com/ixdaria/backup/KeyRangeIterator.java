/*
 * Iterates the rows of a Bptree whose keys fall in a range, leaf by leaf. On first use, hasNext
 * locates the starting leaf. It then takes the first entry above lastEntry in the current leaf or,
 * failing that, the first entry of the right sibling. tryAccept checks that entry against the end
 * bound and prefetches its row into pending. next hands out pending and moves nextEntry into
 * lastEntry, so the following hasNext resumes after it.
 */
package com.ixdaria.backup;

import java.util.Iterator;

class KeyRangeIterator
				implements Iterator
{
	private TreeKeyNode leaf;
	private KeyMap lastEntry;
	private KeyMap nextEntry;
	private LeafEntry current;
	private LeafEntry pending;
	private boolean exhausted;
	private ByteSequence startKey;
	private ByteSequence endKey;
	private boolean endInclusive;
	private final Bptree tree;

	public KeyRangeIterator(Bptree aTree,
						ByteSequence start,
						ByteSequence end,
						boolean inclusive)
	{
		tree = aTree;
		leaf = null;
		lastEntry = null;
		nextEntry = null;
		current = null;
		pending = null;
		exhausted = false;

		startKey = start;

		// With no end key, endKey becomes start and endInclusive false. Since the search also
		// begins at start, tryAccept then lets only keys equal to start through.
		if(end == null)
		{
			endKey = start;
			endInclusive = false;
		}
		else
		{
			endKey = end;
			endInclusive = inclusive;
		}
	}

	private final boolean tryAccept(KeyMap entry)
	{
		// EMPTY_KEY, matched by identity, means there is no upper bound. Otherwise, endInclusive
		// true stops at the first key ≥ endKey, while false lets a key equal to endKey through and
		// stops only above it.
		boolean valid = ((endKey == BlockTableApi.EMPTY_KEY ? true : !(endInclusive ?
			entry.getKey().compareTo(endKey) >= 0 : entry.getKey().compareTo(endKey) > 0)));

		if(valid)
		{
			long offset = entry.getOffset();
			ByteSequence key = entry.getKey();
			TreeKeyNode lessNode = entry.getChildNode();
			nextEntry = entry;

			// The row is read here, so hasNext does the fetching and next only returns the result.
			pending = tree.getRowByPosition(offset, lessNode, key);

			return true;
		}
		else
		{
			// A key past the bound ends iteration for good, because exhausted is never reset.
			exhausted = true;
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#hasNext()
	 */
	public final boolean hasNext()
	{
		try
		{
			if(exhausted)
			{
				return false;
			}

			// A prefetched row makes repeated hasNext calls return true without advancing.
			if(pending != null)
			{
				return true;
			}

			int position = 0;
			ValueHolder stack = new NodeStackImpl();

			if(leaf == null)
			{
				// With no start key, iteration begins at the leftmost leaf, reached from the root
				// offset.
				if(startKey == null)
				{
					long firstOffset = Bptree.getStore(tree).getHeader().getRootOffset();
					TreeKeyNode firstNode = Bptree.getStore(tree).getTreeKeyNode(firstOffset, null);

					Bptree.getStore(tree).getSmallestKeyNode(stack, firstNode);

					position = 0;
				}
				else
				{
					position = Bptree.searchFrom(tree, stack, null, startKey, true);

					// A negative result encodes an insertion point as -(p)-1; for example, -3
					// becomes position 2.
					if(position < 0)
					{
						position = -position - 1;
					}
				}

				leaf = (TreeKeyNode) stack.getValue();
			}

			if(leaf == null)
			{
				exhausted = true;
				return false;
			}

			SortedList array = leaf.getEntries();

			if(array == null)
			{
				exhausted = true;
				return false;
			}
			else
			{
				// position matters only on the first call. Later calls use 0, and higherElement
				// skips everything up to lastEntry, which is null before the first next.
				SortedList subArray = (SortedList) array.subList(position, array.size());

				if(subArray != null)
				{
					KeyMap higher = (KeyMap) subArray.higherElement(lastEntry);

					if(higher != null)
					{
						return tryAccept(higher);
					}
				}

				long leafOffset = leaf.getRightSiblingOffset();

				// -1 marks the rightmost leaf.
				if(leafOffset == -1L)
				{
					exhausted = true;
					return false;
				}

				leaf = Bptree.getStore(tree).getTreeKeyNode(leafOffset, null);

				SortedList list = leaf.getEntries();

				if(list == null)
				{
					return false;
				}
				else
				{
					KeyMap first = (KeyMap) list.first();

					if(first == null)
					{
						return false;
					}
					else
					{
						return tryAccept(first);
					}
				}
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			// Any failure, including Errors, is printed and rethrown as a RuntimeException with
			// the cause attached.
			throw new RuntimeException("[Bptree.KeyRangeIterator.hasNext]"
				+" Error="+ t.getMessage(), t);
		}
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#next()
	 */
	public final Object next()
	{
		long start = Bptree.perform ? System.currentTimeMillis() : 0;
		long elapsed;

		try
		{
			if(pending == null)
			{
				// Returns null instead of throwing when the range is used up, so callers must
				// check hasNext or test the result for null.
				if(!hasNext())
				{
					return null;
				}
			}

			// nextEntry becomes the resume point for the next hasNext.
			lastEntry = nextEntry;
			nextEntry = null;
			current = pending;
			pending = null;

			if(Bptree.debug)
			{
				StringBuffer log = new StringBuffer();

				log.append(DateUtil.getTimestamp());
				log.append("[Bptree.KeyRangeIterator.next][");
				log.append(Bptree.getStore(tree).getFilePath()).append("]");
				log.append(" Returning '").append(current).append("'");

				System.out.println(log.toString());
			}

			return current;
		}
		catch(Exception e)
		{
			RuntimeException rte = new RuntimeException("[Bptree.KeyRangeIterator.next]"
				+" Unknown error. Caused by '"+ e.getMessage() +"'", e);

			if(Bptree.logEnabled)
			{
				rte.printStackTrace();
			}

			throw rte;
		}
		finally
		{
			if(Bptree.perform)
			{
				elapsed = System.currentTimeMillis() - start;

				StringBuffer log = new StringBuffer();

				log.append(DateUtil.getTimestamp());
				log.append("[Bptree.KeyRangeIterator.next][");
				log.append(Bptree.getStore(tree).getFilePath()).append("]");
				log.append(" Returned row='").append(current).append("' (");
				log.append(elapsed).append("ms used)");

				System.out.println(log.toString());
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#remove()
	 */
	public final void remove()
	{
		// Removal is not supported; every call throws.
		throw new RuntimeException("[Bptree.KeyRangeIterator.remove] Should never be called");
	}
}
