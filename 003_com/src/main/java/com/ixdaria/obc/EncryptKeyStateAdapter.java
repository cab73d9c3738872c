/*
 * Task listener for an EncryptKeyDialog: on start it packs the dialog, and on finish it sets the
 * OK control's enabled state from the success flag.
 */
package com.ixdaria.obc;

class EncryptKeyStateAdapter implements TaskListener {
    private final EncryptKeyDialog owner;

    EncryptKeyStateAdapter(EncryptKeyDialog owner) {
        this.owner = owner;
    }

    public final void onStarted() {
        EncryptKeyDialog.doPackDialog(owner);
    }

    public final void onFinished(boolean success) {
        EncryptKeyDialog.doSetOkEnabled(owner, success);
    }

}
