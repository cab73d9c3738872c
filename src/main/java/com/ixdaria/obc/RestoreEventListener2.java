package com.ixdaria.obc;

/**
 * The restore listener as the decrypt dispatcher (EncryptionEventDispatcher) calls it: the decrypt,
 * verify and cleanup callbacks also come with a plain PayloadEvent.
 */
public interface RestoreEventListener2 extends ProgressListener
{
    void doStartDecrypt(PayloadEvent theEvent);
    void doStopDecrypt(PayloadEvent theEvent);
    void doStopEncrypt(PayloadEvent theEvent);

    void doStartVerify(PayloadEvent theEvent);

    void doStartCleanup(PayloadEvent theEvent);
    void doStopCleanup(PayloadEvent theEvent);
}
