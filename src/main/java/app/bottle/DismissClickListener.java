/*
 * Closes the dialog it is attached to on any button press; the owner argument is ignored.
 */
package app.bottle;

import android.content.DialogInterface;

public class DismissClickListener implements DialogInterface.OnClickListener
{
    public DismissClickListener(ProBottleDetailsFragment owner)
    {

    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
