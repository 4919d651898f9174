/*
 * Dialog button listener that opens the system location settings screen, started from the context
 * held by the given location service.
 */
package app.support;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

public class GpsSettingsListener implements DialogInterface.OnClickListener {
    public final LocationService service;

    public GpsSettingsListener(LocationService locationService) {
        this.service = locationService;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        this.service.context.startActivity(intent);
    }
}
