/*
 * Dialog button handler that ends the whole host activity, not just the dialog, through the
 * MainActivity given to its constructor.
 */
package app.bottle;

import android.content.DialogInterface;

import fr.velvaren.app.MainActivity;

public class ExitListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public ExitListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }

}
