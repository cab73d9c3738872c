/*
 * Carries the option flags and UI controllers that a backup or restore run shares. The constructor
 * is private, so instances come only from the two create() factories. configure() sets the four
 * flags and then hands the controller array to setControllers(), which sorts each object by its
 * runtime type into one of four slots. Callers read everything back through getters.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.ui.ConfirmDialog;
import com.ixdaria.obc.ui.Labelled;
import com.ixdaria.obc.ui.VmwareLoginDialog;
import com.ixdaria.obc.ui.VmwareManualShutdownDialog;

/**
 * A collection of context information that is common and needed by the execution of a backup/restore action
 *
 */
public class ExecutionContext {
    /**
     * Fields are package-private, so other classes in this package can read or change them without
     * the setters.
     */
    boolean bDeleteForSync = false;
    boolean bFollowLink = false;
    boolean bMarshalTargetPath = false;
    boolean bSkipPrompt;

    Labelled encryptingKeyRequestController;

    ConfirmDialog advancedConfirmController;

    VmwareLoginDialog vmwareLoginDialogCtrl;

    VmwareManualShutdownDialog vmwareManualShutdownDialogCtrl;

    /**
     * The empty create() leaves every flag false and every controller null.
     */
    private ExecutionContext() {};

    public static ExecutionContext create() {
        return new ExecutionContext();
    }

    public static ExecutionContext create(boolean bDeleteForSync, boolean bFollowLink, boolean bMarshalTargetPath, boolean bSkipPrompt, Object[] controllers) {
        ExecutionContext ctx = new ExecutionContext();
        ctx.configure(bDeleteForSync, bFollowLink, bMarshalTargetPath, bSkipPrompt, controllers);
        return ctx;
    }

    public void configure(boolean bDeleteForSync, boolean bFollowLink, boolean bMarshalTargetPath, boolean bSkipPrompt, Object controllers[]) {
        setDeleteForSync(bDeleteForSync);
        setFollowLink(bFollowLink);
        setMarshalTargetPath(bMarshalTargetPath);
        setSkipPrompt(bSkipPrompt);

        setControllers(controllers);
    }

    /**
     * Null elements are skipped, and a null array throws NullPointerException. The instanceof
     * checks run in the order shown, so an object matching several types fills only the first
     * slot, and a later element of the same type overwrites an earlier one. Slots with no match
     * keep their previous value. An unknown type throws after the earlier elements have already
     * been stored.
     */
    public void setControllers(Object controllers[]) {
        for (int i=0; i<controllers.length; i++)
        {
            Object ctrl = controllers[i];
            if (ctrl != null) {
                if (ctrl instanceof Labelled) {
                    encryptingKeyRequestController = (Labelled)ctrl;
                }
                else if(ctrl instanceof ConfirmDialog) {
                    advancedConfirmController = (ConfirmDialog)ctrl;
                }
                else if(ctrl instanceof VmwareLoginDialog) {
                    vmwareLoginDialogCtrl = (VmwareLoginDialog)ctrl;
                }
                else if(ctrl instanceof VmwareManualShutdownDialog) {
                    vmwareManualShutdownDialogCtrl = (VmwareManualShutdownDialog)ctrl;
                }
                else {
                    throw new RuntimeException("Unsupported type of dialog "
                        + ctrl.getClass() + " of object: " + ctrl);
                }
            }
        }
    }

    public void setDeleteForSync(boolean bDeleteForSync) {
        this.bDeleteForSync = bDeleteForSync;
    }

    public boolean getDeleteForSync() {
        return bDeleteForSync;
    }

    public void setFollowLink(boolean bFollowLink) {
        this.bFollowLink = bFollowLink;
    }

    public boolean getFollowLink() {
        return bFollowLink;
    }

    public void setMarshalTargetPath(boolean bMarshalTargetPath) {
        this.bMarshalTargetPath = bMarshalTargetPath;
    }

    public boolean getMarshalTargetPath() {
        return bMarshalTargetPath;
    }

    public void setSkipPrompt(boolean bSkipPrompt) {
        this.bSkipPrompt = bSkipPrompt;
    }

    public boolean getSkipPrompt() {
        return bSkipPrompt;
    }

    public Labelled getEncryptingKeyRequestController() {
        return encryptingKeyRequestController;
    }

    public ConfirmDialog getAdvancedConfirmController() {
        return advancedConfirmController;
    }

    public VmwareLoginDialog getVmwareLoginDialogCtrl() {
        return vmwareLoginDialogCtrl;
    }

    public VmwareManualShutdownDialog getVmwareManualShutdownDialogCtrl() {
        return vmwareManualShutdownDialogCtrl;
    }

    public String toString() {
        // The output leaves out bSkipPrompt and both VMware controllers.
        StringBuffer sb = new StringBuffer(512);
        sb.append("bDeleteForSync: ").append(bDeleteForSync).append("\n");
        sb.append("bFollowLink: ").append(bFollowLink).append("\n");
        sb.append("bMarshalTargetPath: ").append(bMarshalTargetPath).append("\n");
        sb.append("EncryptingKeyRequestController: ").append(encryptingKeyRequestController).append("\n");
        sb.append("AdvancedConfirmController: ").append(advancedConfirmController).append("\n");
        return sb.toString();
    }
}
