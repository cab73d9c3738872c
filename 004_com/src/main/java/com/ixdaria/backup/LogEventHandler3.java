/*
 * Turns backup event callbacks into updates on a DecryptDialog. Each handler except doStartDecrypt
 * and the first step of onRestoreFileDone checks the event value's type and ignores values of
 * other types, so the type of the value decides what is shown.
 */
package com.ixdaria.backup;

class LogEventHandler3 extends BackupEventAdapter
{

    LogEventHandler3(DecryptDialog decryptdialog)
    {
        handler = decryptdialog;
    }

    public final void doStartDecrypt(ValueEvent valueevent)
    {
        // The button is enabled for every such event, whatever its value.
        handler.enableButton();
    }

    public final void onRestoreFileDone(ValueEvent valueevent)
    {
        // finishBackup runs for every done event, even when the value is not a String. The log
        // dialog opens only for exactly "[warn]" or "[erro]".
        handler.finishBackup();
        Object obj = valueevent.getValue();
        if(!(obj instanceof String))
            return;
        String s = (String)obj;
        if("[warn]".equals(s) || "[erro]".equals(s))
            handler.showLogDialog(s);
    }

    public final void onRestoreResumed(ValueEvent valueevent)
    {
        Object obj = valueevent.getValue();
        if(obj instanceof FileProgressInfo)
            handler.setFileProgress(((FileProgressInfo)obj).getFileName(), ((FileProgressInfo)obj).getParentPath(), ((FileProgressInfo)obj).getProgress());
    }

    public final void onRestoreFileStart(ValueEvent valueevent)
    {
        Object obj = valueevent.getValue();
        // The Float is truncated to an int, for example 42.9 shows as 42.
        if(obj instanceof Float)
            handler.setProgressPercent(((Float)obj).intValue());
    }

    public final void onRestoreFileEnd(ValueEvent valueevent)
    {
        Object obj = valueevent.getValue();
        // Passes the estimate's elapsed and remaining values to the time display.
        if(obj instanceof RemainingEstimate)
            handler.setTimeLeft(((RemainingEstimate)obj).getElapsed(), ((RemainingEstimate)obj).getRemaining());
    }

    public final void onRestoreFileSkip(ValueEvent valueevent)
    {
        Object obj = valueevent.getValue();
        // Passes the uploaded and total amounts on to the dialog.
        if(obj instanceof TransferStats)
            handler.setUploaded(((TransferStats)obj).getUploaded(), ((TransferStats)obj).getTotal());
    }

    public final void onRestoreFileFail(ValueEvent valueevent)
    {
        Object obj = valueevent.getValue();
        // A Long value is used as the transfer rate.
        if(obj instanceof Long)
            handler.setTransferRate(((Long)obj).longValue());
    }

    private final DecryptDialog handler;
}
