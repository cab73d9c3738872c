/*
 * Styled combo box that only keeps a reference to its owning profile panel.
 */
package com.ixdaria.obc;

class UserProfileComboBox extends StyledComboBox {
    private final UserProfilePanel owner;
    
    UserProfileComboBox(UserProfilePanel panel) {
        this.owner = panel;
    }
    
}
