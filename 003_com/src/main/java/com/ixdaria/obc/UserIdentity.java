/*
 * Splits an address at its last "@" into user and domain when the domain-split feature is on;
 * otherwise the whole string becomes the user.
 */
package com.ixdaria.obc;

public class UserIdentity {
    private String user;
    private String domain;

    public UserIdentity() {
        user = "";
        domain = "";
    }

    public UserIdentity(String emailName) {
        user = "";
        domain = "";
        int i = -1;
        if (emailName != null && !"".equals(emailName)) {
            i = emailName.lastIndexOf("@");
        } else {
            return;
        }
        // For example, "a@b@c" gives user "a@b" and domain "c", and a trailing "@" leaves the
        // domain empty. A null or empty input keeps both empty.
        if (FeatureFlags.isDomainSplitEnabled() && (i != -1)) {
            user = emailName.substring(0, i);
            i++;
            if (emailName.length() > i) {
                domain = emailName.substring(i);
            }
        } else {
            user = emailName;
        }
    }

    public final String getUser() {
        return user;
    }

    public final String getDomain() {
        return domain;
    }
}
