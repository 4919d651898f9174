/*
 * Dialog button listener that cancels the dialog whose button was pressed, whatever the button.
 */
package app.support;

import android.content.DialogInterface;

public class CancelListener implements DialogInterface.OnClickListener {
    public CancelListener(LocationService service) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
