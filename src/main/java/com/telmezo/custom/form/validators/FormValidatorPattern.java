package com.telmezo.custom.form.validators;

import android.content.Context;

import com.telmezo.custom.form.FormValidator;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.util.StringUtil;

import java.util.regex.Pattern;

/**
 * Pattern validator
 *
 */
public class FormValidatorPattern implements FormValidator
{
    /**
     * Application context
     */
    private final Context _context;

    /**
     * Pattern to match
     */
    private final Pattern _pattern;

    /**
     * Constructors
     * @param context
     * @param pattern
     */
    public FormValidatorPattern(Context context, CharSequence pattern)
    {
        this._context = context;
        // Compiled once when the view is inflated; an invalid pattern throws there, not when the
        // field is validated.
        this._pattern = Pattern.compile(pattern.toString());
    }

    /**
     * matches() needs the whole value to match, so the pattern needs no anchors.
     */
    @Override
    public boolean validate(CharSequence value)
    {
        // Empty checks are done by other validators, here only check that the value matches the pattern
        return StringUtil.isEmpty(value) || this._pattern.matcher(value).matches();
    }

    @Override
    public String getErrorMessage()
    {
        return this._context.getResources().getString(R.string.form_validator_pattern_error);
    }
}
