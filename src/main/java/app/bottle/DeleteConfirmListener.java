/*
 * Dialog button listener that starts a DeleteBottlesTask on its fragment; the empty URL array is
 * enough because the task never reads it.
 */
package app.bottle;

import android.content.DialogInterface;

import java.net.URL;

public class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final DeleteBottlesFragment fragment;

    public DeleteConfirmListener(DeleteBottlesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.new DeleteBottlesTask().execute(new URL[0]);
    }
}
