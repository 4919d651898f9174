/*
 * Dialog button listener that finishes the activity given at construction, whichever button was
 * pressed; it does not dismiss the dialog itself.
 */
package app.bottle;

import android.content.DialogInterface;

import fr.velvaren.app.MainActivity;

public class ExitDialogListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public ExitDialogListener(MainActivity act) {

        this.activity = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        activity.finish();
    }
}
