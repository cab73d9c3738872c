package com.ixdaria.backup;

/**
 * A node of the balanced tree behind LinkedNodeList. The tree is ordered by list position: a node's
 * index is the size of its left subtree plus the index where its subtree starts. insert and remove
 * rebalance (AVL) and return the new root, which LinkedNodeList keeps as its head. The offset
 * passed to indexOf and toArray is the list index of the node they are called on; getOffset gives it
 * for the root.
 */
class ListNode
{
	private Object value;

	private ListNode left;

	private ListNode right;

	private int height;

	private int size;

	/**
	 * A node holding value at index within the subtree made of left, itself and right; index must
	 * be the size of left. The last argument, a node to follow, is not kept: the order is that of
	 * the tree.
	 */
	ListNode(int index, Object value, ListNode left, ListNode right, ListNode follower)
	{
		this.value = value;
		this.left = left;
		this.right = right;
		update();
	}

	final Object getValue()
	{
		return value;
	}

	final void setValue(Object value)
	{
		this.value = value;
	}

	static final Object readValue(ListNode node)
	{
		return node.value;
	}

	/**
	 * The list index of the root node: the size of its left subtree.
	 */
	static final int getOffset(ListNode node)
	{
		return sizeOf(node.left);
	}

	private static int sizeOf(ListNode node)
	{
		return node == null ? 0 : node.size;
	}

	private static int heightOf(ListNode node)
	{
		return node == null ? 0 : node.height;
	}

	private final void update()
	{
		height = Math.max(heightOf(left), heightOf(right)) + 1;
		size = sizeOf(left) + sizeOf(right) + 1;
	}

	/**
	 * The node at the index, counted from the first node of this subtree.
	 */
	final ListNode getNode(int index)
	{
		ListNode node = this;
		while (true)
		{
			int leftSize = sizeOf(node.left);
			if (index < leftSize)
				node = node.left;
			else if (index == leftSize)
				return node;
			else
			{
				index -= leftSize + 1;
				node = node.right;
			}
		}
	}

	/**
	 * The list index of the first value equal to key, or -1.
	 */
	final int indexOf(Object key, int offset)
	{
		if (left != null)
		{
			int found = left.indexOf(key, offset - sizeOf(left) + getOffset(left));
			if (found >= 0)
				return found;
		}
		if (key == null ? value == null : key.equals(value))
			return offset;
		if (right != null)
			return right.indexOf(key, offset + 1 + getOffset(right));
		return -1;
	}

	/**
	 * Copies the values of this subtree into dest in list order.
	 */
	final void toArray(Object[] dest, int offset)
	{
		dest[offset] = value;
		if (left != null)
			left.toArray(dest, offset - sizeOf(left) + getOffset(left));
		if (right != null)
			right.toArray(dest, offset + 1 + getOffset(right));
	}

	final ListNode insert(int index, Object object)
	{
		int leftSize = sizeOf(left);
		if (index <= leftSize)
			left = left == null ? new ListNode(0, object, null, null, null) : left.insert(index, object);
		else
			right = right == null ? new ListNode(0, object, null, null, null) : right.insert(index - leftSize - 1, object);
		return balance();
	}

	final ListNode remove(int index)
	{
		int leftSize = sizeOf(left);
		if (index < leftSize)
			left = left.remove(index);
		else if (index > leftSize)
			right = right.remove(index - leftSize - 1);
		else
		{
			if (left == null)
				return right;
			if (right == null)
				return left;
			// Takes the value of the next node and removes that node from the right subtree.
			value = right.getNode(0).value;
			right = right.remove(0);
		}
		return balance();
	}

	private final ListNode balance()
	{
		update();
		int diff = heightOf(left) - heightOf(right);
		if (diff > 1)
		{
			if (heightOf(left.left) < heightOf(left.right))
				left = left.rotateLeft();
			return rotateRight();
		}
		if (diff < -1)
		{
			if (heightOf(right.right) < heightOf(right.left))
				right = right.rotateRight();
			return rotateLeft();
		}
		return this;
	}

	private final ListNode rotateLeft()
	{
		ListNode root = right;
		right = root.left;
		update();
		root.left = this;
		root.update();
		return root;
	}

	private final ListNode rotateRight()
	{
		ListNode root = left;
		left = root.right;
		update();
		root.right = this;
		root.update();
		return root;
	}
}
