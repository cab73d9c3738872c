package com.ixdaria.obx.cxp;

/**
 * Whether one function area of the client is shown and enabled for reading and for writing.
 */
public class FunctionAreaObc
{
	private final boolean showRead;
	private final boolean enableRead;
	private final boolean showWrite;
	private final boolean enableWrite;

	FunctionAreaObc(boolean showRead, boolean enableRead, boolean showWrite, boolean enableWrite)
	{
		this.showRead = showRead;
		this.enableRead = enableRead;
		this.showWrite = showWrite;
		this.enableWrite = enableWrite;
	}

	public boolean isShowRead()
	{
		return showRead;
	}

	public boolean isEnableRead()
	{
		return enableRead;
	}

	public boolean isShowWrite()
	{
		return showWrite;
	}

	public boolean isEnableWrite()
	{
		return enableWrite;
	}
}
