/*
 * Progress dialog for decrypting a backup set, opened through showDecryptDialog. That method
 * builds the dialog, initialises progress and calls startDecryption. startDecryption records the
 * chosen set, looks up its encryption algorithm, resets the EncryptionEventDispatcher, attaches a
 * LogEventHandler and starts the decrypt task. The dialog is shown only if starting did not throw.
 * Cancelling asks for confirmation and then interrupts the dispatcher, and showDetails opens a log
 * dialog for the recorded set and task.
 */
package com.ixdaria.obc;

import java.awt.Dialog;

public class DecryptDialog extends RestoreStatusPanel
{
  protected EncryptionEventDispatcher progressMonitor = new EncryptionEventDispatcher();

  protected DecryptSetOptions selectedNode = null;

  /**
   * Set only when starting the decryption throws; showDecryptDialog then skips showing the dialog,
   * which is already closed.
   */
  private boolean startFailed = false;

  protected DecryptDialog()
  {
    init();
  }

  protected DecryptDialog(Dialog paramDialog)
  {
    super(paramDialog);

    init();
  }

  /**
   * Exceptions while setting the title or label text are printed and swallowed, so construction
   * always completes.
   */
  private final void init()
  {
    try
    {
      jbInit();
      initLabels();
    }
    catch(Exception localException)
    {
      localException.printStackTrace();
    }
  }

  private final void jbInit()
  {
    setTitle(UIRes.res.getMessage("DECRYPT"));
  }

  private final void initLabels()
  {
    progressBar.setTitleText(UIRes.res.getMessage("DECRYPT_PROGRESS"));
    processedLabel.setText(UIRes.res.getMessage("DECRYPTED") + " :");
  }

  protected final void onCancel()
  {
    // Proceeds only when the confirmation dialog returns 0; any other result leaves decryption
    // running.
    if (ConfirmDialog.showDialog(this, UIRes.res.getMessage("CONFIRM_RESTORATION_CANCEL"), UIRes.res.getMessage("CONFIRM_RESTORATION_CANCEL_QUESTION")) != 0)
    {
      return;
    }

    if (this.progressMonitor != null)
    {
      this.cancelRequested = true;
      this.progressMonitor.interrupt(UIRes.res.getMessage("USER_INTERRUPTED"));

      // A button whose command is already CLOSE stays enabled so the dialog can still be
      // dismissed; otherwise the button is disabled after the interrupt is sent.
      if (!"CLOSE".equals(this.cancelButton.getCommand()))
      {
        this.cancelButton.setEnabled(false);
      }

    }
    else
    {
      closeDialog();
    }
  }

  protected final void showDetails(String paramString)
  {
    // Does nothing until startDecryption has recorded a set.
    if (this.selectedNode == null)
    {
      return;
    }

    DecryptLogDialog localDecryptLogDialog = new DecryptLogDialog(this, this.selectedNode.getBackupSetId(), decryptTask, paramString);
    localDecryptLogDialog.setFilterEnabled(false);
    localDecryptLogDialog.setSearchEnabled(false);
    localDecryptLogDialog.setVisible(true);
  }

  private final void startDecryption(DecryptSetOptions paramDecryptSetOptions, String paramDestination, boolean paramBoolean, BackupSetDescriptorEntry paramBackupSetDescriptorEntry)
  {
    // A null set returns before anything is recorded, so startFailed stays false and
    // showDecryptDialog still shows the dialog.
    if (paramDecryptSetOptions == null)
    {
      return;
    }

    this.selectedNode = paramDecryptSetOptions;

    EncryptionSettings localEncryptionSettings = EncryptionOptionsPanel.findAlgorithmInfo(paramDecryptSetOptions.getBackupSetId());
    // When no encryption settings exist for the set, an empty algorithm name is passed on.
    String str = localEncryptionSettings != null ? localEncryptionSettings.getAlgorithm() : "";

    // The dispatcher is reset before a new LogEventHandler is attached for this run.
    this.progressMonitor.reset();
    LogEventHandler localLogEventHandler = new LogEventHandler(this);
    this.progressMonitor.addListener(localLogEventHandler);
    try
    {
      // The returned task is kept in decryptTask, which showDetails later passes to the log
      // dialog.
      decryptTask = SettingsStore.startDecrypt2(paramDecryptSetOptions, str, paramDestination, this.progressMonitor, new EncryptionKeyDialog(this), new MessageDialog2(this), paramBoolean, paramBackupSetDescriptorEntry);
    }
    catch(Exception localException)
    {
      this.startFailed = true;
      closeDialog();

      MessageDialog localMessageDialog = new MessageDialog(this, localException.getMessage(), 0);
      localMessageDialog.setVisible(true);
    }
  }

  protected final void updateStatus()
  {
  }

  public static final void showDecryptDialog(Dialog paramDialog, DecryptSetOptions paramDecryptSetOptions, String paramString, boolean paramBoolean, BackupSetDescriptorEntry paramBackupSetDescriptorEntry)
  {
    DecryptDialog localDecryptDialog = new DecryptDialog(paramDialog);
    localDecryptDialog.initProgress();
    localDecryptDialog.startDecryption(paramDecryptSetOptions, paramString, paramBoolean, paramBackupSetDescriptorEntry);
    if (!localDecryptDialog.startFailed)
    {
      localDecryptDialog.setVisible(true);
    }
  }
}
