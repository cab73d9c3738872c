package com.ixdaria.obc.ui;

import com.ixdaria.afc.ui.JIxdariaCheckBoxPanel;
import com.ixdaria.afc.ui.JIxdariaRadioButtonPanel;
import com.ixdaria.afc.ui.JHoverButton;
import com.ixdaria.backup.ConfigException;
import com.ixdaria.backup.FunctionAreaFetcher;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.ui.component.JFilePathItem;
import com.ixdaria.obc.ui.component.JRestorePathItem;
import com.ixdaria.obc.ui.component.JShortcutItem;
import com.ixdaria.obx.cxp.FunctionAreaObc;
import com.ixdaria.obx.cxp.FunctionAreaSettingObc;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Applies function-area read and write permissions to Swing components.
 */
public class ComponentAccessHelper {

	/**
	 * Fetched once and reused after that. A null result is not cached, so the fetch is retried on
	 * the next call.
	 */
	private static FunctionAreaSettingObc cachedSettings = null;

	
  /**
   * Sets the enabled state for a Swing component.
   * For components that contain other components, this method
   * will recursively call itself so that a representative cascading
   * state change will be replicated.
   * @param pComp component for which the state will be changed.
   * @param pFlag Boolean value. <code>True</code> will enable the component.
   * <code>False</code> will disable it.
   */
  public static void setEnabledState(final Component pComp, final boolean pFlag)
  {
    // Composite panels and items use their own enable methods, and leaf controls are set directly.
    // Only other containers are walked, and the container itself is never passed to setEnabled.
    if (pComp instanceof JIxdariaCheckBoxPanel)
    {
      ((JIxdariaCheckBoxPanel)pComp).setPanelEnabled(pFlag);
    }
    else if (pComp instanceof JIxdariaRadioButtonPanel)
    {
      ((JIxdariaRadioButtonPanel)pComp).setPanelEnabled(pFlag);
    }
    else if (pComp instanceof JShortcutItem)
    {
      ((JShortcutItem)pComp).setItemEnabled(pFlag);
    }
    else if (pComp instanceof JRadioButton ||
             pComp instanceof JCheckBox ||
             pComp instanceof JComboBox ||
             pComp instanceof JTextField ||
             pComp instanceof JFilePathItem ||
             pComp instanceof JRestorePathItem ||
             pComp instanceof JHoverButton ||
             pComp instanceof JButton)
    {
      pComp.setEnabled(pFlag);
    }
    else if (pComp instanceof Container)
    {
      final Container container = (Container)pComp;
      Component[] components = container.getComponents();
      for (int i = 0; i < components.length; i++)
      {
        setEnabledState(components[i], pFlag);
      }
    }
  }
 
  /**
   * Sets the enabled state for a Swing component.
   * For components that contain other components, this method
   * will recursively call itself so that a representative cascading
   * state change will be replicated.
   * @param pComp component for which the state will be changed.
   * @param pFlag Boolean value. <code>True</code> will enable the component.
   * <code>False</code> will disable it.
   */
  public static void setEnabledRecursive(final Component pComp, final boolean pFlag)
  {
      // Unlike setEnabledState, this always sets the component itself and does not descend into
      // composite panels or items.
      pComp.setEnabled(pFlag);

      if (pComp instanceof JIxdariaCheckBoxPanel ||
              pComp instanceof JIxdariaRadioButtonPanel ||
              pComp instanceof JShortcutItem ||
              pComp instanceof JFilePathItem ||
              pComp instanceof JRestorePathItem)
      {
      }
      else if (pComp instanceof Container)
      {
          final Container container = (Container)pComp;
          Component[] components = container.getComponents();
          for (int i = 0; i < components.length; i++)
            setEnabledRecursive(components[i], pFlag);
      }
  }
    public static boolean applyAccess(Component pComp, String pFunctionAreaId)
    {
      boolean aCanRead  = canRead(pFunctionAreaId);
      boolean aCanWrite = canWrite(pFunctionAreaId);
      
      return applyVisibility(pComp, aCanRead, aCanWrite);
    }
    
    /**
     * Returns true only if the component stays fully usable. An unreadable component is hidden; a
     * readable but unwritable one is disabled.
     */
    public static boolean applyVisibility(Component pComp, boolean pCanRead, boolean pCanWrite)
    {
      if (!pCanRead)
      {
        pComp.setVisible(false);
        return false;
      }
      
      if (!pCanWrite)
      {
        setEnabledState(pComp, false);
        return false;
      }
      
      return true;
    }
	
	public static boolean canRead(String pAreaId)
	{
      if (pAreaId != null && isFetchFailing())
      {
        return false;
      }
      FunctionAreaObc aFuncObc = getFunctionArea(pAreaId);
      // Read is denied when the settings cannot be fetched, or when the area exists, is shown for
      // reading and has reading disabled. A null id or an unknown area allow it.
      return aFuncObc == null || !aFuncObc.isShowRead() || aFuncObc.isEnableRead();
	}
	
    public static boolean canWrite(String pAreaId)
    {
      if (pAreaId != null && isFetchFailing())
      {
        return false;
      }
      FunctionAreaObc aFuncObc = getFunctionArea(pAreaId);
      // Uses the same rule for writing.
      return aFuncObc == null || !aFuncObc.isShowWrite() || aFuncObc.isEnableWrite();
    }    

    private static boolean isFetchFailing()
    {
      try
      {
        getFunctionAreaSettings();
        return false;
      }
      catch (Exception e)
      {
        return true;
      }
    }
	
    public static FunctionAreaSettingObc getFunctionAreaSettings() throws ConfigException, IOException
    {
      if (cachedSettings != null)
      {
        return cachedSettings;
      }
      
      JobContext pInfo = ProductContext.getJobContext();
      // Without a job context there is nothing to fetch, so the method returns null without
      // caching it.
      if (pInfo == null)
      {
        return null;
      }
      
      cachedSettings = FunctionAreaFetcher.fetchFunctionArea(pInfo);
      return cachedSettings;
    }
	
	public static FunctionAreaObc getFunctionArea(String pAreaId)
	{
	  if (pAreaId == null)
	  {
	    return null;
	  }
	  
	  FunctionAreaSettingObc aSettings = null;
      try
      {
    	aSettings = getFunctionAreaSettings();
      }
      catch (Exception e)
      {
        // Any fetch failure returns null here.
        e.printStackTrace();
        return null;
      }
	  
	  if (aSettings == null)
	  {
	    return null;
	  }
	  
	  return aSettings.getFunctionAreaById(pAreaId);
	}
}
