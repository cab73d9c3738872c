/*
 * Walks a table's rows on disk in key order, using the key range and flag set held by the shared
 * RowIterator. Each next call either follows the current value block's chain of further records
 * under the same key, or takes the next value node from the index iterator. It then publishes the
 * row into the RowIterator's current and cursor fields and, when caching is enabled, into the
 * table cache. remove deletes whatever row cursor last held, so it relies on next having set it.
 */
package com.ixdaria.obc;

import java.util.Iterator;

class DiskRowIterator
	implements Iterator
{
	private final RowIterator table;
	private Iterator rows;
	private TreeValueNode block;
	private InternalKeyNode key;

	public DiskRowIterator(RowIterator table)
	{
		this.table = table;

		// When current is already set, the scan restarts at that key instead of at the range
		// start, and the constructor calls next once to step over the first entry found there.
		ByteKey curKey = table.current != null ? table.current : table.from;
		this.rows = table.getTable().getIndex().iterate( curKey, table.to, table.flagSet);

		if (this.table.current == null || !hasNext())
			return;

		next();
	}

	public final boolean hasNext()
	{
		// This can still be true once the index is drained, if the last block links to another
		// record with the same key; -1 marks the end of that chain.
		boolean bool = this.rows.hasNext();

		if ( !bool)
		{
			if ( this.block != null)
			{
				// might have more record refer to key
				if (this.block.getSameKeyNextOffset() != -1)
					bool = true;
			}
		}

	  return bool;
	}

	public final Object next()
	{
		long timestamp = DebugFlags.performance ? System.currentTimeMillis() : 0;

		try
		{
			// Exhaustion returns null and clears cursor instead of throwing, so callers must check
			// for null.
			if ( !hasNext())
			{
				this.table.cursor = null;
				return null;
			}

			boolean isMore = false;

			if ( this.block != null)
			{
				// Same-key records are read first, reusing the saved key node and current key, so
				// current stays unchanged while the chain is followed.
				long offset = this.block.getSameKeyNextOffset();

				// might have more record refer to key
				if ( offset != -1)
				{
					this.block = this.table.getTable().getIndex().readValue( offset, this.key, this.table.current);
					isMore = true;
				}
			}

			if ( !isMore)
			{
				// Only a fresh index node moves current and key forward.
				this.block = (TreeValueNode) this.rows.next();
				this.table.current = this.block.getParentNode();
				this.key = this.block.getKeyNode();
			}

			this.table.cursor = this.block.getData();

			if ( this.table.getTable().getIndex().isCacheEnabled())
				this.table.getTable().getCache().put( this.table.current, this.table.cursor);

			if (DebugFlags.debug)
			{
				String msg = DateUtil.getTimestamp() + "[RowIterator.Disk.next][" + this.table.getTable().getName() + "]" +
										" Returning row='" + this.table.cursor + "'";
				System.out.println(msg);
			}

			return this.table.cursor;
		}
	  catch (Throwable ex)
	  {
			// Any failure, checked or not, reaches the caller as a RuntimeException that keeps the
			// original as its cause.
			ex = new RuntimeException("[RowIterator.Disk.next] Unknown error. Caused by '" + ex.getMessage() + "'", ex);

			if (DebugFlags.info)
				ex.printStackTrace();

			throw (RuntimeException) ex;
		}
	  finally
	  {
			if (DebugFlags.performance)
			{
				long duration = System.currentTimeMillis() - timestamp;
				String msg = DateUtil.getTimestamp() + "[RowIterator.Disk.next][" + this.table.getTable().getName() + "]" +
										" Returned row='" + this.table.cursor + "' (" + duration + "ms used)";
				System.out.println(msg);
			}
	  }
	}

	public final void remove()
	{
		if (DebugFlags.change || DebugFlags.info)
		{
			String msg = DateUtil.getTimestamp() + "[RowIterator.Disk.remove][" + this.table.getTable().getName() + "]" +" Deleting row='" + this.table.cursor + "'";
			System.out.println(msg);
		}

		long timestamp = DebugFlags.performance ? System.currentTimeMillis() : 0;

		try
		{
			// When cursor is null, as after next reports exhaustion, nothing is deleted; cursor is
			// not cleared after a delete.
			if ( this.table.cursor != null)
				this.table.getTable().deleteRow( this.table.cursor);
		}
		catch (Throwable ex)
		{
			ex = new RuntimeException("[RowIterator.Disk.remove] Unknown exception. Caused by '"+ex.getMessage()+"'", ex);

			if (DebugFlags.info)
				ex.printStackTrace();

			throw (RuntimeException) ex;
		}
		finally
		{
			if (DebugFlags.performance)
			{
				long duration = System.currentTimeMillis() - timestamp;
				String msg = DateUtil.getTimestamp() + "[RowIterator.Disk.remove][" + this.table.getTable().getName() + "]" + " Deleted row='" + this.table.cursor + "' (" + duration + "ms used)";
				System.out.println(msg);
			}
		}
	}
}
