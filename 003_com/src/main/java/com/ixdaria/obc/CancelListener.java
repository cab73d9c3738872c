/*
 * Relays each progress callback to the owning LanguagePanel's refreshLabels.
 */
package com.ixdaria.obc;

class CancelListener extends AbstractLifecycle {
 final private LanguagePanel owner;

 CancelListener(LanguagePanel lp) {
  owner = lp;
 }

 public final void onProgress() {
  owner.refreshLabels();
 }

}
