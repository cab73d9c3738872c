package com.ixdaria.backup;

import com.ixdaria.obcs.JavaSetting;

import java.io.File;
import java.io.IOException;

/**
 * Heap sizes in MB of the backup processes the scheduler starts, from config.ini of the
 * application home; 32 and 384 when it cannot be read.
 */
public class JvmMemorySettings
{
    private String minMemory = "32";
    private String maxMemory = "384";

    public JvmMemorySettings(File appHome)
    {
        try
        {
            JavaSetting setting = new JavaSetting(appHome);
            minMemory = setting.getMinHeapSize();
            maxMemory = setting.getMaxHeapSize();
        }
        catch (IOException e)
        {
            // the defaults stay
        }
    }

    public final String getMinMemory()
    {
        return minMemory;
    }

    public final String getMaxMemory()
    {
        return maxMemory;
    }
}
