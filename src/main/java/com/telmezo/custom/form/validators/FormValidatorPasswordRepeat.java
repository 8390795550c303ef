package com.telmezo.custom.form.validators;

import android.content.Context;
import android.view.View;

import com.telmezo.custom.form.EditText;
import com.telmezo.custom.form.FormValidator;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.util.StringUtil;

/**
 * Validate that form field has the same value as the other field
 *
 */
public class FormValidatorPasswordRepeat implements FormValidator
{

    /**
     * Application context
     */
    private final Context _context;

    /**
     * View from where the other resource can be retrieved
     */
    private final View _source;

    /**
     * Other field resource ID
     */
    private final int _otherResourceId;

    /**
     * Other field instance
     */
    private EditText _other;

    /**
     * Constructor
     */
    public FormValidatorPasswordRepeat(Context context, View source, int otherResourceId)
    {
        this._context = context;
        this._source = source;
        this._otherResourceId = otherResourceId;
        this._other = null;
    }

    @Override
    public boolean validate(CharSequence value)
    {
        if (this._other == null) {
            // Looked up lazily from the root view, because while the form is being inflated the
            // other field may not be attached yet. The id must name an EditText of this class in
            // the same window. It is cached after the first lookup.
            this._other = this._source.getRootView().findViewById(this._otherResourceId);
        }

        // The value is compared with the other field's live text, not its baseline.
        return StringUtil.areEquivalentsStrings(value, this._other.getText());
    }

    @Override
    public String getErrorMessage()
    {
        return this._context.getResources().getString(R.string.form_validator_password_repeat);
    }
}
