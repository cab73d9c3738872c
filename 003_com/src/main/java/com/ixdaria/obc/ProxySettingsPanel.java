/*
 * Builds a Swing panel for choosing the backup server address and the proxy used to reach it, and
 * copies those choices between the controls and a RemoteFileEntry. The constructor lays out the
 * controls, fills the host list from discovered targets, attaches listeners, then reads the saved
 * settings; saveSettings writes the controls back when called. The host combo box and the protocol
 * box are coupled: a listed host of a fixed type locks the protocol, while typed text leaves it
 * free. setProxyFieldsEnabled turns the proxy controls on or off together, and the static methods
 * at the end forward to the private handlers.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.text.JTextComponent;
import com.ixdaria.afc.ui.JIxdariaLabel;

public class ProxySettingsPanel extends JPanel
{
	Icon serverIcon = new ImageIcon(ProxySettingsPanel.class.getResource("/images/subtitle_bkserver.png"));
	Icon proxyIcon = new ImageIcon(ProxySettingsPanel.class.getResource("/images/subtitle_proxy.png"));

	/**
	 * Set to false while loadSettings pushes the saved host and protocol into the combo boxes, and
	 * back to true before the proxy fields are filled.
	 */
	protected boolean listening = true;
	/**
	 * Null until loadServers finds at least one OBS target address; after that it is the sorted
	 * array that backs the host box model and that loadSettings searches.
	 */
	protected ProxyItem[] proxyItems = null;

	//Content
	BorderLayout rootLayout = new BorderLayout(0, 4);

	//Server Section
	IconTextButton serverSection = new IconTextButton(UIRes.res.getMessage("BACKUP_SERVER"), serverIcon);
	BorderLayout serverLayout = new BorderLayout();
	JPanel serverPanel = new JPanel();

	BorderLayout hostLayout = new BorderLayout(4, 0);
	StyledComboBox protocolBox = new StyledComboBox();
	/**
	 * Made editable in initLayout, so it holds either a ProxyItem from the list or free text typed
	 * by the user.
	 */
	StyledComboBox hostBox = new StyledComboBox();

	//Proxy Section

	IconTextButton proxySection = new IconTextButton(UIRes.res.getMessage("PROXY_SETTING"), proxyIcon);
	BorderLayout proxyLayout = new BorderLayout();
	JPanel proxyPanel = new JPanel();
	GridBagLayout proxyGridLayout = new GridBagLayout();

	LnfCheckBox useProxyBox = new LnfCheckBox(UIRes.res.getMessage("USE_PROXY"));
	JIxdariaLabel typeLabel = new JIxdariaLabel(UIRes.res.getMessage("PROXY_TYPE") + " :");
	ThemedRadioButton proxyRadio = new ThemedRadioButton("Proxy");
	ThemedRadioButton socksRadio = new ThemedRadioButton("Sock");
	JIxdariaLabel addressLabel = new JIxdariaLabel(UIRes.res.getMessage("PROXY_ADDRESS") + " :");
	JIxdariaLabel portLabel = new JIxdariaLabel(UIRes.res.getMessage("PROXY_PORT") + " :");
	JIxdariaLabel userLabel = new JIxdariaLabel(UIRes.res.getMessage("PROXY_USER_NAME") + " :");
	JIxdariaLabel passwordLabel = new JIxdariaLabel(UIRes.res.getMessage("PROXY_USER_PASS") + " :");

	TextField addressField = new TextField();
	TextField portField = new TextField();

	TextField userField = new TextField();
	StyledPasswordField passwordField = new StyledPasswordField();

	/**
	 * Groups the two radios so selecting one deselects the other.
	 */
	ButtonGroup proxyTypeGroup = new ButtonGroup();

	/**
	 * Steps run in this order so listeners are attached after the host list is filled but before
	 * the saved settings are selected; any exception is printed and the panel is left as far as it
	 * got.
	 */
	public ProxySettingsPanel() {
		try {
			initLayout();

			loadServers();

			addListeners();

			loadSettings();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The proxy section takes the centre and the server section the top; in the proxy grid, row 0
	 * is the use-proxy box across three columns, rows 1 and 2 the radios, then address, port, user
	 * and password, with labels in column 0 and fields spanning columns 1 to 2.
	 */
	private final void initLayout() {
		setLayout(rootLayout);
		setOpaque(false);

		hostBox.setEditable(true);
		add(proxySection, BorderLayout.CENTER);
		add(serverSection, BorderLayout.NORTH);

		//Child
		serverSection.setLayout(serverLayout);
		serverSection.add(serverPanel, BorderLayout.NORTH);

		serverPanel.setLayout(hostLayout);
		serverPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		serverPanel.setOpaque(false);
		serverPanel.add(protocolBox, BorderLayout.WEST);
		serverPanel.add(hostBox, BorderLayout.CENTER);

		proxySection.setLayout(proxyLayout);
		proxySection.setOpaque(false);
		proxySection.add(proxyPanel, BorderLayout.NORTH);

		proxyPanel.setLayout(proxyGridLayout);
		proxyPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		proxyPanel.setOpaque(false);
		// Added first, but its constraints fix the cell at column 1, row 6, so the order of adding
		// does not change the grid.
		proxyPanel.add(passwordField, new GridBagConstraints(1, 6, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		proxyPanel.add(useProxyBox, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));
		proxyPanel.add(typeLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 2, 8), 0, 0));
		proxyPanel.add(addressLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 2, 8), 0, 0));
		// The port label sits in column 1 rather than 0, so the port field gets only column 2 and
		// appears indented under the address field.
		proxyPanel.add(portLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 2, 8), 0, 0));
		proxyPanel.add(userLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 2, 8), 0, 0));
		proxyPanel.add(passwordLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 8), 0, 0));

		proxyTypeGroup.add(proxyRadio);
		proxyTypeGroup.add(socksRadio);
		proxyPanel.add(proxyRadio, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 2, 0), 0, 0));
		proxyPanel.add(socksRadio, new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 2, 0), 0, 0));
		proxyPanel.add(addressField, new GridBagConstraints(1, 3, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));
		proxyPanel.add(portField, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));
		proxyPanel.add(userField, new GridBagConstraints(1, 5, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));

	}

	/**
	 * Fills the protocol choices, defaults to the Proxy radio, and turns discovered targets into
	 * ProxyItem entries for the host box; with no BackupContext it only disables the proxy fields
	 * and stops.
	 */
	private final void loadServers() {

		protocolBox.addItem("http");
		protocolBox.addItem("https");

		proxyRadio.setSelected(true);

		BackupContext backupContext = ServerMode.getContext();

		if (backupContext == null) {
			setProxyFieldsEnabled(false);
			return;
		}

		Collection backupTargets = null;

		// Discovery failures are swallowed; backupTargets then stays null and the host list
		// remains empty, leaving the user to type a host.
		try {
			backupTargets = NetUtil.discoverTargets(ServerMode.getContext());
		} catch (Throwable t) {

		}

		ArrayList proxyItems = new ArrayList();
		ProxyItem httpProxy = null;
		ProxyItem httpsProxy = null;

		if (backupTargets != null && !backupTargets.isEmpty()) {
			for (Object target : backupTargets) {
				// Only targets named OBS contribute, and each matching one can add one or two
				// entries.
				if (target instanceof BackupTarget && "OBS".equals(((BackupTarget)target).getName())) {
					BackupTarget backupTarget = (BackupTarget)target;
					String httpHost = backupTarget.getHttpHost();
					// The values from getHttpPath and getFtpPath are used as ports and appended to
					// the hosts.
					String httpPort = backupTarget.getHttpPath();
					String httpsHost = backupTarget.getFtpHost();
					String httpsPort = backupTarget.getFtpPath();

					httpProxy = null;

					// A host gets a port suffix unless the port is null or the default: host h
					// with port 8080 becomes h:8080 of type 1, while with port 80 it stays h.
					if (httpHost != null && !"".equals(httpHost)) {
						if (httpPort != null && !"80".equals(httpPort))
							httpHost = httpHost + ":" + httpPort;
						httpProxy = new ProxyItem(1, httpHost);
					}

					httpsProxy = null;

					if (httpsHost != null && !"".equals(httpsHost)) {
						if (httpsPort != null && !"443".equals(httpsPort))
							httpsHost = httpsHost + ":" + httpsPort;

						httpsProxy = new ProxyItem(2, httpsHost);
					}

					// The same host for both protocols becomes a single entry
					if (httpProxy != null) {
						// Example: http h on 80 and https h on 443 both yield h, so one item of
						// type 0 is kept; h:8080 and h differ and give two items.
						if (httpsProxy != null && httpProxy.getHost().equals(httpsProxy.getHost())) {
							httpProxy.setType(0);
							httpsProxy = null;
						}
						proxyItems.add(httpProxy);
					}
					
					if (httpsProxy != null)
						proxyItems.add(httpsProxy);

				}

			}
		}
		
		// With no items, proxyItems stays null and the host box keeps its empty default model.
		if (!proxyItems.isEmpty())
		{
			this.proxyItems = new ProxyItem[proxyItems.size()];
			
			for (int i = 0; i < proxyItems.size(); i++)
				this.proxyItems[i] = (ProxyItem)proxyItems.get(i);

			// The list order is whatever ArraySorter.sortObjectsByKey produces, not the discovery
			// order.
			ArraySorter.sortObjectsByKey(this.proxyItems);
			
			hostBox.setModel(new DefaultComboBoxModel(this.proxyItems));
		}

		// Proxy always starts unticked and disabled here; loadSettings may tick it afterwards.
		useProxyBox.setSelected(false);
		setProxyFieldsEnabled(false);

	}

	/**
	 * Attaches the host selection listener, a document listener on the host editor text, the
	 * use-proxy checkbox listener and a WorkerTask on DialogResources.instance; the editor
	 * listener is only added when the editor component is a JTextComponent.
	 */
	private final void addListeners() {
		hostBox.addItemListener(new ItemChangeListener4(this));

		Component editorComponent = hostBox.getEditor().getEditorComponent();

		if (editorComponent instanceof JTextComponent)
			((JTextComponent)editorComponent).getDocument().addDocumentListener(new ProxyTextListener(this));

		useProxyBox.addItemListener(new CheckBoxStateListener2(this));

		DialogResources.instance.addListener(new WorkerTask(this));
	}

	/**
	 * Any edit to the host text re-enables the protocol box, since typed text carries no fixed
	 * protocol type.
	 */
	private final void onDocumentChanged(DocumentEvent event) {
		protocolBox.setEnabled(true);
	}

	/**
	 * For a selected ProxyItem, type 1 forces http and type 2 forces https, each locking the box;
	 * any other type, such as the merged 0, unlocks it. Typed text or no selection leaves the box
	 * untouched.
	 */
	private final void updateProtocolFromItem() {
		Object selectedItem = hostBox.getSelectedItem();

		if (selectedItem == null || !(selectedItem instanceof ProxyItem))
			return;
		
		int type = ((ProxyItem)selectedItem).getType();
			
		if (1 == type) {
			protocolBox.setSelectedItem("http");
			protocolBox.setEnabled(false);
		} else if (2 == type) {
			protocolBox.setSelectedItem("https");
			protocolBox.setEnabled(false);
		} else
			protocolBox.setEnabled(true);
	}

	/**
	 * Restores host, protocol and proxy from the context's RemoteFileEntry; with no context or no
	 * entry it changes nothing.
	 */
	protected final void loadSettings() {
		BackupContext backupContext = ServerMode.getContext();
		
		if (backupContext == null)
			return;
		
		RemoteFileEntry remoteFileEntry = backupContext.getRemoteFileEntry();

		if (remoteFileEntry == null)
			return;

		listening = false;
		
		// Any protocol other than exactly http is read as https with type 2; http maps to type 1,
		// and the type is used to find a matching list entry.
		String fileSystem = "https";
		int type = 2;
		
		if ("http".equals(remoteFileEntry.getProtocol())) {
			fileSystem = "http";
			type = 1;
		}

		String host = remoteFileEntry.getHost();

		// A null or empty host leaves the host and protocol boxes as loadServers set them.
		if (host == null || "".equals(host)) {
		} else {
			int i;
			
			// When the host is in the list, that entry is selected and its type fixes the
			// protocol, and the saved protocol is applied only if the box stayed enabled;
			// otherwise the host is shown as typed text with the saved protocol.
			if (proxyItems != null && (i = ProxyItem.indexOf(proxyItems, host, type)) != -1) {
					hostBox.setSelectedIndex(i);
					updateProtocolFromItem();
					if (protocolBox.isEnabled())
						protocolBox.setSelectedItem(fileSystem);
			} else {
				hostBox.setSelectedItem(host);
				protocolBox.setSelectedItem(fileSystem);
			}
		}
		
		listening = true;

		// Proxy sources are checked in order: http proxy host, https proxy host, socks proxy host,
		// then sock5 host. The first non-empty one fills the shared address, port, user and
		// password fields, with the Proxy radio for the first two and Sock for the others; if all
		// are empty the proxy controls are left unticked and empty.
		if (remoteFileEntry.getHttpProxyHost() == null || "".equals(remoteFileEntry.getHttpProxyHost())) {
			if (remoteFileEntry.getHttpsProxyHost() == null || "".equals(remoteFileEntry.getHttpsProxyHost())) {
				if (remoteFileEntry.getSocksProxyHost() == null || "".equals(remoteFileEntry.getSocksProxyHost())) {
					if (remoteFileEntry.getSock5Host() != null && !"".equals(remoteFileEntry.getSock5Host())) {
						useProxyBox.setSelected(true);
						socksRadio.setSelected(true);
						addressField.setText(remoteFileEntry.getSock5Host());
						portField.setText(remoteFileEntry.getSock5Port());
						userField.setText(remoteFileEntry.getProxyUser());
						passwordField.setText(remoteFileEntry.getProxyPassword());
					}
				} else { //Socks proxy
					useProxyBox.setSelected(true);
					socksRadio.setSelected(true);
					addressField.setText(remoteFileEntry.getSocksProxyHost());
					portField.setText(remoteFileEntry.getSocksProxyPort());
					userField.setText(remoteFileEntry.getProxyUser());
					passwordField.setText(remoteFileEntry.getProxyPassword());
				}
			} else {//Proxy for https connections
				useProxyBox.setSelected(true);
				proxyRadio.setSelected(true);
				addressField.setText(remoteFileEntry.getHttpsProxyHost());
				portField.setText(remoteFileEntry.getHttpsProxyPort());
				userField.setText(remoteFileEntry.getProxyUser());
				passwordField.setText(remoteFileEntry.getProxyPassword());
			}
		} else {
			useProxyBox.setSelected(true);
			proxyRadio.setSelected(true);
			addressField.setText(remoteFileEntry.getHttpProxyHost());
			portField.setText(remoteFileEntry.getHttpProxyPort());
			userField.setText(remoteFileEntry.getProxyUser());
			passwordField.setText(remoteFileEntry.getProxyPassword());
		}

	}

	/**
	 * Writes the controls into the entry from TreeUtil.getCurrentRootNode(), returning without
	 * change when there is none.
	 */
	public final void saveSettings() {
		RemoteFileEntry remoteFileEntry = TreeUtil.getCurrentRootNode();

		if (remoteFileEntry == null)
			return;

		String fileSystem = "https";
		if (protocolBox.getSelectedItem().equals("http"))
			fileSystem = "http";

		String host = "";
		// Reads the editor's item, so the text shown in the editor is saved whether it was picked
		// from the list or typed.
		Object selectedItem = hostBox.getEditor().getItem();

		if (selectedItem != null) {
			// A listed item supplies its host, and types 1 and 2 override the protocol box; type 0
			// keeps the box's choice.
			if (selectedItem instanceof ProxyItem) {
				host = ((ProxyItem)selectedItem).getHost();
				if (1 == ((ProxyItem)selectedItem).getType())
					fileSystem = "http";
				else if (2 == ((ProxyItem)selectedItem).getType())
					fileSystem = "https";
			} else
				host = selectedItem.toString();
		}

		remoteFileEntry.setProtocol(fileSystem);
		remoteFileEntry.setHost(host);

		if (useProxyBox.isSelected()) {
			// With the Proxy radio, the protocol box's selection decides whether the address goes
			// to the http or the https proxy slot, and the other slot and all socks slots are
			// cleared.
			if (proxyRadio.isSelected()) {
				if (protocolBox.getSelectedItem().equals("http")) {
					remoteFileEntry.setHttpProxyHost(addressField.getText().trim());
					remoteFileEntry.setHttpProxyPort(portField.getText().trim());

					remoteFileEntry.setHttpsProxyHost(null);
					remoteFileEntry.setHttpsProxyPort(null);
				} else {
					remoteFileEntry.setHttpProxyHost(null);
					remoteFileEntry.setHttpProxyPort(null);
					remoteFileEntry.setHttpsProxyHost(addressField.getText().trim());
					remoteFileEntry.setHttpsProxyPort(portField.getText().trim());
				}

				remoteFileEntry.setSocksProxyHost(null);
				remoteFileEntry.setSocksProxyPort(null);
				remoteFileEntry.setSocksAuthProxyHost(null);
				remoteFileEntry.setSocksAuthProxyPort(null);
				remoteFileEntry.setProxyUser(userField.getText().trim());
				// Password characters are turned into a String and trimmed like the other fields.
				remoteFileEntry.setProxyPassword(String.valueOf(passwordField.getPassword()).trim());

			} else {
				remoteFileEntry.setHttpProxyHost(null);
				remoteFileEntry.setHttpProxyPort(null);
				remoteFileEntry.setHttpsProxyHost(null);
				remoteFileEntry.setHttpsProxyPort(null);

				// For socks, a blank user name stores the address in the plain socks slots and a
				// non-blank one in the socks-auth slots, clearing the other pair; a user of only
				// spaces trims to empty and counts as blank.
				String username = userField.getText().trim();
				remoteFileEntry.setProxyUser(username);
				remoteFileEntry.setProxyPassword(String.valueOf(passwordField.getPassword()).trim());

				if ("".equals(username)) { //Socks proxy without user name

					remoteFileEntry.setSocksProxyHost(addressField.getText().trim());
					remoteFileEntry.setSocksProxyPort(portField.getText().trim());
					remoteFileEntry.setSocksAuthProxyHost(null);
					remoteFileEntry.setSocksAuthProxyPort(null);
				} else { //Socks proxy with user name
					remoteFileEntry.setSocksProxyHost(null);
					remoteFileEntry.setSocksProxyPort(null);

					remoteFileEntry.setSocksAuthProxyHost(addressField.getText().trim());
					remoteFileEntry.setSocksAuthProxyPort(portField.getText().trim());
				}
			}
		} else {
			// With proxy unticked, every proxy slot and both credentials are set to null.
			remoteFileEntry.setHttpProxyHost(null);
			remoteFileEntry.setHttpProxyPort(null);
			remoteFileEntry.setHttpsProxyHost(null);
			remoteFileEntry.setHttpsProxyPort(null);
			remoteFileEntry.setSocksProxyHost(null);
			remoteFileEntry.setSocksProxyPort(null);
			remoteFileEntry.setSocksAuthProxyHost(null);
			remoteFileEntry.setSocksAuthProxyPort(null);
			remoteFileEntry.setProxyUser(null);
			remoteFileEntry.setProxyPassword(null);
		}

	}


	/**
	 * Re-reads the same message keys used by the field initialisers so headings, checkbox and
	 * labels follow a locale change; the radio texts are fixed and not updated here.
	 */
	protected final void applyLocale() {
		serverSection.setLabelText(UIRes.res.getMessage("BACKUP_SERVER"));
		proxySection.setLabelText(UIRes.res.getMessage("PROXY_SETTING"));

		useProxyBox.setText(UIRes.res.getMessage("USE_PROXY"));

		typeLabel.setText(UIRes.res.getMessage("PROXY_TYPE") + " :");
		addressLabel.setText(UIRes.res.getMessage("PROXY_ADDRESS") + " :");
		portLabel.setText(UIRes.res.getMessage("PROXY_PORT") + " :");
		userLabel.setText(UIRes.res.getMessage("PROXY_USER_NAME") + " :");
		passwordLabel.setText(UIRes.res.getMessage("PROXY_USER_PASS") + " :");
	}

	/**
	 * Toggles every proxy control except useProxyBox, which stays usable so proxy can be turned
	 * back on.
	 */
	private final void setProxyFieldsEnabled(boolean enabled) {
		typeLabel.setEnabled(enabled);
		proxyRadio.setEnabled(enabled);
		socksRadio.setEnabled(enabled);

		addressLabel.setEnabled(enabled);
		addressField.setEnabled(enabled);

		portLabel.setEnabled(enabled);
		portField.setEnabled(enabled);

		userLabel.setEnabled(enabled);
		userField.setEnabled(enabled);

		passwordLabel.setEnabled(enabled);
		passwordField.setEnabled(enabled);
	}

	/**
	 * These static package-private methods take the panel explicitly and forward to its private
	 * handlers, giving other classes in the package a way to reach them.
	 */
	static final void onHostSelected(ProxySettingsPanel panel) {
		panel.updateProtocolFromItem();
	}

	static final void onHostEdited(ProxySettingsPanel panel, DocumentEvent event) {
		panel.onDocumentChanged(event);
	}

	static final void onUseProxyToggled(ProxySettingsPanel panel, boolean enabled) {
		panel.setProxyFieldsEnabled(enabled);
	}
}
