package com.ixdaria.afc.util;

import java.io.File;

import javax.swing.filechooser.FileSystemView;

/**
 * The Windows native helper as the file chooser code uses it; see WindowsUtil.
 */
public class NativeSystem extends WindowsUtil {

    /** The name Windows shows for the file or drive, e.g. "Local Disk (C:)". */
    public String getDisplayName(String path) {
        return FileSystemView.getFileSystemView().getSystemDisplayName(new File(path));
    }
}
