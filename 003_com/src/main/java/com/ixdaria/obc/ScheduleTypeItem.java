package com.ixdaria.obc;

/**
 * Wraps a schedule for display with its localized frequency.
 */
class ScheduleTypeItem
{

	private BackupSchedule type;
	private final RetentionPolicyPanel owner;   // Outer instance

	// == Constructor ======================================================================================

	/**
	 * Constructs an instance wrapping the given schedule.
	 *
	 * @param owner The owning panel
	 * @param schedule The schedule to display
	 */
	public ScheduleTypeItem (RetentionPolicyPanel owner, BackupSchedule schedule)
	{
		this.owner = owner;
		type = null;
		this.type = schedule;
	}

	// == Gets =============================================================================================

	/**
	 * Gets the wrapped schedule.
	 *
	 * @return The schedule
	 */
	public final BackupSchedule getType()
	{
		return this.type;
	}

	/**
	 * Over-ridden so that they are displayed properly in a combo-box.
	 *
	 * @return A string representing a backup schedule for display
	 */
	public final String toString()
	{
		// Known frequencies are replaced by their localized text. Any other value is shown
		// unchanged.
		String str = type.getFrequency();
		if ("DAILY".equals(str))
		{
			str = UIRes.res.getMessage("DAILY");
		}
		else if ("WEEKLY".equals(str))
		{
			str = UIRes.res.getMessage("WEEKLY");
		}
		else if ("MONTHLY".equals(str))
		{
			str = UIRes.res.getMessage("MONTHLY");
		}
		else if ("QUARTERLY".equals(str))
		{
			str = UIRes.res.getMessage("QUARTERLY");
		}
		else if ("YEARLY".equals(str))
		{
			str = UIRes.res.getMessage("YEARLY");
		}
		else if ("CUSTOM".equals(str))
		{
			str = UIRes.res.getMessage("CUSTOM");
		}
		// The description and the frequency text fill the two slots of the V0_TYPE_V1 message.
		return UIRes.res.getMessage("V0_TYPE_V1", type.getDescription(), str);
	}

}
