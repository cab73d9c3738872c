package com.ixdaria.afc.event;

/**
 * A message given as the key of a text in the resource bundle and the arguments for its
 * placeholders; the listener looks up and formats the text.
 */
public class TemplateEvent {
    private String key;
    private Object[] args;
    private String sourceId;
    private String sourceName;

    public TemplateEvent(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    /** A message of the backup source with that id and name. */
    public TemplateEvent(String key, Object[] args, String sourceId, String sourceName) {
        this(key, args);
        this.sourceId = sourceId;
        this.sourceName = sourceName;
    }

    /** A message with one argument. */
    public TemplateEvent(String key, Object arg) {
        this(key, new Object[] { arg });
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    /** Same as getKey. */
    public String getMessageId() {
        return key;
    }

    /** Same as getArgs. */
    public Object[] getArguments() {
        return args;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(key);
        for (int i = 0; args != null && i < args.length; i++) sb.append(i == 0 ? " " : ", ").append(args[i]);
        return sb.toString();
    }
}
