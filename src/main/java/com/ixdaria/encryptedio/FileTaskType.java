/*
 * A type-safe enumeration built by hand. Its private constructor makes the listed constants the
 * only instances, and each one pairs a one-byte ordinal, a printable name and a private kind code.
 * The is* tests compare only the kind code, so several constants share one answer; for example,
 * DELETED_FS_FILE and DELETED_DIR both give isDelete true. Aliases are the same objects as their
 * targets, so callers may compare instances with ==.
 */
package com.ixdaria.encryptedio;

/**
 * What a backup has to do with a changed file. The change table keeps its entries ordered by
 * ordinal (permission updates first, then deletions with files before folders, additions with
 * folders before files, copies, moves and updates) and stores the ordinal as one byte, which
 * VALUES turns back. Several names stand for one value: they are the names the callers use.
 */
public final class FileTaskType
{
	private static final int NEW = 1;
	private static final int UPDATE_ = 2;
	private static final int PERMISSION = 3;
	private static final int COPY_ = 4;
	private static final int MOVE_ = 5;
	private static final int DELETE_ = 6;

	/**
	 * The ordinal passed here must equal the constant's index in VALUES so that
	 * VALUES[t.ordinal()] returns t; COPY_INDEXED takes 10 and sits at VALUES[10].
	 */
	public static final FileTaskType PERMISSION_UPDATE = new FileTaskType(0, "PERMISSION_UPDATE", PERMISSION);
	public static final FileTaskType DELETED_FS_FILE = new FileTaskType(1, "DELETED_FS_FILE", DELETE_);
	public static final FileTaskType DELETED_FILE = new FileTaskType(2, "DELETED_FILE", DELETE_);
	public static final FileTaskType DELETED_FS_DIR = new FileTaskType(3, "DELETED_FS_DIR", DELETE_);
	public static final FileTaskType DELETED_DIR = new FileTaskType(4, "DELETED_DIR", DELETE_);
	public static final FileTaskType ADDED_DIR = new FileTaskType(5, "ADDED_DIR", NEW);
	public static final FileTaskType ADDED_FS_DIR = new FileTaskType(6, "ADDED_FS_DIR", NEW);
	public static final FileTaskType ADDED_FS_FILE = new FileTaskType(7, "ADDED_FS_FILE", NEW);
	public static final FileTaskType ADDED_FILE = new FileTaskType(8, "ADDED_FILE", NEW);
	public static final FileTaskType COPY = new FileTaskType(9, "COPY", COPY_);
	public static final FileTaskType COPY_INDEXED = new FileTaskType(10, "COPY_INDEXED", COPY_);
	public static final FileTaskType MOVE = new FileTaskType(11, "MOVE", MOVE_);
	public static final FileTaskType UPDATED_DIR = new FileTaskType(12, "UPDATED_DIR", UPDATE_);
	public static final FileTaskType UPDATE = new FileTaskType(13, "UPDATE", UPDATE_);
	/**
	 * Kind 0 matches none of the kind codes above, so every is* test is false for END, COMPLETED
	 * and ALL.
	 */
	public static final FileTaskType END = new FileTaskType(14, "END", 0);
	public static final FileTaskType COMPLETED = new FileTaskType(15, "COMPLETED", 0);
	public static final FileTaskType ALL = new FileTaskType(16, "ALL", 0);

	/**
	 * This array must come after the constants it lists, because static fields are set in text
	 * order. A new constant goes at its ordinal's index.
	 */
	public static final FileTaskType[] VALUES = {
		PERMISSION_UPDATE, DELETED_FS_FILE, DELETED_FILE, DELETED_FS_DIR, DELETED_DIR, ADDED_DIR, ADDED_FS_DIR, ADDED_FS_FILE, ADDED_FILE, COPY,
		COPY_INDEXED, MOVE, UPDATED_DIR, UPDATE, END, COMPLETED, ALL
	};

	/**
	 * Aliases must stay below the constants they name; placed above them, they would be read
	 * before being set and would hold null. RENAME.ordinal() gives 11, which is MOVE's byte.
	 */
	public static final FileTaskType NEW_DIR = ADDED_DIR;
	public static final FileTaskType NEW_FILE = ADDED_FILE;
	public static final FileTaskType UPDATED_FILE = UPDATE;
	public static final FileTaskType UPDATE_FILE = UPDATE;
	public static final FileTaskType PERMISSION_CHANGE = PERMISSION_UPDATE;
	public static final FileTaskType UPDATE_PERMISSION = PERMISSION_UPDATE;
	public static final FileTaskType RENAME = MOVE;
	public static final FileTaskType DELETE = DELETED_FILE;
	public static final FileTaskType DELETE_FILE = DELETED_FILE;
	public static final FileTaskType DELETE_DIRECTORY = DELETED_DIR;
	public static final FileTaskType REMOVE_FILE = DELETED_FS_FILE;
	public static final FileTaskType REMOVE_DIRECTORY = DELETED_FS_DIR;
	public static final FileTaskType DELETED_LINK = DELETED_FS_FILE;
	public static final FileTaskType DELETED_LINK_TO_DIR = DELETED_FS_DIR;

	private final byte ordinal;
	private final String name;
	private final int kind;

	private FileTaskType(int ordinal, String name, int kind)
	{
		// A byte holds ordinals up to 127, and the constants use 0 to 16.
		this.ordinal = (byte) ordinal;
		this.name = name;
		this.kind = kind;
	}

	public byte ordinal()
	{
		return ordinal;
	}

	public boolean isNew()
	{
		// True for ADDED_DIR, ADDED_FS_DIR, ADDED_FS_FILE and ADDED_FILE.
		return kind == NEW;
	}

	public boolean isUpdate()
	{
		return kind == UPDATE_;
	}

	public boolean isPermissionUpdate()
	{
		return kind == PERMISSION;
	}

	/** Same as isPermissionUpdate. */
	public boolean isPermission()
	{
		return isPermissionUpdate();
	}

	public boolean isCopy()
	{
		return kind == COPY_;
	}

	public boolean isMove()
	{
		return kind == MOVE_;
	}

	public boolean isDelete()
	{
		return kind == DELETE_;
	}

	public String toString()
	{
		// Returns the primary name, whichever alias reached the instance: DELETE prints
		// DELETED_FILE.
		return name;
	}
}
