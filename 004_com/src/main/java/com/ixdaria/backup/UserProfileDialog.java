/*
 * Builds and runs a Swing dialog for the user's profile in three stacked sections: login name,
 * domain and display name with password controls on top, a contact list in the middle and a time
 * zone choice at the bottom. The constructor builds the component tree, fills the time zone list
 * and attaches the contact listener. applyVisibility then shows or hides rows from two static
 * feature flags and ClientContext.isObm, fetches the profile and loads the fields. The load and
 * save methods test isVisible on their widgets, so they touch only the rows the current mode
 * shows, and applyVisibility must run before them. On OK, saveAll writes the form back to the
 * profile and the configuration unless legacyMode is set, and the static dispatch methods let the
 * button and listener classes reach the private contact add, edit and remove steps.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.ArraySorter;
import com.ixdaria.obc.BaseDialog;
import com.ixdaria.obc.ContactRef;
import com.ixdaria.obc.FeatureFlags;
import com.ixdaria.obc.LnfCheckBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class UserProfileDialog
  extends BaseDialog
{
  /**
   * Each icon resolves this class through classCache, so only the first lookup calls classForName
   * and the rest reuse the cached Class to find their image resource.
   */
  protected static final Icon userInfoIcon = new ImageIcon((UserProfileDialog.classCache == null ? (UserProfileDialog.classCache = classForName("com.ixdaria.backup.UserProfileDialog")) : UserProfileDialog.classCache).getResource("/images/subtitle_userinfo.png"));
  protected static final Icon contactIcon = new ImageIcon((UserProfileDialog.classCache == null ? (UserProfileDialog.classCache = classForName("com.ixdaria.backup.UserProfileDialog")) : UserProfileDialog.classCache).getResource("/images/subtitle_contact.png"));
  protected static final Icon timeZoneIcon = new ImageIcon((UserProfileDialog.classCache == null ? (UserProfileDialog.classCache = classForName("com.ixdaria.backup.UserProfileDialog")) : UserProfileDialog.classCache).getResource("/images/subtitle_timezone.png"));
  protected static final Icon changeIcon = new ImageIcon((UserProfileDialog.classCache == null ? (UserProfileDialog.classCache = classForName("com.ixdaria.backup.UserProfileDialog")) : UserProfileDialog.classCache).getResource("/images/ico-b_change.png"));
  protected static final Icon addIcon = new ImageIcon((UserProfileDialog.classCache == null ? (UserProfileDialog.classCache = classForName("com.ixdaria.backup.UserProfileDialog")) : UserProfileDialog.classCache).getResource("/images/ico-b_add.png"));
  protected static final Icon removeIcon = new ImageIcon((UserProfileDialog.classCache == null ? (UserProfileDialog.classCache = classForName("com.ixdaria.backup.UserProfileDialog")) : UserProfileDialog.classCache).getResource("/images/ico-b_remove.png"));
  protected static final Icon propertiesIcon = new ImageIcon((UserProfileDialog.classCache == null ? (UserProfileDialog.classCache = classForName("com.ixdaria.backup.UserProfileDialog")) : UserProfileDialog.classCache).getResource("/images/ico-b_properties.png"));
  /**
   * Both flags are filled once by the static block when the class loads; the dialog never rereads
   * them.
   */
  protected static boolean domainEnabled = false;
  protected static boolean legacyMode = false;
  /**
   * Set false only while loadContacts replaces the combo model and shows the first item, and set
   * back to true right after.
   */
  protected boolean suppressItemEvents = true;
  /**
   * Filled by applyVisibility from UserProfileHandler. The load methods treat null as empty, but
   * saveContacts and saveTimeZone use it without a check, so saving needs a loaded profile.
   */
  protected SessionInfo userProfile = null;
  /**
   * Sorted array built by the last loadContacts and given to the combo model; later add and remove
   * steps change the combo, not this array.
   */
  protected Object[] contactItems = null;
  JPanel contentPanel = new JPanel();
  BorderLayout contentLayout = new BorderLayout(0, 4);
  IconTabPanel userInfoTab = new IconTabPanel(UIResources.UI.getString("USER_INFORMATION"), userInfoIcon);
  IconTabPanel contactTab = new IconTabPanel(UIResources.UI.getString("CONTACT"), contactIcon);
  IconTabPanel timeZoneTab = new IconTabPanel(UIResources.UI.getString("TIME_ZONE"), timeZoneIcon);
  BorderLayout userInfoTabLayout = new BorderLayout();
  JPanel userInfoPanel = new JPanel();
  BorderLayout contactTabLayout = new BorderLayout();
  JPanel contactPanel = new JPanel();
  BorderLayout timeZoneTabLayout = new BorderLayout();
  JPanel timeZoneSelectPanel = new JPanel();
  GradientComboBox timeZoneCombo = new GradientComboBox();
  BorderLayout timeZoneSelectLayout = new BorderLayout();
  BorderLayout contactListLayout = new BorderLayout(0, 2);
  GradientComboBox contactCombo = new ContextHolder(this);
  JPanel contactEditPanel = new JPanel();
  JPanel contactButtonPanel = new JPanel();
  /**
   * Alignment 2 is FlowLayout.RIGHT, so the three contact buttons sit at the right edge with 4
   * pixels between them.
   */
  FlowLayout buttonLayout = new FlowLayout(2, 4, 0);
  AbstractIconTextPanel addButton = new ClickableButton(this, UIResources.UI.getString("ADD"), addIcon);
  AbstractIconTextPanel removeButton = new RemoveContactButton(this, UIResources.UI.getString("REMOVE"), removeIcon);
  AbstractIconTextPanel propertiesButton = new ToolbarButton2(this, UIResources.UI.getString("PROPERTIES"), propertiesIcon);
  GridBagLayout contactFormLayout = new GridBagLayout();
  HeightLabel contactNameEditLabel = new HeightLabel(UIResources.UI.getString("CONTACT_NAME") + " :");
  HeightLabel contactNameEditField = new HeightLabel();
  HeightLabel contactEmailEditLabel = new HeightLabel(UIResources.UI.getString("CONTACT_EMAIL") + " :");
  HeightLabel contactEmailEditField = new HeightLabel();
  HeightLabel loginNameLabel = new HeightLabel(UIResources.UI.getString("LOGIN_NAME") + " :");
  HeightLabel loginNameField = new HeightLabel();
  HeightLabel displayNameLabel = new HeightLabel(UIResources.UI.getString("DISPLAY_NAME") + " :");
  GradientTextField passwordInput = new GradientTextField();
  HeightLabel loginPassLabel = new HeightLabel(UIResources.UI.getString("LOGIN_PASS") + " :");
  AbstractIconTextPanel changePasswordButton = new IconButton(this, UIResources.UI.getString("CHANGE"), changeIcon);
  /**
   * Fixed mask text; no password value is ever put into this label.
   */
  HeightLabel passwordMask = new HeightLabel("******");
  LnfCheckBox savePasswordCheckBox = new LnfCheckBox(UIResources.UI.getString("SAVE_PASS"));
  JPanel contactDetailPanel = new JPanel();
  BorderLayout contactDetailLayout = new BorderLayout(8, 0);
  JPanel contactLabelPanel = new JPanel();
  JPanel contactInputsPanel = new JPanel();
  /**
   * Zero rows and one column let the grid take any number of rows; the label grid uses the same
   * gaps, so each label lines up with its input.
   */
  GridLayout contactInputsLayout = new GridLayout(0, 1, 0, 2);
  GridLayout contactLabelLayout = new GridLayout(0, 1, 0, 2);
  HeightLabel contactNameLabel = new HeightLabel(UIResources.UI.getString("CONTACT_NAME") + " :");
  HeightLabel contactEmailLabel = new HeightLabel(UIResources.UI.getString("CONTACT_EMAIL") + " :");
  GradientTextField contactNameInput = new GradientTextField();
  GradientTextField contactEmailInput = new GradientTextField();
  HeightLabel domainLabel = new HeightLabel(UIResources.UI.getString("DOMAIN") + " :");
  HeightLabel domainField = new HeightLabel();
  BorderLayout userInfoPanelLayout = new BorderLayout(8, 0);
  JPanel leftInfoPanel = new JPanel();
  JPanel rightInfoPanel = new JPanel();
  BorderLayout leftInfoLayout = new BorderLayout(0, 2);
  JPanel loginPanel = new JPanel();
  BorderLayout loginLayout = new BorderLayout();
  BorderLayout rightInfoLayout = new BorderLayout(0, 2);
  JPanel passwordPanel = new JPanel();
  BorderLayout passwordLayout = new BorderLayout();
  JPanel passwordFieldPanel = new JPanel();
  BorderLayout passwordFieldLayout = new BorderLayout(4, 0);
  JPanel displayNamePanel = new JPanel();
  BorderLayout displayNameLayout = new BorderLayout();
  Component displayNameStrut = Box.createVerticalStrut(2);
  Component loginStrut = Box.createVerticalStrut(2);
  JPanel loginPassPanel = new JPanel();
  BorderLayout loginPassLayout = new BorderLayout();
  JPanel domainPanel = new JPanel();
  BorderLayout domainLayout = new BorderLayout();
  Component domainStrut = Box.createVerticalStrut(2);
  Component contactInputStrut = Box.createVerticalStrut(2);
  JPanel contactInputPanel = new JPanel();
  BorderLayout contactInputLayout = new BorderLayout();
  HeightLabel legacyPlaceholder = new HeightLabel();
  static Class classCache;
  
  static
  {
    domainEnabled = FeatureFlags.isDomainEnabled();
    legacyMode = FeatureFlags.isSimpleMode();
  }
  
  /**
   * Builds the components but does not call applyVisibility, so no profile is fetched and no field
   * is loaded unless applyVisibility is called later.
   */
  protected UserProfileDialog()
  {
    init();
  }
  
  /**
   * applyVisibility comes after init because it hides rows of the finished tree and then loads
   * values into the rows left visible.
   */
  public UserProfileDialog(Frame frame)
  {
    super(frame);
    init();
    applyVisibility();
  }
  
  /**
   * Runs the build steps in order: the component tree, then body placement and the time zone list,
   * then the contact listener. An exception is only printed, and the steps after it are skipped,
   * leaving a partly built dialog.
   */
  private final void init()
  {
    try
    {
      jbInit();
      initTimeZone();
      initListeners();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }
  
  /**
   * The user info section is two columns that must line up row by row: left labels for login name,
   * domain, display name and login password, with loginStrut and displayNameStrut between them,
   * against right values with domainStrut and contactInputStrut in the matching places.
   * applyVisibility toggles each left and right pair together so the rows stay aligned.
   */
  private final void jbInit()
  {
    this.contentPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    this.contentPanel.setOpaque(false);
    this.contentPanel.setLayout(this.contentLayout);
    this.userInfoTab.setLayout(this.userInfoTabLayout);
    this.contactTab.setLayout(this.contactTabLayout);
    this.timeZoneTab.setLayout(this.timeZoneTabLayout);
    this.userInfoPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
    this.userInfoPanel.setOpaque(false);
    this.userInfoPanel.setLayout(this.userInfoPanelLayout);
    this.contactPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
    this.contactPanel.setOpaque(false);
    this.contactPanel.setLayout(this.contactListLayout);
    this.timeZoneSelectPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
    this.timeZoneSelectPanel.setOpaque(false);
    this.timeZoneSelectPanel.setLayout(this.timeZoneSelectLayout);
    this.contactButtonPanel.setLayout(this.buttonLayout);
    // The -4 left and right insets cancel the 4-pixel gap FlowLayout leaves at each end of the
    // row, so the buttons meet the panel edges.
    this.contactButtonPanel.setBorder(BorderFactory.createEmptyBorder(2, -4, 0, -4));
    this.contactButtonPanel.setOpaque(false);
    this.contactEditPanel.setLayout(this.contactFormLayout);
    this.contactEditPanel.setOpaque(false);
    setTitle(UIResources.UI.getString("USER_PROFILE"));
    this.contactDetailPanel.setLayout(this.contactDetailLayout);
    this.contactDetailPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
    this.contactDetailPanel.setOpaque(false);
    this.contactInputsPanel.setLayout(this.contactInputsLayout);
    this.contactLabelPanel.setLayout(this.contactLabelLayout);
    this.contactLabelPanel.setOpaque(false);
    this.contactInputsPanel.setOpaque(false);
    this.leftInfoPanel.setLayout(this.leftInfoLayout);
    this.loginPanel.setLayout(this.loginLayout);
    this.rightInfoPanel.setLayout(this.rightInfoLayout);
    this.passwordPanel.setLayout(this.passwordLayout);
    this.passwordFieldPanel.setLayout(this.passwordFieldLayout);
    this.loginNameLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
    this.loginNameField.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
    this.domainLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
    this.domainField.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
    this.leftInfoPanel.setOpaque(false);
    this.rightInfoPanel.setOpaque(false);
    this.loginPanel.setOpaque(false);
    this.passwordFieldPanel.setOpaque(false);
    this.passwordPanel.setOpaque(false);
    this.displayNamePanel.setLayout(this.displayNameLayout);
    this.loginPassPanel.setLayout(this.loginPassLayout);
    this.displayNamePanel.setOpaque(false);
    this.loginPassPanel.setOpaque(false);
    this.domainPanel.setOpaque(false);
    this.domainPanel.setLayout(this.domainLayout);
    this.contactInputPanel.setLayout(this.contactInputLayout);
    this.contactInputPanel.setOpaque(false);
    this.contentPanel.add(this.userInfoTab, "North");
    this.userInfoTab.add(this.userInfoPanel, "North");
    this.contentPanel.add(this.timeZoneTab, "South");
    this.contentPanel.add(this.contactTab, "Center");
    this.timeZoneTab.add(this.timeZoneSelectPanel, "North");
    this.timeZoneSelectPanel.add(this.timeZoneCombo, "Center");
    this.contactPanel.add(this.contactCombo, "North");
    this.contactPanel.add(this.contactButtonPanel, "South");
    this.contactButtonPanel.add(this.addButton);
    this.contactButtonPanel.add(this.removeButton);
    this.contactButtonPanel.add(this.propertiesButton);
    this.contactPanel.add(this.contactEditPanel, "Center");
    // Column 1 holds the values with weight 1.0 and fill 2 (HORIZONTAL) so they stretch; column 0
    // holds the labels with anchor 17 (WEST), no fill and an 8-pixel right inset.
    this.contactEditPanel.add(this.contactEmailEditField, new GridBagConstraints(1, 1, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.contactEditPanel.add(this.contactNameEditLabel, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 2, 8), 0, 0));
    this.contactEditPanel.add(this.contactNameEditField, new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D, 11, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.contactEditPanel.add(this.contactEmailEditLabel, new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 8), 0, 0));
    // contactTab holds two alternatives: contactPanel in the north with the combo, labels and
    // buttons, and contactDetailPanel in the south with plain name and email inputs;
    // applyVisibility shows one of them.
    this.contactTab.add(this.contactPanel, "North");
    this.contactDetailPanel.add(this.contactLabelPanel, "West");
    this.contactLabelPanel.add(this.contactNameLabel);
    this.contactLabelPanel.add(this.contactEmailLabel);
    this.contactDetailPanel.add(this.contactInputsPanel, "Center");
    this.contactInputsPanel.add(this.contactNameInput);
    this.contactInputsPanel.add(this.contactEmailInput);
    this.userInfoPanel.add(this.leftInfoPanel, "West");
    this.userInfoPanel.add(this.rightInfoPanel, "Center");
    this.rightInfoPanel.add(this.passwordFieldPanel, "Center");
    this.passwordFieldPanel.add(this.passwordMask, "Center");
    this.passwordFieldPanel.add(this.changePasswordButton, "East");
    this.rightInfoPanel.add(this.passwordPanel, "North");
    this.rightInfoPanel.add(this.savePasswordCheckBox, "South");
    this.loginPanel.add(this.loginNameLabel, "North");
    this.loginPanel.add(this.domainLabel, "South");
    this.loginPanel.add(this.loginStrut, "Center");
    this.loginPassPanel.add(this.loginPassLabel, "North");
    this.displayNamePanel.add(this.loginPanel, "North");
    this.displayNamePanel.add(this.displayNameLabel, "South");
    this.displayNamePanel.add(this.displayNameStrut, "Center");
    this.leftInfoPanel.add(this.displayNamePanel, "North");
    this.leftInfoPanel.add(this.loginPassPanel, "Center");
    this.domainPanel.add(this.domainStrut, "Center");
    this.domainPanel.add(this.domainField, "South");
    this.domainPanel.add(this.loginNameField, "North");
    this.passwordPanel.add(this.contactInputStrut, "Center");
    this.contactTab.add(this.contactDetailPanel, "South");
    this.passwordPanel.add(this.contactInputPanel, "South");
    this.passwordPanel.add(this.domainPanel, "North");
    this.contactInputPanel.add(this.passwordInput, "Center");
    this.contactInputPanel.add(this.legacyPlaceholder, "North");
  }
  
  private final void initTimeZone()
  {
    // contentPanel joins the body only here, so if jbInit throws, this step is skipped and none of
    // the form is shown.
    getBodyPanel().add(this.contentPanel, "North");
    // DefaultComboBoxModel selects the first id on construction, so that id stays selected until
    // loadTimeZone picks a stored one.
    Vector timeZones = new Vector(DateUtil.getTimeZoneIds());
    this.timeZoneCombo.setModel(new DefaultComboBoxModel(timeZones));
  }
  
  private final void initListeners()
  {
    this.contactCombo.addItemListener(new CheckItemListener(this));
  }
  
  /**
   * State change 1 is ItemEvent.SELECTED; the DESELECTED event that comes with each change is
   * dropped, so the fields refresh once per new selection.
   */
  private final void handleItemStateChange(ItemEvent event)
  {
    if (event.getStateChange() != 1) {
      return;
    }
    showSelectedContact();
  }
  
  /**
   * In legacy mode nothing from the form is written back. super.doOK still runs in both modes.
   */
  protected final void doOK()
  {
    // saveAll finishes before super.doOK is called; a failing config.save is caught inside it, so
    // super.doOK still runs.
    if (!legacyMode) {
      saveAll();
    }
    super.doOK();
  }
  
  /**
   * Each loader reads isVisible on its widgets, so this must follow the visibility settings made
   * in applyVisibility.
   */
  protected final void loadFields()
  {
    loadUserInfo();
    loadPassword();
    loadSavePassword();
    loadContacts();
    loadTimeZone();
  }
  
  /**
   * A null result from newProfileOrEmpty gives empty text. The domain is written only while
   * domainField is visible, which applyVisibility ties to domainEnabled.
   */
  protected final void loadUserInfo()
  {
    ContactInfo info = UserProfileHandler.newProfileOrEmpty();
    String loginName = info != null ? info.getLoginName() : "";
    String domain = info != null ? info.getDomain() : "";
    this.loginNameField.setText(loginName);
    if (this.domainField.isVisible()) {
      this.domainField.setText(domain);
    }
  }
  
  /**
   * Copies the profile's display name into passwordInput, or empty text when no profile is loaded.
   * While the field is hidden, which happens in OBM mode with legacyMode set, it is left
   * unchanged.
   */
  protected final void loadPassword()
  {
    String displayName = "";
    if (this.userProfile != null) {
      displayName = this.userProfile.getDisplayName();
    }
    if (this.passwordInput.isVisible()) {
      this.passwordInput.setText(displayName);
    }
  }
  
  /**
   * Writes passwordInput back as the display name. A hidden field or no profile leaves the profile
   * untouched, so text the user never saw is not saved.
   */
  protected final void savePassword()
  {
    if ((this.userProfile == null) || (!this.passwordInput.isVisible())) {
      return;
    }
    this.userProfile.setDisplayName(this.passwordInput.getText());
  }
  
  protected final void loadSavePassword()
  {
    ConfigurationFile config = SessionAccessor.currentContext();
    // Only the exact string Y checks the box; a null config, a null value or any other text leaves
    // it unchecked.
    boolean savePassword = (config != null) && ("Y".equals(config.getSavePassword()));
    this.savePasswordCheckBox.setSelected(savePassword);
  }
  
  protected final void saveSavePassword()
  {
    // With no current configuration nothing is stored and no error is shown.
    ConfigurationFile config = SessionAccessor.currentContext();
    if (config == null) {
      return;
    }
    // A failure of config.save is reported in an error dialog. The new flag then stays set only in
    // the in-memory config.
    config.setSavePassword(this.savePasswordCheckBox.isSelected() ? "Y" : "N");
    try
    {
      config.save();
    }
    catch (Throwable exception)
    {
      JOptionPane.showMessageDialog(this, exception.toString(), getTitle(), JOptionPane.ERROR_MESSAGE);
    }
  }
  
  /**
   * Fills the contact section from the profile. When contactPanel is visible every contact goes
   * into the sorted combo; otherwise only the first contact is copied into text fields, the name
   * from getValue and the email from getLabel.
   */
  protected final void loadContacts()
  {
    ArrayList contacts = null;
    if (this.userProfile != null) {
      contacts = this.userProfile.getContacts();
    }
    if (this.contactPanel.isVisible())
    {
      ArrayList items = new ArrayList();
      // Entries that are not ContactInfo are skipped. A null or empty list gets one ContactRef
      // with no contact, which keeps the combo from being empty.
      if ((contacts != null) && (contacts.size() > 0))
      {
        for (int i = 0; i < contacts.size(); i++)
        {
          Object contact = contacts.get(i);
          if ((contact instanceof com.ixdaria.obc.ContactInfo)) {
            items.add(new ContactRef((com.ixdaria.obc.ContactInfo)contact));
          }
        }
      }
      else {
        items.add(new ContactRef());
      }
      this.contactItems = items.toArray();
      ArraySorter.sortObjects(this.contactItems);
      this.suppressItemEvents = false;
      // The new DefaultComboBoxModel already selects its first item, so setSelectedIndex(0) does
      // not change the selection or fire an item event; showSelectedContact is therefore called
      // directly to fill the labels and button states.
      this.contactCombo.setModel(new DefaultComboBoxModel(this.contactItems));
      this.contactCombo.setSelectedIndex(0);
      showSelectedContact();
      this.suppressItemEvents = true;
    }
    else
    {
      String name = "";
      String email = "";
      if ((contacts != null) && (contacts.size() > 0))
      {
        Object contact = contacts.get(0);
        if ((contact instanceof com.ixdaria.obc.ContactInfo))
        {
          name = ((com.ixdaria.obc.ContactInfo)contact).getValue();
          email = ((com.ixdaria.obc.ContactInfo)contact).getLabel();
        }
      }
      // legacyMode picks the read-only edit labels; otherwise the editable inputs in
      // contactDetailPanel are filled.
      if (legacyMode)
      {
        this.contactNameEditField.setText(name);
        this.contactEmailEditField.setText(email);
      }
      else
      {
        this.contactNameInput.setText(name);
        this.contactEmailInput.setText(email);
      }
    }
  }
  
  /**
   * Replaces the profile's contact list. From the combo, ContactRefs with no contact are skipped,
   * so a combo holding only the empty placeholder saves as an empty list. From the plain inputs
   * exactly one contact is saved, even when both fields are empty. userProfile must be non-null.
   */
  protected final void saveContacts()
  {
    ArrayList contacts = new ArrayList();
    if (this.contactPanel.isVisible())
    {
      int count = this.contactCombo.getItemCount();
      for (int j = 0; j < count; j++)
      {
        Object item = this.contactCombo.getItemAt(j);
        if ((item instanceof ContactRef))
        {
          com.ixdaria.obc.ContactInfo entry = ((ContactRef)item).getContact();
          if (entry != null) {
            contacts.add(entry);
          }
        }
      }
    }
    else
    {
      contacts.add(new com.ixdaria.obc.ContactInfo(this.contactNameInput.getText(), this.contactEmailInput.getText()));
    }
    this.userProfile.setContacts(contacts);
  }
  
  /**
   * A null or empty stored zone leaves the combo on its current selection, which is the first id
   * after initTimeZone.
   */
  protected final void loadTimeZone()
  {
    String timeZone = "";
    if (this.userProfile != null) {
      timeZone = this.userProfile.getTimeZone();
    }
    if ((timeZone == null) || ("".equals(timeZone))) {
      return;
    }
    this.timeZoneCombo.setSelectedItem(timeZone);
  }
  
  /**
   * Stores the toString of the selected entry, one of the ids from DateUtil. This needs a loaded
   * profile and a selected entry.
   */
  protected final void saveTimeZone()
  {
    this.userProfile.setTimeZone(this.timeZoneCombo.getSelectedItem().toString());
  }
  
  /**
   * Shows a ChangePasswordDialog built with this dialog. Nothing on this form is reloaded
   * afterwards.
   */
  public final void showContactDialog()
  {
    new ChangePasswordDialog(this).setVisible(true);
  }
  
  /**
   * The display name goes first, then the save-password flag, which is saved to the configuration
   * on its own, then contacts and time zone, which are set on the profile object. A failing
   * config.save is caught inside saveSavePassword, so the contact and time zone steps still run.
   */
  protected final void saveAll()
  {
    savePassword();
    saveSavePassword();
    saveContacts();
    saveTimeZone();
  }
  
  /**
   * Chooses the visible rows, then fetches the profile and loads the fields, so the loaders see
   * the final visibility. domainEnabled shows the domain row on both sides. isObm shows the
   * display name row and the contact combo panel. legacyMode hides the change button and disables
   * the time zone combo; in OBM mode it also hides the display name input and the contact buttons.
   */
  protected final void applyVisibility()
  {
    boolean isObm = ClientContext.isObm();
    this.loginStrut.setVisible(domainEnabled);
    this.domainLabel.setVisible(domainEnabled);
    this.domainStrut.setVisible(domainEnabled);
    this.domainField.setVisible(domainEnabled);
    this.displayNameStrut.setVisible(isObm);
    this.displayNameLabel.setVisible(isObm);
    this.contactInputStrut.setVisible(isObm);
    this.contactInputPanel.setVisible(isObm);
    if (isObm)
    {
      this.legacyPlaceholder.setVisible(legacyMode);
      this.passwordInput.setVisible(!legacyMode);
    }
    this.changePasswordButton.setVisible(!legacyMode);
    if (isObm)
    {
      this.contactPanel.setVisible(true);
      this.contactDetailPanel.setVisible(false);
      this.contactButtonPanel.setVisible(!legacyMode);
    }
    else
    {
      // Outside OBM, legacyMode keeps contactPanel but hides its combo and buttons, so only the
      // name and email labels remain. loadContacts still fills the hidden combo and shows its
      // first sorted contact there, so one contact appears read-only.
      this.contactPanel.setVisible(legacyMode);
      this.contactDetailPanel.setVisible(!legacyMode);
      if (legacyMode)
      {
        this.contactCombo.setVisible(false);
        this.contactButtonPanel.setVisible(false);
      }
    }
    this.timeZoneCombo.setEnabled(!legacyMode);
    this.userProfile = UserProfileHandler.getUserProfile();
    loadFields();
  }
  
  /**
   * Shows the selected contact's name and email in the edit labels. The empty placeholder gives
   * empty text and disables the remove and properties buttons.
   */
  protected final void showSelectedContact()
  {
    Object selected = this.contactCombo.getSelectedItem();
    if (!(selected instanceof ContactRef)) {
      return;
    }
    com.ixdaria.obc.ContactInfo entry = ((ContactRef)selected).getContact();
    String name = "";
    String email = "";
    if (entry != null)
    {
      name = entry.getValue();
      email = entry.getLabel();
    }
    this.contactNameEditField.setText(name);
    this.contactEmailEditField.setText(email);
    this.removeButton.setEnabled(entry != null);
    this.propertiesButton.setEnabled(entry != null);
  }
  
  /**
   * Gathers the non-empty email labels of every real contact in the combo, to hand to
   * ContactDialog. A hidden combo yields an empty list.
   */
  private final ArrayList collectEmailAddresses()
  {
    ArrayList emails = new ArrayList();
    if (this.contactCombo.isVisible())
    {
      int count = this.contactCombo.getItemCount();
      for (int j = 0; j < count; j++)
      {
        Object item = this.contactCombo.getItemAt(j);
        if ((item instanceof ContactRef))
        {
          com.ixdaria.obc.ContactInfo entry = ((ContactRef)item).getContact();
          if (entry != null)
          {
            String email = entry.getLabel();
            if ((email != null) && (!"".equals(email))) {
              emails.add(email);
            }
          }
        }
      }
    }
    return emails;
  }
  
  private final void addContact()
  {
    // A null result changes nothing. The new contact is appended and selected rather than sorted
    // in, so the combo order can differ from loadContacts until the next load.
    com.ixdaria.obc.ContactInfo entry = ContactDialog.showAddDialog(this, collectEmailAddresses());
    if (entry == null) {
      return;
    }
    Object item = this.contactCombo.getSelectedItem();
    // drop the empty placeholder item before adding the first real contact
    if (((item instanceof ContactRef)) && (((ContactRef)item).getContact() == null)) {
      this.contactCombo.removeItem(item);
    }
    item = new ContactRef(entry);
    this.contactCombo.addItem(item);
    this.contactCombo.setSelectedItem(item);
  }
  
  private final void editContact()
  {
    // A selection that is not a ContactRef, or the empty placeholder, returns before any dialog
    // opens.
    Object selected = this.contactCombo.getSelectedItem();
    if (!(selected instanceof ContactRef)) {
      return;
    }
    com.ixdaria.obc.ContactInfo entry = ((ContactRef)selected).getContact();
    if (entry == null) {
      return;
    }
    // Only result 1 refreshes. The entry is passed in and the same ContactRef stays in the model,
    // so no model event fires and the repaint redraws its text.
    int result = ContactDialog.showEditDialog(this, collectEmailAddresses(), entry);
    if (result != 1) {
      return;
    }
    this.contactCombo.repaint();
    showSelectedContact();
  }
  
  private final void removeContact()
  {
    // The empty placeholder is never removed. Removing the last real contact puts a fresh
    // placeholder back, so the combo always holds at least one item and saveContacts then stores
    // an empty list.
    Object selected = this.contactCombo.getSelectedItem();
    if (!(selected instanceof ContactRef)) {
      return;
    }
    if (((ContactRef)selected).getContact() == null) {
      return;
    }
    this.contactCombo.removeItem(selected);
    if (this.contactCombo.getItemCount() <= 0) {
      this.contactCombo.addItem(new ContactRef());
    }
  }
  
  /**
   * Turns the checked ClassNotFoundException into the unchecked NoClassDefFoundError, so it can be
   * called from the static icon initializers.
   */
  static final Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException exception)
    {
      throw new NoClassDefFoundError(exception.getMessage());
    }
  }
  
  /**
   * Static entry points let other classes holding this dialog reach its private handlers; each one
   * forwards its arguments to a single method.
   */
  static final void dispatchItemEvent(UserProfileDialog dialog, ItemEvent event)
  {
    dialog.handleItemStateChange(event);
  }
  
  static final void dispatchAddContact(UserProfileDialog dialog)
  {
    dialog.addContact();
  }
  
  static final void dispatchRemoveContact(UserProfileDialog dialog)
  {
    dialog.removeContact();
  }
  
  /**
   * editContact ignores the placeholder, so this does nothing when no real contact is selected.
   */
  static final void dispatchEditContact(UserProfileDialog dialog)
  {
    dialog.editContact();
  }
}
