/*
 * Swing panel for a backup set's advanced settings: temporary directory, symbolic link following,
 * VSS options, archived log deletion days, transfer block size and file permission backup. create
 * runs the constructor, which builds the component tree, combo models and listener, and then hides
 * rows by platform. loadAll first decides which sections show for the owner's backup type, then
 * loads each field from owner. saveAll validates the log deletion days first and then writes each
 * setting back. Most load and save steps use defaults or return early when owner is null, and
 * several of them read the visibility set earlier to decide whether to act.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;

/**
 * 백업셋의 고급 옵션 화면이다.<br>
 * 		임시 디렉터리, 심볼릭 링크, VSS, 아카이브 로그 삭제, Transfer block size, Backup file permission 옵션이 나온다.
 */
public class FileAdvancedOptionsPanel extends OptionsPanel {

    private static final Icon tempFolderIcon            = new ImageIcon(FileAdvancedOptionsPanel.class.getResource("/images/subtitle_tempfolder.png"));
    private static final Icon symlinkIcon                = new ImageIcon(FileAdvancedOptionsPanel.class.getResource("/images/subtitle_symlink.png"));
    private static final Icon vssIcon                    = new ImageIcon(FileAdvancedOptionsPanel.class.getResource("/images/subtitle_vss.png"));
    private static final Icon recycleBinIcon            = new ImageIcon(FileAdvancedOptionsPanel.class.getResource("/images/subtitle_recyclebin.png"));
    private static final Icon advancedIcon                = new ImageIcon(FileAdvancedOptionsPanel.class.getResource("/images/subtitle_advsetting.png"));
    
    /**
     * Byte sizes paired with their KB labels, for example 131072 = 128 * 1024 labelled "128",
     * which is the default in loadBlockSize. The array order is the combo index order that
     * indexOfSize results are used against.
     */
    protected BlockSizeOption blockSizeOptions[]        = {
                                                           new BlockSizeOption(1024, "1"),
                                                           new BlockSizeOption(2048, "2"),
                                                           new BlockSizeOption(4096, "4"),
                                                           new BlockSizeOption(8192, "8"),
                                                           new BlockSizeOption(16384, "16"),
                                                           new BlockSizeOption(32768, "32"),
                                                           new BlockSizeOption(65536, "64"),
                                                           new BlockSizeOption(131072, "128"),
                                                           new BlockSizeOption(262144, "256")
                                                       };
    
    /**
     * Preset day counts for the editable combo; getLogDeletionDays also accepts any typed
     * non-negative integer, and loadLogDeletionDays shows values outside this list as plain text.
     */
    protected IntOption logDaysOptions[] = {
    		                                   new IntOption(1), new IntOption(2), new IntOption(3), new IntOption(4), new IntOption(5),
                                               new IntOption(6), new IntOption(7), new IntOption(8), new IntOption(9), new IntOption(10),
                                               new IntOption(14), new IntOption(21), new IntOption(28), new IntOption(60), new IntOption(100),
                                               new IntOption(365)
                                           };
    

    JPanel contentPanel                = new JPanel();
    BorderLayout mainLayout            = new BorderLayout(0, 4);
    JDefaultTitledLineBorderPanel tempDirRow            = new JDefaultTitledLineBorderPanel(Messages.instance.getString("TEMPORARY_DIRECTORY"), tempFolderIcon);            
    BorderLayout tempDirLayout        = new BorderLayout();
    /**
     * tempDirChooser and sourceCombo share the temp-directory slot: loadTempDirectory shows
     * exactly one of them, and getTempDirectory reads whichever one is visible.
     */
    DirectoryChooser tempDirChooser = new DirectoryChooser(Messages.instance.getString("CHANGE_TEMPORARY_DIRECTORY"));
    StyledComboBox sourceCombo    = new StyledComboBox();
    BorderLayout symlinkLayout        = new BorderLayout(0, 4);
    JPanel symlinkPanel                = new JPanel();
    BorderLayout symlinkPanelLayout    = new BorderLayout(0, 4);
    JDefaultTitledLineBorderPanel symlinkRow            = new JDefaultTitledLineBorderPanel(Messages.instance.getString("SYMBOLIC_LINK"), symlinkIcon);                
    BorderLayout symlinkRowLayout    = new BorderLayout();
    JPanel followLinkPanel            = new JPanel();
    BorderLayout followLinkLayout    = new BorderLayout();
    CheckBox followLinkCheck        = new CheckBox(Messages.instance.getString("FOLLOW_SYMBOLIC_LINK"));
    JDefaultTitledLineBorderPanel vssRow                = new JDefaultTitledLineBorderPanel(Messages.instance.getString("VOLUME_SHADOW_COPY"), vssIcon);                
    BorderLayout vssLayout            = new BorderLayout();
    VssOptionsPanel vssOptions        = new VssOptionsPanel();
    JDefaultTitledLineBorderPanel logDeletionRow        = new JDefaultTitledLineBorderPanel(Messages.instance.getString("ARCHIVED_LOG_DELETION"), recycleBinIcon);                
    BorderLayout logDeletionLayout    = new BorderLayout();
    JPanel logDeletionPanel            = new JPanel();
    GridLayout logDeletionGrid        = new GridLayout(0, 1, 0, 2);
    /**
     * When checked, getLogDeletionDays returns -1 and ignores the day combo; loadLogDeletionDays
     * checks it for any negative stored value.
     */
    CheckBox keepLogsCheck            = new CheckBox(Messages.instance.getString("DO_NOT_DEL_ARCHIVED_LOGS_AFTER_BACKUP"));
    JPanel logDaysPanel                = new JPanel();
    FlowLayout logDaysLayout        = new FlowLayout(FlowLayout.LEFT, 4, 0);
    JIxdariaLabel logDaysLabel        = new JIxdariaLabel(Messages.instance.getString("DELETE_ARCHIVED_LOGS_OLDER_THAN") + " :");
    EditableComboBox logDaysCombo    = new EditableComboBox();
    JIxdariaLabel daysLabel            = new JIxdariaLabel(Messages.instance.getString("DAY_S"));
    JDefaultTitledLineBorderPanel advancedRow            = new JDefaultTitledLineBorderPanel(Messages.instance.getString("ADVANCED_OPTIONS"), advancedIcon);                
    BorderLayout advancedLayout        = new BorderLayout();
    JPanel advancedPanel            = new JPanel();
    BorderLayout advancedPanelLayout= new BorderLayout(0, 2);    
    JPanel blockSizePanel            = new JPanel();
    FlowLayout blockSizeLayout        = new FlowLayout(FlowLayout.LEFT, 4, 0);
    JIxdariaLabel blockSizeLabel        = new JIxdariaLabel(Messages.instance.getString("TRANSFER_BLOCK_SIZE") + " :");
    StyledComboBox blockSizeCombo = new StyledComboBox();
    JIxdariaLabel kbyteLabel            = new JIxdariaLabel(Messages.instance.getString("KBYTE_S"));
    CheckBox permissionsCheck        = new CheckBox(Messages.instance.getString("BACKUP_FILE_PERMISSIONS"));
    JPanel tempFilesPanel            = new JPanel();
    BorderLayout tempFilesLayout    = new BorderLayout();
    JPanel removeTempPanel            = new JPanel();
    BorderLayout removeTempLayout    = new BorderLayout();
    CheckBox removeTempCheck        = new CheckBox(Messages.instance.getString("REMOVE_TEMPORARY_FILES_AFTER_BACKUP"));

    /**
     * Private so that instances come from create, which applies platform visibility after
     * construction. Any exception from the three setup steps is printed, and the constructor still
     * returns.
     */
    private FileAdvancedOptionsPanel() {
        try {
            buildLayout();
            initModels();
            initListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
	/**
	 * 패널 구성 요소들의 레이아웃, 테두리, 배치를 정한다.
	 */
	private final void buildLayout() {
		setLayout(mainLayout);
		contentPanel.setLayout(symlinkLayout);
		vssRow.setLayout(vssLayout);
		advancedRow.setLayout(advancedLayout);
		tempDirRow.setLayout(tempDirLayout);
		symlinkRow.setLayout(symlinkRowLayout);
		setOpaque(false);
		contentPanel.setOpaque(false);
		advancedPanel.setLayout(advancedPanelLayout);
		followLinkPanel.setLayout(followLinkLayout);
		followLinkPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		followLinkPanel.setOpaque(false);
		blockSizePanel.setLayout(blockSizeLayout);
		advancedPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		advancedPanel.setOpaque(false);
		blockSizeLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
		// FlowLayout places its 4-pixel hgap before the first component too, so the -4 left and
		// right insets cancel it and the block size label lines up with the permission checkbox
		// below.
		blockSizePanel.setBorder(BorderFactory.createEmptyBorder(0, -4, 0, -4));
		blockSizePanel.setOpaque(false);
		symlinkPanel.setLayout(symlinkPanelLayout);
		symlinkPanel.setOpaque(false);
		vssOptions.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		vssOptions.setOpaque(false);
		logDeletionRow.setLayout(logDeletionLayout);
		logDeletionPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		logDeletionPanel.setOpaque(false);
		logDeletionPanel.setLayout(logDeletionGrid);
		
		logDaysPanel.setLayout(logDaysLayout);
		logDaysLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
		// Same cancellation as the block size row, but with a 12-pixel left inset: 12 - 4 leaves
		// the log-days label indented 8 pixels under the keep-logs checkbox.
		logDaysPanel.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, -4));
		logDaysPanel.setOpaque(false);
		// Editable so that a day count outside logDaysOptions can be typed; getLogDeletionDays
		// reads the editor's item for that reason.
		logDaysCombo.setEditable(true);
		
		tempFilesPanel.setLayout(tempFilesLayout);
		tempFilesPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		tempFilesPanel.setOpaque(false);
		removeTempPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
		removeTempPanel.setOpaque(false);
		removeTempPanel.setLayout(removeTempLayout);
		tempFilesLayout.setVgap(2);
		blockSizePanel.add(blockSizeLabel);
		blockSizePanel.add(blockSizeCombo);
		blockSizePanel.add(kbyteLabel);
		symlinkPanel.add(symlinkRow, BorderLayout.NORTH);
		symlinkRow.add(followLinkPanel, BorderLayout.NORTH);
		followLinkPanel.add(followLinkCheck, BorderLayout.NORTH);
		// vssRow sits inside symlinkPanel, so when loadAll hides symlinkPanel for non-file backups
		// the VSS row is not shown either, even though vssRow's own visible flag is unchanged.
		symlinkPanel.add(vssRow, BorderLayout.CENTER);
		vssRow.add(vssOptions, BorderLayout.NORTH);
		advancedPanel.add(permissionsCheck, BorderLayout.CENTER);
		advancedPanel.add(blockSizePanel, BorderLayout.NORTH);
		add(tempDirRow, BorderLayout.NORTH);
		add(advancedRow, BorderLayout.SOUTH);
		add(contentPanel, BorderLayout.CENTER);
		contentPanel.add(symlinkPanel, BorderLayout.NORTH);
		contentPanel.add(logDeletionRow, BorderLayout.CENTER);
		logDeletionPanel.add(keepLogsCheck);
		logDeletionPanel.add(logDaysPanel);
		logDaysPanel.add(logDaysLabel);
		logDaysPanel.add(logDaysCombo);
		logDaysPanel.add(daysLabel);
		logDeletionRow.add(logDeletionPanel, BorderLayout.NORTH);
		advancedRow.add(advancedPanel, BorderLayout.NORTH);
		tempDirRow.add(tempFilesPanel, BorderLayout.NORTH);
		tempFilesPanel.add(tempDirChooser, BorderLayout.CENTER);
		// Both the chooser and the source combo are added up front; loadTempDirectory hides one of
		// them depending on backup type.
		tempFilesPanel.add(sourceCombo, BorderLayout.NORTH);
		tempFilesPanel.add(removeTempPanel, BorderLayout.SOUTH);
		removeTempPanel.add(removeTempCheck, BorderLayout.WEST);
	}

	
	//모델을 정해주는 부분
    private final void initModels() {
        // The models wrap the option arrays directly, so a combo index equals an array index,
        // which lets setSelectedIndex use indexOfSize and indexOfDays results.
        blockSizeCombo.setModel(new DefaultComboBoxModel(blockSizeOptions));
        logDaysCombo.setModel(new DefaultComboBoxModel(logDaysOptions));
    }
    
    
    private final void initListeners() {
        // setSelected calls on keepLogsCheck, including those in loadLogDeletionDays, reach this
        // listener only when the checked state actually changes.
        keepLogsCheck.addItemListener(new KeepLogsListener(this));
    }
    
    
    //체크박스 상태에 따른 라벨 활성화/비활성화 
    private final void setLogDaysEnabled(boolean isEnabled) {
        logDaysLabel.setEnabled(isEnabled);
        logDaysCombo.setEnabled(isEnabled);
        daysLabel.setEnabled(isEnabled);
    }

    //플랫폼에 따라 표시할 항목을 정한다
    private final void applyPlatformVisibility() {
        // Windows hides only the symlink row, NetWare hides both the symlink and VSS rows, and
        // every other platform hides only the VSS row; so VSS options are loadable only on
        // Windows.
        if (Platform.IS_WINDOWS) {               
            symlinkRow.setVisible(false);
        } else if (Platform.IS_NETWARE) {
            symlinkRow.setVisible(false);
            vssRow.setVisible(false);
        } else {
            vssRow.setVisible(false);
        }
    }
    
    //저장
    protected final void saveFields() {
        // Covers only block size and permissions; saveAll writes the other settings through their
        // own save methods before this.
        saveBlockSize();
        savePermissions();
    }
    
    //불러오기
    protected final void loadFields() {
        loadBlockSize();
        loadPermissions();
    }

    //저장
    protected final void savePermissions() {
        // A null owner means no backup set is attached, so nothing is written.
        if (owner == null) {
            return;
        }
        
        owner.setPermissions(permissionsCheck.isSelected());
    }
    
     
    //파일 권한 백업 여부 불러오기 (기본값 선택)
    protected final void loadPermissions() {
        // Defaults to checked: with no owner, or an owner reporting true, the box is selected;
        // only an owner reporting false clears it.
        boolean isSelected = true;
        
        if (owner != null && !owner.isPermissions()) {
            isSelected = false;
        }
        
        permissionsCheck.setSelected(isSelected);
    }
    
    
    /**
     * Returns -1 when logs are kept. When the editor holds a listed IntOption, its days are
     * returned. Otherwise the text is trimmed and parsed: " 30 " gives 30 and "0" gives 0, while
     * "abc" or "-5" throws with the localized message followed by the quoted text.
     */
    protected final int getLogDeletionDays() throws Exception {
        if (keepLogsCheck.isSelected()) {
            return -1;
        }

        // The editor's item is read rather than the selected item, so typed text is used even if
        // it was never committed as the selection.
        Object item = logDaysCombo.getEditor().getItem();

        if (item instanceof IntOption) {
            return ((IntOption)item).getDays();
        }

        int days;
        
        try {
            days = Integer.parseInt(item.toString().trim());
        } catch (Exception e) {
            throw new Exception(Messages.instance.getString("INVALID_DAY_NUMBER_ARCHIVED_LOG_DELETION") + " - \"" + item.toString() + "\"");
        }
            
        if (days < 0) {
            throw new Exception(Messages.instance.getString("INVALID_DAY_NUMBER_ARCHIVED_LOG_DELETION") + " - \"" + item.toString() + "\"");
        }
    
        return days;

    }
    
    protected final void saveLogDeletionDays(int inDays) {
        if (owner == null) {
            return;
        }
        owner.setLogDeletionDays(inDays);
    }
    
    protected final void loadLogDeletionDays() {
        // 60 is the fallback both with no owner and for negative stored values. For example, a
        // stored -1 checks keep-logs and selects 60 (index 13). A stored 45 is not in the list, so
        // the string "45" is placed in the editable combo instead.
        int days = 60;
        
        if (owner != null) {
            days = owner.getLogDeletionDays();
        }
        
        if (days < 0) {
            keepLogsCheck.setSelected(true);
            days = 60;
        } else {
            keepLogsCheck.setSelected(false);
        }
        
        int index = IntOption.indexOfDays(logDaysOptions, days);
        if (index != -1) {
            logDaysCombo.setSelectedIndex(index);
        } else {
            logDaysCombo.setSelectedItem(Integer.toString(days));
        }
    }
    
    protected final void saveFollowSymlinks() {
        if (owner == null) {
            return;
        }
        
        // Stored as the strings "Y" and "N"; loadFollowSymlinks treats only an exact "Y" as
        // checked. This save runs whether or not the symlink row is visible.
        String lFollowSymlinks = "N";
        if (followLinkCheck.isSelected()) {
            lFollowSymlinks = "Y";
        }
        
        owner.setFollowSymlinks(lFollowSymlinks);
    }
    
    protected final void loadFollowSymlinks() {
        // On platforms where the symlink row is hidden, the checkbox keeps whatever state it
        // already had.
        if (!symlinkRow.isVisible()) {
            return;
        }
        
        boolean isSelected = false;
        if (owner != null && "Y".equals(owner.getFollowSymlinks())) {
            isSelected = true;
        }
        
        followLinkCheck.setSelected(isSelected);
    }
    
    protected final String getTempDirectory() {
        String lTempDir = "";
        // For system backups the temp directory is the command string of the selected CommandItem;
        // an empty string is returned when nothing of that type is selected.
        if (sourceCombo.isVisible()) {
            Object lSelectedItem = sourceCombo.getSelectedItem();
            if (lSelectedItem != null && lSelectedItem instanceof CommandItem) {
                lTempDir = ((CommandItem)lSelectedItem).getCommand();
            }
        } else {
            lTempDir = tempDirChooser.getPath();
        }
        
        return lTempDir;
    }

    protected final void saveTempDirectory() throws Exception {
        if (owner == null) {
            return;
        }
        String lTempDir = getTempDirectory();
        // For Windows System Backup a temp directory inside the backup source is rejected before
        // anything is written, so owner keeps its previous path and saveAll stops here.
        if ("Microsoft Windows System Backup".equals(owner.getBackupType()) && owner.isTempDirInSource(lTempDir))
        {
        	throw new Exception(Messages.instance.getString("BU_SOURCE_CANNOT_INCLUDE_TEMP_DIR_MSG"));
        }
        
        owner.setTempDirectoryPath(lTempDir);
        
        // The remove-temp flag is saved only when loadAll made its panel visible, otherwise
        // owner's value is left unchanged.
        if (removeTempPanel.isVisible()) {
            owner.setRemoveTempFiles(removeTempCheck.isSelected());
        }
    }
    
    protected final void loadTempDirectory() {
        String lTempDir = "";
        
        if (owner != null) {
            lTempDir = owner.getTempDirectoryPath();
        }
        
        // A missing owner is treated as a FILE backup, which shows the directory chooser.
        String lBackupType = (owner != null ? owner.getBackupType() : "FILE");
        if ("Microsoft Windows System Backup".equals(lBackupType))
        {
            CommandItem lCommands[] = FileListPanel.getFileEntries();

            sourceCombo.setModel(new DefaultComboBoxModel(lCommands));
            
            // If the stored path matches no entry, the selection stays where the new model put it,
            // which for a non-empty array is the first entry.
            int index = CommandItem.indexOfCommand(lCommands, lTempDir);
            if (index >= 0) {
                sourceCombo.setSelectedIndex(index);
            }
            
            tempDirChooser.setVisible(false);
            sourceCombo.setVisible(true);
        } else {
            sourceCombo.setVisible(false);
            tempDirChooser.setVisible(true);
            tempDirChooser.setPath(lTempDir);
        }
        
        // When reached through loadAll with no owner, the type is FILE and this panel is hidden,
        // so owner is read here only when one exists.
        if (removeTempPanel.isVisible()) {
            removeTempCheck.setSelected(owner.isRemoveTempFiles());
        }
    }

    protected final void saveBlockSize() {
        if (owner == null) {
            return;
        }
        
        BlockSizeOption lSelectItem = null;
        Object lRawSelectItem = blockSizeCombo.getSelectedItem();
        // A null or non-BlockSizeOption selection leaves owner's block size unchanged.
        if (lRawSelectItem instanceof BlockSizeOption) {
            lSelectItem = (BlockSizeOption)lRawSelectItem;
            owner.setBlockSize(lSelectItem.getSize());            
        }

    }
    
    protected final void loadBlockSize() {
        // The default is 131072 bytes, index 7. A stored size not in the list, such as 100000,
        // also falls back to that index.
        long lSize = 128 * 1024;
        
        if (owner != null) {
            lSize = owner.getBlockSize();            
        }
        
        if (blockSizeOptions != null) {
            int i = BlockSizeOption.indexOfSize(blockSizeOptions, lSize);
            if (i == -1) {
                i = BlockSizeOption.indexOfSize(blockSizeOptions, 128 * 1024);
            }
            blockSizeCombo.setSelectedIndex(i);
        }
    }

    protected final void saveVssOptions() {
        // Delegates straight to VssOptionsPanel, with no visibility or owner check here.
        vssOptions.saveOptions();
    }
    
    protected final void loadVssOptions() {
        // VSS options are loaded only when the platform left the VSS row visible; owner is passed
        // on even when it is null.
        if (!vssRow.isVisible()) {
            return;
        }
        vssOptions.loadOptions(owner);
    }
    
    public static final OptionsPanel create() {
        FileAdvancedOptionsPanel lPanel = new FileAdvancedOptionsPanel();
        // Visibility is applied after construction, so loadFollowSymlinks and loadVssOptions later
        // see the platform's hidden rows.
        lPanel.applyPlatformVisibility();
        return lPanel;
    }
    
    public final void saveAll() throws Exception {    
        // Days are validated first, so bad text throws before any setting is written. If
        // saveTempDirectory then throws, the remaining settings, including the days, are not saved
        // either.
        int logDeleteDays = getLogDeletionDays();
        saveTempDirectory();
        saveFollowSymlinks();
        saveVssOptions();
        saveLogDeletionDays(logDeleteDays);
        saveFields();    
    }
    
    /**
     * Visibility is set before the load calls because loadTempDirectory checks removeTempPanel.
     * For example, "Oracle Database Server" shows remove-temp and log deletion but hides symlinks
     * and permissions, while "FILE" on a non-NetWare platform shows symlinks and permissions and
     * hides the other two.
     */
    protected final void loadAll() {
        String lBackupType = "FILE";
        if (owner != null) {
            lBackupType = owner.getBackupType();
        }
        
        boolean isFileBackup = false;
        boolean isOracleBackup = false;
        boolean isExchangeBackup = false;
        boolean isVssBackup = false;
        if ("FILE".equals(lBackupType)) {
            isFileBackup = true;
        } else if ("Oracle Database Server".equals(lBackupType)) {
            isOracleBackup = true;
        } else if ("Microsoft Exchange Mail (MAPI)".equals(lBackupType) || "Microsoft Exchange Mail".equals(lBackupType)) {
            isExchangeBackup = true;
        } else if ("ShadowProtect Bare Metal".equals(lBackupType) || "Microsoft Windows System Backup".equals(lBackupType)) {
            isVssBackup = true;
        }
      
        // Remove-temp is shown for any type that is not a file, Exchange or VSS-style backup, such
        // as Oracle or any unlisted type.
        removeTempPanel.setVisible(!(isFileBackup) && !(isExchangeBackup) && !(isVssBackup));
        symlinkPanel.setVisible(isFileBackup);
        logDeletionRow.setVisible(isOracleBackup);  
        permissionsCheck.setVisible(!Platform.IS_NETWARE && isFileBackup);
        
        loadTempDirectory();
        loadFollowSymlinks();
        loadVssOptions();
        loadLogDeletionDays();      
        loadFields();                                    
    }

    // KeepLogsListener에서 로그 삭제 일수 항목의 활성화 상태를 바꿀 때 사용
    static final void updateLogDaysEnabled(FileAdvancedOptionsPanel inPanel, boolean isEnabled) {
        inPanel.setLogDaysEnabled(isEnabled);
    }
}
