package com.ixdaria.backup;

import com.ixdaria.obc.BaseDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.border.EmptyBorder;

/**
 * <code>RetentionPolicyDialog</code> is a wrapper for generating <code>RetentionPolicyPanel</code>.
 */
public class RetentionPolicyDialog extends BaseDialog {
	ScheduleSettings policy = null;
	EventDispatcher6 policyManager = null;
	RetentionPolicyPanel editorPanel = null;

	/** 
	 * create Retention Policy Dialog with a background Dialog 
	 * @param dialog    parent dialog
	 * @param p      to be edited RetentionPolicy
	 * @param ownerId   the owner ID
	 */
	public RetentionPolicyDialog(java.awt.Dialog dialog, ScheduleSettings p,
			EventDispatcher6 policyManager, String ownerId, ArrayList policyList) {
		super(dialog);
		this.policy=p;
		this.policyManager = policyManager;
		editorPanel = new RetentionPolicyPanel(p, policyManager, ownerId, policyList);
		init();
	}
	
	/** 
	 * create Retention Policy Dialog with a background Frame 
	 * @param frame    parent frame
	 * @param p      to be edited RetentionPolicy
	 * @param ownerId   the owner ID
	 */
	public RetentionPolicyDialog(Frame frame, ScheduleSettings p,
			EventDispatcher6 policyManager, String ownerId, ArrayList policyList) {
		super(frame);
		this.policy=p;
		this.policyManager = policyManager;
		editorPanel = new RetentionPolicyPanel(p, policyManager, ownerId, policyList);
		init();
	}
	
	/** 
	 * init Retention Policy dialog with policy 
	 */
	private final void init() {
		if(policy!=null) {
			setTitle(Messages.UI.getFormattedMessage("V0_PROPERTIES", policy.getName()));
		}else {
			setTitle(Messages.UI.getMessage("ADD_NEW_RETENTION_POLICY"));
		}
		policyManager.addListener(new PackOnShowHandler(this));
		editorPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
		getContentPanel().add(editorPanel, BorderLayout.NORTH);
	}

	/** save the result and close the dialog */
	protected final void doOK() {
		saveEditorState();
		ScheduleSettings oPolicy = editorPanel.buildPolicy();
		if (oPolicy == null) {
			closeDialog();
			return;
		}
		if (policy == null) {
			// add new RetentionPolicy
			oPolicy.setTimestamp(System.currentTimeMillis());
			policyManager.fireUpdated(oPolicy);
		} else {
			// edit RetentionPolicy
			policyManager.fireFinished(oPolicy);
		}
		closeDialog();
		super.doOK();
	}
}
