/*
 * Checks one text value and supplies the message shown on failure.
 */
package com.telmezo.custom.form;

public interface FormValidator {

    boolean validate(CharSequence value);

    String getErrorMessage();
}
