package com.telmezo.custom.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.telmezo.custom.models.UserApplication;
import com.telmezo.custom.view.ViewUtil;

public final class DialogBuilder {

    public interface ConfirmationDialogListener {
        void onYes();
    }

    private DialogBuilder() {}

    /**
     * Shows a message with a cancel button and a yes button (in the app's accent colour); yes
     * calls the listener. The application may be null (default colours).
     */
    public static AlertDialog confirmation(Context context, UserApplication application, String message, String yesLabel, final ConfirmationDialogListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onYes();
                    }
                })
                .show();

        int color = ViewUtil.getAccentColor(context, application);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);

        return dialog;
    }
}
