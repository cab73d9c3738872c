/*
 * Edits the backup server address, its protocol and the proxy settings, loading them from the
 * session's configuration and writing them back in saveToSettings. The constructor builds the
 * layout, fills the address combo with entries from the session's server records, attaches
 * listeners, then copies saved values into the controls. Each ServerEntry carries a type: 1 ties
 * it to http, 2 to https, and 0 marks an address offered for both. Selecting a typed entry forces
 * and locks the protocol combo, while editing the address text unlocks it. Saving maps the proxy
 * checkbox, type radio and user name onto at most one of four host and port pairs in the
 * configuration.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.AppContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;

public class ServerProxyPanel extends JPanel
{
	Icon serverIcon = new ImageIcon(ServerProxyPanel.class.getResource("/images/subtitle_bkserver.png"));
	Icon proxyIcon = new ImageIcon(ServerProxyPanel.class.getResource("/images/subtitle_proxy.png"));
	
	/**
	 * Starts true; loadFromSettings sets it false only while it restores the server address and
	 * protocol.
	 */
	protected boolean suppressEvents = true;

	/**
	 * Sorted entries backing the address combo; stays null when no OBS records yield an entry, and
	 * loadFromSettings checks for that before looking up an index.
	 */
	protected ServerEntry[] serverList = null;
	
	BorderLayout mainLayout = new BorderLayout(0, 4);
	JDefaultTitledLineBorderPanel backupServerPanel = new JDefaultTitledLineBorderPanel(Messages.instance.getMessage("BACKUP_SERVER"), serverIcon);
	
	BorderLayout backupServerLayout = new BorderLayout();
	JPanel serverPanel = new JPanel();
	
	BorderLayout serverLayout = new BorderLayout(4, 0);	
	StyledComboBox protocolCombo = new StyledComboBox();
	/**
	 * Made editable in buildLayout, so its value is either a ServerEntry picked from the list or
	 * text typed by the user.
	 */
	StyledComboBox addressCombo = new StyledComboBox();
	
	JDefaultTitledLineBorderPanel proxyPanel = new JDefaultTitledLineBorderPanel(Messages.instance.getMessage("PROXY_SETTING"), proxyIcon);
	BorderLayout proxyLayout = new BorderLayout();
	JPanel proxyInnerPanel = new JPanel();
	GridBagLayout proxyGridLayout = new GridBagLayout();	
	CheckBox useProxyCheckBox = new CheckBox(Messages.instance.getMessage("USE_PROXY"));
	
	JIxdariaLabel proxyTypeLabel = new JIxdariaLabel(Messages.instance.getMessage("PROXY_TYPE") + " :");
	ThemedRadioButton proxyTypeRadio = new ThemedRadioButton("Proxy");
	ThemedRadioButton socksTypeRadio = new ThemedRadioButton("Sock");
	
	JIxdariaLabel proxyAddressLabel = new JIxdariaLabel(Messages.instance.getMessage("PROXY_ADDRESS") + " :");
	JIxdariaLabel proxyPortLabel = new JIxdariaLabel(Messages.instance.getMessage("PROXY_PORT") + " :");
	JIxdariaLabel proxyUserLabel = new JIxdariaLabel(Messages.instance.getMessage("PROXY_USER_NAME") + " :");
	JIxdariaLabel proxyPassLabel = new JIxdariaLabel(Messages.instance.getMessage("PROXY_USER_PASS") + " :");
	GradientTextField proxyAddressField = new GradientTextField();
	GradientTextField proxyPortField = new GradientTextField();
	GradientTextField proxyUserField = new GradientTextField();
	GradientPasswordField proxyPassField = new GradientPasswordField();
	
	ButtonGroup proxyTypeGroup = new ButtonGroup();
	
	/**
	 * Order matters: the address list is filled before listeners are attached, so loading it
	 * reaches none of them, and saved settings are applied last so their selection changes do; any
	 * failure is printed and leaves the panel partly set up.
	 */
	public ServerProxyPanel()
	{
		try
		{
			buildLayout();
			loadServerList();
			
			addListeners();
			loadFromSettings();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private final void buildLayout()
	{
		this.setLayout(mainLayout);
		this.setOpaque(false);
		addressCombo.setEditable(true);
		add(proxyPanel, BorderLayout.CENTER);
		add(backupServerPanel, BorderLayout.NORTH);
		
		backupServerPanel.setLayout(backupServerLayout);
		backupServerPanel.add(serverPanel, BorderLayout.NORTH);
		
		serverPanel.setLayout(serverLayout);
		serverPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		serverPanel.setOpaque(false);		
		serverPanel.add(protocolCombo, BorderLayout.WEST);
		serverPanel.add(addressCombo, BorderLayout.CENTER);

		proxyPanel.setLayout(proxyLayout);
		proxyPanel.setOpaque(false);
		proxyPanel.add(proxyInnerPanel, BorderLayout.NORTH);

		proxyInnerPanel.setLayout(proxyGridLayout);
		proxyInnerPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		proxyInnerPanel.setOpaque(false);
		// The proxy grid has seven rows: 0 the checkbox across three columns, 1 and 2 the type
		// label with the Proxy and Sock radios, 3 address, 4 port, 5 user name, 6 password.
		proxyInnerPanel.add(proxyPassField, new GridBagConstraints(1, 6, 2, 1, 1.0, 0.0
			, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		proxyInnerPanel.add(useProxyCheckBox, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0
			, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));

		proxyInnerPanel.add(proxyTypeLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
			, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 2, 8), 0, 0));

		proxyInnerPanel.add(proxyAddressLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
			, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 2, 8), 0, 0));

		// The port label sits in column 1 and its field in column 2, so the port row is indented
		// under the address field, which spans both.
		proxyInnerPanel.add(proxyPortLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0
			, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 2, 8), 0, 0));

		proxyInnerPanel.add(proxyUserLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
			, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 2, 8), 0, 0));

		proxyInnerPanel.add(proxyPassLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0
			, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 8), 0, 0));
	 
		proxyTypeGroup.add(proxyTypeRadio);
		proxyTypeGroup.add(socksTypeRadio);
		proxyInnerPanel.add(proxyTypeRadio, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0
			, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 2, 0), 0, 0));

		proxyInnerPanel.add(socksTypeRadio, new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0
			, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 2, 0), 0, 0));

		proxyInnerPanel.add(proxyAddressField, new GridBagConstraints(1, 3, 2, 1, 1.0, 0.0
			, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));

		proxyInnerPanel.add(proxyPortField, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0
			, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));

		proxyInnerPanel.add(proxyUserField, new GridBagConstraints(1, 5, 2, 1, 1.0, 0.0
			, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));
		
		
	}

	private final void loadServerList()
	{
		protocolCombo.addItem("http");
		protocolCombo.addItem("https");
		
		// Proxy is the default type until loadFromSettings finds a socks host.
		proxyTypeRadio.setSelected(true);
		
		// Without a session context no records are read and the method returns here, before the
		// proxy checkbox and fields are reset at its end.
		if(SessionHolder.getContext() == null)
			return;
		
		Collection serverCollection = null;
		try
		{
			// Any failure fetching records is swallowed; the collection stays null and the address
			// combo keeps its default model.
			serverCollection = ConnectionUtil.getServerRecords(SessionHolder.getContext());
		}
		catch(Throwable t)
		{
		}
		ArrayList serverList = new ArrayList();
		if(serverCollection != null && !serverCollection.isEmpty())
		{
			for(Iterator iterator = serverCollection.iterator(); iterator.hasNext();)
			{
				Object record = iterator.next();
				if(record instanceof BackupServerRecord && "OBS".equals(((BackupServerRecord)record).getServerType()))
				{
					BackupServerRecord obsRecord = (BackupServerRecord)record;
					String address = obsRecord.getHost();
					String port = obsRecord.getPort();
					String addressSSL = obsRecord.getSslHost();
					String portSSL = obsRecord.getSslPort();
					
					ServerEntry serverEntry = null;
					if(address != null && !"".equals(address))
					{
						// Default ports are left off: host h with port 80 gives h, with port 8080
						// gives h:8080; the SSL branch does the same for 443.
						if(port != null && !"80".equals(port))
							address = address + ":" + port;
						serverEntry = new ServerEntry(1, address);
					}
					ServerEntry serverEntrySSL = null;
					if(addressSSL != null && !"".equals(addressSSL))
					{
						if(portSSL != null && !"443".equals(portSSL))
							addressSSL = addressSSL + ":" + portSSL;
						serverEntrySSL = new ServerEntry(2, addressSSL);
					}
					
					if(serverEntry != null)
					{
						// When plain and SSL addresses come out equal, for example both h:8443,
						// one type 0 entry replaces the pair, so the address is listed once and
						// its protocol stays selectable.
						if(serverEntrySSL != null && serverEntry.getAddress().equals(serverEntrySSL.getAddress()))
						{
							serverEntry.setType(0);
							serverEntrySSL = null;//skip this duplicated ServerEntry
						}
						
						serverList.add(serverEntry);
					}
					if(serverEntrySSL != null)
						serverList.add(serverEntrySSL);
				}
			}
		}
		
		if(!serverList.isEmpty())
		{
			this.serverList = new ServerEntry[serverList.size()];
			for(int i = 0; i < serverList.size(); i++)
				this.serverList[i] = (ServerEntry)serverList.get(i);
			
			// Sorting before building the model keeps combo indices in the same order as the
			// array, which loadFromSettings relies on when it selects by the index from
			// ServerEntry.indexOf.
			ServerListUtil.sort(this.serverList);

			addressCombo.setModel(new DefaultComboBoxModel<ServerEntry>(this.serverList));
		}
		
		// Proxy starts unchecked with its fields disabled; loadFromSettings checks the box again
		// when a proxy host is configured.
		useProxyCheckBox.setSelected(false);
		setProxyFieldsEnabled(false);
	}

	private final void addListeners()
	{
		addressCombo.addItemListener(new ServerAddressItemListener(this));
		
		// The document listener is attached only when the combo's editor is a text component;
		// other editors give no text-change notice.
		Component editor = addressCombo.getEditor().getEditorComponent();
		if(editor instanceof JTextComponent)
		{
			Document document = ((JTextComponent)editor).getDocument();
			document.addDocumentListener(new ServerAddressDocumentListener(this));
		}
		
		useProxyCheckBox.addItemListener(new UseProxyItemListener(this));
		
		GlobalEvents.dispatcher.addListener(new ServerProxyPanelListener(this));
	}

	private final void onAddressTextChanged(DocumentEvent docE)
	{
		// Typed text may match no entry, so any edit to the address unlocks the protocol choice.
		protocolCombo.setEnabled(true);
	}

	private final void updateProtocolFromSelection()
	{
		Object item = addressCombo.getSelectedItem();
		// Typed text is not a ServerEntry, and the protocol combo is then left as it was.
		if(item != null && item instanceof ServerEntry)
		{
			int serverType = ((ServerEntry)item).getType();
			// Type 1 pins http and type 2 pins https, disabling the combo; any other type enables
			// it so the user chooses.
			if(1 == serverType)
			{
				protocolCombo.setSelectedItem("http");
				protocolCombo.setEnabled(false);
			}
			else if(2 == serverType)
			{
				protocolCombo.setSelectedItem("https");
				protocolCombo.setEnabled(false);
			}
			else
			{
				protocolCombo.setEnabled(true);
			}
		}
	}

	protected final void loadFromSettings()
	{
		AppContext ctx = SessionHolder.getContext();
		// Without a context or configuration nothing is loaded and the controls keep the defaults
		// from loadServerList.
		if(ctx == null) return;
		ConfigurationFile config = ctx.getConfigStore();
		if(config == null) return;
		
		suppressEvents = false;
		
		// Any saved protocol other than exactly http, including null, loads as https with server
		// type 2.
		String protocol = "https";
		int serverType = 2;
		if("http".equals(config.getProtocol()))
		{
			protocol = "http";
			serverType = 1;
		}
		
		String server = config.getServerAddress();
		if(server != null && !"".equals(server))
		{
			int serverIndex = -1;
			if(serverList != null )
			{
				// The lookup matches address and type together: a saved h with protocol http looks
				// for an entry h of type 1.
				serverIndex = ServerEntry.indexOf(serverList, server, serverType);
				if(serverIndex != -1)
				{
					addressCombo.setSelectedIndex(serverIndex);
					updateProtocolFromSelection();
					// updateProtocolFromSelection may have pinned and disabled the protocol combo;
					// the saved protocol is applied only if the selected entry left it enabled.
					if(protocolCombo.isEnabled())
						protocolCombo.setSelectedItem(protocol);
				}
				else
				{
					// A saved address absent from the list is shown as free text in the editable
					// combo, with the saved protocol selected.
					addressCombo.setSelectedItem(server);
					protocolCombo.setSelectedItem(protocol);
				}
			}
			else
			{
				addressCombo.setSelectedItem(server);
				protocolCombo.setSelectedItem(protocol);
			}
		}
		
		suppressEvents = true;
		
		// The first non-empty host wins: primary, then secondary, then socks, then authenticated
		// socks. Primary and secondary both show as the Proxy type; user and password are shared.
		if(config.getPrimaryProxyHost() != null && !"".equals(config.getPrimaryProxyHost()))
		{
			// Only these branches check the box; with no host in any of the four slots it keeps
			// the unchecked state set by loadServerList.
			useProxyCheckBox.setSelected(true);
			proxyTypeRadio.setSelected(true);
			proxyAddressField.setText(config.getPrimaryProxyHost());
			proxyPortField.setText(config.getPrimaryProxyPort());
			proxyUserField.setText(config.getProxyUser());
			proxyPassField.setText(config.getProxyPassword());
		}
		else if(config.getSecondaryProxyHost() != null && !"".equals(config.getSecondaryProxyHost()))
		{
			useProxyCheckBox.setSelected(true);
			proxyTypeRadio.setSelected(true);
			proxyAddressField.setText(config.getSecondaryProxyHost());
			proxyPortField.setText(config.getSecondaryProxyPort());
			proxyUserField.setText(config.getProxyUser());
			proxyPassField.setText(config.getProxyPassword());
		}
		else if(config.getSocksProxyHost() != null && !"".equals(config.getSocksProxyHost()))
		{
			useProxyCheckBox.setSelected(true);
			socksTypeRadio.setSelected(true);
			proxyAddressField.setText(config.getSocksProxyHost());
			proxyPortField.setText(config.getSocksProxyPort());
			proxyUserField.setText(config.getProxyUser());
			proxyPassField.setText(config.getProxyPassword());
		}
		else if(config.getAuthSocksProxyHost() != null && !"".equals(config.getAuthSocksProxyHost()))
		{
			useProxyCheckBox.setSelected(true);
			socksTypeRadio.setSelected(true);
			proxyAddressField.setText(config.getAuthSocksProxyHost());
			proxyPortField.setText(config.getAuthSocksProxyPort());
			proxyUserField.setText(config.getProxyUser());
			proxyPassField.setText(config.getProxyPassword());
		}
	}

	public final void saveToSettings()
	{
		// The configuration comes from ConfigHelper, not the session context used by
		// loadFromSettings; with none, nothing is saved.
		ConfigurationFile config = ConfigHelper.getConfig();
		if(config == null) return;
	
		String protocol = "https";
		String selectPro = protocolCombo.getSelectedItem().toString();
		if(selectPro.equals("http"))
		{
			protocol = "http";
		}
		
		String server = "";
		// The editor item is the chosen ServerEntry or the typed text; for an entry only its
		// address is saved as the server.
		Object item = addressCombo.getEditor().getItem();
		if(item != null)
		{
			if(item instanceof ServerEntry)
			{
				server = ((ServerEntry)item).getAddress();
				// A typed entry overrides the protocol combo: type 1 saves http, type 2 https,
				// while type 0 keeps the combo's choice.
				if(1 == ((ServerEntry)item).getType())
					protocol = "http";
				else if(2 == ((ServerEntry)item).getType())
					protocol = "https";
			}
			else
				server = item.toString();
		}
		
		config.setProtocol(protocol);
		config.setServerAddress(server);
	
		// With proxy on, exactly one host and port pair is written and the other three are set to
		// null.
		if(useProxyCheckBox.isSelected())
		{
			if(proxyTypeRadio.isSelected())
			{
				// For the Proxy type, the HTTP or HTTPS slot is chosen by the protocol combo's
				// current text.
				if(protocolCombo.getSelectedItem().toString().equals("http"))
				{
					config.setHttpProxyHost(proxyAddressField.getText().trim());
					config.setHttpProxyPort(proxyPortField.getText().trim());
					config.setHttpsProxyHost(null);
					config.setHttpsProxyPort(null);
				}
				else
				{
					config.setHttpProxyHost(null);
					config.setHttpProxyPort(null);
					config.setHttpsProxyHost(proxyAddressField.getText().trim());
					config.setHttpsProxyPort(proxyPortField.getText().trim());
				}
				config.setSocksProxyHost(null);
				config.setSocksProxyPort(null);
				config.setAuthSocksProxyHost(null);
				config.setAuthSocksProxyPort(null);
				// User name and password are trimmed and stored for both proxy types.
				config.setProxyUser(proxyUserField.getText().trim());
				config.setProxyPassword(String.valueOf(proxyPassField.getPassword()).trim());
			}
			else 
			{
				config.setHttpProxyHost(null);
				config.setHttpProxyPort(null);
				config.setHttpsProxyHost(null);
				config.setHttpsProxyPort(null);
				String proxyUser = proxyUserField.getText().trim();
				config.setProxyUser(proxyUser);
				config.setProxyPassword(String.valueOf(proxyPassField.getPassword()).trim());
				// An empty user name after trimming saves a plain socks proxy; any name, for
				// example u, moves the host and port to the authenticated socks pair and nulls the
				// plain one.
				if("".equals(proxyUser))
				{
					config.setSocksProxyHost(proxyAddressField.getText().trim());
					config.setSocksProxyPort(proxyPortField.getText().trim());
					config.setAuthSocksProxyHost(null);
					config.setAuthSocksProxyPort(null);
				}
				else
				{
					config.setSocksProxyHost(null);
					config.setSocksProxyPort(null);
					config.setAuthSocksProxyHost(proxyAddressField.getText().trim());
					config.setAuthSocksProxyPort(proxyPortField.getText().trim());
				}
			}
		}
		else
		{
			// Proxy off clears all four host and port pairs and the credentials.
			config.setHttpProxyHost(null);
			config.setHttpProxyPort(null);
			config.setHttpsProxyHost(null);
			config.setHttpsProxyPort(null);
			config.setSocksProxyHost(null);
			config.setSocksProxyPort(null);
			config.setAuthSocksProxyHost(null);
			config.setAuthSocksProxyPort(null);
			config.setProxyUser(null);
			config.setProxyPassword(null);
		}
	}

	protected final void refreshLabels()
	{
		// Re-reads titles and labels from Messages.instance so they follow the current message
		// set; the radio texts and address entries are not refreshed.
		backupServerPanel.setTitle(Messages.instance.getMessage("BACKUP_SERVER"));
		proxyPanel.setTitle(Messages.instance.getMessage("PROXY_SETTING"));
		
		useProxyCheckBox.setText(Messages.instance.getMessage("USE_PROXY"));
		proxyTypeLabel.setText(Messages.instance.getMessage("PROXY_TYPE") + " :");
		proxyAddressLabel.setText(Messages.instance.getMessage("PROXY_ADDRESS") + " :");
		proxyPortLabel.setText(Messages.instance.getMessage("PROXY_PORT") + " :");
		proxyUserLabel.setText(Messages.instance.getMessage("PROXY_USER_NAME") + " :");
		proxyPassLabel.setText(Messages.instance.getMessage("PROXY_USER_PASS") + " :");
	}
	
	private final void setProxyFieldsEnabled(boolean enabled)
	{
		// The useProxyCheckBox is left out, so turning the proxy fields off never disables the box
		// that controls them.
		proxyTypeLabel.setEnabled(enabled);
		proxyTypeRadio.setEnabled(enabled);
		socksTypeRadio.setEnabled(enabled);
		proxyAddressLabel.setEnabled(enabled);
		proxyAddressField.setEnabled(enabled);
		proxyPortLabel.setEnabled(enabled);
		proxyPortField.setEnabled(enabled);
		proxyUserLabel.setEnabled(enabled);
		proxyUserField.setEnabled(enabled);
		proxyPassLabel.setEnabled(enabled);
		proxyPassField.setEnabled(enabled);
	}

	// Accessors used by the panel's listener classes
	static final void accessUpdateProtocol(ServerProxyPanel panel)
	{
		panel.updateProtocolFromSelection();
	}

	static final void accessAddressTextChanged(ServerProxyPanel panel, DocumentEvent docE)
	{
		panel.onAddressTextChanged(docE);
	}

	static final void accessSetProxyFieldsEnabled(ServerProxyPanel panel, boolean enabled)
	{
		panel.setProxyFieldsEnabled(enabled);
	}
}
