/*
 * Task adapter that passes each refresh callback on to its service's refresh method.
 */
package com.ixdaria.backup;

class CdpTaskAdapter extends TaskAdapter
{
	private final CdpService cdp;

	CdpTaskAdapter(CdpService cdp)
	{
		this.cdp = cdp;
	}

	public final void onRefresh()
	{
		cdp.refresh();
	}
}
