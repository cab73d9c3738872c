package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.MAPINodes$MAPIMailNode;

import java.util.Comparator;

class MailSendDateComparator implements Comparator{  
	private final MapiNodeTreeNode owner;

	MailSendDateComparator(MapiNodeTreeNode owner){
		this.owner = owner;
	}

	/**
	 * Orders newest send date first. Any pair that is not two mail nodes compares as equal.
	 */
	public final int compare(Object object1, Object object2){
		if(object1 instanceof MAPINodes$MAPIMailNode && object2 instanceof MAPINodes$MAPIMailNode){
			MAPINodes$MAPIMailNode node1 = (MAPINodes$MAPIMailNode)object1;
			MAPINodes$MAPIMailNode node2 = (MAPINodes$MAPIMailNode)object2;

			Long lObject1 = new Long(node1.getSendDate());			
       		Long lObject2 = new Long(node2.getSendDate());       			
			return lObject2.compareTo(lObject1);	
		}
		else
		{
			return 0;
		}
	}
}
