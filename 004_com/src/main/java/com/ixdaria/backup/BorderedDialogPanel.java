/*
 * Wraps a DialogPanel2 in a transparent BorderLayout panel so that it fills the centre. Each
 * backup set given to this panel is forwarded to that inner panel.
 */
package com.ixdaria.backup;

import java.awt.BorderLayout;
import java.awt.Dialog;

public class BorderedDialogPanel extends BackupSourcePanel
{
		DialogPanel2 contentPanel = null;
		BorderLayout layout = new BorderLayout();

		public BorderedDialogPanel(Dialog parentDialog)
		{
			contentPanel = new DialogPanel2(parentDialog);

            setLayout(layout);
            setOpaque(false);
            add(contentPanel, BorderLayout.CENTER);
		}

        public final void setBackupSet(BackupSet bset)
        {
            // The inherited state and the wrapped panel get the same set, so the two stay in step.
            super.setBackupSet(bset);
            contentPanel.setBackupSet(bset);
        }


		/**
		 * Does nothing; the wrapped panel is not refreshed from here.
		 */
		public final void refresh() {}
}
