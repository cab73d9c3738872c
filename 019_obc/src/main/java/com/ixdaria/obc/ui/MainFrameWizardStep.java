package com.ixdaria.obc.ui;

import com.ixdaria.obc.Device;
import com.ixdaria.obc.ui.window.wizard.WizardCallback;

/**
 * Opens the main frame when the wizard completes.
 */
class MainFrameWizardStep extends WizardCallback
{
  public MainFrameWizardStep()
  {
  }

  /**
   * Called on wizard completion.
   * Opens the main frame for the given device.
   *
   * @param device the device to open
   */
  public void onWizardComplete(Device device)
  {
    // Passes the device on unchanged; no null check is made here.
    JMainFrame.open(device);
  }
}
