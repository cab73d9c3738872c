/*
 * A backup-set settings panel. Its header has a name field and the set type, shown either as a
 * fixed label or as a selectable combo. Below it are settings panels for Lotus, SQL Server, MySQL,
 * Oracle, ShadowProtect and Exchange, of which at most one is visible. onBackupSetChanged fills
 * the header from backupSet, binds the Windows auth panel when shown, then shows the panel for the
 * set's type; picking a type in the combo switches panels too. refreshContent writes the name,
 * chosen type, auth values and active type panel back to backupSet, rethrowing any failure as is.
 * create() hides the bottom panel off Windows.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;

public class DatabaseSettingsPanel extends BackupSetPanel
{

    private static final Icon backupSetIcon = new ImageIcon(DatabaseSettingsPanel.class.getResource("/images/subtitle_bkset.png"));

    /**
     * When false, combo selection events no longer switch the visible type panel.
     */
    protected boolean selectionEnabled = true;

    /**
     * Read only in showPanelForType when a type panel is first shown; in restore mode that first
     * showing also applies the panel's defaults.
     */
    protected boolean restoreMode = false;
    /**
     * Serves as the once-only flag for the Lotus panel, like the Init flags below.
     */
    protected boolean domainConnected = false;
    /**
     * Each Init flag records that its type panel has been shown once, so restore-mode defaults are
     * applied only on the first showing, not on later type switches.
     */
    protected boolean sqlServerInit = false;
    protected boolean mySqlInit = false;
    protected boolean oracleInit = false;
    protected boolean shadowProtectInit = false;

    protected boolean exchangeInit = false;

    /**
     * Layout
     */
    BorderLayout mainLayout = new BorderLayout(0, 0);

    /**
     * An IconTextButton used as the titled header container; it receives headerLayout and
     * headerPanel in buildComponents.
     */
    IconTextButton backupSetPanel = new IconTextButton(ClientResources.res.getMessage("BACKUP_SET"), backupSetIcon);

    BorderLayout headerLayout = new BorderLayout();

    JPanel headerPanel = new JPanel();

    BorderLayout headerBorderLayout = new BorderLayout(8, 0);

    JPanel typeLabelPanel = new JPanel();

    JPanel namePanel = new JPanel();

    JIxdariaLabel typeLabel = new JIxdariaLabel(ClientResources.res.getMessage("TYPE") + " :");

    JIxdariaLabel nameLabel = new JIxdariaLabel(ClientResources.res.getMessage("NAME") + " :");

    TextField nameField = new TextField();

    JIxdariaLabel versionLabel = new JIxdariaLabel();

    LotusSettingsPanel nonDbPanel = new LotusSettingsPanel();

    MsSqlLoginPanel sqlServerPanel = new MsSqlLoginPanel();

    MysqlSettingsPanel mySqlPanel = new MysqlSettingsPanel();

    OracleLoginPanel oraclePanel = new OracleLoginPanel();

    ShadowProtectPathPanel shadowProtectPanel = new ShadowProtectPathPanel();

    ExchangeSettingsPanel exchangePanel = new ExchangeSettingsPanel();

    JPanel centerPanel = new JPanel();
    BorderLayout centerLayout = new BorderLayout();

    JPanel topPanel = new JPanel();
    BorderLayout topLayout = new BorderLayout();

    /**
     * Sits in bottomPanel and is loaded and saved only while bottomPanel is visible.
     */
    WindowsAuthPanel blockPanel = new WindowsAuthPanel();

    JPanel bottomPanel = new JPanel();
    BorderLayout bottomLayout = new BorderLayout();

    public DatabaseSettingsPanel()
    {
        initLayout();
    }

    public DatabaseSettingsPanel(boolean restoreMode)
    {
        initLayout();
        // Assigned after initLayout; none of the setup steps read restoreMode, so the order has no
        // effect.
        this.restoreMode = restoreMode;
    }

    private final void initLayout()
    {
        // Any setup exception is printed, which can leave the panel partly built.
        try
        {
            buildComponents();
            loadVersionModel();
            addListeners();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    BorderLayout namePanelLayout = new BorderLayout(0, 2);
    BorderLayout typeLayout = new BorderLayout(0, 2);

    /**
     * Fields declared below the constructor, such as versionCombo, versionPanel and
     * bottomSubPanel, are already set here because all instance initializers run before the
     * constructor body.
     */
    private final void buildComponents()
    {
        this.setLayout(mainLayout);

        backupSetPanel.setLayout(headerLayout);
        headerPanel.setLayout(headerBorderLayout);
        headerPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
        headerPanel.setOpaque(false);

        typeLabelPanel.setLayout(typeLayout);
        namePanel.setLayout(namePanelLayout);

        this.setOpaque(false);
        typeLabelPanel.setOpaque(false);
        namePanel.setOpaque(false);

        centerPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        centerPanel.setOpaque(false);
        centerPanel.setLayout(centerLayout);

        topPanel.setLayout(topLayout);
        topPanel.setOpaque(false);

        bottomPanel.setLayout(bottomLayout);
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        bottomPanel.setOpaque(false);

        versionPanel.setLayout(versionLayout);
        versionPanel.setOpaque(false);
        
        bottomSubPanel.setLayout(bottomSubLayout);
        bottomSubPanel.setOpaque(false);

        // The resulting layout has the header at NORTH, bottomPanel (auth) at CENTER and
        // centerPanel (type panels) at SOUTH.
        headerPanel.add(typeLabelPanel, BorderLayout.WEST);
        backupSetPanel.add(headerPanel, BorderLayout.NORTH);
        headerPanel.add(namePanel, BorderLayout.CENTER);

        // topPanel stacks Lotus at NORTH, SQL Server at CENTER and MySQL at SOUTH.
        topPanel.add(sqlServerPanel, BorderLayout.CENTER);

        this.add(centerPanel, BorderLayout.SOUTH);
        topPanel.add(mySqlPanel, BorderLayout.SOUTH);
        topPanel.add(nonDbPanel, BorderLayout.NORTH);

        this.add(bottomPanel, BorderLayout.CENTER);

        bottomPanel.add(blockPanel, BorderLayout.NORTH);

        this.add(backupSetPanel, BorderLayout.NORTH);

        typeLabelPanel.add(typeLabel, BorderLayout.CENTER);
        typeLabelPanel.add(nameLabel, BorderLayout.NORTH);
        namePanel.add(versionPanel, BorderLayout.CENTER);
        namePanel.add(nameField, BorderLayout.NORTH);
        versionPanel.add(versionCombo, BorderLayout.CENTER);
        versionPanel.add(versionLabel, BorderLayout.NORTH);
        
        // bottomSubPanel stacks Exchange at NORTH, ShadowProtect at CENTER and Oracle at SOUTH.
        bottomSubPanel.add(shadowProtectPanel, BorderLayout.CENTER);
        bottomSubPanel.add(oraclePanel, BorderLayout.SOUTH);
        bottomSubPanel.add(exchangePanel, BorderLayout.NORTH);
        centerPanel.add(bottomSubPanel, BorderLayout.CENTER);
        
        centerPanel.add(topPanel, BorderLayout.NORTH);
    }

    StyledComboBox versionCombo = new StyledComboBox();

    BorderLayout versionLayout = new BorderLayout();

    JPanel versionPanel = new JPanel();

    private final void loadVersionModel()
    {
        Vector v = FeatureFlags.getBackupSetTypes();
        // With a null or empty type list the combo keeps its default model.
        if (v == null || v.size() <= 0)
        {
            return;
        }
        DefaultComboBoxModel model = new DefaultComboBoxModel(v);
        versionCombo.setModel(model);
    }

    private final void addListeners()
    {
        // The listener gets this panel; handleItemEvent is the static route by which it reaches
        // the private onVersionChanged.
        this.versionCombo.addItemListener(new SelectionItemListener4(this));
    }

    private final void onVersionChanged(ItemEvent e)
    {
        // A change of selection fires both a deselect and a select event; acting only on SELECTED
        // switches panels once per change.
        if (e.getStateChange() != ItemEvent.SELECTED || !selectionEnabled)
        {
            return;
        }
        Object o = versionCombo.getSelectedItem();
        // Items that are not NamedValue are ignored; a NamedValue's name is the type key compared
        // in showPanelForType.
        if (!(o instanceof NamedValue))
        {
            return;
        }
        NamedValue version = (NamedValue) o;
        showPanelForType(version.getName());
    }

    BorderLayout bottomSubLayout = new BorderLayout();
    JPanel bottomSubPanel = new JPanel();
    
    /**
     * Each recognised type loads backupSet into its panel and, on first showing in restore mode,
     * applies that panel's defaults. Every panel's visibility is then set from the flags, so
     * "FILE" or an unknown type hides them all.
     */
    private final void showPanelForType(String backupSetType)
    {
        boolean useNotesSettings = false;
        boolean useSqlServer = false;
        boolean useMySql = false;
        boolean useOracle = false;
        boolean useShadowProtect = false;

        boolean useExchangeSever = false;

        if ("FILE".equals(backupSetType))
        {
            // do nothing
        }
        else if ("Lotus Domino".equals(backupSetType) || "Lotus Notes".equals(backupSetType))
        {
            this.nonDbPanel.loadBackupSet(this.backupSet);
            if (!domainConnected)
            {
                if (this.restoreMode)
                {
                    this.nonDbPanel.importNotesIni();
                }
                this.domainConnected = true;
            }
            useNotesSettings = true;
        }
        else if ("Microsoft SQL Server".equals(backupSetType))
        {
            this.sqlServerPanel.loadFields(this.backupSet);
            if (!this.sqlServerInit)
            {
                if (this.restoreMode)
                {
                    this.sqlServerPanel.clearFields();
                }
                this.sqlServerInit = true;

            }
            useSqlServer = true;
        }
        else if ("MySQL".equals(backupSetType))
        {
            this.mySqlPanel.loadSettings(this.backupSet);
            if (!mySqlInit)
            {
                if (restoreMode)
                {
                    this.mySqlPanel.autoFill();
                }
                this.mySqlInit = true;
            }
            useMySql = true;
        }
        else if ("Oracle Database Server".equals(backupSetType))
        {
            this.oraclePanel.loadProfile(this.backupSet);
            if (!oracleInit)
            {
                if (this.restoreMode)
                {
                    this.oraclePanel.loadDefaults();
                }
                this.oracleInit = true;
            }
            useOracle = true;
        }
        else if ("ShadowProtect Bare Metal".equals(backupSetType))
        {
            this.shadowProtectPanel.setTarget(backupSet);
            if (!shadowProtectInit)
            {
                if (this.restoreMode)
                {
                    shadowProtectPanel.loadPath();
                }
                this.shadowProtectInit = true;
            }
            useShadowProtect = true;
        }
        else if ("Microsoft Exchange Server".equals(backupSetType))
        {
            // Exchange is shown only in restore mode or when the set already has a non-blank
            // version: in backup mode a version of "  " trims to "" and all panels stay hidden.
            String version = this.backupSet != null ? this.backupSet.getExchangeVersion() : null;
            if (version != null)
            {
                version = version.trim();
            }
            else
            {
                version = "";
            }
            if (restoreMode || !"".equals(version))
            {
                this.exchangePanel.loadFromSource(this.backupSet);
                if (!exchangeInit)
                {
                    if (restoreMode)
                    {
                        this.exchangePanel.selectFirstVersion();
                    }
                    exchangeInit = true;
                }
                useExchangeSever = true;
            }
        }
        this.nonDbPanel.setVisible(useNotesSettings);
        this.sqlServerPanel.setVisible(useSqlServer);
        this.mySqlPanel.setVisible(useMySql);
        this.oraclePanel.setVisible(useOracle);
        this.shadowProtectPanel.setVisible(useShadowProtect);
        this.exchangePanel.setVisible(useExchangeSever);
    }

    private final void init()
    {
        // The auth panel is shown only on Windows.
        setBottomPanelVisible(SystemEnvironment.IS_WINDOWS);
    }

    /**
     * Creates a new DatabaseSettingsPanel instance.
     */
    public static final BackupSetPanel create()
    {
        // The constructors do not call init, so a panel made directly keeps bottomPanel visible on
        // every platform.
        DatabaseSettingsPanel dsp = new DatabaseSettingsPanel();
        dsp.init();
        return dsp;
    }

    /**
     * @param b
     *                true if the bottom panel should be shown.
     */
    public final void setBottomPanelVisible(boolean b)
    {
        this.bottomPanel.setVisible(b);
    }

    protected final void onBackupSetChanged()
    {
        this.loadFromSet();
        if (this.bottomPanel.isVisible())
        {
            blockPanel.setBackupSet(backupSet);
        }
        // A null set is treated as "FILE", which hides every type panel.
        showPanelForType(this.backupSet != null ? this.backupSet.getType() : "FILE");
    }

    protected final void loadFromSet()
    {
        String name = "";
        String version = "";
        if (this.backupSet != null)
        {
            name = this.backupSet.getName();
            version = BackupSetUtils.getBackupTypeLabel(this.backupSet.getType());
        }
        nameField.setText(name);
        // An empty label shows the combo so the type can be chosen; otherwise the type is fixed
        // and shown as text.
        if ("".equals(version))
        {
            this.versionLabel.setVisible(false);
            versionCombo.setVisible(true);
        }
        else
        {
            this.versionLabel.setVisible(true);
            versionCombo.setVisible(false);
            this.versionLabel.setText(version);
        }
    }

    public final void refreshContent()
    {
        try
        {

            // Nothing is saved when no set is bound.
            if (backupSet == null)
            {
                return;
            }

            String name = this.nameField.getText();
            // A name that is blank after trimming is rejected with a localized message; an
            // accepted name is stored untrimmed.
            if ("".equals(name.trim()))
            {
                throw new Exception(ClientResources.res.getMessage("NAME_CANNOT_BE_LEFT_BLANK"));
            }
            this.backupSet.setName(name);

            // The type is taken from the combo only when the combo is showing, that is, when
            // loadFromSet found no fixed type label.
            if (versionCombo.isVisible())
            {
                Object o = versionCombo.getSelectedItem();
                if (o instanceof NamedValue)
                {
                    NamedValue version = (NamedValue) o;
                    this.backupSet.setType(version.getName());
                }
            }

            if (this.bottomPanel.isVisible())
            {
                blockPanel.saveValues();
            }

            // Read after any combo update, so the panel for a newly chosen type is the one that
            // saves.
            String backupSetType = this.backupSet.getType();
            if ("FILE".equals(backupSetType))
            {
                // do nothing
            }
            else if ("Lotus Domino".equals(backupSetType) || "Lotus Notes".equals(backupSetType))
            {
                this.nonDbPanel.applyNotesIni();
            }
            else if ("Microsoft SQL Server".equals(backupSetType))
            {
                this.sqlServerPanel.saveFields();
            }
            else if ("MySQL".equals(backupSetType))
            {
                this.mySqlPanel.saveSettings();
            }
            else if ("Oracle Database Server".equals(backupSetType))
            {
                oraclePanel.applyToProfile();
            }
            else if ("ShadowProtect Bare Metal".equals(backupSetType))
            {
                this.shadowProtectPanel.applyPath();
            }
            else if ("Microsoft Exchange Server".equals(backupSetType))
            {
                this.exchangePanel.saveVersion();
            }

        }
        catch (Throwable t)
        {
            // Any failure, including the checked Exception for a blank name, reaches the caller as
            // is; the throw keyword only satisfies the compiler, because sneakyThrow never
            // returns.
            throw sneakyThrow(t);
        }
    }

    /**
     * Forwards item events from the type combo listener.
     */
    static final void handleItemEvent(DatabaseSettingsPanel panel, ItemEvent event)
    {
        // Static and package-level, so the listener class can reach the private handler.
        panel.onVersionChanged(event);
    }

    /**
     * Rethrows the given throwable unchanged, without wrapping checked exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original throwable is thrown unwrapped.
        throw (T) thrown;
    }
}
