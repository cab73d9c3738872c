/*
 * Adapts SimpleListener callbacks to an EncryptKeyDialog: an action packs the dialog, and a state
 * change passes its flag to setSaveEnabled.
 */
package com.ixdaria.backup;

class OwnerCallback extends SimpleListener {
    private final EncryptKeyDialog owner;
    
    OwnerCallback(EncryptKeyDialog dialog) {
        owner = dialog;
    }
    
    public final void onAction() {
        EncryptKeyDialog.packDialog(owner);
    }

    public final void onStateChanged(boolean enabled) {
        EncryptKeyDialog.setSaveEnabled(owner, enabled);
    }
}
