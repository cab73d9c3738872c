/*
 * Orders table rows by each FileObjectNode's modified-time text, compared as plain strings.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.util.Comparator;

class NodeNameComparator implements Comparator
{
	private final SortedTableModel model;

	NodeNameComparator( final SortedTableModel model )
	{
		this.model = model;
	}

	public int compare( Object obj1, Object obj2 )
	{
		if( obj1 instanceof FileObjectNode &&
			obj2 instanceof FileObjectNode )
		{
			String txtMdTime1 = ( (FileObjectNode)obj1 ).getModifiedText();
			String txtMdTime2 = ( (FileObjectNode)obj2 ).getModifiedText();
			return txtMdTime1.compareTo( txtMdTime2 );
		}
		// Any pair that is not two FileObjectNodes counts as equal, so such rows keep their order
		// under the stable sort.
		return 0;
	} /* End of compare() */
}
