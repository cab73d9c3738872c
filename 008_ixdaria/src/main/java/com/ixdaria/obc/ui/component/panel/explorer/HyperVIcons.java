package com.ixdaria.obc.ui.component.panel.explorer;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Holds the constant icons for the Hyper-V explorer tree: manager, server and cluster nodes, VM
 * states, folder kinds, cluster resource types, and disk images. Each icon is created once from a
 * classpath image when the interface initialises, and every class that reads a constant shares
 * that instance. Some constants are aliases of others rather than separate images.
 */
interface HyperVIcons
{
	public static final Icon hyperVMgrIcon 				= new ImageIcon(HyperVIcons.class.getResource("/images/node_msvm_Hyper-VMgr.gif") );
	public static final Icon virtualizationSvrIcon 		= new ImageIcon(HyperVIcons.class.getResource("/images/node_msvm_VirtualizationSvr.gif") );
	public static final Icon clusterMgrIcon 			= new ImageIcon(HyperVIcons.class.getResource("/images/node_msvm_ClusterMgr.gif") );
	public static final Icon clusterIcon 				= new ImageIcon(HyperVIcons.class.getResource("/images/node_msvm_Cluster.gif") );
	public static final Icon vmIcon 					= new ImageIcon(HyperVIcons.class.getResource("/images/node_msvm_vm.gif") );
	/**
	 * The online VM icon is the same object as the plain VM icon, so replacing the image changes
	 * both.
	 */
	public static final Icon vmOnlineIcon 				= vmIcon;
	public static final Icon vmOfflineIcon 				= new ImageIcon(HyperVIcons.class.getResource("/images/node_msvm_vm-offline.gif") );
	public static final Icon initialStoreIcon 			= new ImageIcon(HyperVIcons.class.getResource("/images/node_msvm_InitialStore.gif") );
	/**
	 * These folder icons use the node_win_ images shared with the Windows resource set rather than
	 * node_msvm_ ones.
	 */
	public static final Icon resFolderIcon				= new ImageIcon(HyperVIcons.class.getResource("/images/node_win_fResource.gif"));
	public static final Icon snapshotFolderIcon			= new ImageIcon(HyperVIcons.class.getResource("/images/node_win_fSnapshot.gif"));
	public static final Icon vhdFolderIcon				= new ImageIcon(HyperVIcons.class.getResource("/images/node_win_fCSV.gif"));
	public static final Icon vmFolderIcon				= new ImageIcon(HyperVIcons.class.getResource("/images/node_win_fVM.gif"));
	
	// Cluster resources
	public static final Icon cliAccessPointResIcon		= new ImageIcon(HyperVIcons.class.getResource("/images/node_win_CliAccessPoint.gif"));	
	/**
	 * Each cluster resource type has its own image here.
	 */
	public static final Icon genericAppResIcon			= new ImageIcon(HyperVIcons.class.getResource("/images/node_win_GenericApp.gif"));	
	public static final Icon genericScriptResIcon		= new ImageIcon(HyperVIcons.class.getResource("/images/node_win_GenericScript.gif"));	
	public static final Icon genericSvcResIcon			= new ImageIcon(HyperVIcons.class.getResource("/images/node_win_GenericService.gif"));	
	public static final Icon dhcpSvcResIcon				= new ImageIcon(HyperVIcons.class.getResource("/images/node_win_DHCPSvr.gif"));	
	public static final Icon diskResIcon				= new ImageIcon(HyperVIcons.class.getResource("/images/node_win_Disk.gif"));	
	public static final Icon dtcResIcon					= new ImageIcon(HyperVIcons.class.getResource("/images/node_win_DTC.gif"));	
	public static final Icon ipAddressResIcon			= new ImageIcon(HyperVIcons.class.getResource("/images/node_win_IPAddress.gif"));	
	public static final Icon iSNSResIcon				= new ImageIcon(HyperVIcons.class.getResource("/images/node_win_iSNSSvr.gif"));	
	public static final Icon msgQueueTriggerResIcon		= new ImageIcon(HyperVIcons.class.getResource("/images/node_win_MsgQueueTrigger.gif"));	
	public static final Icon msgQueuingResIcon			= new ImageIcon(HyperVIcons.class.getResource("/images/node_win_MsgQueuing.gif"));	
	public static final Icon nfsShareResIcon			= new ImageIcon(HyperVIcons.class.getResource("/images/node_win_NFSShare.gif"));	
	public static final Icon printSpoolerResIcon		= new ImageIcon(HyperVIcons.class.getResource("/images/node_win_PrintSvr.gif"));	
	/**
	 * A VM cluster resource shows the same icon object as a VM node.
	 */
	public static final Icon vmResIcon					= vmIcon;
	public static final Icon vmConfigResIcon			= new ImageIcon(HyperVIcons.class.getResource("/images/node_win_VMConfig.gif"));	
	public static final Icon winsSvcResIcon				= new ImageIcon(HyperVIcons.class.getResource("/images/node_win_WINSSvr.gif"));	
	
	/**
	 * Virtual disk and cluster shared volume icons sit outside the resource group.
	 */
	public static final Icon vhdIcon					= new ImageIcon(HyperVIcons.class.getResource("/images/node_msvm_vhd.gif"));
	public static final Icon csvIcon					= new ImageIcon(HyperVIcons.class.getResource("/images/node_msvm_csv.gif"));
}
