package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.CdpEvent;
import com.ixdaria.encryptedio.FileFilter;
import com.ixdaria.obc.ui.UIResources;
import com.ixdaria.obc.ui.window.JOBMCDPDialog;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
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
 * choice for a value, and lists of the element's children of a tag that can be removed (and, for
 * filters, added and edited in the filter dialog). load fills the controls from the set, save
 * writes them back and marks the set modified.
 */
abstract class JOBMAttributeSettingPanel extends JOBMSettingPanel
{
	private final ArrayList controls = new ArrayList();
	private final ArrayList attributes = new ArrayList();
	private final ArrayList listTags = new ArrayList();
	private final ArrayList listModels = new ArrayList();
	private final ArrayList removed = new ArrayList();

	protected JPanel jFieldPanel = new JPanel(new GridBagLayout());

	/** The filter list whose filter dialog was opened last: findFilter looks names up there. */
	private static DefaultListModel openFilters = null;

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
		addList(tag, messageKey, false);
	}

	/**
	 * As addList; children that are filters (of the FILTER element's form) can also be added and
	 * changed: Add and Change open the filter dialog on a new filter or the chosen one, which goes
	 * into the set when the dialog is confirmed.
	 */
	protected void addList(final String tag, String messageKey, boolean filters)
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
		JPanel buttonPanel = new JPanel(new GridLayout(0, 1, 0, 4));
		buttonPanel.setOpaque(false);
		if (filters)
		{
			JButton addButton = new JButton(UIResources.resources.getMessage("ADD"));
			addButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					editFilter(tag, model, null);
				}
			});
			JButton changeButton = new JButton(UIResources.resources.getMessage("CHANGE"));
			changeButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if (list.getSelectedValue() != null)
						editFilter(tag, model, (ListEntry) list.getSelectedValue());
				}
			});
			buttonPanel.add(addButton);
			buttonPanel.add(changeButton);
		}
		buttonPanel.add(removeButton);
		JPanel listPanel = new JPanel(new BorderLayout(4, 0));
		listPanel.setOpaque(false);
		listPanel.add(new JScrollPane(list), BorderLayout.CENTER);
		if (filters)
		{
			// the filters' three buttons stand beside the list, the remove button alone below it
			JPanel buttonColumn = new JPanel(new BorderLayout());
			buttonColumn.setOpaque(false);
			buttonColumn.add(buttonPanel, BorderLayout.NORTH);
			listPanel.add(buttonColumn, BorderLayout.EAST);
		}
		else
		{
			listPanel.add(buttonPanel, BorderLayout.SOUTH);
		}
		listTags.add(tag);
		listModels.add(model);
		addRow(messageKey, listPanel, null);
	}

	/**
	 * Opens the filter dialog on the listed filter, or on a new one when entry is null; a
	 * confirmed filter is written into the set as a child of the tag.
	 */
	private void editFilter(final String tag, final DefaultListModel model, final ListEntry entry)
	{
		if (backupSet == null)
			return;
		openFilters = model;
		CdpEvent event = new CdpEvent()
		{
			public void filterAdded(FileFilter filter)
			{
				Element child = backupSet.getElement().getOwnerDocument().createElement(tag);
				BackupSet.writeFilter(filter, child);
				backupSet.getElement().appendChild(child);
				model.addElement(new ListEntry(child));
				setModified();
			}

			public void filterUpdated(FileFilter filter)
			{
				BackupSet.writeFilter(filter, entry.element);
				model.setElementAt(entry, model.indexOf(entry));
				setModified();
			}
		};
		FileFilter filter = (entry == null) ? null : BackupSet.toFilter(entry.element);
		Container owner = getTopLevelAncestor();
		JOBMCDPDialog dialog = (owner instanceof Frame) ? new JOBMCDPDialog((Frame) owner, backupSet, filter, event, null)
			: new JOBMCDPDialog((Dialog) owner, backupSet, filter, event, null);
		dialog.setVisible(true);
	}

	/**
	 * The filter of that name in the list whose filter dialog was opened last; null when none.
	 */
	static FileFilter findOpenFilter(String name)
	{
		for (int i = 0; openFilters != null && i < openFilters.size(); i++)
		{
			Element child = ((ListEntry) openFilters.get(i)).element;
			if (child.getAttribute("NAME").equals(name))
				return BackupSet.toFilter(child);
		}
		return null;
	}

	private void setModified()
	{
		if (backupSet instanceof BackupSetInfo)
			((BackupSetInfo) backupSet).setModified(true);
	}

	private void addRow(String messageKey, JComponent component, String attribute)
	{
		int row = jFieldPanel.getComponentCount();
		if (messageKey != null)
		{
			jFieldPanel.add(new JLabel(UIResources.resources.getMessage(messageKey)), new GridBagConstraints(0, row, 1, 1, 0.0,
				0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 0, 2, 5), 0, 0));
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
		setModified();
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
