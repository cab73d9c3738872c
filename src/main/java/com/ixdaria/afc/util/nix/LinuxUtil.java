package com.ixdaria.afc.util.nix;

/** NixUtil for Linux
 *
 * It also reads and sets the SELinux security context of files, where SELinux is enabled.
 */
public class LinuxUtil extends NixUtil
{
    public LinuxUtil()
    {
        super( true);
    }

    // Checks if SELinux is enabled, for native code
    public native boolean isSELinuxEnabled();

    // Gets and sets the security context of a file, for native code
    private native String getSecurityContextN( String sPath);
    private native boolean setSecurityContextN( String sPath, String sSecurityContext);

    public String getSecurityContext( String sPath)
    {
        if ( !isSELinuxEnabled())
            return super.getSecurityContext( sPath);
        return getSecurityContextN( sPath);
    }

    public boolean setSecurityContext( String sPath, String sSecurityContext)
    {
        if ( !isSELinuxEnabled())
            return super.setSecurityContext( sPath, sSecurityContext);
        return setSecurityContextN( sPath, sSecurityContext);
    }
}
