package com.ixdaria.vmbackup;

/**
 * Keeps the size of the last item a VM host reports; 0 when it reports none.
 */
class FileSizeCollector implements FileItemHandler
{
	final AbstractVMHost host;

	long size;

	FileSizeCollector(AbstractVMHost host)
	{
		this.host = host;
	}

	public void onItem(String path, long size)
	{
		this.size = size;
	}
}
