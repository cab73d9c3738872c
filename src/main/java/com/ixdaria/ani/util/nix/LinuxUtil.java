package com.ixdaria.ani.util.nix;

import com.ixdaria.encryptedio.SELinuxNixUtil;

/**
 * The NixUtil for Linux under the name getInstance uses; see SELinuxNixUtil.
 */
public class LinuxUtil extends SELinuxNixUtil
{
}
