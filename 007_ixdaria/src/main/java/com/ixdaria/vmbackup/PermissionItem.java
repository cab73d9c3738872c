/*
 * Serializes one vCenter permission together with its role, or, when no permission is given, every
 * role on the server. The stream holds the permission (principal, group, propagate), a count, and
 * then each role (name, system flag, label, summary, privileges). readState rebuilds Permission
 * and AuthorizationRole objects in the same order; role ids and entities are not stored. The
 * static addRole restores a role: it reuses an existing role with the same name and privileges,
 * adds a missing one, and on a name clash asks the log whether to rename or overwrite.
 */
package com.ixdaria.vmbackup;

import com.vmware.vim25.AuthorizationRole;
import com.vmware.vim25.Description;
import com.vmware.vim25.Permission;
import com.vmware.vim25.mo.AuthorizationManager;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * PermissionItem serializes Permission details
 */

public class PermissionItem extends BaseItem implements Persistable
{
    private Permission permission;
    private boolean enabled = false;

    /**
     * Set by writeState and readState to the roles written or read; a read with count 0 leaves it
     * unchanged, so it stays null on a new item.
     */
    AuthorizationRole[] roles;

    public PermissionItem(VCenterInventory context, Permission perm)
    {
        super(context);

        permission = perm;
    };

    /**
     * Copies into a list before sorting, so the array passed in is not reordered; null passes
     * through.
     */
    private AuthorizationRole[] sortedRoles(AuthorizationRole[] original)
    {
        if (original == null)
            return original;

        ArrayList roles = new ArrayList();

        for (AuthorizationRole r : original)
            roles.add(r);

        sortInPlace(roles);

        return (AuthorizationRole[])roles.toArray(new AuthorizationRole[roles.size()]);
    }

    private void sortInPlace(ArrayList a)
    {
        Collections.sort(a, new RoleNameComparator(this));
    }

    /**
     * With a permission, the count is 1 and only the role whose id matches is written, or 0 when
     * no role matches. Without
     * one, every role is written sorted by name, so output order does not depend on server order.
     */
    @Override
    public void writeState(DataOutput out)
    {
        AuthorizationManager am = getServiceInstance().getAuthorizationManager();
        AuthorizationRole[] roleInv = am.getRoleList();

        writePermission(out, permission);

        if (permission != null)
        {
            // Find Role Name that matches Permission.roleId
            // write role {name, isSystem, description, privileges} : Authorization.Manager.RoleList[roleId]
            for (AuthorizationRole role : roleInv)
            {
                // The first role whose id equals the permission's roleId is the only one written.
                if (role.getRoleId() == permission.getRoleId())
                {
                    writeCount(out, 1);

                    roles = new AuthorizationRole[] { role };

                    writeRole(out, role);

                    return;
                }
            }

            writeCount(out, 0);
        }
        else
        {
            AuthorizationRole[] roleList = sortedRoles(am.getRoleList());
            writeCount(out, roleList.length);

            roles = roleList;

            for (AuthorizationRole r : roleList)
                writeRole(out, r);
        }
    }

    public void readState(DataInput in)
    {
        permission = readPermission(in, (Permission)null);

        short len = readCount(in);

        // Stream order here must mirror writeState: permission, count, then that many roles.
        if (len > 0)
        {
            roles = new AuthorizationRole[len];

            for (int i = 0; i < len; i++)
                roles[i] = readRole(in, (AuthorizationRole)null);
        }
    }

    public Permission getPermission()
    {
        return permission;
    }

    public AuthorizationRole[] getRoles()
    {
        return roles;
    }

    public boolean isEnabled()
    {
       return enabled;
    }

    public void setEnabled(boolean enabled)
    {
       this.enabled = enabled;
    }

    private void writePermission(DataOutput out, Permission p)
    {
        // The roleId is not written, so a permission read back keeps the default roleId of a new
        // Permission.
        if (!writeNotNull(out, p))
            return;

        writeString(out, p.getPrincipal());
        writeBoolean(out, p.isGroup());
        writeBoolean(out, p.isPropagate());
    }

    private Permission readPermission(DataInput in, Permission p)
    {
        if (!readNotNull(in))
            return null;

        Permission p2 = new Permission();
        p2.setPrincipal(readString(in, (String)null));
        p2.setGroup(readBoolean(in, false));
        p2.setPropagate(readBoolean(in, false));

        return p2;
    }

    public void writeRole(DataOutput out, AuthorizationRole r)
    {
        if (!writeNotNull(out, r))
            return;

        writeString(out, r.getName());
        writeBoolean(out, r.isSystem());
        // getInfo must be non-null for every role written.
        writeString(out, r.getInfo().getLabel());
        writeString(out, r.getInfo().getSummary());

        String[] privileges = r.getPrivilege();
        int L = 0;

        // Null privileges are written as count 0, and readRole turns count 0 back into null, so
        // empty and null privilege arrays both come back as null.
        if (privileges == null)
            writeCount(out, L);
        else
        {
            L = privileges.length;
            writeCount(out, L);

            for (String p : privileges)
                writeString(out, p);
        }
    }

    public AuthorizationRole readRole(DataInput in, AuthorizationRole r)
    {
        if (!readNotNull(in))
            return null;

        AuthorizationRole r2 = new AuthorizationRole();
        r2.setName(readString(in, (String)null));
        r2.setSystem(readBoolean(in, false));

        Description info2 = new Description();
        info2.setLabel(readString(in, (String)null));
        info2.setSummary(readString(in, (String)null));

        r2.setInfo(info2);

        String[] privileges = null;
        short L = readCount(in);

        if (L > 0)
            privileges = new String[L];

        for (int i = 0; i < L; i++)
            privileges[i] = readString(in, (String)null);

        r2.setPrivilege(privileges);

        return r2;
    }

    /**
     * Returns "match" with the existing role when a role has the same name and equal privileges,
     * "conflict" with the first same-named role and a unique name as label, or "notfound" with the
     * original name. Arrays.equals is order-sensitive: an existing "Operator" with [A,B] against a
     * saved "Operator" with [B,A] is a conflict.
     */
    private static TaggedValue findMatchingRole(VCenterInventory context, AuthorizationRole r, AuthorizationRole[] existingRoles)
    {
       if (r == null) return null;

       String label = r.getName();
       String name0 = label;
       AuthorizationRole existing = null;

       if (existingRoles != null)
       {
          for (AuthorizationRole role : existingRoles)
           if (role.getName().equals(label))
           {
              if (Arrays.equals(role.getPrivilege(), r.getPrivilege())) // Match Names and Privileges
              {
           	   return TaggedValue.create("match", role, null);
              }
              else
              {
           	   existing = role;
           	   name0 = context.getConnection().generateUniqueName(name0);
           	   break;
              }
           }
       }

       return TaggedValue.create(((existing == null) ? "notfound" : "conflict"), existing, name0);
    }

    /**
     * Changes the name on the passed role object itself and records a rule under the old name; a
     * null context, a null role or an empty new name does nothing.
     */
    private static void renameRole(VCenterInventory context, AuthorizationRole role, String newName)
    {
        if (context == null || role == null || newName == null || newName.length() == 0) return;

        String oldName = role.getName();

        role.setName(newName);

        context.addRoleRule(oldName, role);
        context.logInfo("rename", context.joinDescription("Roles", oldName), oldName, newName, null);
    }

    /**
     * Returns the existing role's id on a match, or the new id from addAuthorizationRole after
     * "notfound" or a resolved conflict. It returns null when the log answer is neither "rename"
     * nor "overwrite", or on any exception, which is logged.
     */
    public static Integer addRole(VCenterInventory context, AuthorizationManager am, AuthorizationRole r)
    {
        try
        {
            TaggedValue tv = findMatchingRole(context, r, am.getRoleList());

            if (tv == null)
               return null;
            else
            if ("match".equals(tv.getName()))
            {
               return ((AuthorizationRole)tv.getValue()).getRoleId();
            }
            else
            if ("conflict".equals(tv.getName()))
            {
            	AuthorizationRole existing = (AuthorizationRole)tv.getValue();
            	// "rename" adds the saved role under the unique label. "overwrite" removes the
            	// existing role with failIfUsed false, so removal is not refused just because the
            	// role is in use.
            	String action = context.queryLog(context.joinDescription("Roles", existing.getName()), existing.getName(), tv.getLabel(), null, true);

            	if ("rename".equals(action))
            		renameRole(context, r, tv.getLabel());
            	else
                if ("overwrite".equals(action)) { am.removeAuthorizationRole(existing.getRoleId(), false); }
                else
                	return null;
            }
            else
			if ("notfound".equals(tv.getName()))
            {
                // No existing role: add it below
            }
            else
            {
                return null;
            }

            context.logDebug("add Role : " + r.getName());

            // After a rename, r already carries the unique name, so the role is added under that
            // name.
            return am.addAuthorizationRole(r.getName(), r.getPrivilege());
        }
        catch (Exception e)
        {
            context.logFault(e, "fault", context.joinDescription("Roles", r.getName()), r.getName(), new String[] { "getTarget", "PermissionSpecConfig" });
            return null;
        }
    }
}
