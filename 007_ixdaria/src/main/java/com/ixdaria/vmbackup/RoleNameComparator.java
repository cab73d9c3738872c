/*
 * Orders AuthorizationRole objects by name with String.compareTo, so the order is lexicographic
 * and case-sensitive; PermissionItem uses it to sort roles. Non-role arguments, or any exception
 * such as a null name, compare as equal.
 */
package com.ixdaria.vmbackup;

import com.vmware.vim25.AuthorizationRole;

import java.util.Comparator;

/**
 * Orders roles by name
 */
class RoleNameComparator implements Comparator
{
	final PermissionItem owner;

	RoleNameComparator(PermissionItem o)
	{
		owner = o;
	}
		
	public int compare(Object o1, Object o2)
	{
		try
		{
			AuthorizationRole value1 = null;
			AuthorizationRole value2 = null;
			String key1 = "";
			
			if (o1 instanceof AuthorizationRole && o2 instanceof AuthorizationRole)
			{
			   value1 = (AuthorizationRole)o1;
			   value2 = (AuthorizationRole)o2;
			}
			else
				return 0;
			
			String key1b = value1.getName();
			String key2b = value2.getName();
			
			return key1b.compareTo(key2b);
		}
		catch (Exception e)
		{
			return 0;
		}
	}
}
