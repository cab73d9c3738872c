package com.ixdaria.backup;

/**
 * RedoManager's cache of open streams by path, most recently used first. RedoManager closes and
 * removes the streams itself, and put drops no entry: a stream pushed out unclosed would lose the
 * data still buffered in it.
 */
class LruStreamCache extends AbstractLinkedMap
{
	LruStreamCache()
	{
		super(256);
	}

	public final boolean isChecked()
	{
		return false;
	}
}
