/*
 * Hyper-V manager: the constructor stores the event sink and loads the 64-bit native library once
 * per JVM. After that, list and addBackupNode keep a two-level tree in the inherited nodeMap. The
 * root key "" holds one server node named after the host, and the key equal to the host name holds
 * the virtual machine nodes. list reads that map and calls the native list to fill it when needed,
 * while addNodeIfAbsent keeps each parent's children unique by name.
 */
package com.ixdaria.afc.msvm;

import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.backup.AppConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class MSHyperVMgr extends MSVMManager
{
	public MSHyperVMgr(MSVMBackupEvent pEvent) throws MSVMExpt.FailLoadNativeDll, MSVMExpt.UnableToLoadLibrary
	{
		super();
		// The event is stored before loadDLL, replacing the default sink made by the field
		// initializer, so later native calls through the inherited wrappers report to the caller's
		// sink.
		backupEvent = pEvent;
		
		loadDLL();
	}
	
	/**
	 * Load the native library.
	 * 
	 * @throws MSVMExpt.FailLoadNativeDll
	 * @throws MSVMExpt.UnableToLoadLibrary
	 */
	public synchronized void loadDLL() throws MSVMExpt.FailLoadNativeDll, MSVMExpt.UnableToLoadLibrary
	{
		// dllLoaded is static, so once any instance has loaded the library every later call
		// returns here at once; it is set only after System.loadLibrary succeeds, so a failed load
		// is attempted again on the next call.
		if (dllLoaded)
		{
			return;
		}

		String path = "";

		if (AppConfig.isWindows)
		{
			String filename = "MSHyperV64";

			try
			{
				// Only a 64-bit Windows JVM loads the library; otherwise FailLoadNativeDll is
				// thrown inside the try and passes through, since neither handler below catches
				// it.
				if (AppConfig.is64Bit)
				{
					if (debugEnabled)
					{
						System.out.println(LogUtil.getTimestamp() + " [MSHyperVMgr.loadDLL] Loading " + filename + ".dll");
					}

					System.loadLibrary(filename);
				}
				else
				{
					throw new MSVMExpt.FailLoadNativeDll(path);
				}
			}
			catch (SecurityException se)
			{
				// Both SecurityException and UnsatisfiedLinkError become the checked
				// UnableToLoadLibrary, whose text joins this message with the cause's message.
				String msg = se.getMessage();

				if (debugEnabled)
				{
					System.out.println(LogUtil.getTimestamp() + " [MSHyperVMgr.loadDLL][SecurityException] " + msg);
					se.printStackTrace();
				}

				throw new MSVMExpt.UnableToLoadLibrary(msg, se);
			}
			catch (UnsatisfiedLinkError ue)
			{
				String msg = ue.getMessage();

				if (debugEnabled)
				{
					System.out.println(LogUtil.getTimestamp() + " [MSHyperVMgr.loadDLL][SecurityException] " + msg);
					ue.printStackTrace();
				}

				throw new MSVMExpt.UnableToLoadLibrary(msg, ue);
			}
			
			dllLoaded = true;
			
			if (debugEnabled)
			{
				System.out.println(LogUtil.getTimestamp() + " [MSHyperVMgr.loadDLL] Loaded " + filename + ".dll successfully" );
			}
		}
		else
		{
			// Non-Windows hosts fail with FailLoadNativeDll before any load is attempted.
			throw new MSVMExpt.FailLoadNativeDll(path);
		}
	}
	
	/**
	 * Get the list of virtual machines for the given node path.
	 * 
	 * @param pFullPath
	 * @return a collection of MSVMManager.Node objects.
	 */
	public Collection list(String pFullPath)
	{
		if (debugEnabled)
		{
			String msg = LogUtil.getTimestamp() + " [MSHyperVMgr.list]" 
				+ " FullPath='" + pFullPath + "'";
			
			System.out.println(msg);
		}
		
		// The root path always triggers a native refresh, so the server level is rebuilt on each
		// call; other paths call the native list only on a cache miss.
		if ("".equals(pFullPath))
		{
			list(pFullPath, backupEvent);
		}
		
		Object obj = nodeMap.get(pFullPath);
		
		if (obj == null)
		{
			list(pFullPath, backupEvent);
			obj = nodeMap.get(pFullPath);
		}
		
		// Null means the native call put nothing in nodeMap for this path, so callers must handle
		// null rather than an empty collection.
		if (obj == null)
		{
			return null;
		}
		else
		{
			// The stored list itself is returned, so a caller's changes show up in nodeMap.
			return ((Collection) obj);
		}
	}
	
	/**
	 * Add backup node to node map.
	 * @param sNodePath
	 * @param sObjectPath
	 */
	public void addBackupNode(String sNodePath, String sObjectPath)
	{
		if (debugEnabled)
		{
			String msg = LogUtil.getTimestamp() + " [MSHyperVMgr.addShadowBackupNode]"
				+ " sNodePath='" + sNodePath + "'";
			
			System.out.println(msg);
		}
		
		// Each name is the text after the last File.separator, or the whole string when there is
		// none: on Windows, "Host\VM1" gives "VM1".
		String sNodeName = sNodePath.substring(sNodePath.lastIndexOf(File.separator) + 1);
		String sDispName = sObjectPath.substring(sObjectPath.lastIndexOf(File.separator) + 1);
		
		// Ignore "Initial Store"
		if ("Initial Store".equalsIgnoreCase(sNodeName))
		{
			return;
		}
		
		// Add the server node, then the virtual machine under it.
		if (sNodePath != null && !"".equals(sNodePath))
		{
			// The server goes under the root key and the VM under the host name, the key that
			// list(getServerName()) reads; repeated calls add nothing because of addNodeIfAbsent.
			addNodeIfAbsent("", new MSVMManager.Node("SERVER_TYPE", getServerName(), getServerName()));
			addNodeIfAbsent(getServerName(), new MSVMManager.Node("VM_TYPE", sNodeName, sDispName));
		}
	}
	
	/**
	 * Add node if it does not exists. 
	 *
	 * @param pRootPath
	 * @param pNode
	 */
	private void addNodeIfAbsent(String pRootPath, MSVMManager.Node pNode)
	{
		// The first child of a parent creates the ArrayList; later ones are appended only if no
		// existing node has an equal name, so a second VM with the same name but different display
		// text is dropped.
		Object obj = nodeMap.get(pRootPath);

		if (obj == null)
		{
			ArrayList col = new ArrayList();
			col.add(pNode);
			
			nodeMap.put(pRootPath, col);
		}
		else
		{
			Collection col = (Collection) obj;
			Iterator iter = col.iterator();
			
			while (iter.hasNext())
			{
				MSVMManager.Node node = (MSVMManager.Node) iter.next();
				
				if (node.getName().equals(pNode.getName()))
				{
					return;
				}
			}
			
			col.add(pNode);
		}
	}
}
