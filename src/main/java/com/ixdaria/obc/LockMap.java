package com.ixdaria.obc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map of at most a given number of entries, kept in the order they were put or touched: the
 * header links to the eldest (next) and the newest (prev) entry. Putting past the limit pushes
 * the eldest entry out. All access is synchronized.
 */
public class LockMap
{
	final MapNode header = new MapNode(null, null);

	private final HashMap nodes = new HashMap();

	private final int capacity;

	public LockMap(int capacity)
	{
		this.capacity = capacity;
		header.next = header;
		header.prev = header;
	}

	/**
	 * Puts the value under the key as the newest entry.
	 * @return the eldest entry when it was pushed out to stay within the limit, else null
	 */
	public synchronized Map.Entry put(Object key, Object value)
	{
		MapNode node = (MapNode) nodes.get(key);
		if (node != null)
		{
			node.value = value;
			unlink(node);
		}
		else
		{
			node = new MapNode(key, value);
			nodes.put(key, node);
		}
		linkLast(node);
		if (nodes.size() > capacity)
		{
			MapNode eldest = header.next;
			removeNodeOf(this, eldest);
			return eldest;
		}
		return null;
	}

	public synchronized Object get(Object key)
	{
		MapNode node = (MapNode) nodes.get(key);
		return node == null ? null : node.value;
	}

	/**
	 * The value, its entry made the newest.
	 */
	public synchronized Object getAndTouch(Object key)
	{
		MapNode node = (MapNode) nodes.get(key);
		if (node == null)
		{
			return null;
		}
		unlink(node);
		linkLast(node);
		return node.value;
	}

	/**
	 * @return the value that was under the key, or null
	 */
	public synchronized Object remove(Object key)
	{
		MapNode node = (MapNode) nodes.get(key);
		if (node == null)
		{
			return null;
		}
		removeNodeOf(this, node);
		return node.value;
	}

	public synchronized int size()
	{
		return nodes.size();
	}

	public synchronized void clear()
	{
		nodes.clear();
		header.next = header;
		header.prev = header;
	}

	/**
	 * The entries (MapNode), eldest first.
	 */
	public synchronized Set entrySet()
	{
		Set set = new LinkedHashSet();
		for (MapNode node = header.next; node != header; node = node.next)
		{
			set.add(node);
		}
		return set;
	}

	/**
	 * The entries (MapNode), eldest first when ascending, else newest first; the iterator can
	 * remove them.
	 */
	public Iterator entryIterator(boolean ascending)
	{
		return new CircularListIterator(this, ascending);
	}

	/**
	 * Copies of the entries (SortedEntry), in entryIterator's order, so the map can change while
	 * they are walked.
	 */
	public synchronized List copyEntries(boolean ascending)
	{
		List copies = new ArrayList();
		for (Iterator iter = entryIterator(ascending); iter.hasNext();)
		{
			MapNode node = (MapNode) iter.next();
			copies.add(new SortedEntry((Comparable) node.key, node.value) {});
		}
		return copies;
	}

	static void removeNodeOf(LockMap map, MapNode node)
	{
		synchronized (map)
		{
			map.nodes.remove(node.key);
			map.unlink(node);
		}
	}

	private void unlink(MapNode node)
	{
		node.prev.next = node.next;
		node.next.prev = node.prev;
	}

	private void linkLast(MapNode node)
	{
		node.prev = header.prev;
		node.next = header;
		header.prev.next = node;
		header.prev = node;
	}
}
