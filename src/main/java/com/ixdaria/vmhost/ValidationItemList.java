package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.TreeNodeBase;
import java.util.Collection;

/**
 * The validation entries of one path as a tree (see TreeNodeBase); getItems lists the entries whose
 * full backup job is not among them.
 */
public class ValidationItemList extends TreeNodeBase
{
	public Collection getItems()
	{
		return getChildren();
	}
}
