package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.obc.ui.UIResources;

import javax.swing.JTextField;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The retention policy page: how long removed files are kept, the PERIOD and UNIT of the set's
 * RETENTION_POLICY element (made when the page saves a set that has none).
 */
public class JOBMRetentionSettingPanel extends JOBMAttributeSettingPanel
{
	private final JTextField jPeriodTextField;

	public JOBMRetentionSettingPanel()
	{
		super();
		jPeriodTextField = addText("PERIOD", "RETENTION_POLICY");
		addChoice("UNIT", "UNIT", new String[] { "DAY", "JOB", "CUSTOMIZE" });
	}

	public static JOBMSettingPanel create()
	{
		return new JOBMRetentionSettingPanel();
	}

	protected Element getSettingElement()
	{
		if (backupSet == null)
			return null;
		Element set = backupSet.getElement();
		for (Node n = set.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && "RETENTION_POLICY".equals(n.getNodeName()))
				return (Element) n;
		}
		return set.getOwnerDocument().createElement("RETENTION_POLICY");
	}

	public void save() throws Exception
	{
		Element policy = getSettingElement();
		if (policy == null)
			return;
		if (!jPeriodTextField.getText().trim().matches("[0-9]+"))
			throw new Exception(UIResources.resources.getMessage("RETENTION_POLICY") + ": " + jPeriodTextField.getText());
		if (policy.getParentNode() == null)
			backupSet.getElement().appendChild(policy);
		super.save();
	}
}
