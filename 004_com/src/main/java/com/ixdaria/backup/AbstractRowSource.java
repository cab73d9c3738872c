/*
 * Declares the row contract: metadata, an emptiness check and per-column value lookup.
 */
package com.ixdaria.backup;

public abstract class AbstractRowSource extends AbstractDataModel
{
	public abstract RowMetaData getMetaData();

    public abstract boolean isEmpty();

    public abstract Object getValueAt(int column_index);
}
