/*
 * Dialog button handler that opens the system NFC settings screen by starting an
 * ACTION_NFC_SETTINGS intent from the MainActivity held in activity.
 */
package app.bottle;

import android.content.DialogInterface;
import android.content.Intent;

import fr.velvaren.app.MainActivity;

public class NfcSettingsListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public NfcSettingsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent i = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
        activity.startActivity(i);
    }

}
