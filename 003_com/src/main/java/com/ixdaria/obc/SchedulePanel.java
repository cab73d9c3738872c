package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.obc.ui.ActionHandler;
import com.ixdaria.obc.ui.UploadBase;
import com.ixdaria.obc.ui.window.JWindowsAuthenticationDialog;

/**
 * SchedulePanel
 */
public class SchedulePanel extends CheckGroup
{
  protected Color borderColor = ColorUtil.parseHex( "CECECE" );

  protected BackupSetInfo backupSet = null;

  protected WeeklySchedule2 schedule = null;

  JPanel dayPanel = new JPanel();

  HighlightBorder dayPanelBorder = new HighlightBorder( this.borderColor, 1 );

  BorderLayout dayLayout = new BorderLayout();

  LnfCheckBox scheduleEnabledBox = new LnfCheckBox( UIRes.res.getMessage( "RUN_SCHEDULED_BACKUP_ON_THIS_COMPUTER" ) );

  BorderLayout mainLayout = new BorderLayout( 0, 4 );

  // -----------------------------------------------------------------

  public SchedulePanel()
  {
    // Exceptions during setup are only printed, which can leave the panel partly built.
    initComponents();
  } // end public SchedulePanel()

  
  //---------------------------------------
  // initComponents
  //---------------------------------------
  private final void initComponents()
  {
    try
    {
      configureLayout();
      addComponents();
      addListeners();
    } // end try
    catch( Exception e )
    {
      e.printStackTrace();
    } // end catch
  } // end private final void initComponents()

  
  //---------------------------------------
  // configureLayout
  //---------------------------------------
  private final void configureLayout()
  {
    setLayout( this.mainLayout );
    dayPanel.setOpaque( false );
    dayPanel.setBorder( this.dayPanelBorder );
    dayPanel.setLayout( this.dayLayout );

    // On by default until loadEnabled applies the backup set's value.
    this.scheduleEnabledBox.setSelected( true );

  } // end private final void configureLayout()

  
  //---------------------------------------
  // addComponents
  //---------------------------------------
  private final void addComponents()
  {
    // Drops whatever was added before, so only the parts added below are shown.
    removeAll();

    add( scheduleEnabledBox , BorderLayout.NORTH );

    dayOptionPanel.setBorder( BorderFactory.createEmptyBorder( 10, 20, 10, 20 ) );
    this.dayPanel.add( dayOptionPanel, BorderLayout.NORTH );
    add( dayPanel, BorderLayout.CENTER );
    
    // The name row is hidden because this panel binds only the first schedule of a set.
    nameLabel.setVisible( false );
    nameField.setVisible( false );
    
    add( timePanel, BorderLayout.SOUTH );
  } // end private final void addComponents()

  
  //---------------------------------------
  // addListeners
  //---------------------------------------
  private final void addListeners()
  {
    this.scheduleEnabledBox.addItemListener( new ScheduleToggleListener( this ) );
  } // end private final void addListeners()

  
  //---------------------------------------
  // showErrorDialog
  //---------------------------------------
  private final void showErrorDialog()
  {
    // Without a bound backup set there is nothing to edit, so no dialog opens.
    if( backupSet == null )
    {
      return;
    }

    // JWindowsAuthenticationDialog needs a Dialog or Frame owner; with any other ancestor, no dialog is shown.
    Container parent = this.getTopLevelAncestor();

    if( parent instanceof Dialog )
    {
      new JWindowsAuthenticationDialog( (Dialog) parent, backupSet ).setVisible( true );
    }
    else if( parent instanceof Frame )
    {
      new JWindowsAuthenticationDialog( (Frame) parent, backupSet ).setVisible( true );
    }
  } // end private final void showErrorDialog()

  
  //---------------------------------------
  // onScheduleToggled
  //---------------------------------------
  private final void onScheduleToggled( ItemEvent e )
  {
    // Runs for both selecting and deselecting; the enabling below follows the new state.
    boolean selected = e.getStateChange() == ItemEvent.SELECTED;

    if( selected && FeatureFlags.isWindowsUserCheckEnabled() )
    {
      if( backupSet != null )
      {
        // Validate the Windows user of the backup set
        String username = backupSet.getWindowsUserName();
        String password = backupSet.getAccessPassword();
        String domainName = backupSet.getWindowsDomain();
        
        try
        {
          // If validation fails, the settings dialog is opened and validation runs once more. The
          // credentials are re-read from backupSet, as the dialog may have changed them.
          ActionHandler.validateWindowsUser( username, domainName, password );
        } // end try
        catch( Exception e1 )
        {
          showErrorDialog();
  
          try
          {
            ActionHandler.validateWindowsUser( backupSet.getWindowsUserName(), backupSet.getWindowsDomain(), backupSet.getAccessPassword() );
          } // end try
          catch(Exception e2)
          {
            // Give up
            scheduleEnabledBox.setSelected( false );
            return;
          } // end catch (Exception e2)
        } // end catch(Exception e1)
      } // end if( backupSet != null )
    } // end if( selected && FeatureFlags.isWindowsUserCheckEnabled() )

    daysLabel.setEnabled( selected );    

    sundayBox.setEnabled( selected );      
    mondayBox.setEnabled( selected );      
    tuesdayBox.setEnabled( selected );      
    wednesdayBox.setEnabled( selected );      
    thursdayBox.setEnabled( selected );      
    fridayBox.setEnabled( selected );      
    saturdayBox.setEnabled( selected );      

    timeLabel.setEnabled( selected );
    hourBox.setEnabled( selected );
    minuteBox.setEnabled( selected );
    amPmBox.setEnabled( selected );

    durationLabel.setEnabled( selected );
        
    durationBox .setEnabled( selected );

    // Dependent controls are enabled only when the schedule is on and their own check box is
    // checked.
    boolean cselected;
    cselected = selected && stopAfterCheck.isSelected();
    stopAfterCheck  .setEnabled( selected );
    stopAfterBox .setEnabled( cselected );

    cselected = selected && backupTypeCheck.isSelected();
    backupTypeCheck  .setEnabled( selected  );
    backupTypeLabel  .setEnabled( cselected );
    backupTypeBox  .setEnabled( cselected );    
    backupTypeHint  .setEnabled( cselected );    
  } // end private final void onScheduleToggled( ItemEvent e )

  
  //---------------------------------------
  // bindBackupSet
  //---------------------------------------
  public final void bindBackupSet( BackupSetInfo set )
  {
    // schedule is cleared first, so the schedule of a previously bound set is never kept.
    this.backupSet = set;
    this.schedule = null;

    if( set != null )
    {
      ArrayList sList = set.getScheduleList();

      // A missing list is created and stored on the set, so a new schedule is added to the set's
      // own list.
      if( sList == null )
      {
        sList = new ArrayList();
        set.setScheduleList( sList );
      }

      // Only index 0 is used. If that entry is not a WeeklySchedule2, a new schedule is inserted
      // ahead of it.
      if( sList.size() > 0 )
      {
        WeeklySchedule2 weekly = null;
        Object obj = sList.get( 0 );

        if( obj instanceof WeeklySchedule2 )
        {
          weekly = (WeeklySchedule2) obj;
        }
        
        if( weekly != null )
        {
          schedule = weekly;
        }
      }

      if( schedule == null )
      {
        schedule = new WeeklySchedule2();
        // The id is the current time in milliseconds.
        schedule.setId( Long.toString( System.currentTimeMillis() ) );
        
        sList.add( 0, schedule );
      }

      // Every bound schedule ends up with interval -1.
      if( schedule.getInterval() != -1 )
      {
        schedule.setInterval( -1 );
      }
    } // end if( set != null )
    
    // Runs even for a null set, which loads the defaults: all days, hour 21, minute 0, AM/PM -1,
    // enabled.
    this.loadSchedule();
  } // end public final void bindBackupSet( BackupSet set )
  
  
  //---------------------------------------
  // resetBackupSet
  //---------------------------------------
  public final void resetBackupSet()
  {
    // Binds the backup set at index 0.
    BackupSetInfo set = UploadBase.getBackupSet( 0 );
              
    this.bindBackupSet( set );    
  } // end public final void resetBackupSet()
  
  
  //---------------------------------------
  // saveSchedule
  //---------------------------------------
  public final void saveSchedule()
  {
    try
    {
      // Validated before anything is written, so a schedule with no days is never partly saved.
      if( scheduleEnabledBox.isSelected() && 
        !sundayBox.isSelected() && !mondayBox.isSelected() && !tuesdayBox.isSelected() &&
        !wednesdayBox.isSelected() && !thursdayBox.isSelected() && !fridayBox.isSelected() && !saturdayBox.isSelected() )
      {
        throw new Exception( UIRes.res.getMessage( "NO_DAY_SELECTED_MSG" ) );
      } // end if no day selected

      this.saveEnabled();
      this.saveDays();
      this.saveTime();
    } // end try
    catch( Throwable t )
    {
      // Rethrows checked exceptions unwrapped, so callers get the no-day message as it was thrown.
      throw sneakyThrow( t );
    } // end catch
  } // end public final void saveSchedule()

  
  //---------------------------------------
  // saveDays
  //---------------------------------------
  protected final void saveDays()
  {
    // Days run from 0 for Sunday to 6 for Saturday. Each day is added or removed so the schedule
    // mirrors the check boxes.
    if( schedule == null )
    {
      return;
    }

    if( sundayBox.isSelected() )
    {
      schedule.addDay( 0 );
    } // end if( sundayBox.isSelected() )
    else
    {
      schedule.removeDay( 0 );
    } // end else

    if( mondayBox.isSelected() )
    {
      schedule.addDay( 1 );
    } // end if( mondayBox.isSelected() )
    else
    {
      schedule.removeDay( 1 );
    } // end else

    if( tuesdayBox.isSelected() )
    {
      schedule.addDay( 2 );
    } // end if( tuesdayBox.isSelected() )
    else
    {
      schedule.removeDay( 2 );
    } // end else

    if( wednesdayBox.isSelected() )
    {
      schedule.addDay( 3 );
    } // end if( wednesdayBox.isSelected() )
    else
    {
      schedule.removeDay( 3 );
    } // end else

    if( thursdayBox.isSelected() )
    {
      schedule.addDay( 4 );
    } // end if( thursdayBox.isSelected() )
    else
    {
      schedule.removeDay( 4 );
    } // end else

    if( fridayBox.isSelected() )
    {
      schedule.addDay( 5 );
    } // end if( fridayBox.isSelected() )
    else
    {
      schedule.removeDay( 5 );
    } // end else

    if( saturdayBox.isSelected() )
    {
      schedule.addDay( 6 );
    } // end if( saturdayBox.isSelected() )
    else
    {
      schedule.removeDay( 6 );
    } // end else
  } // end protected final void saveDays()

  
  //---------------------------------------
  // loadDays
  //---------------------------------------
  protected final void loadDays()
  {
    // With no schedule, every day starts selected.
    boolean sun = true;
    boolean mon = true;
    boolean tue = true;
    boolean wed = true;
    boolean thu = true;
    boolean fri = true;
    boolean sat = true;

    if( schedule != null )
    {
      sun = schedule.isDaySelected( 0 );
      mon = schedule.isDaySelected( 1 );
      tue = schedule.isDaySelected( 2 );
      wed = schedule.isDaySelected( 3 );
      thu = schedule.isDaySelected( 4 );
      fri = schedule.isDaySelected( 5 );
      sat = schedule.isDaySelected( 6 );
    } // end if( schedule != null )

    sundayBox.setSelected( sun );
    mondayBox.setSelected( mon );
    tuesdayBox.setSelected( tue );
    wednesdayBox.setSelected( wed );
    thursdayBox.setSelected( thu );
    fridayBox.setSelected( fri );
    saturdayBox.setSelected( sat );
  } // end protected final void loadDays()

  
  //---------------------------------------
  // saveTime
  //---------------------------------------
  protected final void saveTime()
  {
    if( schedule == null )
    {
      return;
    }

    int am;

    try
    {
      am = getAmPm();
    } // end try
    catch( Exception ex )
    {
      // If the AM/PM value cannot be read, 1 is stored.
      am = 1;
    } // end catch

    IntTriple t = new IntTriple( getHour(), getMinute(), am );

    schedule.setTime( t );
  } // end protected final void saveTime()

  
  //---------------------------------------
  // loadTime
  //---------------------------------------
  protected final void loadTime()
  {
    // Defaults, used when there is no schedule or no time: hour 21, minute 0, AM/PM -1.
    int h  = 21;
    int m  = 0;
    int am = -1;

    if( schedule != null )
    {
      IntTriple t  = schedule.getTime();

      if( t != null )
      {
        h  = t.getFirst();
        m  = t.getSecond();
        am = t.getThird();
      }
    } // end if( schedule != null )

    setHour( h );
    setMinute( m );
    setAmPm( am );
  } // end protected final void loadTime()

  
  //---------------------------------------
  // saveEnabled
  //---------------------------------------
  protected final void saveEnabled()
  {
    if( backupSet == null )
    {
      return;
    }

    backupSet.setScheduleEnabled( scheduleEnabledBox.isSelected() );
  } // end protected final void saveEnabled()

  
  //---------------------------------------
  // loadEnabled
  //---------------------------------------
  protected final void loadEnabled()
  {
    // Enabled by default when no backup set is bound.
    boolean en = true;

    if( backupSet != null )
    {
      en = backupSet.isScheduleEnabled();
    } // end if( backupSet != null )

    scheduleEnabledBox.setSelected( en );
  } // end protected final void loadEnabled()

  
  //---------------------------------------
  // loadSchedule
  //---------------------------------------
  protected final void loadSchedule()
  {
    loadDays();
    loadTime();

    loadEnabled();
  } // end protected final void loadSchedule()


  //---------------------------------------
  // dispatchScheduleToggled
  //---------------------------------------
  static final void dispatchScheduleToggled( SchedulePanel panel, ItemEvent e )
  {
    // Package-level static entry that gives the toggle listener access to the private handler.
    panel.onScheduleToggled( e );
  } // end static final void dispatchScheduleToggled( SchedulePanel panel, ItemEvent e )


  // rethrows a checked exception without declaring it
  @SuppressWarnings( "unchecked" )
  private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
  {
    // The cast to T is erased at runtime, so the original Throwable is thrown without wrapping.
    throw (T) thrown;
  }

} // end public class SchedulePanel extends CheckGroup
