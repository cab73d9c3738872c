/*
 * Holds the explorer's node icons as shared constants, each read once from a classpath GIF when
 * the interface is first initialized. Interface fields are implicitly public, static and final, so
 * every class that uses them shares the same Icon objects rather than loading an image per node.
 * The leading slash in each path makes Class.getResource search from the classpath root, not from
 * this package's folder.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import javax.swing.Icon;
import javax.swing.ImageIcon;

interface ExplorerIcons {

	Icon hyperVMgrIcon = new ImageIcon(ExplorerIcons.class.getResource("/images/node_msvm_Hyper-VMgr.gif"));
	Icon virtualizationSvrIcon = new ImageIcon(ExplorerIcons.class.getResource("/images/node_msvm_VirtualizationSvr.gif"));
	Icon clusterMgrIcon = new ImageIcon(ExplorerIcons.class.getResource("/images/node_msvm_ClusterMgr.gif"));
	Icon clusterIcon = new ImageIcon(ExplorerIcons.class.getResource("/images/node_msvm_Cluster.gif"));
	Icon vmIcon = new ImageIcon(ExplorerIcons.class.getResource("/images/node_msvm_vm.gif"));
	/**
	 * Online machines reuse the plain machine icon object, so only the offline state loads a
	 * separate picture and vmOnlineIcon == vmIcon holds.
	 */
	Icon vmOnlineIcon = vmIcon;
	Icon vmOfflineIcon = new ImageIcon(ExplorerIcons.class.getResource("/images/node_msvm_vm-offline.gif"));
	Icon initialStoreIcon = new ImageIcon(ExplorerIcons.class.getResource("/images/node_msvm_InitialStore.gif"));
	Icon resFolderIcon = new ImageIcon(ExplorerIcons.class.getResource("/images/node_win_fResource.gif"));
	Icon snapshotFolderIcon = new ImageIcon(ExplorerIcons.class.getResource("/images/node_win_fSnapshot.gif"));
	/**
	 * The VHD folder constant loads the fCSV image file and has no image of its own.
	 */
	Icon vhdFolderIcon = new ImageIcon(ExplorerIcons.class.getResource("/images/node_win_fCSV.gif"));
	Icon vmFolderIcon = new ImageIcon(ExplorerIcons.class.getResource("/images/node_win_fVM.gif"));
	/**
	 * From here on, each resource kind gets its own constant, named after the image it loads.
	 */
	Icon cliAccessPointResIcon = new ImageIcon(ExplorerIcons.class.getResource("/images/node_win_CliAccessPoint.gif"));
	Icon genericAppResIcon = new ImageIcon(ExplorerIcons.class.getResource("/images/node_win_GenericApp.gif"));
	Icon genericScriptResIcon = new ImageIcon(ExplorerIcons.class.getResource("/images/node_win_GenericScript.gif"));
	Icon genericSvcResIcon = new ImageIcon(ExplorerIcons.class.getResource("/images/node_win_GenericService.gif"));
	Icon dhcpSvcResIcon = new ImageIcon(ExplorerIcons.class.getResource("/images/node_win_DHCPSvr.gif"));
	Icon diskResIcon = new ImageIcon(ExplorerIcons.class.getResource("/images/node_win_Disk.gif"));
	Icon dtcResIcon = new ImageIcon(ExplorerIcons.class.getResource("/images/node_win_DTC.gif"));
	Icon ipAddressResIcon = new ImageIcon(ExplorerIcons.class.getResource("/images/node_win_IPAddress.gif"));
	Icon iSNSResIcon = new ImageIcon(ExplorerIcons.class.getResource("/images/node_win_iSNSSvr.gif"));
	Icon msgQueueTriggerResIcon = new ImageIcon(ExplorerIcons.class.getResource("/images/node_win_MsgQueueTrigger.gif"));
	Icon msgQueuingResIcon = new ImageIcon(ExplorerIcons.class.getResource("/images/node_win_MsgQueuing.gif"));
	Icon nfsShareResIcon = new ImageIcon(ExplorerIcons.class.getResource("/images/node_win_NFSShare.gif"));
	Icon printSpoolerResIcon = new ImageIcon(ExplorerIcons.class.getResource("/images/node_win_PrintSvr.gif"));
	/**
	 * The virtual machine resource entry also aliases vmIcon, so a machine node and a machine
	 * resource node show the same picture.
	 */
	Icon vmResIcon = vmIcon;
	Icon vmConfigResIcon = new ImageIcon(ExplorerIcons.class.getResource("/images/node_win_VMConfig.gif"));
	Icon winsSvcResIcon = new ImageIcon(ExplorerIcons.class.getResource("/images/node_win_WINSSvr.gif"));
	Icon vhdIcon = new ImageIcon(ExplorerIcons.class.getResource("/images/node_msvm_vhd.gif"));
	Icon csvIcon = new ImageIcon(ExplorerIcons.class.getResource("/images/node_msvm_csv.gif"));

}
