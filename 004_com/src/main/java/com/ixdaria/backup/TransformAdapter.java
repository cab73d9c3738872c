package com.ixdaria.backup;

/**
 * <p>Passes log messages to its log file redo thread for formatting.</p>
 */
class TransformAdapter extends RedoManager
{
    private final LogFileRedoThread transformer;


    TransformAdapter(LogFileRedoThread transformer)
    {
        this.transformer = transformer;
    }


    /**
     * The resolver is given this adapter's redo thread together with the message.
     */
    public final String formatLogMessage(String message)
    {
        return LogFileRedoThread.resolveLogFolderOf(transformer, message);
    }
}
