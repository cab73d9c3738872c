/*
 * Wraps a RetentionPolicy for list display, rendering it as its name plus a localized type label
 * through the V0_TYPE_V1 message.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.backup.RetentionPolicy;
import com.ixdaria.obc.ui.Messages;

class RetentionPolicyItem
{
	private RetentionPolicy policy = null;

	private final JOBMRetentionSettingPanel panel;

	public RetentionPolicyItem(JOBMRetentionSettingPanel panel, RetentionPolicy policy)
	{
		this.panel = panel;
		this.policy = policy;
	}

	public RetentionPolicy getPolicy()
	{
		return policy;
	}

	public String toString()
	{
		// Known type codes are replaced by their localized labels and any other code is shown raw;
		// for example, type WEEKLY becomes the WEEKLY message text.
		String type = policy.getType();
		if ("DAILY".equals(type))
		{
			type = Messages.messages.getMessage("DAILY");
		}
		else if ("WEEKLY".equals(type))
		{
			type = Messages.messages.getMessage("WEEKLY");
		}
		else if ("MONTHLY".equals(type))
		{
			type = Messages.messages.getMessage("MONTHLY");
		}
		else if ("QUARTERLY".equals(type))
		{
			type = Messages.messages.getMessage("QUARTERLY");
		}
		else if ("YEARLY".equals(type))
		{
			type = Messages.messages.getMessage("YEARLY");
		}
		else if ("CUSTOM".equals(type))
		{
			type = Messages.messages.getMessage("CUSTOM");
		}
		return Messages.messages.getMessage("V0_TYPE_V1", policy.getName(), type);
	}
}
