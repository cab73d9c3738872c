/*
 * Orders dependency entries into a single chain that runs from a root to a leaf. parse turns an
 * encoded entry into a node, taking its name and parent from EntryCodec and keeping a caller
 * payload. resolveChain sorts the nodes by name and walks parent links from the highest-named node
 * downward until one walk reaches a root. It then stamps each node on that chain with its
 * position. Nodes off the chain keep order -1.
 */
package com.ixdaria.afc.vmware.vddk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class Dependency 
{
	String name;
	private String dependsOn;
	private Object payload;
	private int order;
	
	// PUBLIC STATIC METHODS ========================================================================================
	public static Dependency parse(String s, Object payload)
	{
		if (EntryCodec.isValid(s))
		{	// is a dependency
			return new Dependency(EntryCodec.getType(s), EntryCodec.getPntId(s), payload);
		}
		else
		{	
			// Entries that fail EntryCodec.isValid give null, so callers must filter them out
			// before passing the list to resolveChain, which casts every element.
			return null;
		}
	}
	
	// CONSTRUCTOR ==================================================================================================
	private Dependency(String name, String dependsOn, Object payload)
	{
		this.name = name;
		this.dependsOn = dependsOn;
		this.payload = payload;
		this.order = -1;
	}
	
	// PRIVATE METHODS ==============================================================================================
	private boolean isRoot()
	{
		return dependsOn == null || "".equals(dependsOn);
	}
	
	// PUBLIC METHODS ===============================================================================================
	public Object getPayload()
	{
		return payload;
	}
	
	public int getOrder()
	{
		return this.order;	
	}
		
	/**
	 * Returns the chain length, or 0 for an empty list or when the lowest-named node is not a
	 * root. Example: A is a root, B depends on A and C depends on B, so they sort to A, B, C. The
	 * walk from C builds [A, B, C], which gives A order 0, B order 1, C order 2 and a result of 3.
	 */
	public static int resolveChain(ArrayList list)
	{
		if (list.size() == 0)
		{
			return 0;
		}
		sortByName(list);
		Dependency dependency = (Dependency) list.get(0);
		
		if (!dependency.isRoot())
		{	// wrong first dependency
			return 0;
		}
		ArrayList resolved = new ArrayList();
		// look for resolved chain starting from the highest element
		for (int i = list.size() - 1; i >= 0; i--)
		{
			if (resolveRecursive(resolved, list, (Dependency) list.get(i)))
			{
				break;
			}
			// A walk that hits a missing parent leaves partial nodes in resolved, so the list is
			// cleared before the next start point is tried.
			resolved.clear();
		}	
		
		// set order scores
		int length = resolved.size();
		if (length > 0)
		{	// chain found
			Iterator it = list.iterator();
			while (it.hasNext())
			{
				dependency = (Dependency) it.next();
				if (resolved.contains(dependency))
				{
					dependency.order = resolved.indexOf(dependency);
				}
			}
		}
		
		return length;			
	}
	
	private static boolean resolveRecursive(ArrayList resolved, ArrayList list, Dependency dependency)
	{
		// Inserting at the front while climbing toward the root leaves the root at index 0 and the
		// start node last.
		resolved.add(0, dependency);
		if (dependency.isRoot())
		{	// root of the chain reached
			return true;
		}
		Dependency upstream = findByName(list, dependency.dependsOn);
		return (upstream != null) && resolveRecursive(resolved, list, upstream);
	}
	
	// SORT =========================================================================================================
	private static Dependency findByName(ArrayList list, String name)
	{
		if ((name == null) || ("".equals(name)))
		{
			return null;
		}
		Iterator it = list.iterator();
		while (it.hasNext())
		{
			Dependency dependency = (Dependency) it.next();
			if (name.equals(dependency.name))
			{
				return dependency;
			}
		}
		return null;
	}	
		
	private static void sortByName(ArrayList list)
	{
		Collections.sort(list, new DependencyComparator());
	}
}
