package com.ixdaria.afc.util;

import com.ixdaria.backup.InputValidator;

/**
 * Checks the form of an e-mail address; see InputValidator.isValidEmail.
 */
public class EmailValidator extends InputValidator {

    public static boolean isValid(String email) {
        return isValidEmail(email);
    }
}
