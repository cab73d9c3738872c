/*
 * Describes one share by id, name, path and permission text. equals and hashCode both work from
 * all four fields, and clone copies the four into a new instance.
 */
package com.ixdaria.backup;

public class ShareInfo
{
	public static final String[] permissions = {"Read Only", "Read/Write"};
	private String id;
	private String name;
	private String path;
	private String permission;

	public ShareInfo()
	{
		// A default share has id -1, an empty name and path, and the first permissions entry, Read
		// Only.
		this("-1", "", "", permissions[0]);
	}

	public ShareInfo(String id, String name, String path, String permission)
	{
		this.id = id;
		this.name = name;
		this.path = path;
		this.permission = permission;
	}

	public final String getId()
	{
		return id;
	}

	public final String getName()
	{
		return name;
	}

	public final String getPath()
	{
		return path;
	}

	public final String getPermission()
	{
		return permission;
	}

	public final boolean equals(Object obj)
	{
		if ((obj == null) || (!(obj instanceof ShareInfo)))
		{
			return false;
		}

		ShareInfo rhs = (ShareInfo)obj;
				
		return id.equals(rhs.getId()) &&
			   path.equals(rhs.getPath()) && 
			   permission.equals(rhs.getPermission()) &&
			   name.equals(rhs.getName());
	}

	public final int hashCode()
	{
		// A null field contributes 0. Each later step multiplies the running result by 31 and adds
		// the next hash, in the order id, name, path, permission.
		int result = (id == null) ? 0 : id.hashCode();
		result = 31 * result + ((name == null) ? 0 : name.hashCode());
		result = 31 * result + ((path == null) ? 0 : path.hashCode());
		result = 31 * result + ((permission == null) ? 0 : permission.hashCode());
		return result;
	}
	
	public final String toString()
	{
		return "Sharing";
	}

	public final Object clone()
	{
		return new ShareInfo(id, name, path, permission);
	}
}
