/*
 * Modal Swing dialog for picking a FILE backup set and a save folder, from which it builds a
 * BackupBlockCreator. The constructor lays out the widgets, lists the eligible set IDs from the
 * profile and centres the window; the caller then shows it, and setVisible(true) blocks until the
 * dialog is hidden. confirmSelection stores the creator in block and hides the dialog, and
 * getBlock hands the creator back afterwards, or null if none was built. Button and combo events
 * go to listener objects that are created with a reference to this dialog.
 */
import com.ixdaria.backup.BackupBlockCreator;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcRes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

class JSelectBsetToBlockDialog extends JDialog
{
	public static final Font DEFAULT_FONT = new Font("Dialog", Font.PLAIN, 12);
	
	private static ObcRes resources = BackupContext.getResources();
  
	JPanel jpnlUpper = new JPanel();
	JPanel jpnlFileLocation = new JPanel();
	JPanel jpnlBackupSet = new JPanel();
	JComboBox jcmbboxBackupSet = new JComboBox();
	JTextField jtxtFileLocation = new JTextField();
	JButton jbtnChooseLocation = new JButton();
	BorderLayout jbdrlytPnlThis = new BorderLayout();
	JPanel jpnlLower = new JPanel();
	JPanel jpnlButton = new JPanel();
	JButton jbtnCancel = new JButton();
	JButton jbtnOK = new JButton();
	GridLayout jgrdlytPnlUpper = new GridLayout();
	BorderLayout jbdrlytPnlFileLocation = new BorderLayout();
	BorderLayout jbdrlytPnlBackupSet = new BorderLayout();
	BorderLayout jbdrlytPnlLower = new BorderLayout();
	GridLayout gridLayout1 = new GridLayout();
	BorderLayout borderLayout1 = new BorderLayout();
	BorderLayout borderLayout2 = new BorderLayout();
	BorderLayout borderLayout3 = new BorderLayout();
	BorderLayout borderLayout4 = new BorderLayout();
	BackupContext settings;
	BackupBlockCreator block;

	/**
	 * Field initializers run before the constructor body, so these listeners already exist when
	 * layoutComponents registers them, but each receives this while the dialog is still being
	 * built.
	 */
	ActionListener jcmbboxBackupSetActionListener = new BlockDialogActionALListener(this);

	ActionListener jbtnCancelActionListener = new BlockDialogActionCListener(this);

	ActionListener jbtnOKActionListener = new SelectBsetDialogOkListener(this);

	ActionListener jbtnChooseLocationActionListener = new BlockDialogActionBListener(this);

	public JSelectBsetToBlockDialog(BackupContext settings)
	{
		try
		{
			layoutComponents();
			setTitle("BackupSet to BackupBlock");
			
			this.settings = settings;
			
			setModal(true);
			setSize(300, 200);
			setVisible(false);
			
			// Only FILE sets with at least one included path are offered; the combo box holds
			// their IDs.
			ArrayList list = settings.getProfile().getBackupSets();
			for (int c = 0; c < list.size(); c++)
			{
				BackupSet bset = (BackupSet) list.get(c);
				
				if (!"FILE".equals(bset.getBackupType()))
				{
					continue;
				}
				
				if (bset.getIncludedSources().size() == 0)
				{
					continue;
				}
				
				this.jcmbboxBackupSet.addItem(bset.getId());
			}
			
			// Default save location, kept until the user types a new one or Browse replaces it.
			this.jtxtFileLocation.setText("C:\\Temp");
			
			addWindowListener(new BlockDialogCloseListener(this));
			// Cancel gets this listener in addition to jbtnCancelActionListener from
			// layoutComponents, so both are notified on a click.
			this.jbtnCancel.addActionListener(new SelectBsetDialogCancelListener(this));
			
			// Must come after setSize, because the centring uses the current window size.
			centerOnScreen();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void layoutComponents()
	{
		this.jpnlUpper.setLayout(gridLayout1);
		this.gridLayout1.setColumns(1);
		this.gridLayout1.setRows(2);
		
		this.jpnlBackupSet.setLayout(borderLayout1);
		this.jpnlFileLocation.setLayout(borderLayout2);
		this.getContentPane().setLayout(borderLayout3);
		this.jpnlLower.setLayout(borderLayout4);
		
		this.jbtnOK.setText("OK");
		this.jbtnOK.addActionListener(this.jbtnOKActionListener);
		this.jbtnCancel.setText("Cancel");
		this.jbtnCancel.addActionListener(this.jbtnCancelActionListener);
		this.jbtnChooseLocation.setText("Browse");
		this.jbtnChooseLocation.addActionListener(this.jbtnChooseLocationActionListener);
		
		this.jpnlBackupSet.setBorder(BorderFactory.createCompoundBorder(new TitledBorder(
				BorderFactory.createEtchedBorder(Color.white, new Color(165, 163, 151)), "BackupSet ID"),
				BorderFactory.createEmptyBorder(10, 10, 10, 10)));
		this.jpnlFileLocation.setBorder(BorderFactory.createCompoundBorder(new TitledBorder(BorderFactory
				.createEtchedBorder(Color.white, new Color(165, 163, 151)), "Save Location"), BorderFactory
				.createEmptyBorder(10, 10, 10, 10)));
		this.jcmbboxBackupSet.addActionListener(this.jcmbboxBackupSetActionListener);
		
		this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		this.jpnlUpper.add(this.jpnlBackupSet);
		this.jpnlBackupSet.add(this.jcmbboxBackupSet, BorderLayout.CENTER);
		this.jpnlUpper.add(this.jpnlFileLocation);
		this.jpnlButton.add(this.jbtnOK);
		this.jpnlButton.add(this.jbtnCancel);
		this.jpnlFileLocation.add(this.jtxtFileLocation, BorderLayout.CENTER);
		this.jpnlFileLocation.add(this.jbtnChooseLocation, BorderLayout.EAST);
		this.getContentPane().add(this.jpnlLower, BorderLayout.SOUTH);
		this.jpnlLower.add(this.jpnlButton, BorderLayout.EAST);
		this.getContentPane().add(this.jpnlUpper, BorderLayout.CENTER);
	}

	protected void hideDialog()
	{
		setVisible(false);
	}

	/**
	 * Chooser limited to directories; if it is dismissed without approval the text field keeps its
	 * value.
	 */
	public void browseLocation(ActionEvent e)
	{
		JFileChooser browser = new JFileChooser();
		browser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int returnVal = browser.showOpenDialog(null);
	
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			File selectedFile = browser.getSelectedFile();
			
			this.jtxtFileLocation.setText(selectedFile.getAbsolutePath());
		}
	}

	/**
	 * The target folder is the save location with the set ID as a child, so C:\Temp and set 1001
	 * give C:\Temp\1001. With an empty combo the ID is null, the File constructor throws
	 * NullPointerException, the trace is printed and block keeps its earlier value.
	 */
	public void confirmSelection(ActionEvent e)
	{
		String bsetID = (String) this.jcmbboxBackupSet.getSelectedItem();
		
		String fileLoc = this.jtxtFileLocation.getText();
		
		try
		{
			File toDir = new File(fileLoc, bsetID);
			block = new BackupBlockCreator(this.settings, bsetID, toDir);
		}
		catch (Exception executionExp)
		{
			executionExp.printStackTrace();
		}
		
		// The dialog is hidden whether or not creation succeeded, which returns control to the
		// caller blocked in setVisible(true).
		hideDialog();
	}

	public void onBackupSetChanged(ActionEvent e)
	{}

	public void onWindowClosing(ActionEvent e)
	{}

	public BackupBlockCreator getBlock()
	{
		return this.block;
	}

	private void centerOnScreen()
	{
		Dimension windowSize = getSize();
		Dimension screenSize = getToolkit().getScreenSize();
		// For example, a 300x200 window on a 1920x1080 screen is placed at (810, 440).
		setLocation((screenSize.width - windowSize.width) / 2, (screenSize.height - windowSize.height) / 2);
	}
}
