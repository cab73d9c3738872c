/*
 * Runs a step-by-step dialog that builds one new backup set: opening the dialog creates the set,
 * and each step's panel edits it in place. Steps are numbered 1 (settings, OBM mode only), 2
 * (backup source), 3 (schedule) and 4 (encryption), and feature settings can switch off the last
 * three, so goNext and goBack fall through switch cases to skip steps that are off. Each move
 * forward first saves the current panel through saveCurrentStep, and a save failure shows an error
 * and keeps the wizard on the same step. Finishing stores the set's encryption under its session
 * id and notifies registered BackupSetListeners.
 */
package com.ixdaria.obc.ui.window.wizard;

import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.BackupSetConnection;
import com.ixdaria.backup.Crypto;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.ui.BackupSetUtil;
import com.ixdaria.obc.ui.ClientApp;
import com.ixdaria.obc.ui.ClientInfo;
import com.ixdaria.obc.ui.ConnectionProvider;
import com.ixdaria.obc.ui.FeatureSettings;
import com.ixdaria.obc.ui.UiDialogs;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.component.JTextIconButton;
import com.ixdaria.obc.ui.component.panel.JBuSrcPanel;
import com.ixdaria.obc.ui.component.panel.JOBMBackupSetSettingPanel;
import com.ixdaria.obc.ui.component.panel.JOBMScheduleSettingPanel;
import com.ixdaria.obc.ui.component.panel.editor.JACBScheduleEditor;
import com.ixdaria.obc.ui.component.panel.editor.JEncryptionEditor;
import com.ixdaria.obc.ui.component.panel.editor.JOBMEncryptionEditor;
import com.ixdaria.obc.ui.window.JBasicCtrlDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JNewBackupSetWizardDialog extends JBasicCtrlDialog
{
    /**
     * Arrow icons loaded once from the class path for the Previous and Next buttons.
     */
    private static final Icon previousButtonIcon = new ImageIcon(
        JNewBackupSetWizardDialog.class.getResource("/images/ico-b_leftarrow.png"));

    private static final Icon nextButtonIcon = new ImageIcon(
        JNewBackupSetWizardDialog.class.getResource("/images/ico-b_rightarrow.png"));

    /**
     * Step panels are built the first time their step is shown and then reused, so entered values
     * survive moving back and forth; setting one to null forces a rebuild.
     */
    protected JOBMBackupSetSettingPanel jBackupSetPanel = null;
    protected JBuSrcPanel jBackupSourcePanel            = null;
    protected JACBScheduleEditor jACBBackupSchedulePanel = null;
    protected JOBMScheduleSettingPanel jOBMBackupSchedulePanel = null;
    protected JEncryptionEditor jEncryptionPanel        = null;

    /**
     * The set being edited; replaced by setVisible(true) and, from the settings panel, by
     * BackupSetSelectListener.
     */
    protected BackupSet backupSet                       = null;
    /**
     * Backup type the current source panel was built for; goNext compares it with the set's type
     * to decide whether that panel must be rebuilt.
     */
    protected String backupSourceType                   = "";
    /**
     * Current step, 1 to 4, written only by the show methods and read by saveCurrentStep, goNext,
     * goBack and doOK.
     */
    protected int wizardStep                            = 1;
    protected BackupSetEventManager backupSetEvent      = new BackupSetEventManager();
    /**
     * Existing backup set names, used to make the new label unique and to reject a name already in
     * use.
     */
    protected ArrayList backupSetNames                  = null;
    /**
     * When true the Cancel button is hidden, the success message is not shown, and closing still
     * creates and announces a default set.
     */
    protected boolean cancelHidden                      = false;
    /**
     * Which steps the wizard offers; initControls fills these from the mode and the feature
     * settings.
     */
    protected boolean showSettingPanel = true,
          showSourcePanel = true,
          showSchedulePanel = true,
          showEncryptionPanel = true;    
    /**
     * Previous and Next forward their clicks to goBack and goNext.
     */
    protected JTextIconButton jPreviousButton           = new JTextIconButton(previousButtonIcon,
                    Messages.messages.getMessage("PREVIOUS")) {
        protected void doButtonClick(ActionEvent e) { goBack(); }
      };
    protected JTextIconButton jNextButton               = new JTextIconButton(
        Messages.messages.getMessage("NEXT"), nextButtonIcon) {
        protected void doButtonClick(ActionEvent e) { goNext(); }
      };
    
    /**
     * Holder for the source panel; a source panel stays added here until goNext removes it for a
     * rebuild.
     */
    JPanel jBackupSourceBorderPanel       = new JPanel();
    JPanel jBackupScheduleBorderPanel = new JPanel();
    JPanel jCompletionPanel           = new JPanel();
    BorderLayout completionBorderLayout = new BorderLayout();

    JLabel jCompletionLabel                 = new JLabel(Messages.messages.getMessage(
      "BSET_CREATE_SUCCESS"));
    BorderLayout backupSourceBorderLayout = new BorderLayout();
    BorderLayout backupScheduleBorderLayout = new BorderLayout();

    protected JNewBackupSetWizardDialog()
    {
        super();
        init();
    }
    
    public JNewBackupSetWizardDialog(Frame owner,
                                     ArrayList backupSetNames)
    {
        super(owner);
        this.backupSetNames = backupSetNames;
        init();
    }

    /**
     * Builds the dialog as above, then hides Cancel when disableCancel is true, which also changes
     * what doOK and doClose do.
     */
    public JNewBackupSetWizardDialog(Frame owner,
                                     ArrayList backupSetNames,
                                     boolean disableCancel)
    {
        this(owner, backupSetNames);
        setCancelHidden(disableCancel);
    }

    public JNewBackupSetWizardDialog(Dialog owner,
                                     ArrayList backupSetNames)
    {
        super(owner);
        this.backupSetNames = backupSetNames;
        init();
    }

    private void init()
    {
        // Setup errors are only printed, so a failure leaves a partly built dialog instead of a
        // failed constructor.
        try
        {
            initPanels();
            initControls();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void initPanels()
    {
        setTitle(Messages.messages.getMessage("NEW_BSET_WIZARD"));

        jCompletionPanel.setLayout(completionBorderLayout);
        jCompletionPanel.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
        jCompletionPanel.setOpaque(false);

        jBackupSourceBorderPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        jBackupSourceBorderPanel.setOpaque(false);
        jBackupSourceBorderPanel.setLayout(backupSourceBorderLayout);
        
        jBackupScheduleBorderPanel.setLayout(backupScheduleBorderLayout);
        jBackupScheduleBorderPanel.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
        jBackupScheduleBorderPanel.setOpaque(false);

        jCompletionPanel.add(jCompletionLabel, BorderLayout.NORTH);
    }

    private void initControls()
    {
        // OBM mode uses a larger minimum size, 500 by 360 instead of 400 by 300.
        int width = ClientApp.isObm() ? 500 : 400;
        int height = ClientApp.isObm() ? 360 : 300;
        
        minimumSize = new Dimension(width, height);
        JPanel jButtonPanel = getButtonPanel();
        // Both buttons are inserted at index 0, so adding Previous second places it before Next,
        // ahead of any buttons already in the panel.
        jButtonPanel.add(jNextButton, 0);        
        jButtonPanel.add(jPreviousButton, 0);
        
        // The settings step exists only in OBM mode; each later step depends on a feature key
        // chosen by mode.
        showSettingPanel = isObm();
        showSourcePanel = isBackupSourceEnabled();
        showSchedulePanel = isScheduleEnabled();
        showEncryptionPanel = isEncryptionEnabled();
    }

    public void addBackupSetListener(BackupSetListener bSetListener)
    {
        backupSetEvent.addListener(bSetListener);
    }

    public void removeBackupSetListener(BackupSetListener bSetListener)
    {
        backupSetEvent.removeListener(bSetListener);
    }

    // overriding methods ///////////////////////////
    protected void doOK()
    {
        // Saves the step shown last, so the values on the final panel reach the set before it is
        // stored.
        try
        {
            saveCurrentStep();
        }
        catch(Exception e)
        {
            UiDialogs.showError(this, e.getMessage());
            setNavigationEnabled(true);
            return;
        }

        // On step 4, saveEncryption has already stored the editor's crypto. On any earlier step,
        // the set's own crypto is stored under its session id. A failed save keeps the dialog open.
        if(wizardStep != 4)
        {
            BackupSetConnection bConn =
                ConnectionProvider.getConnection();
            if(bConn != null)
            {
                bConn.setCrypto(backupSet.getSessionId(),
                                   backupSet.createCrypto());
                try
                {
                    bConn.save();
                }
                catch(Exception ex)
                {
                    UiDialogs.showError(this, ex.getMessage());
                    setNavigationEnabled(true);
                    return;
                }
            }
        }

        // The dialog is hidden before listeners run, so they receive the finished set after the
        // wizard is gone; the base doOK runs last.
        setVisible(false);
        backupSetEvent.notifyListeners(backupSet);
        if(!cancelHidden)
          UiDialogs.showInfo(this, Messages.messages.getMessage(
              "BSET_CREATE_SUCCESS"));
        super.doOK();
    }

    protected void doClose()
    {
            // With Cancel hidden the user cannot leave without a set, so closing builds a fresh
            // default set, discarding the one being edited, stores its crypto and notifies
            // listeners. A failed save here is ignored and listeners are still notified.
            if(cancelHidden)
            {
                backupSet = createBackupSet(backupSetNames);

                BackupSetConnection bConn =
                	ClientApp.getContext().getConnection();
                if(bConn != null)
                {
                    bConn.setCrypto(backupSet.getSessionId(),
                                       backupSet.createCrypto());
                    try
                    {
                        bConn.save();
                    }
                    catch(Exception ex)
                    {
                    }
                }

                backupSetEvent.notifyListeners(backupSet);
            }
        super.doClose();
    }

    /**
     * Gives a label not found in backupSetNames by appending a counter from 2 upward; for example,
     * if "Backup" and "Backup (2)" are both in use, the loop tries "Backup (2)" then "Backup (3)"
     * and returns "Backup (3)". Outside OBM mode the name argument is ignored and a fixed label
     * built from the default client name is returned without any check.
     */
    public static String uniqueBackupSetName(ArrayList backupSetNames,
                                             String name)
    {
    	if (!ClientApp.isObm())
    		return Messages.messages.getMessage("BACKUP_SET_WITH_NAME", ClientInfo.getDefaultName());

        String newName = name;
        int count = 1;
        while(BackupSetUtil.isNameInUse(backupSetNames, newName))
        {
            count ++;
            newName = name + " (" + count + ")";
        }

        return newName;
    }

    /**
     * Returns null when there is no application context. Otherwise it creates a FILE set, uses the
     * current time in milliseconds as the session id under which its crypto is later stored, makes
     * the default label unique and applies defaults.
     */
    protected static BackupSet createBackupSet(ArrayList backupSetNames)
    {
    	AppContext appCtx = ClientApp.getContext();
        if(appCtx == null)
        {
            return null;
        }

        BackupSet newBSet = appCtx.createBackupSet("FILE");
        newBSet.setSessionId(Long.toString(System.currentTimeMillis()));
        newBSet.setLabel(uniqueBackupSetName(backupSetNames,
                                             newBSet.getLabel()));
        BackupSetUtil.initDefaults(newBSet);
        return newBSet;
    }

    /**
     * Shows the first enabled step in the order settings, source, schedule, encryption; if none is
     * enabled both navigation buttons are hidden.
     */
    protected void showFirstPanel()
    {
        if (ClientApp.isObm() && showSettingPanel)
        	showSettingStep();
        else if (showSourcePanel)
        	showBackupSource();
        else if (showSchedulePanel)
        	showSchedule();
        else if (showEncryptionPanel)
        	showEncryption();
        else
        {
        	jPreviousButton.setVisible(false);
        	jNextButton.setVisible(false);
        }
    }

    /**
     * Dispatches to the save routine for the current step; each does nothing if its panel was
     * never built, and failures reach the caller as exceptions.
     */
    protected void saveCurrentStep()
    {
        switch(wizardStep)
        {
            case 1:
                validateBackupSetName();
                break;
            case 2:
                saveBackupSource();
                break;
            case 3:
                saveSchedule();
                break;
            case 4:
                saveEncryption();
            default:
                break;
        }
    }
    
    /**
     * Gives the same answer as ClientApp.isObm.
     */
    private boolean isObm()
    {
    	if (ClientApp.isObm())
    		return true;
    	return false;
    }
    
    /**
     * Each step check reads a feature key chosen by whether the client is in OBM mode.
     */
    private boolean isBackupSourceEnabled()
    {
    	if (ClientApp.isObm())
    		return FeatureSettings.isEnabled("OBM-NBSW-10001");
    	else
    		return FeatureSettings.isEnabled("ACB-NBSW-10001");
    }

    private boolean isScheduleEnabled()
    {
    	if (ClientApp.isObm())
    		return FeatureSettings.isEnabled("OBM-NBSW-10002");
    	else
    		return FeatureSettings.isEnabled("ACB-NBSW-10002");
    }

    private boolean isEncryptionEnabled()
    {
    	if (ClientApp.isObm())
    		return FeatureSettings.isEnabled("OBM-NBSW-10003");
    	else
    		return FeatureSettings.isEnabled("ACB-NBSW-10003");
    }

    /**
     * Synchronized, and navigation is disabled first so a second click cannot start another move;
     * the show method for the next step turns navigation back on.
     */
    protected synchronized void goNext()
    {
        setNavigationEnabled(false);
        String encoding = "";
        String hostName = "";
        String dbUser   = "";
        String serverName = "";
        String serviceName= "";
        String dbPassword = "";
        String serverAddress = "";
        String notes = "";
        // At step 1 the set's connection details are copied before the settings panel saves, so
        // they can be compared afterwards to see what the user changed.
        if(backupSet != null && wizardStep == 1)
        {
            encoding = backupSet.getEncodingName();
            hostName = backupSet.getDatabaseHost();
            dbUser   = backupSet.getDatabaseUser();
            serverName = backupSet.getServerName();
            serviceName= backupSet.getServiceName();
            dbPassword = backupSet.getPassword();
            serverAddress = backupSet.getServerAddress();
            notes = backupSet.getNotes();
        }
        try
        {
            saveCurrentStep();
        }
        catch(Exception e)
        {
            UiDialogs.showError(this, e.getMessage());
            setNavigationEnabled(true);
            return;
        }

        switch(wizardStep)
        {
            case 1:
                // A new or different backup type makes the old source panel and OBM schedule panel
                // unusable, so both are dropped and rebuilt when next shown.
                if(backupSet != null &&
                        (backupSourceType == null ||
                         "".equals(backupSourceType) ||
                         !backupSourceType.equals(backupSet.getBackupType())))
                {
                    if(jBackupSourcePanel != null)
                        jBackupSourceBorderPanel.remove(jBackupSourcePanel);

                    jOBMBackupSchedulePanel = null;
                    jBackupSourcePanel = null;
                    backupSourceType = backupSet.getBackupType();
                }

                // Same type: the source panel is rebuilt only if a detail it depends on changed.
                // For example, a MySQL set whose database host changes sets refresh, and the panel
                // and the set's selections are discarded.
                if(jBackupSourcePanel != null)
                {
                    boolean refresh = false;
                    if(("Lotus Domino".equals(backupSourceType) ||
                         "Lotus Notes".equals(backupSourceType)) &&
                         (!encoding.equals(backupSet.getEncodingName())))
                    {
                        refresh = true;
                    }

                    if("Microsoft SQL Server".equals(backupSourceType) &&
                         (!serverAddress.equals(backupSet.getServerAddress()) ||
                          !hostName.equals(backupSet.getDatabaseHost())||
                          !dbUser.equals(backupSet.getDatabaseUser())))
                    {
                        refresh = true;
                    }

                    if("MySQL".equals(backupSourceType) &&
                         (!encoding.equals(backupSet.getEncodingName()) ||
                          !hostName.equals(backupSet.getDatabaseHost()) ||
                          !dbUser.equals(backupSet.getDatabaseUser()) ||
                          !serverName.equals(backupSet.getServerName()) ||
                          !dbPassword.equals(backupSet.getPassword())))
                    {
                        refresh = true;
                    }

                    if("Oracle Database Server".equals(backupSourceType) &&
                         (!hostName.equals(backupSet.getDatabaseHost()) ||
                          !dbUser.equals(backupSet.getDatabaseUser()) ||
                          !serverName.equals(backupSet.getServerName()) ||
                          !serviceName.equals(backupSet.getServiceName()) ||
                          !dbPassword.equals(backupSet.getPassword())))
                    {
                        refresh = true;
                    }

                    if("VMware Virtualization".equals(backupSourceType) && 
	                     (!hostName.equals(backupSet.getDatabaseHost()) ||
	                      !dbUser.equals(backupSet.getDatabaseUser()) ||
	                      !serverName.equals(backupSet.getServerName()) ||
	                      !dbPassword.equals(backupSet.getPassword()) || !notes.equals(backupSet.getNotes())))
                    {
                        refresh = true;
                    }

                    // Clearing selections keeps items chosen under the old connection details from
                    // carrying over to the rebuilt panel.
                    if(refresh)
                    {
                        jBackupSourceBorderPanel.remove(jBackupSourcePanel);
                        jBackupSourcePanel = null;
                        backupSet.clearSelections();
                    }
                }

                // System State sets have no source step; they, and wizards with the source step
                // off, fall through to case 2.
                if((backupSet == null ||
                    !"System State".equals(backupSet.getBackupType())) && showSourcePanel)
                {
                    showBackupSource();
                    break;
                }
            // Reached from step 2, or from step 1 when the source step is skipped.
            case 2:
                if(showSchedulePanel)
                	showSchedule();
                // without a schedule step, go straight to encryption
                else if (showEncryptionPanel)
                	showEncryption();
                break;
            // With encryption off, case 3 falls into default and nothing happens; showSchedule
            // hides Next in that case.
            case 3:
            	if(showEncryptionPanel)
		    		showEncryption();          
            default: 
            	break;
        }
    }

    /**
     * Walks back like goNext, falling through a case whenever the earlier step is off; for
     * example, from step 4 with no schedule step and a System State set it lands on the settings
     * step.
     */
    protected synchronized void goBack()
    {
        setNavigationEnabled(false);
        switch(wizardStep)
        {
            case 4:
            	if(showSchedulePanel)
                {
                    showSchedule();
                    break;
                }
            case 3:
                if((backupSet == null ||
                    !"System State".equals(backupSet.getBackupType())) && showSourcePanel)
                {
                    showBackupSource();
                    break;
                }
            case 2:
                if(showSettingPanel)
                	showSettingStep();
            default:
                break;
        }
    }

    /**
     * Cancel follows the navigation buttons only while it is visible, so a hidden Cancel is left
     * untouched here.
     */
    protected void setNavigationEnabled(boolean p_enabled)
    {
        jPreviousButton.setEnabled(p_enabled);
        jNextButton.setEnabled(p_enabled);
        if(jCancelButton.isVisible())
        {
            jCancelButton.setEnabled(p_enabled);
        }
    }

    protected void setCancelHidden(boolean p_cancelHidden)
    {
        cancelHidden = p_cancelHidden;
        jCancelButton.setVisible(!p_cancelHidden);
    }

    /**
     * Hiding passes straight through; showing also resets the wizard to its first enabled step.
     */
    public void setVisible(boolean p_visible)
    {
        if(p_visible)
        {
            // create a new backup set upon opening the dialog;
            // the wizard steps edit this backup set
            backupSet = createBackupSet(backupSetNames);
            showFirstPanel();
        }
        super.setVisible(p_visible);
    }

    /**
     * Writes the settings panel into the set, then rejects a label already in use; nothing is
     * checked when the settings step was never shown. Checked exceptions pass on unchecked, so
     * saveCurrentStep need not declare them.
     */
    protected void validateBackupSetName()
    {
        try
        {
        if(jBackupSetPanel == null)
            return;
        if(backupSet == null)
        {
        	 throw new Exception("bSet == null");
        }

        jBackupSetPanel.save();
        if(BackupSetUtil.isNameInUse(backupSetNames, backupSet.getLabel()))
        {
            throw new Exception(Messages.messages.getMessage("BSET_NAME_INUSE"));
        }
        }
        catch(Throwable _ex)
        {
            throw rethrowUnchecked(_ex);
        }
    }

    /**
     * Step 1 builds the settings panel once, bound to the current set, and wires its selection
     * back into this dialog. Previous is hidden because nothing comes before it, and OK replaces
     * Next when no later step is enabled.
     */
    protected void showSettingStep()
    {
        if(jBackupSetPanel == null)
        {
            jBackupSetPanel = new JOBMBackupSetSettingPanel(backupSetNames, true);
						jBackupSetPanel.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
            jBackupSetPanel.setEditMode(false);
            jBackupSetPanel.setBackupSet(backupSet);
            jBackupSetPanel.setSelectListener(new BackupSetSelectListener(this));
        }
        showPanel(jBackupSetPanel, BorderLayout.NORTH);
        jPreviousButton.setVisible(false);
        
        boolean hasNextStep = showSourcePanel || showSchedulePanel || showEncryptionPanel;
        jNextButton.setVisible(hasNextStep);
        jOKButton.setVisible(!hasNextStep);
        
        wizardStep = 1;

        setNavigationEnabled(true);
    }

    /**
     * Saves whichever schedule editor matches the mode; the other is never built.
     */
    protected void saveSchedule()
    {
    	if (ClientApp.isObm())
    		saveObmSchedule();
    	else
    		saveAcbSchedule();
    }
    
    protected void saveAcbSchedule()
    {
        if(jACBBackupSchedulePanel == null)
            return;

        jACBBackupSchedulePanel.save();
    }
    
    protected void saveObmSchedule()
    {
        if(jOBMBackupSchedulePanel == null)
            return;

        jOBMBackupSchedulePanel.save();
    }

    /**
     * Step 3 shows the mode's schedule editor; Previous appears only when an earlier step exists,
     * and OK replaces Next when the encryption step is off.
     */
    protected void showSchedule()
    {
    	JPanel scheduleSettingPanel = null;
    	
    	 if(ClientApp.isObm())
         	scheduleSettingPanel = getObmSchedulePanel();
         else
         	scheduleSettingPanel = getAcbSchedulePanel();

      showCenterPanel(scheduleSettingPanel);
      jPreviousButton.setVisible((showSettingPanel || showSourcePanel) ? true : false);
      jNextButton.setVisible(showEncryptionPanel);

      jOKButton.setVisible(!showEncryptionPanel);
      wizardStep = 3;

      setNavigationEnabled(true);
    }
    
    /**
     * Built once and bound to the set current at that time; later calls return the same editor.
     */
    protected JPanel getAcbSchedulePanel()
    {
        if(jACBBackupSchedulePanel == null)
        {
            jACBBackupSchedulePanel = new JACBScheduleEditor(true);
            jACBBackupSchedulePanel.setBackupSet(backupSet);
            jACBBackupSchedulePanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        }

        return jACBBackupSchedulePanel;
    }
    
    /**
     * goNext sets this to null when the backup type changes, so the next call builds an editor for
     * the new type.
     */
    protected JPanel getObmSchedulePanel()
    {
        if(jOBMBackupSchedulePanel == null)
        {
            jOBMBackupSchedulePanel = new JOBMScheduleSettingPanel(true);
            jOBMBackupSchedulePanel.setBackupSet(backupSet);
            jOBMBackupSchedulePanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        }

        return jOBMBackupSchedulePanel;
    }

    /**
     * Does nothing if the source step was never shown.
     */
    protected void saveBackupSource()
    {
        if(jBackupSourcePanel == null)
            return;

        jBackupSourcePanel.save();
    }

    /**
     * Step 2 shows a busy cursor while the source panel is built; an existing panel is reused, but
     * refreshed when the set has no included paths yet.
     */
    protected void showBackupSource()
    {
        setBusyCursor();
        if(jBackupSourcePanel == null)
        {
            jBackupSourcePanel =
                JBuSrcPanel.create(this, backupSet,
                                          true, backupSetNames);
            // non-file backup sets fill the whole panel
            if(backupSet != null && !"FILE".equals(backupSet.getBackupType()))
            {
                jBackupSourceBorderPanel.add(jBackupSourcePanel, BorderLayout.CENTER);
            }
            else
            {
                jBackupSourceBorderPanel.add(jBackupSourcePanel, BorderLayout.NORTH);
            }
            if(backupSet != null && "FILE".equals(backupSet.getBackupType()))
            {
            }
        }
        else
        {
            if(backupSet != null)
            {
            	 ArrayList sources = backupSet.getIncludedPaths();
                 if(sources == null || sources.size() <= 0)
                 {
                     jBackupSourcePanel.refresh();
                 }
            }
        }
        showCenterPanel(jBackupSourceBorderPanel);
        // Previous is shown only with a settings step, since that is the only step before this
        // one.
        jPreviousButton.setVisible(showSettingPanel);
        
        boolean hasNextStep = showSchedulePanel || showEncryptionPanel;
        jNextButton.setVisible(hasNextStep);

        jOKButton.setVisible(!hasNextStep);
        wizardStep = 2;

        setNavigationEnabled(true);
        setNormalCursor();
    }    

    /**
     * Step 4 needs a connection from the application context and throws with the config-file
     * message without one. The editor's crypto is stored under the set's session id and saved at
     * once, which is why doOK skips its own crypto save on this step.
     */
    protected void saveEncryption()
    {
        Crypto crypto;
        try
        {
        if(jEncryptionPanel == null)
            return;

        AppContext appCtx = ClientApp.getContext();
        BackupSetConnection bConn = null;

        if(appCtx != null)
        {
            bConn = appCtx.getConnection();
        }
        if(bConn == null)
        {
            throw new Exception(Messages.messages.getMessage("CONFIG_FILE_NOT_FOUND"));
        }

        crypto = jEncryptionPanel.getCrypto();

        bConn.setCrypto(backupSet.getSessionId(), crypto);
        bConn.save();
        }
        catch(Throwable _ex)
        {
            throw rethrowUnchecked(_ex);
        }
    }

    protected void showEncryption()
    {
        // Built once, starting from the set's security settings.
        if(jEncryptionPanel == null)
        {
            if(ClientApp.isObm())	// OBM 
            	jEncryptionPanel = new JOBMEncryptionEditor();
            else
            	jEncryptionPanel = new JOBMEncryptionEditor();
            
            jEncryptionPanel.loadSettings(backupSet.getSecuritySettings());
            jEncryptionPanel.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
        }

        showPanel(jEncryptionPanel, BorderLayout.NORTH);
        // Previous appears when any earlier step is enabled; this is always the last step, so OK
        // is shown.
        jPreviousButton.setVisible(showSettingPanel || showSourcePanel || showSchedulePanel);
        jNextButton.setVisible(false);
        jOKButton.setVisible(true);

        wizardStep = 4;
        setNavigationEnabled(true);
    }

    /**
     * Replaces everything in the dialog's center panel with newPanel, using CENTER when no
     * constraints are given, and refreshes it; does nothing if there is no center panel.
     */
    protected void showPanel(JPanel newPanel, Object constraints)
    {
       JPanel centerPanel = getCenterPanel();
       if (centerPanel == null)
    	   return;
       if(constraints == null)
       {
           constraints = BorderLayout.CENTER;
       }
       centerPanel.removeAll();
       centerPanel.add(newPanel, constraints);
       centerPanel.updateUI();
    }

    protected void showCenterPanel(JPanel newPanel)
    {
        showPanel(newPanel, BorderLayout.CENTER);
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        // The cast to T is unchecked and T is inferred as an unchecked type at each call, so any
        // Throwable leaves unchanged; the method never returns, and callers write throw before it
        // so the compiler sees that path end.
        throw (T) thrown;
    }
}
