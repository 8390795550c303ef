/*
 * Rejects text that is empty or shorter than a fixed minimum. The error message comes from a
 * formatted string resource that includes the minimum.
 */
package com.telmezo.custom.form.validators;

import android.content.Context;

import com.telmezo.custom.form.FormValidator;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.util.StringUtil;

/**
 * Min length validator
 *
 */
public class FormValidatorMinLength implements FormValidator
{
    /**
     * Application context
     */
    private final Context _context;

    /**
     * Min length
     */
    private final int _minLength;

    /**
     * Constructor
     */
    public FormValidatorMinLength(Context context, int minLength)
    {
        this._context = context;
        this._minLength = minLength;
    }

    @Override
    public boolean validate(CharSequence value)
    {
        // Unlike the email and pattern validators, this one fails on empty text; with a minimum of
        // 3, "" and "ab" fail while "abc" passes.
        return !StringUtil.isEmpty(value) && value.length() >= this._minLength;
    }

    @Override
    public String getErrorMessage()
    {
        // The minimum is passed as the format argument, so the message can state the required
        // length.
        return this._context.getResources().getString(R.string.form_validator_min_length, this._minLength);
    }
}
