/*
 * A form field that wraps an inflated checkbox, an HTML-formatted terms text and an error label
 * inside a FrameLayout, and exposes the inner checkbox through Checkable. validate() shows the
 * error label while the box is unchecked and hides it once checked. setChecked() and
 * resetDirtyState() also hide it, so an error stays on screen only until the next explicit state
 * change or successful validation.
 */
package com.telmezo.custom.auth;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telmezo.custom.form.FormField;
import com.telmezo.custom.prod.app_52443.R;

public class TermsCheckBox extends FrameLayout implements Checkable, FormField {

    private CheckBox _checkbox;
    private TextView _text;
    private TextView _error;

    public TermsCheckBox(Context context) {
        super(context);

        _init(context);
    }

    public TermsCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        _init(context);
    }

    public TermsCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        _init(context);
    }

    /**
     * All three constructors come here. Inflating with attachToRoot true makes this FrameLayout
     * the parent, so the returned view is this, and the lookups search the inflated children.
     */
    private void _init(final Context context) {
        final View view = LayoutInflater.from(context).inflate(R.layout.terms_checkbox, this, true);

        _checkbox = view.findViewById(R.id.terms_inner_checkbox);
        _error = view.findViewById(R.id.terms_inner_error);
        _text = view.findViewById(R.id.terms_inner_text);
        // The movement method is needed so that anchors in the HTML terms string respond to taps;
        // without it the links would render but could not be clicked.
        _text.setMovementMethod(LinkMovementMethod.getInstance());
        _text.setText(Html.fromHtml(getResources().getString(R.string.auth_telmezo_terms)));
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);

        // The frame and the inner views are enabled together because isEnabled() below reads the
        // state back from the inner checkbox, not from the frame.
        _checkbox.setEnabled(isEnabled);
        _text.setEnabled(isEnabled);
    }

    @Override
    public boolean isEnabled() {
        return _checkbox.isEnabled();
    }

    @Override
    public void setChecked(boolean checked) {
        // An explicit state change clears any pending validation error. toggle() goes straight to
        // the inner checkbox, so toggling leaves the error label as it was.
        _checkbox.setChecked(checked);
        _error.setVisibility(GONE);
    }

    @Override
    public boolean isChecked() {
        return _checkbox.isChecked();
    }

    @Override
    public void toggle() {
        _checkbox.toggle();
    }

    @Override
    public boolean validate() {
        final boolean isChecked = isChecked();
        // Unchecked shows the error label and returns false; checked hides it and returns true.
        _error.setVisibility(isChecked ? GONE : VISIBLE);
        return isChecked;
    }

    public void resetDirtyState() {
        setChecked(false);
    }

}
