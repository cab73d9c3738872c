package com.ixdaria.afc.microsoft;

/**
 * Node kinds of a Hyper-V host, shared by the managers that list it.
 */
public interface MSVMResource
{
	/**
	 * A stand alone Hyper-V server, listed under the "Microsoft Windows Virtualization" root.
	 */
	public static class ServerNode extends MSVMManager.Node
	{
		public ServerNode(String name)
		{
			super("Microsoft Windows Virtualization", "SERVER_TYPE", name, name);
		}
	}
}
