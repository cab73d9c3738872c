package com.ixdaria.afc.microsoft;

/**
 * Node kinds of a failover cluster: the cluster itself, its VM groups and their resources.
 */
public interface MSClusterResource
{
	/**
	 * A failover cluster, listed under the "Microsoft Windows Virtualization" root by its path
	 * name.
	 */
	public static class ClusterNode extends MSVMManager.Node
	{
		public ClusterNode(String pathName)
		{
			super("Microsoft Windows Virtualization", "CLUSTER_TYPE", pathName, pathName);
		}
	}

	/**
	 * A cluster group holding a virtual machine, so it is a VM node.
	 */
	public static class ClusterGroupNode extends MSVMManager.VMNode
	{
		public ClusterGroupNode(String parentSelectionPath, String nodeId, String name)
		{
			super(parentSelectionPath, nodeId, name);
		}
	}

	/**
	 * A resource of a cluster group; its type is the cluster resource type.
	 */
	public static class ClusterResourceNode extends MSVMManager.Node
	{
		public ClusterResourceNode(String parentSelectionPath, String type, String nodeId, String name)
		{
			super(parentSelectionPath, type, nodeId, name);
		}
	}
}
