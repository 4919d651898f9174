/*
 * Confirm handler that starts the owning fragment's inner DeleteRefTask with an empty URL array,
 * ignoring which dialog button fired.
 */
package app.bottle;

import android.content.DialogInterface;

import java.net.URL;

public class DeleteRefConfirmListener implements DialogInterface.OnClickListener
{
    public final ProBottleDetailsFragment owner;

    public DeleteRefConfirmListener(ProBottleDetailsFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        owner.new DeleteRefTask().execute(new URL[0]);
    }
}
