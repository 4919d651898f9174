/*
 * Dialog button listener that only dismisses its dialog; the fragment passed to the constructor is
 * not kept.
 */
package app.bottle;

import android.content.DialogInterface;

public class DismissDialogListener implements DialogInterface.OnClickListener {

    public DismissDialogListener(DeleteBottlesFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
