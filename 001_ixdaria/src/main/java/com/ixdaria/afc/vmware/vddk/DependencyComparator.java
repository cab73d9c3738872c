/*
 * Orders Dependency objects by name; non-Dependency arguments, or any exception such as one from a
 * null name, compare as equal.
 */
package com.ixdaria.afc.vmware.vddk;

import java.util.Comparator;

class DependencyComparator
	implements Comparator
{
	
	public int compare(Object a, Object b)
	{
		try
		{
			String dependsOnA = "";
			String dependsOnB = "";
			if (a instanceof Dependency)
			{
				dependsOnA = ((Dependency) a).name;
			}
			else
			{
				return 0;
			}
			if (b instanceof Dependency)
			{
				dependsOnB = ((Dependency) b).name;
			}
			else
			{
				return 0;
			}
			return dependsOnA.compareTo(dependsOnB);
		}
		catch (Exception e)
		{
		}
		return 0;
	}

}
