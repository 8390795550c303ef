package com.telmezo.custom.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Base of the app's content dialogs: no title bar, dismissed by a tap outside.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
    }
}
