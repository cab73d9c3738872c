/*
 * Sets the static ProgressState.changed flag on file start, end, skip and error events, so the
 * change is visible to every reader of that flag, not only this owner.
 */
package com.ixdaria.obc;

class DirtyFlagListener extends AbstractLogListener {
 final private ProgressState owner;

 DirtyFlagListener(ProgressState state) {
  owner = state;
 }

 public final void onFileStart(PayloadEvent pe) {
  ProgressState.changed = true;
 }

 public final void onFileEnd(PayloadEvent pe) {
  ProgressState.changed = true;
 }

 public final void onFileSkip(PayloadEvent pe) {
  ProgressState.changed = true;
 }

 public final void onFileError(PayloadEvent pe) {
  ProgressState.changed = true;
 }
}
