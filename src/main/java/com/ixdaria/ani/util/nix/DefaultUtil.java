package com.ixdaria.ani.util.nix;

import com.ixdaria.encryptedio.DefaultNixUtil;

/**
 * The NixUtil without the native library under the name getInstance uses; see DefaultNixUtil.
 */
public class DefaultUtil extends DefaultNixUtil
{
}
