/*
 * Keeps the retention panel's policy list in step with setting events: each added RetentionPolicy
 * is appended individually, while a removal triggers a full list refresh. Events carrying other
 * object types are ignored.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.backup.RetentionPolicy;
import com.ixdaria.backup.SettingEvent;
import com.ixdaria.backup.PolicyEventAdapter;

class RetentionPolicyEventAdapter extends PolicyEventAdapter
{
	private final JOBMRetentionSettingPanel targetPanel;

	RetentionPolicyEventAdapter(JOBMRetentionSettingPanel targetPanel)
	{
		super();

		this.targetPanel = targetPanel;
	}

	public void objectAdded(SettingEvent event)
	{
		Object obj = event.getObject();

		if (obj instanceof RetentionPolicy)
		{
			targetPanel.addPolicy((RetentionPolicy)obj);
		}
	}

	public void objectRemoved(SettingEvent event)
	{
		Object obj = event.getObject();

		if (obj instanceof RetentionPolicy)
		{
			targetPanel.refreshPolicyList();
		}
	}
}
