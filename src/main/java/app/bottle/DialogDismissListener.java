/*
 * Dialog button listener that closes the dialog it belongs to, whichever button was pressed; the
 * activity argument is ignored.
 */
package app.bottle;

import android.content.DialogInterface;

import fr.velvaren.app.MainActivity;

public class DialogDismissListener implements DialogInterface.OnClickListener {

    public DialogDismissListener(MainActivity act) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
