/*
 * Turns decryption events into reporting on a RestoreTask. Info and start messages go to its
 * reporter. Warnings and errors also change the task's stop result, and finished-file events are
 * logged through its dispatcher.
 */
package com.ixdaria.obc;

class DecryptLogListener extends RestoreEventAdapter2 {
 final private RestoreTask owner;

 DecryptLogListener(RestoreTask r) {
  owner = r;
 }

 public final void doLogInfo(PayloadEvent pe) {
  RestoreTask.getReporter(owner).logInfo(pe.toString());
 }

 public final void doLogWarn(PayloadEvent pe) {
  RestoreTask.getReporter(owner).logWarn(pe.toString());
  // Only a plain success is downgraded, so an error or user-stop result already set is kept.
  if (owner.getStopResult().equals("DECRYPT_STOP_SUCCESS")) {
   owner.setStopResult("DECRYPT_STOP_SUCCESS_WITH_WARNING");
  }
 }

 public final void doLogError(PayloadEvent pe) {
  String s = null;
  Object _s = pe.getPayload();
  // An exception payload gives the reporter just its message, while the dispatcher still gets the
  // full event text.
  if (_s instanceof Exception) {
   s = ((Exception) _s).getMessage();
  }
  else {
   s = pe.toString();
  }
  RestoreTask.getReporter(owner).logError(s);
  owner.setStopResult("DECRYPT_STOP_SUCCESS_WITH_ERROR");
  owner.dispatcher.fireLog(pe.toString(), "", -1);
 }

 public final void doSetCurrentFile(PayloadEvent pe) {
  owner.stoppedByUser = true;
  owner.setStopResult("DECRYPT_STOP_BY_USER");
 }

 public final void doStopEncrypt(PayloadEvent pe) {
  // The payload must be a String array holding a name at index 0 and a decimal long at index 1; a
  // non-numeric value makes parseLong throw.
  String[] arr = (String[]) pe.getPayload();
  String msg = LocalDecryptCommand.messages.getMessage("DECRYPT_MGR_FILE_DECRYPTED", arr[0], SizeFormatter2.formatBinarySizeAuto(Long.parseLong(arr[1])));
  owner.dispatcher.fireLogInfo(msg);
 }

 public final void doStartDecrypt(PayloadEvent pe) {
  RestoreTask.getReporter(owner).logInfo(pe.toString());
 }
}
