package com.ixdaria.backup;

/**
 * File operation type
 */
public enum FileOperationType {
    UPDATE_PERMISSION,
    UPDATE_FILE,
    CHANGE_TYPE,
    NEW_DIRECTORY,
    COPY_FILE,
    MOVE_FILE,
    DELETE_LINK_FILE,
    DELETE_LINK_DIRECTORY,
    NEW_FILE,
    DELETE_FILE,
    DELETE_DIRECTORY,
    NEW_LINK_DIRECTORY,
    NEW_LINK_FILE,
    UNKNOWN;

    /**
     * TYPE_TABLE must list the constants in declaration order, so that VALUES[i] is the constant
     * whose ordinal is i. BackupFileLocal.parse looks up stored ordinals this way.
     */
    private static final FileOperationType TYPE_TABLE[] = {
        UPDATE_PERMISSION,
        UPDATE_FILE,
        CHANGE_TYPE,
        NEW_DIRECTORY,
        COPY_FILE,
        MOVE_FILE,
        DELETE_LINK_FILE,
        DELETE_LINK_DIRECTORY,
        NEW_FILE,
        DELETE_FILE,
        DELETE_DIRECTORY,
        NEW_LINK_DIRECTORY,
        NEW_LINK_FILE,
        UNKNOWN
    };

    /*
     * The enum values in declaration order, indexed by ordinal.
     */
    public static final FileOperationType VALUES[] = cloneValues();

    /**
     * Return the clone of this enum list
     */
    public static final FileOperationType[] cloneValues() {
        // Each call returns a new array, so changing it leaves TYPE_TABLE untouched.
        return TYPE_TABLE.clone();
    }

    /**
     * Return true if operation type is new
     */
    public boolean isNew() {
        // Covers the four NEW_ constants: file, directory and both link kinds.
        return (this.ordinal() == NEW_FILE.ordinal()
                || this.ordinal() == NEW_DIRECTORY.ordinal()
                || this.ordinal() == NEW_LINK_FILE.ordinal()
                || this.ordinal() == NEW_LINK_DIRECTORY.ordinal());
    }

    /**
     * Return true if operation type is update file
     */
    public boolean isUpdateFile() {
        return (this.ordinal() == UPDATE_FILE.ordinal());
    }

    /**
     * Return true if operation type is update permission
     */
    public boolean isUpdatePermission() {
        return (this.ordinal() == UPDATE_PERMISSION.ordinal());
    }

    /**
     * Return true if operation type is delete
     */
    public boolean isDelete() {
        // Covers the four delete constants. CHANGE_TYPE and UNKNOWN belong to none of these
        // groups.
        return (this.ordinal() == DELETE_FILE.ordinal()
                || this.ordinal() == DELETE_DIRECTORY.ordinal()
                || this.ordinal() == DELETE_LINK_FILE.ordinal()
                || this.ordinal() == DELETE_LINK_DIRECTORY.ordinal());
    }

    /**
     * Return true if operation type is move
     */
    public boolean isMove() {
        return (this.ordinal() == MOVE_FILE.ordinal());
    }

    /**
     * Return true if operation type is copy
     */
    public boolean isCopy() {
        return (this.ordinal() == COPY_FILE.ordinal());
    }
}
