package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * A dialog used to add or edit a pattern.
 */
public class PatternDialog extends BaseDialog 
{   
	// icon used
	private static final Icon patternIcon = new ImageIcon(
			(PatternDialog.classRef == null ? (PatternDialog.classRef = classForName("com.ixdaria.obc.PatternDialog")) : PatternDialog.classRef)
			.getResource("/images/subtitle_pattern.png"));

	// main panel and layouts
	protected ListenerList3 listeners = new ListenerList3();
	protected NamedValue pattern = null;
	JPanel mainPanel = new JPanel();
	BorderLayout mainLayout = new BorderLayout();
	IconTextButton titleButton = new IconTextButton(UIRes.res.getMessage("PATTERN"),
			patternIcon);
	BorderLayout titleLayout = new BorderLayout();

	JPanel inputPanel = new JPanel();
	BorderLayout inputLayout = new BorderLayout();
	TextField patternField = new TextField();          

	/** Creates a dialog without an owner. */
	protected PatternDialog() 
	{
		init();
	}

	/**
	 * @param parent the owner dialog.
	 */
	public PatternDialog(Dialog parent) 
	{
		super(parent);
		init();
	}

	/**
	 * @param parent the owner frame.
	 */
	public PatternDialog(Frame parent) 
	{
		super(parent);
		init();
	}

	/**
	 * @param parent the owner dialog.
	 * @param pattern the pattern to edit.
	 */
	public PatternDialog(Dialog parent, NamedValue pattern)
	{       
		super(parent);
		init();
		setPattern(pattern);
	}

	/**
	 * @param parent the owner frame.
	 * @param pattern the pattern to edit.
	 */
	public PatternDialog(Frame parent, NamedValue pattern)
	{
		super(parent);
		init();
		setPattern(pattern);
	}

	/** Initializes the dialog. */
	private final void init() 
	{
		try 
		{
			jbInit();
			buildDialog();
			addListeners();
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}

	/**
	 * @param pattern the pattern to edit.
	 */
	private final void setPattern(NamedValue pattern) 
	{
		if (pattern == null) { return; }
		this.pattern = pattern;
		String text = pattern.getDescription().trim();
		setTitle(UIRes.res.getMessage("PROPERTIES_V0", text));
		patternField.setText(text);
		updateOkState();
	}

	/** Perform GUI initialization. */
	private final void jbInit() 
	{ 
		mainPanel.setLayout(mainLayout);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		mainPanel.setOpaque(false);

		titleButton.setLayout(titleLayout);    
		inputPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		inputPanel.setOpaque(false);
		inputPanel.setLayout(inputLayout);

		// window title
		setTitle(UIRes.res.getMessage("ADD_NEW_PATTERN"));

		mainPanel.add(titleButton, BorderLayout.CENTER);
		titleButton.add(inputPanel, BorderLayout.NORTH);    
		inputPanel.add(patternField, BorderLayout.CENTER);  
	}

	/** Builds the dialog. */
	private final void buildDialog()
	{
		getCenterPanel().add(mainPanel, BorderLayout.CENTER);    
		okButton.setEnabled(false);
	}

	/** Adds event listeners. */
	private final void addListeners()
	{
		patternField.getDocument().addDocumentListener(
				new DocumentChangeListener10(this));  
	}

	/**
	 * @param listener a listener.
	 */
	public final void addPatternListener(OptionSelectionListener listener) 
	{
		listeners.addListener(listener);
	}

	/**
	 * @param listener a listener.
	 */
	public final void removePatternListener(OptionSelectionListener listener) 
	{
		listeners.removeListener(listener);
	}

	/** Updates the OK button's state. */
	protected final void updateOkState() 
	{       
		// button enabled only if the field has content
		String text = patternField.getText().trim();
		okButton.setEnabled(text.length() > 0);
	}

	/** The OK button handler. */
	protected final void doOK() 
	{
		String text = patternField.getText().trim();
		if (pattern == null) 
		{
			pattern = new NamedValue("", text);
			// notify that a pattern was added
			listeners.fireAdded(pattern);
		} 
		else 
		{
			pattern.setDescription(text);
			// notify that the pattern has been updated
			listeners.fireUpdated(pattern);
		}
		super.doOK();
	}

	/**
	 * Returns the class object corresponding to the specified class name.
	 * 
	 * @param name the class name.
	 */
	static final Class classForName(String name)
	{
		try 
		{
			return Class.forName(name);
		} 
		catch (ClassNotFoundException ex) 
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	static Class classRef;
}
