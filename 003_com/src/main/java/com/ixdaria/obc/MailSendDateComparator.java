/*
 * Sorts MAPI mail nodes newest send date first.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.MAPINodes;

import java.util.Comparator;

class MailSendDateComparator implements Comparator{  
	private final MapiNodeTreeNode owner;

	MailSendDateComparator(MapiNodeTreeNode owner){
		this.owner = owner;
	}

	public final int compare(Object o1, Object o2){
		// Any pair where either side is not a mail node compares equal, so those keep their
		// relative order in a stable sort.
		if(o1 instanceof MAPINodes.MAPIMailNode && o2 instanceof MAPINodes.MAPIMailNode){
			MAPINodes.MAPIMailNode node1 = (MAPINodes.MAPIMailNode)o1;
			MAPINodes.MAPIMailNode node2 = (MAPINodes.MAPIMailNode)o2;

			Long sendDate1 = new Long(node1.getSendDate());			
       		Long sendDate2 = new Long(node2.getSendDate());       			
			return sendDate2.compareTo(sendDate1);	
		}
		else
		{
			return 0;
		}
	}
}
