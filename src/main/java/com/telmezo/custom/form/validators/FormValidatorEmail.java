package com.telmezo.custom.form.validators;

import android.content.Context;
import android.util.Patterns;

import com.telmezo.custom.form.FormValidator;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.util.StringUtil;

/**
 * Email validator
 *
 */
public class FormValidatorEmail implements FormValidator
{
    /**
     * Application context
     */
    private final Context _context;

    /**
     * Constructors
     * @param context
     */
    public FormValidatorEmail(Context context)
    {
        this._context = context;
    }

    /**
     * The whole value must match the platform's email address pattern, not just part of it.
     */
    @Override
    public boolean validate(CharSequence value)
    {
        // Empty checks are done by other validators, here only check that the value must be an email
        return StringUtil.isEmpty(value) || Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }

    @Override
    public String getErrorMessage()
    {
        // The text is read when the error is requested, so it follows the current locale.
        return this._context.getResources().getString(R.string.form_validator_email_error);
    }
}
