/*
 * Tree selection panel with a hidden root. Under it sits a single "My Computer" node, which holds
 * one system state node; labels come from UI resources, and the system state icon is loaded from
 * the classpath.
 */
package com.ixdaria.backup;

import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class SystemStateTreePanel extends TreeSelectionPanel
{

    public SystemStateTreePanel()
    {
        // With the root hidden, "My Computer" appears as the top level.
        tree.setRootVisible(false);
    }

    protected final BaseTreeNode createRootNode()
    {
        DetailNode detailnode = new DetailNode(this);
        String s = UiRes.res.getString("MY_COMPUTER");
        DetailNode plaintreenode = new PlainTreeNode(this, new File(s), source, FileIcons.computerIcon, s, true, false, false);
        String s1 = UiRes.res.getString("BTYPE_SYSSTATE");
        // The system state node is built with all three flags false.
        plaintreenode.add(new DetailNode(this, new File(s1), source, systemStateIcon, s1, false, false, false));
        detailnode.add(plaintreenode);
        return detailnode;
    }

    /**
     * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so the call can be
     * used inside a static field initializer.
     */
    static final Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    /**
     * Because the resource name starts with a slash, getResource resolves it from the classpath
     * root through that class's loader.
     */
    static Class imageClass;
    /**
     * The class is resolved once and cached. The image is looked up relative to com.ixdaria.obc.vgd,
     * not this class.
     */
    protected static final Icon systemStateIcon = new ImageIcon((imageClass == null ? (imageClass = loadClass("com.ixdaria.obc.vgd")) : imageClass).getResource("/images/node_ex_ss.gif"));

}
