package com.ixdaria.afc.cpf;

import java.util.HashSet;
import java.util.Set;

/**
 * The default backup set policy. A backup set whose session is under an enforced policy takes its
 * crypto from its own security settings instead of the one kept by the backup set connection
 * (see BackupSet.getCrypto / setCrypto).
 */
public class DefaultBackupSetPolicy {
    private static final Set enforcedSessions = new HashSet();

    /** Returns true if the policy is enforced on the backup set session with the given id. */
    public static boolean isEnforcement(String sessionId) {
        synchronized (enforcedSessions) {
            return sessionId != null && enforcedSessions.contains(sessionId);
        }
    }
}
