package com.ixdaria.backup;

import com.ixdaria.obc.BackupSchedule;
import com.ixdaria.obc.CustomSchedule;
import com.ixdaria.obc.DailySchedule;
import com.ixdaria.obc.MonthlySchedule;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import com.ixdaria.obc.LnfCheckBox;

/**
 * Options panel that lists and edits the backup schedules of a backup set
 */
public class BackupScheduleListPanel extends BaseOptionsPanel
{
	/**
	 * The image of the add schedule button icon
	 */
	protected Icon addIcon = new ImageIcon( (classCache == null ? (classCache = lookupClass("com.ixdaria.obc.tu")) : classCache).getResource( "/images/ico-b_add.png" ) );

	/**
	 * The image of the remove schedule button icon
	 */
	protected Icon removeIcon = new ImageIcon( (classCache == null ? (classCache = lookupClass("com.ixdaria.obc.tu")) : classCache).getResource( "/images/ico-b_remove.png" ) );

	/**
	 * The image of the properties button icon
	 */
	protected Icon propertiesIcon = new ImageIcon( (classCache == null ? (classCache = lookupClass("com.ixdaria.obc.tu")) : classCache).getResource( "/images/ico-b_properties.png" ) );

	/**
	 * The internal model for the itemList JList containing the backupSchedules
	 */
	DefaultListModel listModel= new DefaultListModel();

	/**
	 * The EventDispatcher to pass events to BackupScheduleDialog
	 */
	static EventDispatcher scheduleManager = new EventDispatcher();

	/**
	 * The main layout
	 */
	BorderLayout layout = new BorderLayout();

	/**
	 * The run on this computer check box
	 */
	LnfCheckBox runOnThisComputerCheckbox = new LnfCheckBox( UI.res.getMessage("RUN_SCHEDULED_BACKUP_ON_THIS_COMPUTER") );

	/**
	 * The scroll pane for the item list
	 */
	StyledScrollPane scrollPane = new StyledScrollPane();

	/**
	 * The list containing the backupSchedules
	 */
	Theme itemList = new Theme();

	/**
	 * The panel containing the buttons
	 */
	JPanel buttonPanel = new JPanel();

	/**
	 * The layout of the button panel
	 */
	FlowLayout buttonLayout = new FlowLayout();

	/**
	 * The add schedule button
	 */
	AbstractIconTextPanel addButton = new ResetMenuItem( this, UI.res.getMessage("ADD"), addIcon );

	/**
	 * The remove schedule button
	 */
	AbstractIconTextPanel removeButton = new ConfirmButton( this, UI.res.getMessage("REMOVE"), removeIcon );

	/**
	 * The schedule properties button
	 */
	AbstractIconTextPanel propertiesButton = new PropertiesButton(this, UI.res.getMessage("PROPERTIES"), propertiesIcon);

	/**
	 * The Class named by the string is resolved once, on first icon load, and then reused for all
	 * icon resources.
	 */
	static Class classCache;

	/**
	 * Basic constructor
	 */
	public BackupScheduleListPanel()
	{
		// Init failures are only printed, so the panel can end up partly built.
		try
		{
			initButtons();
			initListeners();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Initialize the add, remove and properties buttons
	 */
	private final void initButtons()
	{
		// Add buttons
		buttonPanel.setLayout( buttonLayout );
		buttonLayout.setAlignment( FlowLayout.RIGHT );
		buttonLayout.setHgap( 4 );
		buttonLayout.setVgap( 0 );

		// FlowLayout also puts the 4 px hgap before the first and after the last button. The -4
		// side insets cancel it, so the buttons line up with the panel edges.
		buttonPanel.setBorder( BorderFactory.createEmptyBorder( 2, -4, 0, -4 ) );
		buttonPanel.setOpaque( false );
		buttonPanel.add( addButton );
		buttonPanel.add( removeButton );
		buttonPanel.add( propertiesButton );

		// Set the item itemList
		itemList.setModel( listModel );
		scrollPane.getViewport().add( itemList );

		//Panel customization
		layout.setVgap( 2 );
		this.setLayout( layout );
		this.setOpaque( false );
		this.add( runOnThisComputerCheckbox, BorderLayout.NORTH );
		this.add( scrollPane, BorderLayout.CENTER );
		this.add( buttonPanel, BorderLayout.SOUTH );
	}

	/**
	 * Initialize the event listeners
	 */
	private final void initListeners()
	{
		// Initialize the run on this computer check box action listener
		runOnThisComputerCheckbox.addItemListener( new CheckBoxListener4(this) );

		// scheduleManager is static, so only the most recently built panel receives schedule
		// events.
		scheduleManager.removeAllListeners();
		scheduleManager.addListener( new ScheduleChangeListener(this) );
	}

	/**
	 * Load the schedule objects into the list model
	 */
	protected final void loadSchedule()
	{
		if ( backupSet == null )
		{
			return;
		}

		runOnThisComputerCheckbox.setSelected( backupSet.isRunScheduleOnThisComputer() );
		listModel.clear();
		// Rows are grouped by type in this order: daily, weekly, monthly, custom. save regroups
		// them the same way.
		addItems( backupSet.getDailySchedules() );
		addItems( backupSet.getWeeklySchedules() );
		addItems( backupSet.getMonthlySchedules() );
		addItems( backupSet.getCustomSchedules() );

		if ( listModel.getSize() > 0 )
		{
			itemList.setSelectedIndex( 0 );
		}

		updateButtonState();
	}

	/**
	 * Enable or disable the remove and properties buttons depending whether there is any schedule item in the list
	 */
	protected final void updateButtonState()
	{
		boolean isEmpty = (listModel.getSize() == 0 ? true : false);
		removeButton.setEnabled( !isEmpty );
		propertiesButton.setEnabled( !isEmpty );
	}

	/**
	 * Put the backup schedule in the intenternal list to display in the list
	 * @param itemList The input backup schedule list with schedule of a particular type
	 */
	protected final void addItems( ArrayList itemList )
	{
		// A null or empty list adds nothing. Every element must be a BackupSchedule, or the cast
		// throws.
		if ( itemList == null || itemList.size() == 0 )
		{
			return;
		}

		for ( int i = 0; i < itemList.size(); i++ )
		{
			ScheduleDescriptor desc = new ScheduleDescriptor( this, (BackupSchedule) itemList.get( i ));
			listModel.addElement( desc );
		}
	}

	/**
	 * Add the BackupShcedule to the proper ArrayList
	 * @param schedule
	 * @return If the BackupSchedule is added to any ArrayList
	 */
	protected final boolean addSchedule( BackupSchedule schedule )
	{
		if ( schedule == null )
		{
			return false;
		}

		// backupSet must be set. A schedule of any other type is not stored and returns false.
		if ( schedule instanceof DailySchedule )
		{
			return backupSet.getDailySchedules().add( schedule );
		}
		else if ( schedule instanceof WeeklySchedule2 )
		{
			return backupSet.getWeeklySchedules().add( schedule );
		}
		else if ( schedule instanceof MonthlySchedule )
		{
			return backupSet.getMonthlySchedules().add( schedule );
		}
		else if ( schedule instanceof CustomSchedule )
		{
			return backupSet.getCustomSchedules().add( schedule );
		}
		else
		{
			return false;
		}
	}

	/**
	 * Remove the BackupSchedule from the proper ArrayList
	 * @param schedule
	 * @return If the BackupSchedule is removed from any ArrayList
	 */
	protected final boolean removeSchedule( BackupSchedule schedule )
	{
		if ( schedule == null )
		{
			return false;
		}

		ArrayList backupSchedules = null;
		if ( schedule instanceof DailySchedule )
		{
			backupSchedules = backupSet.getDailySchedules();
		}
		else if ( schedule instanceof WeeklySchedule2 )
		{
			backupSchedules = backupSet.getWeeklySchedules();
		}
		else if ( schedule instanceof MonthlySchedule )
		{
			backupSchedules = backupSet.getMonthlySchedules();
		}
		else if ( schedule instanceof CustomSchedule )
		{
			backupSchedules = backupSet.getCustomSchedules();
		}

		if ( backupSchedules == null )
		{
			return false;
		}

		// indexOf uses equals, and only the first matching entry is removed.
		int index = backupSchedules.indexOf( schedule );
		if ( index < 0 )
		{
			return false;
		}

		backupSchedules.remove( index );
		return true;
	}

	/**
	 * Find the description in the backupSet schedules.
	 * @param backupSet The BackupSet to search
	 * @param description The description to search
	 * @return The found BackupSchedule. Return null if not found
	 */
	public static final BackupSchedule findSchedule( BackupSet backupSet, String description )
	{
		// Types are searched daily, weekly, monthly, custom. When descriptions repeat, the
		// earliest type wins.
		if ( backupSet == null || description == null || "".equals( description ) )
		{
			return null;
		}

		BackupSchedule schedule = null;
		if ( (schedule = findByName( backupSet.getDailySchedules(), description )) != null )
		{
			return schedule;
		}

		if ( (schedule = findByName( backupSet.getWeeklySchedules(), description )) != null )
		{
			return schedule;
		}

		if ( (schedule = findByName( backupSet.getMonthlySchedules(), description )) != null )
		{
			return schedule;
		}

		return findByName( backupSet.getCustomSchedules(), description );
	}// end of findSchedule

	/**
	 * Find the BackupSchedule of the matching name in the ArrayList
	 * @param list An ArrayList containing the BackupSchedule
	 * @param name The description to search
	 * @return The found BackupSchedule. Return null if not found
	 */
	public static final BackupSchedule findByName( ArrayList list, String name )
	{
		if ( list == null || name == null || "".equals( name ) )
		{
			return null;
		}

		for ( int i = 0, size = list.size(); i < size; i++ )
		{
			Object tmp = list.get( i );
			// Entries that are not schedules are skipped. Matching is exact and case-sensitive.
			if ( tmp instanceof BackupSchedule && name.equals( ((BackupSchedule) tmp).getDescription() ) )
			{
				return (BackupSchedule) tmp;
			}
		}

		return null;
	}

	/**
	 * Put the backup schedule to the proper backup schedule list and update the list display
	 * @param bs The new backup schedule
	 */
	protected final void appendSchedule( BackupSchedule bs )
	{
		if (bs == null)
		{
			return;
		}

		// The row is added only if the backing list accepted the schedule, so the display never
		// shows a schedule the set lacks.
		if ( addSchedule(bs) )
		{
			ScheduleDescriptor desc = new ScheduleDescriptor(this, bs);
			listModel.addElement(desc);
			itemList.setSelectedIndex(listModel.lastIndexOf(desc));
			updateButtonState();
		}
	}

	/**
	 * Remove the backup schedule in the BackupSet and update the list display
	 */
	protected final void removeSelected()
	{
		int index = itemList.getSelectedIndex();
		if (index == -1)
		{
			return;
		}

		ScheduleDescriptor desc = (ScheduleDescriptor) listModel.get(index);
		BackupSchedule schedule = desc.getSchedule();

		String msg = UI.res.getMessageWithArg("ARE_YOU_SURE_YOU_WANT_TO_REMOVE", schedule.getDescription() );
		String title = UI.res.getMessage("CONFIRM_BACKUP_DELETION");
		Container frame = this.getTopLevelAncestor();
		// The confirmation shows only under a Dialog or Frame ancestor; otherwise removal goes
		// ahead without asking. Any answer other than 0 cancels.
		if ( frame instanceof Dialog )
		{
			if ( ConfirmDialog.showConfirmDialog((Dialog) frame, title, msg) != 0 )
			{
				return;
			}
		}
		else if ( frame instanceof Frame )
		{
			if ( ConfirmDialog.showConfirmFrame((Frame) frame, title, msg) != 0 )
			{
				return;
			}
		}

		if ( removeSchedule(schedule) )
		{
			listModel.remove(index);
		}

		if ( listModel.size() > 0 )
		{
			// Selection moves to the previous row, so removing row 3 selects row 2. Removing row 0
			// selects the new row 0.
			index = (index > 0 ? index - 1 : index );
			itemList.setSelectedIndex(index);
		}

		updateButtonState();
	}

	/**
	 * Replace the backup schedule in the BackupSet and update the list display
	 * @param bs The schedule to be replaced
	 */
	protected final void replaceSelected( BackupSchedule bs )
	{
		if (bs == null)
		{
			return;
		}

		int index = itemList.getSelectedIndex();
		if (index == -1)
		{
			return;
		}

		// Remove the old backup schedule from the backup set
		ScheduleDescriptor desc = (ScheduleDescriptor) listModel.get(index);
		BackupSchedule schedule = desc.getSchedule();
		removeSchedule(schedule);

		// Put the backup schedule into the backup set
		addSchedule(bs);
		desc = new ScheduleDescriptor( this, bs );
		listModel.set(index, desc);
		itemList.setSelectedIndex(index);
	}

	/**
	 * This function will translate the English occurrence to the corresponding localization
	 * occurrence (align with message resource)
	 */
	public static final String translateOccurrence(String occurrence)
	{
		// Values that are not recognised come back unchanged. Only null becomes "".
		if ( occurrence == null )
		{
			return "";
		}
		else if ( occurrence.equals( "First" ) )
		{
			occurrence = UI.res.getMessage("FIRST");
		}
		else if ( occurrence.equals( "Second" ) )
		{
			occurrence = UI.res.getMessage("SECOND2");
		}
		else if ( occurrence.equals( "Third" ) )
		{
			occurrence = UI.res.getMessage("THIRD");
		}
		else if ( occurrence.equals( "Fourth" ) )
		{
			occurrence = UI.res.getMessage("FOURTH");
		}
		else if ( occurrence.equals( "Last" ) )
		{
			occurrence = UI.res.getMessage("LAST");
		}

		return occurrence;
	}// end of translateOccurrence

	/**
	 * This function will translate the English day type to the corresponding localization day
	 * type (align with message resource)
	 */
	public static final String translateDayType(String dayType)
	{
		// Unmatched day types are returned as given. Null gives "".
		if ( dayType == null )
		{
			return "";
		}
		else if ( dayType.equals( "Day" ) )
		{
			dayType = UI.res.getMessage("DAY");
		}
		else if ( dayType.equals( "Weekday" ) )
		{
			dayType = UI.res.getMessage("WEEKDAY");
		}
		else if ( dayType.equals( "Weekend" ) )
		{
			dayType = UI.res.getMessage("WEEKEND");
		}
		else if ( dayType.equals( "Sunday" ) )
		{
			dayType = UI.res.getMessage("SUNDAY");
		}
		else if ( dayType.equals( "Monday" ) )
		{
			dayType = UI.res.getMessage("MONDAY");
		}
		else if ( dayType.equals( "Tuesday" ) )
		{
			dayType = UI.res.getMessage("TUESDAY");
		}
		else if ( dayType.equals( "Wednesday" ) )
		{
			dayType = UI.res.getMessage("WEDNESDAY");
		}
		else if ( dayType.equals( "Thursday" ) )
		{
			dayType = UI.res.getMessage("THURSDAY");
		}
		else if ( dayType.equals( "Friday" ) )
		{
			dayType = UI.res.getMessage("FRIDAY");
		}
		else if ( dayType.equals( "Saturday" ) )
		{
			dayType = UI.res.getMessage("SATURDAY");
		}

		return dayType;
	}// end of translateDayType

	public static final BaseOptionsPanel create()
	{
		return new BackupScheduleListPanel();
	}

	/**
	 * Save the option information to the BackupSet
	 */
	public final void save()
	{
		if (backupSet == null)
		{
			return;
		}

		backupSet.setRunScheduleOnThisComputer( runOnThisComputerCheckbox.isSelected() );

		// Fresh lists replace the set's lists. Rows that are not descriptors, or not one of the
		// four types, are dropped.
		ArrayList dailySchedules = new ArrayList();
		ArrayList weeklySchedules = new ArrayList();
		ArrayList monthlySchedules = new ArrayList();
		ArrayList customSchedules = new ArrayList();

		BackupSchedule schedule = null;
		for( int i = 0; i < listModel.getSize(); i++ )
		{
			Object tmp = listModel.get(i);
			if ( tmp instanceof ScheduleDescriptor )
			{
				ScheduleDescriptor desc = (ScheduleDescriptor) tmp;
				schedule = desc.getSchedule();
				if ( schedule instanceof DailySchedule )
				{
					dailySchedules.add( schedule );
				}
				else if ( schedule instanceof WeeklySchedule2 )
				{
					weeklySchedules.add( schedule );
				}
				else if ( schedule instanceof MonthlySchedule )
				{
					monthlySchedules.add( schedule );
				}
				else if ( schedule instanceof CustomSchedule )
				{
					customSchedules.add( schedule );
				}
			}
		}

		backupSet.setDailySchedules( dailySchedules );
		backupSet.setWeeklySchedules( weeklySchedules );
		backupSet.setMonthlySchedules( monthlySchedules );
		backupSet.setCustomSchedules( customSchedules );
	}// end of save

	/**
	 * Reloads the option information from the BackupSet
	 */
	protected final void refresh()
	{
		if (backupSet == null)
		{
			return;
		}

		loadSchedule();
	}

	/**
	 * Show a new dialog to edit the properties of the selected items
	 */
	private final void showPropertiesDialog(BackupSchedule schedule)
	{
		Container frame = this.getTopLevelAncestor();
		if ( frame instanceof Dialog )
		{
			// The dialog reports edits through scheduleManager to the listener registered in
			// initListeners. If the ancestor is neither a Dialog nor a Frame, nothing opens.
			new BackupScheduleDialog((Dialog) frame, backupSet, scheduleManager, schedule)
					.setVisible( true );
		}
		else if (frame instanceof Frame)
		{
			new BackupScheduleDialog((Frame) frame, backupSet, scheduleManager, schedule)
					.setVisible( true );
		}
	}

	static final Class lookupClass(String className)
	{
		Class clazz;
		try
		{
			clazz = Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// The checked exception becomes an Error, so a missing class fails the icon field
			// initialisers.
			throw new NoClassDefFoundError(e.getMessage());
		}
		return clazz;
	}

	/**
	 * Static access to the private dialog method for package helpers such as button handlers.
	 */
	static final void showPropertiesFor(BackupScheduleListPanel slp, BackupSchedule bs)
	{
		slp.showPropertiesDialog(bs);
	}
}
