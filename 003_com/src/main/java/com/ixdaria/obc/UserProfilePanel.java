/*
 * Builds a modal user-profile dialog with user-information, contact and time-zone sections, and
 * moves values between those widgets and a UserProfile view model. The frame constructor runs
 * init, which lays out components, fills the time-zone list and installs the contact listener. It
 * then runs refreshVisibility, which shows or hides widgets from the domain and simple-mode flags
 * and the contact-framework flag, fetches the current profile and loads it. The load and save
 * methods branch on which widgets are marked visible, so visibility must be set before data moves
 * in either direction. On OK, unless in simple mode, saveAll writes the fields back to the model
 * and the save-password choice to the current root entry. Contacts in the combo box are ContactRef
 * wrappers, and an empty ContactRef placeholder stands in whenever there would otherwise be no
 * item.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;

public class UserProfilePanel extends BaseDialog {
	protected static final Icon userInfoIcon = new ImageIcon(UserProfilePanel.class.getResource("/images/subtitle_userinfo.png"));
	
	protected static final Icon contactIcon = new ImageIcon(UserProfilePanel.class.getResource("/images/subtitle_contact.png"));
	
	protected static final Icon timeZoneIcon = new ImageIcon(UserProfilePanel.class.getResource("/images/subtitle_timezone.png"));
	
	protected static final Icon changeIcon = new ImageIcon(UserProfilePanel.class.getResource("/images/ico-b_change.png"));
	
	protected static final Icon addIcon = new ImageIcon(UserProfilePanel.class.getResource("/images/ico-b_add.png"));
	
	protected static final Icon removeIcon = new ImageIcon(UserProfilePanel.class.getResource("/images/ico-b_remove.png"));
	
	protected static final Icon propertiesIcon = new ImageIcon(UserProfilePanel.class.getResource("/images/ico-b_properties.png"));
	
	// Feature flags
	// Whether the domain fields are shown.
	protected static boolean domainEnabled = false;
	
	// When set, editing controls are hidden or disabled.
	protected static boolean simpleMode = false;
	
	// Cleared while the contact combo box is being reloaded.
	protected boolean suppressEvents = true;
	
	// View model
	protected UserProfile profileModel = null;
	
	// Cached array of ContactRef objects in the contact combo box.
	protected Object[] contactItems = null;
	
	JPanel rootPanel = new JPanel();
	BorderLayout rootLayout2 = new BorderLayout(0, 4);
	IconTextButton userInfoSection = new IconTextButton(UIRes.res.getMessage("USER_INFORMATION"), userInfoIcon);
	IconTextButton contactSection = new IconTextButton(UIRes.res.getMessage("CONTACT"), contactIcon);
	IconTextButton timeZoneSection = new IconTextButton(UIRes.res.getMessage("TIME_ZONE"), timeZoneIcon);
	BorderLayout userInfoSectionLayout = new BorderLayout();
	JPanel userInfoPanel = new JPanel();
	BorderLayout contactSectionLayout = new BorderLayout();
	JPanel contactPanel = new JPanel();
	BorderLayout timeZoneLayout = new BorderLayout();
	JPanel timeZonePanel = new JPanel();
	StyledComboBox timeZoneCombo = new StyledComboBox();
	BorderLayout timeZoneContentLayout = new BorderLayout();
	BorderLayout contactPanelLayout = new BorderLayout(0, 2);
	/**
	 * Items are ContactRef objects; the selected one feeds the read-only name and email labels
	 * through updateContactButtons.
	 */
	StyledComboBox contactCombo = new ContactComboBox(this);
	JPanel contactFieldsPanel = new JPanel();
	JPanel contactButtonPanel = new JPanel();
	/**
	 * Alignment 2 is FlowLayout.RIGHT, with a 4 px horizontal gap and no vertical gap.
	 */
	FlowLayout buttonFlowLayout = new FlowLayout(2, 4, 0);
	IconButton3 addButton = new PopupMenuButton(this, UIRes.res.getMessage("ADD"), addIcon);
	IconButton3 removeButton = new RemoveContactButton(this, UIRes.res.getMessage("REMOVE"), removeIcon);
	IconButton3 propertiesButton = new ContactPropertiesButton(this, UIRes.res.getMessage("PROPERTIES"), propertiesIcon);
	GridBagLayout contactFieldsLayout = new GridBagLayout();
	JIxdariaLabel contactNameLabel = new JIxdariaLabel(UIRes.res.getMessage("CONTACT_NAME") + " :");
	JIxdariaLabel contactNameField = new JIxdariaLabel();
	JIxdariaLabel contactEmailLabel = new JIxdariaLabel(UIRes.res.getMessage("CONTACT_EMAIL") + " :");
	JIxdariaLabel contactEmailField = new JIxdariaLabel();
	JIxdariaLabel loginNameLabel = new JIxdariaLabel(UIRes.res.getMessage("LOGIN_NAME") + " :");
	JIxdariaLabel loginNameField = new JIxdariaLabel();
	JIxdariaLabel displayNameLabel = new JIxdariaLabel(UIRes.res.getMessage("DISPLAY_NAME") + " :");
	/**
	 * loadPassword and savePassword move the view model's display name through this field.
	 */
	TextField loginPasswordField = new TextField();
	JIxdariaLabel loginPasswordLabel = new JIxdariaLabel(UIRes.res.getMessage("LOGIN_PASS") + " :");
	IconButton3 changePasswordButton = new ShowLogLabel(this, UIRes.res.getMessage("CHANGE"), changeIcon);
	/**
	 * Fixed asterisks; no code here writes the real password into it.
	 */
	JIxdariaLabel maskedPasswordField = new JIxdariaLabel("******");
	LnfCheckBox savePasswordCheckBox = new LnfCheckBox(UIRes.res.getMessage("SAVE_PASS"));
	JPanel contactSectionPanel = new JPanel();
	BorderLayout contactSectionPanelLayout = new BorderLayout(8, 0);
	JPanel contactLabelsPanel = new JPanel();
	JPanel contactInputsPanel = new JPanel();
	GridLayout contactInputsLayout = new GridLayout(0, 1, 0, 2);
	GridLayout contactLabelsLayout = new GridLayout(0, 1, 0, 2);
	JIxdariaLabel contactSectionNameLabel = new JIxdariaLabel(UIRes.res.getMessage("CONTACT_NAME") + " :");
	JIxdariaLabel contactSectionEmailLabel = new JIxdariaLabel(UIRes.res.getMessage("CONTACT_EMAIL") + " :");
	TextField contactSectionNameField = new TextField();
	TextField contactSectionEmailField = new TextField();
	JIxdariaLabel domainLabel = new JIxdariaLabel(UIRes.res.getMessage("DOMAIN") + " :");
	JIxdariaLabel domainField = new JIxdariaLabel();
	BorderLayout userInfoPanelLayout = new BorderLayout(8, 0);
	JPanel userInfoWestPanel = new JPanel();
	JPanel userInfoCenterPanel = new JPanel();
	BorderLayout userInfoWestLayout = new BorderLayout(0, 2);
	JPanel loginLabelsPanel = new JPanel();
	BorderLayout loginLabelsLayout = new BorderLayout();
	BorderLayout userInfoCenterLayout = new BorderLayout(0, 2);
	JPanel loginPanel = new JPanel();
	BorderLayout loginPanelLayout = new BorderLayout();
	JPanel passwordFieldPanel = new JPanel();
	BorderLayout passwordFieldLayout = new BorderLayout(4, 0);
	JPanel loginInfoPanel = new JPanel();
	BorderLayout loginInfoLayout = new BorderLayout();
	Component loginInfoStrut = Box.createVerticalStrut(2);
	Component domainStrut = Box.createVerticalStrut(2);
	JPanel passwordLabelPanel = new JPanel();
	BorderLayout passwordLabelLayout = new BorderLayout();
	JPanel domainFieldPanel = new JPanel();
	BorderLayout domainFieldLayout = new BorderLayout();
	Component loginNameStrut = Box.createVerticalStrut(2);
	Component passwordStrut = Box.createVerticalStrut(2);
	JPanel loginPasswordPanel = new JPanel();
	BorderLayout loginPasswordPanelLayout = new BorderLayout();
	/**
	 * Shown in place of loginPasswordField when both the contact framework and simple mode are on.
	 */
	JIxdariaLabel domainFlagField = new JIxdariaLabel();
	
	/*
	 * Static initializer, determine feature set based on feature flags.
	 */
	static {
		// Both flags are read once when the class loads and are shared by every instance, so later
		// flag changes are not seen by new dialogs.
		domainEnabled = FeatureFlags.isDomainEnabled(); // Accessor for domainEnabled feature flag
		simpleMode = FeatureFlags.isSimpleMode(); // Accessor for simpleMode feature flag
	}
	
	/**
	 * No-args constructor.
	 */
	protected UserProfilePanel() {
		// Unlike the frame constructor, this does not call refreshVisibility, so profileModel
		// stays null and no data is loaded until that method runs.
		init();
	}
	
	/**
	 * Constructs a styled modal dialog.
	 * 
	 * @param parent Parent frame.
	 */
	public UserProfilePanel(final Frame parent) {
		super(parent);
		// init must run first because refreshVisibility toggles and fills the components that init
		// builds and attaches.
		init();
		refreshVisibility();
	}
	
	/*
	 * Builds the components and installs listeners.
	 */
	private final void init() {
		// Any exception while building is printed and swallowed, so the dialog can open with only
		// part of its layout.
		try {
			jbInit();
			populateRoot();
			attachListeners();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Basic Swing component initialization.
	 */
	private final void jbInit() {
		rootPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		rootPanel.setOpaque(false);
		rootPanel.setLayout(rootLayout2);
		userInfoSection.setLayout(userInfoSectionLayout);
		contactSection.setLayout(contactSectionLayout);
		timeZoneSection.setLayout(timeZoneLayout);
		userInfoPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		userInfoPanel.setOpaque(false);
		userInfoPanel.setLayout(userInfoPanelLayout);
		contactPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		contactPanel.setOpaque(false);
		contactPanel.setLayout(contactPanelLayout);
		timeZonePanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		timeZonePanel.setOpaque(false);
		timeZonePanel.setLayout(timeZoneContentLayout);
		contactButtonPanel.setLayout(buttonFlowLayout);
		// The -4 left and right insets offset the FlowLayout's 4 px gap at the panel edges.
		contactButtonPanel.setBorder(BorderFactory.createEmptyBorder(2, -4, 0, -4));
		contactButtonPanel.setOpaque(false);
		contactFieldsPanel.setLayout(contactFieldsLayout);
		contactFieldsPanel.setOpaque(false); // transparent
		setTitle(UIRes.res.getMessage("USER_PROFILE"));
		contactSectionPanel.setLayout(contactSectionPanelLayout);
		contactSectionPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		contactSectionPanel.setOpaque(false);
		contactInputsPanel.setLayout(contactInputsLayout);
		contactLabelsPanel.setLayout(contactLabelsLayout);
		contactLabelsPanel.setOpaque(false);
		contactInputsPanel.setOpaque(false);
		userInfoWestPanel.setLayout(userInfoWestLayout);
		loginLabelsPanel.setLayout(loginLabelsLayout);
		userInfoCenterPanel.setLayout(userInfoCenterLayout);
		loginPanel.setLayout(loginPanelLayout);
		passwordFieldPanel.setLayout(passwordFieldLayout);
		loginNameLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
		loginNameField.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
		domainLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
		domainField.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
		userInfoWestPanel.setOpaque(false);
		userInfoCenterPanel.setOpaque(false);
		loginLabelsPanel.setOpaque(false);
		passwordFieldPanel.setOpaque(false);
		loginPanel.setOpaque(false);
		loginInfoPanel.setLayout(loginInfoLayout);
		passwordLabelPanel.setLayout(passwordLabelLayout);
		loginInfoPanel.setOpaque(false);
		passwordLabelPanel.setOpaque(false);
		domainFieldPanel.setOpaque(false);
		domainFieldPanel.setLayout(domainFieldLayout);
		loginPasswordPanel.setLayout(loginPasswordPanelLayout);
		loginPasswordPanel.setOpaque(false);
		// Root layout: user information at the top, contact in the middle, time zone at the
		// bottom.
		rootPanel.add(userInfoSection, BorderLayout.NORTH);
		userInfoSection.add(userInfoPanel, BorderLayout.NORTH);
		rootPanel.add(timeZoneSection, BorderLayout.SOUTH);
		rootPanel.add(contactSection, BorderLayout.CENTER);
		timeZoneSection.add(timeZonePanel, BorderLayout.NORTH);
		timeZonePanel.add(timeZoneCombo, BorderLayout.CENTER);
		contactPanel.add(contactCombo, BorderLayout.NORTH);
		contactPanel.add(contactButtonPanel, BorderLayout.SOUTH);
		contactButtonPanel.add(addButton, null);
		contactButtonPanel.add(removeButton, null);
		contactButtonPanel.add(propertiesButton, null);
		contactPanel.add(contactFieldsPanel, BorderLayout.CENTER);
		// Grid: column 0 holds labels with no fill, column 1 holds values with weightx 1 so they
		// take the extra width; row 0 is name and row 1 is email.
		contactFieldsPanel.add(contactEmailField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		contactFieldsPanel.add(contactNameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 2, 8), 0, 0));
		contactFieldsPanel.add(contactNameField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		contactFieldsPanel.add(contactEmailLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 8), 0, 0));
		// The contact section holds two alternative views: contactPanel (combo, labels, buttons)
		// and contactSectionPanel (editable fields); refreshVisibility shows exactly one of them
		// in every flag combination.
		contactSection.add(contactPanel, BorderLayout.NORTH);
		contactSectionPanel.add(contactLabelsPanel, BorderLayout.WEST);
		contactLabelsPanel.add(contactSectionNameLabel, null);
		contactLabelsPanel.add(contactSectionEmailLabel, null);
		contactSectionPanel.add(contactInputsPanel, BorderLayout.CENTER);
		contactInputsPanel.add(contactSectionNameField, null);
		contactInputsPanel.add(contactSectionEmailField, null);
		userInfoPanel.add(userInfoWestPanel, BorderLayout.WEST);
		userInfoPanel.add(userInfoCenterPanel, BorderLayout.CENTER);
		userInfoCenterPanel.add(passwordFieldPanel, BorderLayout.CENTER);
		passwordFieldPanel.add(maskedPasswordField, BorderLayout.CENTER);
		passwordFieldPanel.add(changePasswordButton, BorderLayout.EAST);
		userInfoCenterPanel.add(loginPanel, BorderLayout.NORTH);
		userInfoCenterPanel.add(savePasswordCheckBox, BorderLayout.SOUTH);
		// The label column mirrors the value column row for row: login name, domain strut, domain
		// label here; login-name field, strut, domain field in domainFieldPanel; both pairs toggle
		// together so rows stay aligned.
		loginLabelsPanel.add(loginNameLabel, BorderLayout.NORTH);
		loginLabelsPanel.add(domainLabel, BorderLayout.SOUTH);
		loginLabelsPanel.add(domainStrut, BorderLayout.CENTER);
		passwordLabelPanel.add(loginPasswordLabel, BorderLayout.NORTH);
		loginInfoPanel.add(loginLabelsPanel, BorderLayout.NORTH);
		// The display-name label and its strut pair with passwordStrut and loginPasswordPanel on
		// the value side; all four follow the contact-framework flag.
		loginInfoPanel.add(displayNameLabel, BorderLayout.SOUTH);
		loginInfoPanel.add(loginInfoStrut, BorderLayout.CENTER);
		userInfoWestPanel.add(loginInfoPanel, BorderLayout.NORTH);
		userInfoWestPanel.add(passwordLabelPanel, BorderLayout.CENTER);
		domainFieldPanel.add(loginNameStrut, BorderLayout.CENTER);
		domainFieldPanel.add(domainField, BorderLayout.SOUTH);
		domainFieldPanel.add(loginNameField, BorderLayout.NORTH);
		loginPanel.add(passwordStrut, BorderLayout.CENTER);
		contactSection.add(contactSectionPanel, BorderLayout.SOUTH);
		loginPanel.add(loginPasswordPanel, BorderLayout.SOUTH);
		loginPanel.add(domainFieldPanel, BorderLayout.NORTH);
		loginPasswordPanel.add(loginPasswordField, BorderLayout.CENTER);
		loginPasswordPanel.add(domainFlagField, BorderLayout.NORTH);
	}
	
	/*
	 * Dynamic component initialization.
	 */
	private final void populateRoot() {
		// The whole form goes at the top of BaseDialog's center panel.
		getCenterPanel().add(rootPanel, BorderLayout.NORTH);
		
		// The zones are copied into a Vector for the model; DefaultComboBoxModel selects the first
		// entry when the list is non-empty, which becomes the default zone.
		Vector<String> timeZones = new Vector<String>(DateUtil.getTimeZones());
		timeZoneCombo.setModel(new DefaultComboBoxModel<String>(timeZones));
	}
	
	/*
	 * Installs listeners.
	 */
	private final void attachListeners() {
		contactCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(final ItemEvent event) {
				UserProfilePanel.this.onContactChanged(event);
			}
		});
	}
	
	// --- LISTENERS -----------------------------------------------------------------------------
	
	/*
	 * Refreshes the contact fields and buttons when a contact gets selected.
	 */
	private final void onContactChanged(final ItemEvent event) {
		// A selection change fires DESELECTED for the old item and SELECTED for the new one;
		// acting on SELECTED only updates the labels once per change.
		if (event.getStateChange() != ItemEvent.SELECTED) return;
		updateContactButtons();
	}
	
	// --- FORWARDING ----------------------------------------------------------------------------
	
	/*
	 * @see com.ixdaria.obc.BaseDialog#onOk()
	 */
	protected final void onOk() {
		// In simple mode nothing is written back; the dialog just closes through the base class.
		if (!simpleMode) saveAll();
		super.onOk();
	}
	
	// --- ACTION --------------------------------------------------------------------------------
	
	/*
	 * Loads user and contact information from the view model into the gui.
	 */
	protected final void loadFromModel() {
		// Each loader checks widget visibility, so this depends on refreshVisibility having set it
		// first.
		loadUserInfo();
		loadPassword();
		loadSavePasswordFlag();
		loadContacts();
		loadSelectedTimeZone();
	}
	
	/*
	 * Loads user name and domain of currently logged in user.
	 */
	protected final void loadUserInfo() {
		UserIdentity id = ProfileHandler.getProfileForCurrentUser();
		// With no identity, both values fall back to empty strings.
		String user = (id != null ? id.getUser() : "");
		String domain = (id != null ? id.getDomain() : "");
		loginNameField.setText(user);
		// The domain is written only when its field is shown; otherwise the field keeps its
		// earlier text.
		if (domainField.isVisible()) {
			domainField.setText(domain);
		}
	}
	
	/*
	 * Copies the display name out of the view model into the text field.
	 */
	protected final void loadPassword() {
		String password = "";
		if (profileModel != null) {
			password = profileModel.getDisplayName();
		}
		// isVisible checks the field's own flag, not its parents', so the field can be filled
		// while its hidden panel keeps it off screen.
		if (loginPasswordField.isVisible()) {
			loginPasswordField.setText(password);
		}
	}
	
	/*
	 * Copies the text field into the view model's display name.
	 */
	protected final void savePassword() {
		if (profileModel != null) {
			// Same own-flag check as in loadPassword: in simple mode with the contact framework
			// on, the display name is left untouched.
			if (loginPasswordField.isVisible()) {
				profileModel.setDisplayName(loginPasswordField.getText());
			}
		}
	}
	
	/*
	 * Loads current "save password" flag into checkbox.
	 */
	protected final void loadSavePasswordFlag() {
		RemoteFileEntry root = TreeUtil.getCurrentRootNode();
		// Only the exact string "Y" checks the box; a missing root or any other value leaves it
		// unchecked.
		boolean savePassword = (root != null && "Y".equals(root.getSavePassword()));
		savePasswordCheckBox.setSelected(savePassword);
	}
	
	/*
	 * Copies the checkbox selection into the root entry and saves it.
	 */
	protected final void saveSavePasswordFlag() {
		RemoteFileEntry root = TreeUtil.getCurrentRootNode();
		// Without a root entry the checkbox choice is not stored anywhere.
		if (root == null) return;
		root.setSavePassword(savePasswordCheckBox.isSelected() ? "Y" : "N");
		try {
			// Any Throwable from save is caught and dropped, so OK proceeds whether or not
			// persisting succeeded.
			root.save();
		} catch (Throwable t) {
			// ignored
		}
	}
	
	/*
	 * Loads all contact references from the view model into the gui elements.
	 */
	protected final void loadContacts() {
		ArrayList contacts = null;
		if (profileModel != null) {
			contacts = profileModel.getContacts();
		}
		
		// contactPanel's visibility is always set by refreshVisibility, so this picks the combo
		// view or the plain-field view.
		if (contactPanel.isVisible()) { // Combo box and buttons
			// Transform list into cached array of ContactRef objects.
			ArrayList refs = new ArrayList();
			if (contacts != null && contacts.size() > 0) {
				for (int i = 0; i < contacts.size(); i++) {
					Object contact = contacts.get(i);
					// Entries that are not LabeledEntry objects are skipped without a placeholder.
					if (contact instanceof LabeledEntry) {
						refs.add(new ContactRef((LabeledEntry) contact));
					}
				}
			} else {
				// If user doesn't have a contact, we need to add one dummy.
				refs.add(new ContactRef());
			}
			contactItems = refs.toArray();
			
			// Sort, load into combo box, and update components.
			ArraySorter.sortObjectsByKey(contactItems);
			suppressEvents = false;
			contactCombo.setModel(new DefaultComboBoxModel(contactItems));
			contactCombo.setSelectedIndex(0);
			// setModel already selects the first item, so setSelectedIndex(0) may fire no SELECTED
			// event; calling this directly keeps the labels and buttons in step.
			updateContactButtons();
			suppressEvents = true;
		} else {
			String contactName = "";
			String contactEmail = "";
			// Only the first entry is shown; its value is the name and its label the email.
			if (contacts != null && contacts.size() > 0) { // first entry is used
				Object item = contacts.get(0);
				if (item instanceof LabeledEntry) {
					contactName = ((LabeledEntry) item).getValue();
					contactEmail = ((LabeledEntry) item).getLabel();
				}
			}
			// Load depends on mode.
			if (simpleMode) {
				contactNameField.setText(contactName);
				contactEmailField.setText(contactEmail);
			} else {
				contactSectionNameField.setText(contactName);
				contactSectionEmailField.setText(contactEmail);	
			}
		}
	}
	
	/*
	 * Copies contact info back out of gui fields into the view model.
	 */
	protected final void saveContacts() {
		// Collect LabeledEntry objects from all available ContactRef sources.
		ArrayList contacts = new ArrayList();
		// In the combo view the placeholder has no contact and is skipped, so the saved list can
		// be empty.
		if (contactPanel.isVisible()) {
			int n = contactCombo.getItemCount();
			for (int i = 0; i < n; i++) {
				Object item = contactCombo.getItemAt(i);
				if (item instanceof ContactRef) {
					LabeledEntry contact = ((ContactRef) item).getContact();
					if (contact != null) {
						contacts.add(contact);
					}
				}
			}
		} else {
			// Contact combo isn't visible; always add one contact.
			contacts.add(new LabeledEntry(contactSectionNameField.getText(), contactSectionEmailField.getText()));
		}
		
		// Update model
		if (profileModel != null) {
			// With no model, the collected contacts are discarded.
			profileModel.setContacts(contacts);
		}
	}
	
	/*
	 * Loads most recently selected time zone into gui from view model.
	 */
	protected final void loadSelectedTimeZone() {
		String timeZone = "";
		if (profileModel != null) {
			timeZone = profileModel.getTimeZone();
		}
		// A null or empty zone keeps the combo's current selection, which on a fresh dialog is the
		// first zone in the list.
		if (timeZone != null && !"".equals(timeZone)) {
			timeZoneCombo.setSelectedItem(timeZone);
		}
	}
	
	/*
	 * Saves currently selected time zone from gui back into view model.
	 */
	protected final void saveSelectedTimeZone() {
		if (profileModel != null) {
			// Stores the displayed string of the selection, matching the strings the combo was
			// filled with.
			profileModel.setTimeZone(timeZoneCombo.getSelectedItem().toString());
		}
	}
	
	/*
	 * Shows the change password dialog.
	 */
	public final void showContactDialog() {
		// Opens the password dialog with this panel as its owner.
		ChangePasswordDialog personalDialog = new ChangePasswordDialog(this);
		personalDialog.setVisible(true);
	}
	
	/*
	 * Convenience - triggers update of all persisted information.
	 */
	protected final void saveAll() {
		// Only onOk calls this, and only outside simple mode.
		savePassword();
		saveSavePasswordFlag();
		saveContacts();
		saveSelectedTimeZone();
	}
	
	/*
	 * Refresh visibility states based on the feature flags, then reloads the data.
	 */
	protected final void refreshVisibility() {
		// Read on each call, unlike the two static flags read at class load.
		boolean contactFramework = ContextHolder.isContactFrameworkEnabled();
		
		// Domain section - hidden if not enabled.
		domainStrut.setVisible(domainEnabled);
		domainLabel.setVisible(domainEnabled);
		loginNameStrut.setVisible(domainEnabled);
		domainField.setVisible(domainEnabled);
		
		// Mode section. Some components depend on both simple mode and contact framework flags.
		loginInfoStrut.setVisible(contactFramework);
		displayNameLabel.setVisible(contactFramework);
		passwordStrut.setVisible(contactFramework);
		loginPasswordPanel.setVisible(contactFramework);
		// With the framework off these two keep their earlier visibility, but their parent
		// loginPasswordPanel is hidden anyway.
		if (contactFramework) { // visibility toggling
			domainFlagField.setVisible(simpleMode);
			loginPasswordField.setVisible(!simpleMode);
		}
		changePasswordButton.setVisible(!simpleMode); // either way
		// Matrix: framework on shows the combo view with buttons unless simple; framework off and
		// simple shows only the read-only name and email labels; framework off and not simple
		// shows the editable fields.
		if (contactFramework) {
			contactPanel.setVisible(true);
			contactSectionPanel.setVisible(false);
			contactButtonPanel.setVisible(!simpleMode);
		} else {
			contactPanel.setVisible(simpleMode);
			contactSectionPanel.setVisible(!simpleMode);
			if (simpleMode) { // visibility toggling
				contactCombo.setVisible(false);
				contactButtonPanel.setVisible(false);
			}
		}
		// In simple mode the zone is display-only, which matches onOk skipping saveAll.
		timeZoneCombo.setEnabled(!simpleMode);
		
		// Load data
		profileModel = ProfileHandler.getCurrentProfile();
		// Loading comes last because every loader branches on the visibility set above.
		loadFromModel();
	}
	
	// --- HELPERS -------------------------------------------------------------------------------
	
	/*
	 * Refreshes contact information based on selection in combo box.
	 */
	protected final void updateContactButtons() {
		// Lookup current object
		Object item = contactCombo.getSelectedItem();
		// A non-ContactRef selection returns early and leaves the labels as they were.
		if (!(item instanceof ContactRef)) return;
		LabeledEntry contact = ((ContactRef) item).getContact(); // may be null
		
		// Update text fields and button enabled. Note: if we get a null contact, set
		// fields to empty, and disable the buttons.
		String name = "";
		String email = "";
		if (contact != null) {
			name = contact.getValue();
			email = contact.getLabel();
		}
		contactNameField.setText(name);
		contactEmailField.setText(email);
		// A placeholder selection clears both labels and disables Remove and Properties; Add is
		// never disabled here.
		removeButton.setEnabled(contact != null);
		propertiesButton.setEnabled(contact != null);
	}
	
	/*
	 * Convenience - collects all contact email addresses.
	 */
	private final ArrayList collectContactEmails() {
		ArrayList emails = new ArrayList();
		// Checks the combo's own flag; when it is hidden the list comes back empty.
		if (contactCombo.isVisible()) {
			int n = contactCombo.getItemCount();
			for (int i = 0; i < n; i++) {
				Object item = contactCombo.getItemAt(i);
				if (item instanceof ContactRef) {
					LabeledEntry contact = ((ContactRef) item).getContact();
					if (contact != null) {
						String email = contact.getLabel();
						// Contacts with a null or empty email are left out of the list passed to
						// the dialog.
						if (email != null && !"".equals(email)) {
							emails.add(email);
						}
					}
				}
			}
		}
		return emails;
	}
	
	/*
	 * Adds a new contact to the combo box.
	 */
	private final void addContact() {
		// Pop up and collect a new contact, passing current entries.
		LabeledEntry newContact = ContactDialog.showAddDialog(UserProfilePanel.this, collectContactEmails());
		// A null result means no contact was entered, and the combo is left unchanged.
		if (newContact == null) return;
		
		// Remove the empty placeholder selection...
		Object previous = contactCombo.getSelectedItem();
		// The placeholder is removed only if it is the current selection.
		if (previous instanceof ContactRef && ((ContactRef) previous).getContact() == null) {
			contactCombo.removeItem(previous);
		}
		
		// New object into combo box...
		ContactRef newRef = new ContactRef(newContact);
		// Appended at the end; the list is sorted only in loadContacts, so it stays unsorted until
		// the next load.
		contactCombo.addItem(newRef);
		// Selecting fires a SELECTED event, which refreshes the labels and buttons through
		// onContactChanged.
		contactCombo.setSelectedItem(newRef);
	}
	
	/*
	 * Edits the current contact.
	 */
	private final void editContact() {
		// Lookup current object
		Object item = contactCombo.getSelectedItem();
		if (!(item instanceof ContactRef)) return;
		LabeledEntry selectedContact = ((ContactRef) item).getContact(); // may be null
		// The placeholder has nothing to edit.
		if (selectedContact == null) return;
		
		int status = ContactDialog.showPropertiesLockedDialog(UserProfilePanel.this, collectContactEmails(), selectedContact);
		// Any status other than 1 leaves the combo and labels unchanged.
		if (status != 1) return;
		
		// show changes...
		contactCombo.repaint();
		// The same entry object stays in the combo, so it is repainted and the labels are reread
		// from it rather than the item being replaced.
		updateContactButtons();
	}
	
	/*
	 * Removes the current contact from the combo box.
	 */
	private final void removeContact() {
		// Lookup current object
		Object item = contactCombo.getSelectedItem();
		if (!(item instanceof ContactRef)) return;
		LabeledEntry removed = ((ContactRef) item).getContact(); // may be null
		// The placeholder cannot be removed, so the combo never drops below one item this way.
		if (removed == null) return;
		
		// Remove the item...
		contactCombo.removeItem(item);
		
		// Keep a placeholder entry when the list is empty...
		if (contactCombo.getItemCount() <= 0) {
			// Refilling with a placeholder keeps the combo non-empty and, once it is selected,
			// disables Remove and Properties.
			contactCombo.addItem(new ContactRef());
		}
	}
}
