/*
 * Implements an indexed list on a tree of TreeNode objects rooted at head, with count tracking the
 * size. Inserts and removes replace head with the node the tree returns, and lookups go through
 * findNode by index. The iterator methods return LinkedObjectListIterator instances.
 */
package com.ixdaria.backup;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;

public class LinkedObjectList extends AbstractList
{
	TreeNode head;
	private int count;

	public LinkedObjectList() { }

	public LinkedObjectList(Collection c)
	{
		addAll(c);
	}

	/**
	 * checkIndex runs first, so an empty list throws IndexOutOfBoundsException before head, which
	 * is still null, is used.
	 */
	public Object get(int index)
	{
		checkIndex(index, 0, size() - 1);
		TreeNode node = head.findNode(index);
		return node.getValue();
	}

	public int size()
	{
		return count;
	}

	/* Iterator implementation */

	public Iterator iterator()
	{
		return listIterator(0);
	}

	/* ListIterator implementation */

	public ListIterator listIterator()
	{
		return listIterator(0);
	}

	/**
	 * index may equal size, pointing just past the last element, as add also allows.
	 */
	public ListIterator listIterator(int index)
	{
		checkIndex(index, 0, size());
		return new LinkedObjectListIterator(this, index);
	}

	public int indexOf(Object object)
	{
		if (head == null)
			return -1;
		return head.indexOf(object, head.position);
	}

	public boolean contains(Object object)
	{
		return indexOf(object) >= 0;
	}

	public Object[] toArray()
	{
		Object result[] = new Object[size()];
		if (head != null)
			head.toArray(result, head.position);
		return result;
	}

	public void add(int index, Object object)
	{
		// modCount is AbstractList's structural-change counter; set leaves it unchanged.
		modCount++;
		checkIndex(index, 0, size());
		if (head == null)
			head = new TreeNode(index, object, null, null);
		else
			head = head.insert(index, object);
		count++;
	}

	public Object set(int index, Object object)
	{
		checkIndex(index, 0, size() - 1);
		TreeNode node = head.findNode(index);
		Object old = node.value;
		node.setValue(object);
		return old;
	}

	public Object remove(int index)
	{
		modCount++;
		checkIndex(index, 0, size() - 1);
		// The value is read before the tree changes, because remove returns the new root, not the
		// removed node.
		Object result = get(index);
		head = head.remove(index);
		count--;
		return result;
	}

	public void clear()
	{
		modCount++;
		releaseNodes(head);
		head = null;
		count = 0;
	}

	/**
	 * Walks the tree depth first and nulls each value; the recursion depth grows with the tree
	 * height.
	 */
	private void releaseNodes(TreeNode current)
	{
		if (current == null)
		{
			return;
		}
		else
		{
			TreeNode left = current.getLeft();
			
			if (left != null)
			{
				releaseNodes(left);
				left = null;
			}

			TreeNode right = current.getRight();
			
			if (right != null)
			{
				releaseNodes(right);
				right = null;
			}
			
			current.setValue(null);
			current = null;
		}
	}

	private void checkIndex(int index, int min, int max)
	{
		if (index >= min && index <= max)
			return;
		throw new IndexOutOfBoundsException("Invalid index:" + index + ", size="
				+ size());
	}
}
