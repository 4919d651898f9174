/*
 * Dialog button handler that closes the dialog it belongs to; the activity passed to the
 * constructor is neither stored nor used.
 */
package app.bottle;

import android.content.DialogInterface;

import fr.velvaren.app.MainActivity;

public class DismissListener implements DialogInterface.OnClickListener {

    public DismissListener(MainActivity activity) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
