/*
 * Fails only when StringUtil.isEmpty reports the text empty, with an error message read from a
 * string resource.
 */
package com.telmezo.custom.form.validators;

import android.content.Context;

import com.telmezo.custom.form.FormValidator;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.util.StringUtil;

/**
 * Required validator
 *
 */
public class FormValidatorRequired implements FormValidator
{
    /**
     * Application context
     */
    private final Context _context;

    /**
     * Constructor
     */
    public FormValidatorRequired(Context context)
    {
        this._context = context;
    }

    @Override
    public boolean validate(CharSequence value)
    {
        // The email and pattern validators accept empty text, so this one is what makes a field
        // mandatory.
        return !StringUtil.isEmpty(value);
    }

    @Override
    public String getErrorMessage()
    {
        // The message is looked up on each call.
        return this._context.getResources().getString(R.string.form_validator_required_error);
    }
}
