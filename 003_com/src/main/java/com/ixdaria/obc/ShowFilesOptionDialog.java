package com.ixdaria.obc;

import java.awt.BorderLayout;
import com.ixdaria.afc.ui.JIxdariaLabel;

/**
 * A restore file panel with an option to show the files after the job.
 */
public class ShowFilesOptionDialog
   extends RestoreFilePanel
{

   ///////////
   //Components
   ///////////
   
   JIxdariaLabel showFilesOption;
   
   ////////////////
   //Constructors
   ////////////////
   
   public ShowFilesOptionDialog()
   {
      // Created before initOptions(), which adds this label to the options panel.
      showFilesOption = new JIxdariaLabel(UIRes.res.getMessage("SHOW_FILES_AFTER_JOB"));
      initOptions();
   }
   
   ///////////////
   //Initialization
   ///////////////
   
   protected final void initOptions()
   {
      //Initialize the browser
      
      viewPanel.remove(treeView);

      // The old view is removed before the new one goes into CENTER, and the context is set only
      // once the new view is in place.
      treeView = new ExchangeTreeView();
      treeView.setBorder(null);
      viewPanel.add(treeView, BorderLayout.CENTER);

      treeView.setContext(context);
      
      optionsPanel.remove(defaultOption);
      // Put at index 0 so it replaces the default option as the first entry.
      optionsPanel.add(showFilesOption, 0);
      
      detailsPanel.setVisible(false);
   }

}
