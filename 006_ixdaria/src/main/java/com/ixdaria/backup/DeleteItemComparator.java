/*
 * Orders DeleteItems by ascending number; a null on either side compares equal.
 */
package com.ixdaria.backup;

import java.util.Comparator;

class DeleteItemComparator implements Comparator
{
	public int compare(Object a, Object b)
	{
		if(a == null || b == null)
		{
			return 0;
		}
		
		DeleteItem one = (DeleteItem)a;
		DeleteItem two = (DeleteItem)b;
		long numOne = one.getNumber();
		long numTwo = two.getNumber();
		
		// Compares explicitly instead of subtracting, which could overflow for far-apart longs.
		if(numOne > numTwo)
		{
			return 1;
		}
		else if(numOne < numTwo)
		{
			return -1;
		}
		return 0;
	}
}
