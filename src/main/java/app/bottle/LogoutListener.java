/*
 * Dialog button handler for logging out: it clears the login markers in the private "settings"
 * preferences, asks MainActivity to show the "identification" page, then closes the dialog.
 */
package app.bottle;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import fr.velvaren.app.MainActivity;

public class LogoutListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public LogoutListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        final SharedPreferences settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;

        // Reset the preferences
        editor = settings.edit();
        editor.putInt("profile", 0);
        editor.putBoolean("connectedPro", false);
        // commit writes synchronously, so the reset values are already stored when navigation
        // starts.
        editor.commit();

        // Redirection
        activity.navigateTo("identification", null, 1);

        dialog.dismiss();
    }

}
