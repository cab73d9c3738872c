/*
 * List of objects held in a chain of ListNode objects rooted at head, with the element count kept
 * separately in count. Indexed reads, writes and searches go through the head node. Insert and
 * remove replace head with the node that the ListNode operation returns. Iteration is done by
 * LinkedNodeListIterator, which reads head and modCount through the static accessors.
 */
package com.ixdaria.backup;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;

public class LinkedNodeList extends AbstractList {
   /**
    * null for a new or cleared list; add and remove replace it with the node that the insert or
    * remove call returns.
    */
   private ListNode head;
   private int count;

   public LinkedNodeList() {
   }

   public LinkedNodeList(Collection c) {
      this.addAll(c);
   }

   /**
    * Valid indexes run from 0 to size()-1, so on an empty list any index throws
    * IndexOutOfBoundsException before head is used.
    */
   public final Object get(int index) {
      this.checkIndex(index, 0, this.size() - 1);
      return this.head.getNode(index).getValue();
   }

   public final int size() {
      return this.count;
   }

   public final Iterator iterator() {
      return this.listIterator(0);
   }

   public final ListIterator listIterator() {
      return this.listIterator(0);
   }

   /**
    * Here index may equal size(), which starts the iterator after the last element.
    */
   public final ListIterator listIterator(int index) {
      this.checkIndex(index, 0, this.size());
      return new LinkedNodeListIterator(this, index);
   }

   public final int indexOf(Object key) {
      // Returns -1 for an empty list; otherwise the search starts from the head node's offset.
      return this.head == null?-1:this.head.indexOf(key, ListNode.getOffset(this.head));
   }

   public final boolean contains(Object key) {
      return this.indexOf(key) >= 0;
   }

   public final Object[] toArray() {
      Object[] dest = new Object[this.size()];
      if(this.head != null) {
         this.head.toArray(dest, ListNode.getOffset(this.head));
      }

      return dest;
   }

   /**
    * index may equal size() to append. modCount is raised before the range check, so a rejected
    * index still counts as a modification.
    */
   public final void add(int index, Object o) {
      ++this.modCount;
      this.checkIndex(index, 0, this.size());
      if(this.head == null) {
         this.head = new ListNode(index, o, (ListNode)null, (ListNode)null, (ListNode)null);
      } else {
         this.head = this.head.insert(index, o);
      }

      ++this.count;
   }

   /**
    * set leaves modCount unchanged because the number of elements does not change.
    */
   public final Object set(int index, Object o) {
      this.checkIndex(index, 0, this.size() - 1);
      ListNode node = this.head.getNode(index);
      Object old = ListNode.readValue(node);
      node.setValue(o);
      return old;
   }

   public final Object remove(int index) {
      ++this.modCount;
      this.checkIndex(index, 0, this.size() - 1);
      Object old = this.get(index);
      this.head = this.head.remove(index);
      --this.count;
      return old;
   }

   public final void clear() {
      ++this.modCount;
      this.head = null;
      this.count = 0;
   }

   private final void checkIndex(int index, int min, int max) {
      if(index < min || index > max) {
         throw new IndexOutOfBoundsException(new StringBuffer().append("Invalid index:").append(index)
                 .append(", size=").append(this.size()).toString());
      }
   }

   /**
    * getModCount and readModCount both return the same inherited modCount field.
    */
   static final int getModCount(LinkedNodeList list) {
      return list.modCount;
   }

   static final ListNode getHead(LinkedNodeList list) {
      return list.head;
   }

   static final int readModCount(LinkedNodeList list) {
      return list.modCount;
   }
}
