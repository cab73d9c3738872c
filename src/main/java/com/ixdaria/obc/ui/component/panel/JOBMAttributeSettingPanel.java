package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.obc.ui.UIResources;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A settings page whose controls each show one attribute of the backup set's BACKUP_SET element
 * (or of the element getSettingElement names): a check box for a "Y"/"N" flag, a text field or a
 * choice for a value, and lists of the element's children of a tag that can be removed. load
 * fills the controls from the set, save writes them back and marks the set modified.
 */
abstract class JOBMAttributeSettingPanel extends JOBMSettingPanel
{
	private final ArrayList controls = new ArrayList();
	private final ArrayList attributes = new ArrayList();
	private final ArrayList listTags = new ArrayList();
	private final ArrayList listModels = new ArrayList();
	private final ArrayList removed = new ArrayList();

	protected JPanel jFieldPanel = new JPanel(new GridBagLayout());

	protected JOBMAttributeSettingPanel()
	{
		super();
		setLayout(new BorderLayout());
		setOpaque(false);
		jFieldPanel.setOpaque(false);
		jFieldPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		add(jFieldPanel, BorderLayout.NORTH);
	}

	protected JCheckBox addFlag(String attribute, String messageKey)
	{
		JCheckBox checkBox = new JCheckBox(UIResources.resources.getMessage(messageKey));
		checkBox.setOpaque(false);
		addRow(null, checkBox, attribute);
		return checkBox;
	}

	protected JTextField addText(String attribute, String messageKey)
	{
		JTextField textField = new JTextField(20);
		addRow(messageKey, textField, attribute);
		return textField;
	}

	protected JComboBox addChoice(String attribute, String messageKey, String[] values)
	{
		JComboBox comboBox = new JComboBox(values);
		addRow(messageKey, comboBox, attribute);
		return comboBox;
	}

	/**
	 * Lists the element's children of the tag, each shown by describe; the remove button takes
	 * the chosen ones out when the page is saved.
	 */
	protected void addList(String tag, String messageKey)
	{
		final DefaultListModel model = new DefaultListModel();
		final JList list = new JList(model);
		JButton removeButton = new JButton(UIResources.resources.getMessage("REMOVE"));
		removeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Object[] chosen = list.getSelectedValues();
				for (int i = 0; i < chosen.length; i++)
				{
					removed.add(((ListEntry) chosen[i]).element);
					model.removeElement(chosen[i]);
				}
			}
		});
		JPanel listPanel = new JPanel(new BorderLayout());
		listPanel.setOpaque(false);
		listPanel.add(new JScrollPane(list), BorderLayout.CENTER);
		listPanel.add(removeButton, BorderLayout.SOUTH);
		listTags.add(tag);
		listModels.add(model);
		addRow(messageKey, listPanel, null);
	}

	private void addRow(String messageKey, JComponent component, String attribute)
	{
		int row = jFieldPanel.getComponentCount();
		if (messageKey != null)
		{
			jFieldPanel.add(new JLabel(UIResources.resources.getMessage(messageKey)), new GridBagConstraints(0, row, 1, 1, 0.0,
				0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 0, 2, 5), 0, 0));
			row++;
		}
		jFieldPanel.add(component, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0));
		if (attribute != null)
		{
			controls.add(component);
			attributes.add(attribute);
		}
	}

	/**
	 * The element whose attributes the page shows; null while the page has no set.
	 */
	protected Element getSettingElement()
	{
		return (backupSet == null) ? null : backupSet.getElement();
	}

	/**
	 * The text a listed child is shown by: its NAME, else its text.
	 */
	protected String describe(Element child)
	{
		String name = child.getAttribute("NAME");
		return (name.length() > 0) ? name : child.getTextContent().trim();
	}

	protected void load()
	{
		removed.clear();
		Element element = getSettingElement();
		for (int i = 0; i < controls.size(); i++)
		{
			String value = (element == null) ? "" : element.getAttribute((String) attributes.get(i));
			Object control = controls.get(i);
			if (control instanceof JCheckBox)
				((JCheckBox) control).setSelected("Y".equals(value));
			else if (control instanceof JComboBox)
				((JComboBox) control).setSelectedItem(value);
			else
				((JTextField) control).setText(value);
			((JComponent) control).setEnabled(element != null && isUserEditable());
		}
		for (int i = 0; i < listTags.size(); i++)
		{
			DefaultListModel model = (DefaultListModel) listModels.get(i);
			model.clear();
			for (Node n = (backupSet == null) ? null : backupSet.getElement().getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (n instanceof Element && listTags.get(i).equals(n.getNodeName()))
					model.addElement(new ListEntry((Element) n));
			}
		}
	}

	public void save() throws Exception
	{
		Element element = getSettingElement();
		if (element == null)
			return;
		for (int i = 0; i < controls.size(); i++)
		{
			Object control = controls.get(i);
			String value;
			if (control instanceof JCheckBox)
				value = ((JCheckBox) control).isSelected() ? "Y" : "N";
			else if (control instanceof JComboBox)
				value = String.valueOf(((JComboBox) control).getSelectedItem());
			else
				value = ((JTextField) control).getText().trim();
			element.setAttribute((String) attributes.get(i), value);
		}
		for (int i = 0; i < removed.size(); i++)
		{
			Element child = (Element) removed.get(i);
			if (child.getParentNode() != null)
				child.getParentNode().removeChild(child);
		}
		removed.clear();
		if (backupSet instanceof BackupSetInfo)
			((BackupSetInfo) backupSet).setModified(true);
	}

	/**
	 * A listed child and the text it is shown by.
	 */
	private class ListEntry
	{
		final Element element;

		ListEntry(Element element)
		{
			this.element = element;
		}

		public String toString()
		{
			return describe(element);
		}
	}
}
