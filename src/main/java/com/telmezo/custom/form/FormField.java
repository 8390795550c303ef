package com.telmezo.custom.form;

/**
 * A form input that can check its own value (and show its error).
 */
public interface FormField {

    boolean validate();
}
