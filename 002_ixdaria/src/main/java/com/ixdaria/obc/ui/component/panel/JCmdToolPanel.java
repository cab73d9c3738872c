/*
 * Edits a command and its working directory for a CmdToolSet in a two-column form, with labels on
 * the west and inputs in the centre. setCmdToolSet enables the fields, stores the set and fills
 * both inputs from it. saveSettings checks the inputs and writes them back only if every check
 * passes. With no set, the loads show empty text, and saveSettings and the setters do nothing.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.afc.ui.JIxdariaTextField;
import com.ixdaria.encryptedio.CmdToolSet;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.component.JFilePathItem;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Display the command tool settings.
 */
public class JCmdToolPanel extends JPanel
{
  
  private static final Icon preCmdToolTitleIcon = new ImageIcon(JCmdToolPanel.class.getResource(
      "/images/subtitle_prebk.png"));
  /**
   * These messages are looked up once, when the class loads.
   */
  private static final String   commandBlankMsg           = Messages.messages.getMessage("COMMAND_CANNOT_BE_LEFT_BLANK");

  private static final String workingDirBlankMsg = Messages.messages.getMessage("WORKING_DIR_CANNOT_BE_LEFT_BLANK");
  private static final String workingDirNotExistMsg = Messages.messages.getMessage("WORKING_DIR_DOES_NOT_EXIST");
  
  protected CmdToolSet cmdToolSet =  null;
  
  /**
   * An 8-pixel horizontal gap separates the label column from the input column.
   */
  BorderLayout thisBorderLayout = new BorderLayout(8, 0);
  JPanel jWThisPanel = new JPanel();
  /**
   * A single column with 2-pixel gaps; its rows line up with those of jWThisGridLayout by the
   * order components are added.
   */
  GridLayout jWThisGridLayout = new GridLayout(0, 1, 0, 2);
  JLabel jCmdLabel = new JLabel(Messages.messages.getMessage("COMMAND") + " :");
  JLabel jWorkingPathLabel = new JLabel(Messages.messages.getMessage("WORKING_DIRECTORY") + " :");
  JPanel jCThisPanel = new JPanel();
  GridLayout jCThisGridLayout = new GridLayout(0, 1, 0, 2);
  JIxdariaTextField jCmdTextField = new JIxdariaTextField();
  JFilePathItem jWorkingPathItem = new JFilePathItem(Messages.messages.getMessage("CHANGE_WORKING_DIRECTORY"));
  
  
  
  /**
   * Constructor
   */
  public JCmdToolPanel()
  {
    try
    {
      initComponents();
      
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void initComponents()
  {
    setLayout(thisBorderLayout);
    setOpaque(false);
    jWThisPanel.setLayout(jWThisGridLayout);
    jCThisPanel.setLayout(jCThisGridLayout);
    jWThisPanel.setOpaque(false);
    jCThisPanel.setOpaque(false);
    
    // The working directory is added before the command in both columns, so each label sits beside
    // its own input.
    jWThisPanel.add(jWorkingPathLabel);
    jWThisPanel.add(jCmdLabel);
    
    jCThisPanel.add(jWorkingPathItem);
    jCThisPanel.add(jCmdTextField);
    
    add(jWThisPanel, BorderLayout.WEST);
    add(jCThisPanel, BorderLayout.CENTER);
    
  }

  protected String getCommand()
  {
    return jCmdTextField.getText();
  }
  
  protected void setCommand(String command)
  {
    if(cmdToolSet != null)
    {
      cmdToolSet.setCommand(command);
    }
  }

  protected void loadCommand()
  {
    String command = "";
    
    // With a null set the field is cleared rather than keeping the previous set's text.
    if (cmdToolSet != null)
    {
      command = cmdToolSet.getCommand();
    }

    jCmdTextField.setText(command);
  }
  
  protected String getWorkingDir()
  {
    return jWorkingPathItem.getPath();
  }
  
  protected void setWorkingDir(String workingDir)
  {
    if(cmdToolSet != null)
    {
      cmdToolSet.setWorkingDir(workingDir);
    }
  }
  
  protected void loadWorkingDir()
  {
    String workingDir = "";
    
    if (cmdToolSet != null)
    {
      workingDir = cmdToolSet.getWorkingDir();
    }
    
    jWorkingPathItem.setPath(workingDir);
  }
  
  /**
   * To save this command tool set
   */
  public void saveSettings() throws Exception
  {
    // Without a set there is nothing to save, so validation is skipped as well.
    if(cmdToolSet == null)
    {
      return;
    }
    
    String workingDir = getWorkingDir();
    // Whitespace-only input counts as blank, but the untrimmed value is what gets stored.
    if("".equals(workingDir.trim()))
    {
      throw new Exception(workingDirBlankMsg);
    }
    
    // Existence is checked on the path as typed, so a relative path resolves against the process's
    // current directory.
    File dir = new File(workingDir);
    if(!dir.exists())
    {
      throw new Exception(workingDirNotExistMsg + " - " + workingDir);
    }
    
    String cmd = getCommand();
    if("".equals(cmd.trim()))
    {
      throw new Exception(commandBlankMsg);
    }
    
    // The set changes only after all three checks pass, so a failed check leaves it untouched.
    setWorkingDir(workingDir);
    setCommand(cmd);
  }
  
  public CmdToolSet getCmdToolSet()
  {
    return cmdToolSet;
  }

  /**
   * @param cmdToolSet The cmdToolSet to set.
   * @param isEditable : check whether the component should be made editable.
   */
  public void setCmdToolSet(CmdToolSet cmdToolSet, boolean isEditable)
  {
    // The enabled state comes from the new set before it is stored. With null, every field is
    // disabled whatever isEditable says.
    setFieldsEnabled(cmdToolSet != null, isEditable);
    
    this.cmdToolSet = cmdToolSet;
    
    loadCommand();
    loadWorkingDir();
  }
  
  /**
   * Labels follow isEnabled alone, while inputs need both flags, so a read-only set shows enabled
   * labels beside disabled inputs.
   */
  public void setFieldsEnabled(boolean isEnabled, boolean isEditable)
  {
    super.setEnabled(isEnabled);
    jCmdLabel.setEnabled(isEnabled);
    jCmdTextField.setEnabled(isEnabled && isEditable);
    
    jWorkingPathLabel.setEnabled(isEnabled);
    jWorkingPathItem.setEnabled(isEnabled && isEditable);
  }
}
