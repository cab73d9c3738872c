/*
 * Wraps a native player control so Java code can point it at a URL, set variables and start
 * playback. Each of those calls reaches native code only while the control is active, not
 * disposed, and the native library is loaded. The constructor loads that library only when the
 * static platform flags allow it and a registry check finds an installed player; otherwise
 * getNotSupportedMsg returns the reason. addNotify registers this object as its own event
 * listener, and dispose removes that listener before handing teardown to the parent. initCOM and
 * termCOM count initializations of one IJCom instance.
 */
package com.ixdaria.afc.jcom;

import com.ixdaria.ani.util.WindowsUtil;
import com.ixdaria.backup.Platform;
import com.ixdaria.backup.SystemFlags;

public class JComFlashPlayer extends JComAxControl implements IJComFlashEventListener
{
    private static final String unsupportedPlatformMsg = "JComFlashPlayer not yet supported on " + SystemFlags.OS_NAME + " (" + SystemFlags.OS_VERSION + ")";
    /**
     * Computed once at class load, and all four flag conditions must pass. When it is false, the
     * constructor returns before loading anything, so isSupported stays false.
     */
    private static final boolean flashSupported = (!SystemFlags.IS_FLASH_EXCLUDED_OS && SystemFlags.IS_WINDOWS && !SystemFlags.IS_FLASH_EXCLUDED_EDITION && !SystemFlags.IS_FLASH_EXCLUDED_VERSION);
    /**
     * Shared by every instance and guarded by the class lock in loadNativeLibrary, so the library
     * is loaded at most once per JVM.
     */
    private static boolean libraryLoaded = false;

    /**
     * Holds the id returned by the native add call in addNotify, and dispose skips removal while
     * it is 0. A refused add stores -1, which is non-zero.
     */
    private long flashListenerId = 0;
    private IJCom com = null;
    /**
     * Counts initCOM calls not yet matched by termCOM.
     */
    private int comRefCount = 0;
    private boolean disposed = false;

    private String notSupportedMsg = "JComFlashPlayer failed to start. Please update your Flash player and try again";

    private native long addFlashEventListenerN(long control, IJComFlashEventListener listener);
    private native void removeFlashEventListenerN(long control, long flashListenerId);
    private native void setVariableN(long control, String variable, String value);
    private native void setUrlN(long control, String url);
    private native void playN(long control);
    @Override
    protected native long createControl();
    @Override
    protected native void destroyControl(long control);
    @Override
    protected native void resizeControl(long control, int x, int y, int width, int height);

    public JComFlashPlayer()
    {
        super();
        try
        {
            // Returning here leaves libraryLoaded false, so every forwarding method becomes a
            // no-op.
            if( !SystemFlags.IS_WINDOWS ) return;
            if( !flashSupported ) 
                return;
            
            
            // Without an installed player the library is never loaded, and only the default
            // message is printed.
            if ( isFlashPlayerInstalled() )
                loadNativeLibrary();
            else
            {
                System.err.println( notSupportedMsg );
            }
        
            
        }
        catch (UnsatisfiedLinkError e)
        {
            // Load errors are caught rather than thrown, so construction itself succeeds and
            // callers learn of the failure through isSupported and getNotSupportedMsg.
            notSupportedMsg = "[JComFlashPlayer.<init>] UnsatisfiedLinkError='" + e.getMessage() + "'";
            System.err.println(notSupportedMsg);
        }
        catch (SecurityException e)
        {
            notSupportedMsg = "[JComFlashPlayer.<init>] SecurityException='" + e.getMessage() + "'";
            System.err.println(notSupportedMsg);
        }
    }

    private synchronized static void loadNativeLibrary()
    {
        if(!libraryLoaded)
        {
	        // The library name must match the JVM's bitness, because a JVM can only load a native
	        // library built for its own word size.
	        if( SystemFlags.IS_64BIT_JVM )
	        	System.loadLibrary("JComFlashPlayer64");
	        else
	        	System.loadLibrary("JComFlashPlayer32");             
            
            // Set only after loadLibrary returns, so if the load throws, a later instance will try
            // again.
            libraryLoaded = true;
        }
    }
    
    public synchronized long addFlashEventListener(long control, IJComFlashEventListener listener)
    {
        // Returns -1 when nothing was registered; unlike the other forwarders, it uses the
        // caller's control argument instead of controlHandle.
        if (!isActive() || disposed || (!libraryLoaded)) 
            return -1;
        return addFlashEventListenerN( control, listener );
    }
  
    public synchronized void removeFlashEventListener(long control, long id)
    {
        if (!isActive() || disposed || (!libraryLoaded)) 
            return;
        removeFlashEventListenerN( control, id );
    }
    
    public synchronized void setVariable(String var, String value)
    {
        if (!isActive() || disposed || (!libraryLoaded)) return;
        setVariableN(controlHandle, var, value);
    }
    
    public synchronized void setUrl(String url)
    {   
        if (!isActive() || disposed || (!libraryLoaded)) return;
        setUrlN(controlHandle, url);
    }
    
    public synchronized void play()
    {       
        if (!isActive() || disposed || (!libraryLoaded)) return; 
        playN(controlHandle);
    }
    
    public void initCOM()
    {
        if (com == null)
        {
            com = new IJCom.Impl();
        }
        else
        {
            com.initialize();
        }
        comRefCount++;
    }
    
    public void termCOM()
    {
        // termCOM calls beyond the matching initCOM calls are ignored, so the count never goes
        // negative.
        if (comRefCount <= 0) return;
        
        com.uninitialize();
        comRefCount--;
    }

    /**
     * @return the notSupportedMsg
     */
    @Override
    public String getNotSupportedMsg()
    {
        return notSupportedMsg;
    }

    /**
     * @return the libraryLoaded
     */
    @Override
    public boolean isSupported()
    {
        return libraryLoaded;
    }

    @Override
    public void addNotify()
    {
        super.addNotify();
        if (!isActive() || disposed || (!libraryLoaded)) return; 
        // Called after super.addNotify, so the active check and controlHandle reflect the parent's
        // state. The id is kept for dispose.
        flashListenerId = addFlashEventListener( controlHandle, this );
    }
    
    @Override
    public synchronized void dispose()
    {
        // Setting disposed first makes repeat calls return at once and stops all forwarding
        // methods, even when a later step returns early.
        if (disposed) return;
        disposed = true;
        if (!libraryLoaded)
        {
            super.dispose();
            return;
        }
        if (!isStartedOK()) return;
        if (0L != flashListenerId)
        {
            // Calls the native method directly because the public wrapper would refuse now that
            // disposed is true.
            if (isActive()) removeFlashEventListenerN( controlHandle, flashListenerId );
            flashListenerId = 0;
        }
        super.dispose();
    }

    // IJComFlashEventListener methods
    public void OnReadyStateChange(long state) { }   
    public void OnProgress(long state) { }   
    public void FSCommand(String command, String args) { }
    
    public boolean isFlashPlayerInstalled()
    {
    	if(Platform.IS_WINDOWS)
    	{
    		WindowsUtil windowsPlatformUtil = new WindowsUtil();
    		String result="";	
   		
    		// A null or empty value counts as not found.
    		result = windowsPlatformUtil.getRegistryValue("HKEY_LOCAL_MACHINE\\SOFTWARE\\Macromedia\\FlashPlayer\\CurrentVersion", 0, 1);
    		
    		if (result==null || "".equals(result))
    		{
    			// Not found in the default registry view, try the alternate view
    			result = windowsPlatformUtil.getRegistryValue("HKEY_LOCAL_MACHINE\\SOFTWARE\\Macromedia\\FlashPlayer\\CurrentVersion", 512, 1);
    			if (result==null || "".equals(result))
    			{
    				//No flash player install found
    				return false;
    			}
    		}
            return true;
    	}
    	else
    		return true;    		
    }
      
}
