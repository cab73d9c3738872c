package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import com.ixdaria.afc.ui.JIxdariaLabel;

/**
 * A shortcut button panel whose icon state follows the state of the items in
 * its list within the source backup set.
 */
public class ShortcutButtonPanel
    extends JPanel
{
  /////////////
  // Globals
  /////////////

  /**
   * The colors of the background
   */
  protected Color backgroundColor;

  /**
   * The source backup set.
   */
  protected BackupSet source;

  /**
   * The list of items represented by this panel.
   */
  protected ArrayList items;

  /**
   * Notifies the listeners after the items were sent.
   */
  protected EventDispatcher listenerSupport;

  ///////////////////
  // GUI Components //
  ///////////////////

  BorderLayout mainLayout;

  EmptyBorder outerBorder;

  CheckBoxLabel iconButton;

  JIxdariaLabel textButton;

  /**
   * Creates a new empty shortcut panel.
   */
  public ShortcutButtonPanel()
  {
    backgroundColor = ColorUtil.fromHex("ECECEC");
    listenerSupport = new EventDispatcher();
    mainLayout = new BorderLayout(10, 0);
    outerBorder = new BottomLineBorder2(this, 8, 20, 9, 20);
    iconButton = new CheckBoxLabel();
    textButton = new JIxdariaLabel("Shortcut");
    
    try
    {
      buildLayout();
      initColors();
      addListeners();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public ShortcutButtonPanel(Icon icon, String text)
  {
    // Runs the full setup first, so icon and text go onto components that are already laid out.
    this();
    this.setIcon(icon);
    this.setText(text);
  }

  ///////////////////
  // Initialisation //
  ///////////////////

  /**
   * Creates the layout of the panel.
   */
  private final void buildLayout()
  {
    this.setLayout(mainLayout);
    this.setBorder(outerBorder);
    this.setOpaque(false);
    
    this.add(iconButton, BorderLayout.WEST);
    this.add(textButton, BorderLayout.CENTER);
  }

  /**
   * Initializes the colors on the panel to their default settings.
   */
  private final void initColors()
  {
    backgroundColor = ColorUtil.fromHex("ECECEC");
  }

  /**
   * Adds any listeners required by the components in this panel.
   */
  private final void addListeners()
  {
    iconButton.addMouseListener(new EnabledClickAdapter(this));
    textButton.addMouseListener(new ClickAdapter(this));
    // The panel listens to its own events, so every sendItems() also reaches
    // ShortcutChangeListener.
    this.addActionListener(new ShortcutChangeListener(this));
  }

  /////////////////
  // Event Handlers //
  /////////////////

  /**
   * Adds a new listener to handle the push button being pushed.
   */
  public final void addActionListener(LogEventListener2 l)
  {
    listenerSupport.addListener(l);
  }

  /**
   * Passes every item of the list to the source backup set.
   */
  protected final void sendItems()
  {
    // Check if we have everything
    if (source != null && items != null && items.size() > 0)
    {
      for (int m = 0; m < items.size(); m++)
      {
        // Each item is passed as its toString() value, in list order.
        source.applyShortcut(items.get(m).toString());
      }
      
      // Update all our listeners on the change
      if (listenerSupport != null)
      {
        // Fired once after all items are applied, and only if at least one item was sent.
        listenerSupport.fireEvent(this);
      }
    }
  }

  //////////////////
  // Update Handling //
  //////////////////

  /**
   * Updates the icon state from the state of the items in the list.
   */
  public final void updateState()
  {
    if (source != null && items != null && items.size() > 0)
    {
      // State 2 from the first item is kept as is. Otherwise any later item with a different flag,
      // or a first flag of 3 with more items after it, gives 2. Examples: flags 1,1,1 give 1; 1,0
      // give 2; a single 3 stays 3; 3,3 give 2.
      int state = BackupSetUtils.getBackupSetFlags(source, items.get(0).toString());
      if (state != 2)
      {
        for (int i = 1; i < items.size(); i++)
        {
          // Differing states are shown as state 2
          if ((state == 3) || (state != BackupSetUtils.getBackupSetFlags(source, items.get(i).toString())))
          {
            state = 2;
            break;
          }
        }
      }
      
      this.iconButton.setState(state);
    }
    else
    {
      // We don't have all the required details
      this.iconButton.setState(0);
    }
  }

  //////////////////
  // Source handling //
  //////////////////

  /**
   * Changes the source backupset and updates the panel
   */
  public final void setSource(BackupSet source)
  {
    this.source = source;
    updateState();
  }

  /**
   * Enables or disables this panel and its buttons.
   */
  public final void setEnabled(boolean enabled)
  {
    // Returns early when nothing changes, so the child buttons are only updated on a real change.
    if (this.isEnabled() == enabled)
    {
      return;
    }
    
    super.setEnabled(enabled);
    
    this.iconButton.setEnabled(enabled);
    this.textButton.setEnabled(enabled);
  }

  //////////////
  // Branding //
  //////////////

  public final void setIcon(Icon icon)
  {
    // The icon goes on textButton; iconButton only shows the state.
    this.textButton.setIcon(icon);
  }

  public final void setText(String linkText)
  {
    this.textButton.setText(linkText);
  }

  /**
   * Changes the list of items represented in this button.
   */
  public final void setItems(ArrayList items)
  {
    // The list is kept by reference and the state is worked out again at once; call updateState()
    // again after changing the list in place.
    this.items = items;
    updateState();
  }
}
