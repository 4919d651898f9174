/*
 * Handles the confirm button of a bottle deletion dialog. It puts a fresh, opened BottleDao on the
 * activity's cellarDatabase field and runs a delete on Bottle for WidApplication.selectedUid. It
 * then walks the returned cursor and closes the database. Only after that does it refresh the
 * cellar count and pop the screen, so the refresh never overlaps the open connection.
 */
package app.bottle;

import android.content.DialogInterface;
import android.database.Cursor;

import app.bottle.store.BottleDao;
import fr.velvaren.app.MainActivity;

/**
 * Confirm action for the dialog that removes the selected bottle, then refreshes the cellar count
 * and leaves the screen.
 */
public class DeleteBottleListener implements DialogInterface.OnClickListener {

    /**
     * The activity whose database field, cellar count and back navigation this listener drives.
     */
    public final MainActivity activity;

    public DeleteBottleListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // A new BottleDao replaces the activity's cellarDatabase and is opened here, so the
        // activity holds the same open instance used below.
        activity.cellarDatabase = new BottleDao(activity);
        activity.cellarDatabase.open();
        BottleDao bottleDao = activity.cellarDatabase;
        // LIKE makes % or _ in selectedUid act as wildcards.
        Cursor cursor = bottleDao.database.rawQuery("DELETE FROM Bottle WHERE uid LIKE ?",
                new String[] { String.valueOf(WidApplication.selectedUid) });
        // A rawQuery cursor runs its statement when first moved, so this call is what performs the
        // delete.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            bottleDao.readBottle(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        activity.cellarDatabase.close();
        // Runs after the database is closed.
        activity.refreshCellarCount();
        // Leaves the screen last, once the count already reflects the removal.
        activity.onBackPressed();
    }

}
