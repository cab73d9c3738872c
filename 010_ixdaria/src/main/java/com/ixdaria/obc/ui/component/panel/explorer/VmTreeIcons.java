/*
 * Shared icon constants for the VM tree, loaded once from classpath images when the interface is
 * first initialized; as interface fields they are implicitly public, static and final, so every
 * user shares the same Icon instances.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import javax.swing.Icon;
import javax.swing.ImageIcon;

interface VmTreeIcons
{
    /**
     * Paths begin with "/", so getResource looks them up from the classpath root; each image must
     * exist, since a null URL makes the ImageIcon constructor fail and the interface cannot
     * initialize.
     */
    Icon hyperVMgrIcon = new ImageIcon(VmTreeIcons.class.getResource("/images/node_msvm_Hyper-VMgr.gif"));
    Icon virtualizationSvrIcon = new ImageIcon(VmTreeIcons.class.getResource("/images/node_msvm_VirtualizationSvr.gif"));
    Icon clusterMgrIcon = new ImageIcon(VmTreeIcons.class.getResource("/images/node_msvm_ClusterMgr.gif"));
    Icon clusterIcon = new ImageIcon(VmTreeIcons.class.getResource("/images/node_msvm_Cluster.gif"));

    Icon vmIcon = new ImageIcon(VmTreeIcons.class.getResource("/images/node_msvm_vm.gif"));
    /**
     * Online VMs reuse the plain VM icon object, so only offline VMs get a different image.
     */
    Icon vmOnlineIcon = vmIcon;
    Icon vmOfflineIcon = new ImageIcon(VmTreeIcons.class.getResource("/images/node_msvm_vm-offline.gif"));
    Icon initialStoreIcon = new ImageIcon(VmTreeIcons.class.getResource("/images/node_msvm_InitialStore.gif"));

    /**
     * Folder icons come from the node_win image set, unlike the node_msvm images above.
     */
    Icon resFolderIcon = new ImageIcon(VmTreeIcons.class.getResource("/images/node_win_fResource.gif"));
    Icon snapshotFolderIcon = new ImageIcon(VmTreeIcons.class.getResource("/images/node_win_fSnapshot.gif"));
    Icon vhdFolderIcon = new ImageIcon(VmTreeIcons.class.getResource("/images/node_win_fCSV.gif"));
    Icon vmFolderIcon = new ImageIcon(VmTreeIcons.class.getResource("/images/node_win_fVM.gif"));

    /**
     * The remaining constants give each resource kind its own image, loaded separately, except
     * vmResIcon.
     */
    Icon cliAccessPointResIcon = new ImageIcon(VmTreeIcons.class.getResource("/images/node_win_CliAccessPoint.gif"));
    Icon genericAppResIcon = new ImageIcon(VmTreeIcons.class.getResource("/images/node_win_GenericApp.gif"));
    Icon genericScriptResIcon = new ImageIcon(VmTreeIcons.class.getResource("/images/node_win_GenericScript.gif"));
    Icon genericSvcResIcon = new ImageIcon(VmTreeIcons.class.getResource("/images/node_win_GenericService.gif"));

    Icon dhcpSvcResIcon = new ImageIcon(VmTreeIcons.class.getResource("/images/node_win_DHCPSvr.gif"));
    Icon diskResIcon = new ImageIcon(VmTreeIcons.class.getResource("/images/node_win_Disk.gif"));
    Icon dtcResIcon = new ImageIcon(VmTreeIcons.class.getResource("/images/node_win_DTC.gif"));
    Icon ipAddressResIcon = new ImageIcon(VmTreeIcons.class.getResource("/images/node_win_IPAddress.gif"));
    Icon iSNSResIcon = new ImageIcon(VmTreeIcons.class.getResource("/images/node_win_iSNSSvr.gif"));

    Icon msgQueueTriggerResIcon = new ImageIcon(VmTreeIcons.class.getResource("/images/node_win_MsgQueueTrigger.gif"));
    Icon msgQueuingResIcon = new ImageIcon(VmTreeIcons.class.getResource("/images/node_win_MsgQueuing.gif"));
    Icon nfsShareResIcon = new ImageIcon(VmTreeIcons.class.getResource("/images/node_win_NFSShare.gif"));
    Icon printSpoolerResIcon = new ImageIcon(VmTreeIcons.class.getResource("/images/node_win_PrintSvr.gif"));
    /**
     * The same object as vmIcon, so it is not loaded a second time and both always show the same
     * image.
     */
    Icon vmResIcon = vmIcon;
    Icon vmConfigResIcon = new ImageIcon(VmTreeIcons.class.getResource("/images/node_win_VMConfig.gif"));
    Icon winsSvcResIcon = new ImageIcon(VmTreeIcons.class.getResource("/images/node_win_WINSSvr.gif"));
}
