/*
 * Wraps a platform text field in a frame layout with error, character-counter and hint labels, all
 * configured from layout attributes. _init inflates the layout and reads the input type, hint and
 * length cap, then builds an ordered list of validators before hooking up the text and focus
 * listeners. validate runs those validators in order and shows the first failure's message. After
 * a failure, every text change revalidates until the text passes. setText records a baseline that
 * isDirty compares against, and instance state saves that baseline, the last validation result and
 * the child view states together in one SavedState.
 */
package com.telmezo.custom.form;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telmezo.custom.form.validators.FormValidatorEmail;
import com.telmezo.custom.form.validators.FormValidatorMinLength;
import com.telmezo.custom.form.validators.FormValidatorPasswordRepeat;
import com.telmezo.custom.form.validators.FormValidatorPattern;
import com.telmezo.custom.form.validators.FormValidatorRequired;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.util.StringUtil;

import java.util.ArrayList;

/**
 * Simple view that wraps an Android EditText plus a hint and an error message views.
 *
 */
public class EditText extends FrameLayout implements FormField
{
    /**
     * Text field component
     */
    private android.widget.EditText _field;

    /**
     * Error message component
     */
    private TextView _error;

    /**
     * Max length display
     */
    private TextView _chars;

    /**
     * Hint message component
     */
    private TextView _hint;

    /**
     * Validators to apply on submit or when field lose focus
     */
    private ArrayList<FormValidator> _validators;

    /**
     * Max length to show
     */
    private int _maxLength;

    /**
     * Result of the last validation, used to re-validate while typing after a failure
     */
    private boolean _lastValidationResult;

    /**
     * Field text (saved in the instance state)
     */
    private CharSequence _text;


    /**
     * Constructors
     */
    public EditText(Context context)
    {
        super(context);
        this._init(context, null);
    }

    /**
     * All three constructors pass through to _init, so setup is the same whichever is used; only
     * the AttributeSet differs, and it is null for views built in code.
     */
    public EditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this._init(context, attrs);
    }

    public EditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this._init(context, attrs);
    }


    /**
     * Returns the live content of the inner field, not the _text baseline stored by setText.
     */
    public CharSequence getText()
    {
        return this._field.getText();
    }

    /**
     * Storing the value in _text makes it the baseline for isDirty. Setting the field then fires
     * TextChangeListener, which updates the counter and revalidates if the last validation failed.
     */
    public void setText(CharSequence text)
    {
        this._text = text;
        this._field.setText(text);
    }

    @Override
    public boolean isDirty()
    {
        // Dirty means the current field content differs from the last setText value or from the
        // restored value; before any setText call the baseline is null.
        return !StringUtil.areEquivalentsStrings(this._text, this._field.getText());
    }

    /**
     * Initialize this component and set default attributes
     */
    private void _init(Context context, AttributeSet attrs)
    {
        // Initialize properties
        this._text = null;
        // Starting at true keeps the text listener from validating on each keystroke until a
        // validation has actually failed.
        this._lastValidationResult = true;

        // Inflate view
        final View view = LayoutInflater.from(context).inflate(R.layout.form_edit_text, this, true);

        // These lookups need the layout inflated with this view as root, and each id must exist in
        // form_edit_text.
        this._error = view.findViewById(R.id.form_edit_text_error);
        this._chars = view.findViewById(R.id.form_edit_text_chars);
        this._hint = view.findViewById(R.id.form_edit_text_hint);
        this._field = view.findViewById(R.id.form_edit_text_field);
        this._validators = new ArrayList<>();

        // Get attributes
        final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, com.telmezo.custom.R.styleable.EditText, 0, 0);

        // The try/finally recycles the TypedArray even if building a validator throws, for example
        // an invalid regex compiled by FormValidatorPattern.
        try {
            // If formInputType is absent, the input type set here is 0.
            this._field.setInputType(attributes.getInt(com.telmezo.custom.R.styleable.EditText_formInputType, 0));
            this._hint.setHint(attributes.getString(com.telmezo.custom.R.styleable.EditText_formHint));
            // A value of 0 or less means no cap: no filter is installed and the counter stays
            // hidden.
            this._maxLength = attributes.getInt(com.telmezo.custom.R.styleable.EditText_formMaxLength, 0);

            if (this._maxLength > 0) {
                // This replaces any filters the field already had; with a cap of 140, input beyond
                // 140 characters is cut off.
                this._field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(this._maxLength)});
            }

            // Add required attribute
            if (attributes.getBoolean(com.telmezo.custom.R.styleable.EditText_formRequired, false)) {
                // The order of these additions is the validation order, because validate stops at
                // the first failure: required, min length, email, pattern, repeat.
                this._validators.add(new FormValidatorRequired(this.getContext()));
            }

            // Add minLength attribute
            if (attributes.getInteger(com.telmezo.custom.R.styleable.EditText_formMinLength, 0) != 0) {
                // Any nonzero value adds the rule; the attribute is read once to test it and again
                // to pass it.
                this._validators.add(new FormValidatorMinLength(this.getContext(), attributes.getInteger(com.telmezo.custom.R.styleable.EditText_formMinLength, 0)));
            }

            // Add email attribute
            if (attributes.getBoolean(com.telmezo.custom.R.styleable.EditText_formEmail, false)) {
                this._validators.add(new FormValidatorEmail(this.getContext()));
            }

            // Add pattern attribute
            if (attributes.getString(com.telmezo.custom.R.styleable.EditText_formPattern) != null) {
                // The pattern is compiled during inflation, so a malformed expression fails while
                // the view is being built.
                this._validators.add(new FormValidatorPattern(this.getContext(), attributes.getString(com.telmezo.custom.R.styleable.EditText_formPattern)));
            }

            // Add repeat attribute
            if (attributes.getResourceId(com.telmezo.custom.R.styleable.EditText_formRepeat, 0) != 0) {
                // This view is passed as the source so the validator can find the other field by
                // id from the root view at validation time.
                this._validators.add(new FormValidatorPasswordRepeat(this.getContext(), this, attributes.getResourceId(com.telmezo.custom.R.styleable.EditText_formRepeat, 0)));
            }
        } finally {
            attributes.recycle();
        }

        // Some extra operations
        if (this._maxLength > 0) {
            // Shows the count right away, for example "0/140" for an empty field with a cap of
            // 140.
            this._chars.setVisibility(VISIBLE);
            this._updateCharCounter();
        }
        else {
            this._chars.setVisibility(GONE);
        }

        this._field.setTypeface(Typeface.DEFAULT);
        // The listeners are attached after the counter setup, so the steps above trigger no
        // validation.
        this._field.addTextChangedListener(new TextChangeListener());
        this._field.setOnFocusChangeListener(new FocusChangeListener());
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Only the inner field is toggled; the wrapper's own enabled state is not changed.
        this._field.setEnabled(enabled);
    }

    @Override
    public boolean validate()
    {
        // Stop at the first failing validator
        for (FormValidator validator : this._validators)
        {
            // Each validator receives the current field text; with no validators the loop ends at
            // once and the field counts as valid.
            if (!validator.validate(this._field.getText())) {
                // Only the first failing message is shown; with required and email on an empty
                // field, the required message appears because the email check accepts empty text.
                this._error.setText(validator.getErrorMessage());
                // Recording the failure makes TextChangeListener revalidate on every change.
                this._lastValidationResult = false;

                return false;
            }
        }

        // If the value is valid, clear the error message
        this._error.setText("");
        this._lastValidationResult = true;

        return true;
    }

    /**
     * Set on editor action listener
     */
    public void setOnEditorActionListener(TextView.OnEditorActionListener listener)
    {
        // IME actions originate from the inner field, so the listener is attached there.
        this._field.setOnEditorActionListener(listener);
    }

    /**
     * Update char counter
     */
    @SuppressLint("SetTextI18n")
    private void _updateCharCounter()
    {
        // For example, 12 characters with a cap of 140 shows "12/140".
        this._chars.setText(this._field.getText().length() + "/" + this._maxLength);
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState ss = new SavedState(superState);

        // Only the baseline goes here; the visible field text travels inside the children's saved
        // states.
        ss.text = this._text;
        ss.lastValidationResult = this._lastValidationResult;
        ss.childrenStates = new SparseArray();

        // Children save into a private SparseArray instead of the shared container, so several
        // wrappers whose inner views share ids do not overwrite each other's state.
        for (int i = 0; i < this.getChildCount(); i++) {
            this.getChildAt(i).saveHierarchyState(ss.childrenStates);
        }

        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // The cast expects the state produced by onSaveInstanceState.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // Restoring the inner field fires TextChangeListener while _lastValidationResult still
        // holds true from _init, so no validation runs during this step.
        for (int i = 0; i < this.getChildCount(); i++) {
            this.getChildAt(i).restoreHierarchyState(ss.childrenStates);
        }

        // The flag is restored only after the children, for the reason given above.
        this._lastValidationResult = ss.lastValidationResult;
        this._text = ss.text;

        if (!this._lastValidationResult) {
            // Revalidating recomputes the error message and the result against the restored text.
            this.validate();
        }
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container)
    {
        // This freezes only the wrapper itself, so its children are kept out of the shared
        // container and are saved through SavedState instead.
        this.dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container)
    {
        // This thaws only the wrapper itself; the children come back in onRestoreInstanceState
        // from their own SparseArray.
        this.dispatchThawSelfOnly(container);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        // Forwarding the input connection lets the keyboard talk directly to the inner field.
        return this._field.onCreateInputConnection(outAttrs);
    }


    /**
     * writeToParcel and the Parcel constructor must keep the same order: child states, the
     * validation flag as an int 1 or 0, then the text.
     */
    private static class SavedState extends BaseSavedState
    {
        boolean lastValidationResult;

        CharSequence text;

        SparseArray childrenStates;

        SavedState(Parcelable superState)
        {
            super(superState);
        }

        private SavedState(Parcel in, ClassLoader loader)
        {
            super(in);

            // The loader is passed so the child Parcelables inside the array can be unparcelled.
            this.childrenStates = in.readSparseArray(loader);
            this.lastValidationResult = (in.readInt() == 1);
            // The text comes back as a plain String, so any spans on the original CharSequence are
            // lost.
            this.text = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);

            out.writeSparseArray(this.childrenStates);
            out.writeInt(this.lastValidationResult ? 1 : 0);
            // A null baseline is written as a null string.
            out.writeString((this.text != null) ? this.text.toString() : null);
        }

        @SuppressWarnings("unused")
        public static final ClassLoaderCreator<SavedState> CREATOR = new ClassLoaderCreator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source, ClassLoader loader)
            {
                return new SavedState(source, loader);
            }

            @Override
            public SavedState createFromParcel(Parcel source)
            {
                // Without a loader, unparcelling falls back to passing null.
                return createFromParcel(source, null);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }

    /**
     * Class to handle on text change events
     */
    private class TextChangeListener implements TextWatcher
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Update the char counter
            EditText.this._updateCharCounter();

            // After a failed validation, re-validate on each change so the error is updated
            // without waiting for the field to lose focus
            if (!EditText.this._lastValidationResult) {
                EditText.this.validate();
            }
        }

        @Override
        public void afterTextChanged(Editable s) { }
    }

    /**
     * Class to handle on focus lose
     */
    private class FocusChangeListener implements View.OnFocusChangeListener
    {
        @Override
        public void onFocusChange(View view, boolean hasFocus)
        {
            // Gaining focus does nothing; a validation pass runs only when focus is lost.
            if (hasFocus) {
                return;
            }

            // Validate the field
            EditText.this.validate();
        }
    }
}
