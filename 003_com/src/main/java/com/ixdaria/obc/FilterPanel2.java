/*
 * In "all-volume" mode, hides the bracketed exclude-others and include-others radios and relabels
 * the matched option with EXCLUDE_NOT_MATCHED; other modes show them with INCLUDE_MATCHED.
 */
package com.ixdaria.obc;

public class FilterPanel2 extends FilterPanel
{
	public final void applyFilterMode(String mode)
	{
		boolean isIncSetOfExcApp = "all-volume".equals(mode);
		openParen2.setVisible(!isIncSetOfExcApp);
		excludeOthersRadio.setVisible(!isIncSetOfExcApp);
		closeParen2.setVisible(!isIncSetOfExcApp);
		openParen3.setVisible(!isIncSetOfExcApp);
		includeOthersRadio.setVisible(!isIncSetOfExcApp);
		closeParen3.setVisible(!isIncSetOfExcApp);
		String matchedRadioText = isIncSetOfExcApp ? UIRes.messages.getMessage("EXCLUDE_NOT_MATCHED") : UIRes.messages.getMessage("INCLUDE_MATCHED");
		includeMatchedRadio.setText(matchedRadioText);
	}

	protected final boolean isExcludeAll()
	{
		// A hidden exclude-others radio means all-volume mode, where anything not matched is
		// excluded.
		if(!excludeOthersRadio.isVisible())
			return true;
		else
			return super.isExcludeAll();		
	}
}
