/*
 * Static holders shared across the app: the wine profile store and the last toast shown.
 */
package app.support;

import android.widget.Toast;

import app.bottle.store.WineProfileDao;

public class SharedState {
    public static WineProfileDao database;
    public static Toast toast;
}
