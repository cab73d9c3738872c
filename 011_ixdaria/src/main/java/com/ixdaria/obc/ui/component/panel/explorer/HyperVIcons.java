/*
 * Holds the shared icons for Hyper-V manager, cluster and virtual machine nodes, and for Windows
 * resource and folder nodes, in the backup explorer. As interface fields they are implicitly
 * public, static and final, and the interface itself is package-private, so only classes in this
 * package can use them. Each ImageIcon is loaded from a classpath image once, when the interface
 * is first initialised, and the same instance is then shared by every node that shows it.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import javax.swing.Icon;
import javax.swing.ImageIcon;

interface HyperVIcons
{
    // folder type node icons
    static final Icon hyperVMgrIcon = 
        new ImageIcon(HyperVIcons.class.getResource("/images/node_msvm_Hyper-VMgr.gif"));
                                       
    static final Icon virtualizationSvrIcon = 
        new ImageIcon(HyperVIcons.class.getResource("/images/node_msvm_VirtualizationSvr.gif"));
    static final Icon clusterMgrIcon = 
        new ImageIcon(HyperVIcons.class.getResource("/images/node_msvm_ClusterMgr.gif"));
    static final Icon clusterIcon = 
        new ImageIcon(HyperVIcons.class.getResource("/images/node_msvm_Cluster.gif"));
    /**
     * vmIcon is also the value of two aliases below, vmOnlineIcon and vmResIcon, so replacing its
     * image changes all three.
     */
    static final Icon vmIcon = 
        new ImageIcon(HyperVIcons.class.getResource("/images/node_msvm_vm.gif"));
        
    // file type node icons
    static final Icon vmOnlineIcon = vmIcon;
    /**
     * Online virtual machines reuse vmIcon, so only the offline state has its own image.
     */
    static final Icon vmOfflineIcon = 
        new ImageIcon(HyperVIcons.class.getResource("/images/node_msvm_vm-offline.gif"));
    
    static final Icon initialStoreIcon = 
        new ImageIcon(HyperVIcons.class.getResource("/images/node_msvm_InitialStore.gif"));
        
    // additional folder and resource icons
    static final Icon resFolderIcon = 
        new ImageIcon(HyperVIcons.class.getResource("/images/node_win_fResource.gif"));
        
    /**
     * Together with resFolderIcon just above, the folder and resource icons through winsSvcResIcon
     * load node_win images rather than node_msvm ones.
     */
    static final Icon snapshotFolderIcon = 
        new ImageIcon(HyperVIcons.class.getResource("/images/node_win_fSnapshot.gif"));
        
    static final Icon vhdFolderIcon = 
        new ImageIcon(HyperVIcons.class.getResource("/images/node_win_fCSV.gif"));
    static final Icon vmFolderIcon = 
        new ImageIcon(HyperVIcons.class.getResource("/images/node_win_fVM.gif"));
    static final Icon cliAccessPointResIcon = 
        new ImageIcon(HyperVIcons.class.getResource("/images/node_win_CliAccessPoint.gif"));
    static final Icon genericAppResIcon = 
        new ImageIcon(HyperVIcons.class.getResource("/images/node_win_GenericApp.gif"));
    static final Icon genericScriptResIcon = 
        new ImageIcon(HyperVIcons.class.getResource("/images/node_win_GenericScript.gif"));
    static final Icon genericSvcResIcon = 
        new ImageIcon(HyperVIcons.class.getResource("/images/node_win_GenericService.gif"));
        
    static final Icon dhcpSvcResIcon = 
        new ImageIcon(HyperVIcons.class.getResource("/images/node_win_DHCPSvr.gif"));
    static final Icon diskResIcon = 
        new ImageIcon(HyperVIcons.class.getResource("/images/node_win_Disk.gif"));
    static final Icon dtcResIcon = 
        new ImageIcon(HyperVIcons.class.getResource("/images/node_win_DTC.gif"));
    static final Icon ipAddressResIcon = 
        new ImageIcon(HyperVIcons.class.getResource("/images/node_win_IPAddress.gif"));
    static final Icon iSNSResIcon = 
        new ImageIcon(HyperVIcons.class.getResource("/images/node_win_iSNSSvr.gif"));
    static final Icon msgQueueTriggerResIcon = 
        new ImageIcon(HyperVIcons.class.getResource("/images/node_win_MsgQueueTrigger.gif"));
    static final Icon msgQueuingResIcon = 
        new ImageIcon(HyperVIcons.class.getResource("/images/node_win_MsgQueuing.gif"));
    static final Icon nfsShareResIcon = 
        new ImageIcon(HyperVIcons.class.getResource("/images/node_win_NFSShare.gif"));
    static final Icon printSpoolerResIcon = 
        new ImageIcon(HyperVIcons.class.getResource("/images/node_win_PrintSvr.gif"));
    /**
     * The same instance as vmIcon and vmOnlineIcon, so a VM shown as a resource looks like a VM in
     * the host tree; it is a reference, not a copy.
     */
    static final Icon vmResIcon = vmIcon;
    static final Icon vmConfigResIcon = 
        new ImageIcon(HyperVIcons.class.getResource("/images/node_win_VMConfig.gif"));
    static final Icon winsSvcResIcon = 
        new ImageIcon(HyperVIcons.class.getResource("/images/node_win_WINSSvr.gif"));
        
    /**
     * The vhd and csv file icons return to the node_msvm image set.
     */
    static final Icon vhdIcon = 
        new ImageIcon(HyperVIcons.class.getResource("/images/node_msvm_vhd.gif"));
    static final Icon csvIcon = 
        new ImageIcon(HyperVIcons.class.getResource("/images/node_msvm_csv.gif"));
    
}
