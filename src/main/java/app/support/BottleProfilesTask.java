/*
 * Fetches the producer's bottle profiles with a GET request carrying the stored tokenPro setting
 * and mirrors them into the local WineProfile table. The background step returns the raw response
 * text. The main-thread step shows a toast for an empty body or the access-denied text. Otherwise
 * it reads success and total and, when they allow it, inserts or updates each profile by id
 * through the database held in SharedState, which must be set before the task runs.
 */
package app.support;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import fr.velvaren.app.R;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BottleProfilesTask extends AsyncTask<URL, Integer, StringBuilder> {
    public final Context context;

    public BottleProfilesTask(SharedState state, Context context) {
        this.context = context;
    }

    /**
     * Ignores its URL arguments and builds its own address; returns the body as text, one "\n"
     * after each line, or whatever was read before a network error.
     */
    public StringBuilder doInBackground(URL... args) {
        HttpClient httpClient = new DefaultHttpClient();
        // A token that was never stored becomes an empty auth_token parameter.
        String tokenPro = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("tokenPro", "");
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://cellar.example/");
        urlBuilder.append("api/producer/bottleprofiles?auth_token=");
        urlBuilder.append(tokenPro);
        String url = urlBuilder.toString();
        StringBuilder result = new StringBuilder();

        try {
            InputStream content = httpClient.execute(new HttpGet(url)).getEntity().getContent();
            // Each line gets "\n" appended, so any response with at least one line gives a
            // non-empty result.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(content, "Windows-1252"));
            try {
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        return result;
                    }
                    result.append(line + "\n");
                }
            } finally {
                bufferedReader.close();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        // Reached only after a caught exception; an empty builder here makes onPostExecute show
        // the no-internet toast.
        return result;
    }

    public void onPostExecute(StringBuilder sb) {
        Boolean success;
        int total;
        if (sb.toString().isEmpty()) {
            Toast noInternetToast = Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.msg_no_internet), Toast.LENGTH_LONG);
            // Kept in the shared static so other code can reach the last toast shown.
            SharedState.toast = noInternetToast;
            noInternetToast.setGravity(Gravity.CENTER, 0, 0);
            SharedState.toast.show();
            return;
        }
        // Trimmed because every line read carries a trailing "\n".
        if (sb.toString().trim().equalsIgnoreCase("Access denied invalid password")) {
            Toast deniedToast = Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.password_denied), Toast.LENGTH_LONG);
            SharedState.toast = deniedToast;
            deniedToast.setGravity(Gravity.CENTER, 0, 0);
            SharedState.toast.show();
            return;
        }
        success = false;
        total = 0;
        try {
            JSONObject root = new JSONObject(sb.toString());
            // Boolean.valueOf is true only for "true" in any case, so a missing key ("" ) or "1"
            // counts as failure; a missing total reads as 0.
            success = Boolean.valueOf(root.optString("success"));
            total = root.optInt("total");
        } catch (JSONException e) {
            Log.d("JsonBottleProfilesSuccess", e.toString());
        }
        if (success) {
            if (total > 0) {
                // Opened just before the queries and closed through the helper after the loop,
                // which also runs when a JSONException stops the loop midway.
                SharedState.database.open();
                try {
                    // The body is parsed again here because the first parse was scoped to the
                    // success check.
                    JSONArray profiles = new JSONObject(sb.toString()).optJSONArray("data");
                    for (int index = 0; index < profiles.length(); index++) {
                        JSONObject profile = profiles.getJSONObject(index);
                        int profileId = profile.optInt("profileId");
                        String producerName = profile.optString("producerName");
                        String profileName = profile.optString("profileName");
                        String appellation = profile.optString("appellation");
                        String robe = profile.optString("robe");
                        String name = profile.optString("name");
                        int vintage = profile.optInt("vintage");
                        String cru = profile.optString("cru");
                        String parcel = profile.optString("parcel");
                        float degree = (float) profile.optDouble("degree", 0);
                        profile.optInt("producerId");
                        // Profiles with id 0 (or none) are skipped; a missing vintage or degree is 0.
                        if (profileId != 0) {
                            // Counts rows with this id to choose between insert and update.
                            Cursor cursor = SharedState.database.database.query("WineProfile", null, "id_profile = ?", new String[]{String.valueOf(profileId)}, null, null, null);
                            int count = cursor.getCount();
                            cursor.close();
                            // Insert unknown profiles, update the ones already stored
                            if (count <= 0) {
                                SharedState.database.insertWineProfile(profileId, producerName, name, appellation, vintage, cru, parcel, degree, robe, profileName);
                            } else {
                                SharedState.database.updateWineProfile(profileId, producerName, name, appellation, vintage, cru, parcel, degree, robe, profileName);
                            }
                        }
                    }
                } catch (JSONException e2) {
                    Log.d("JsonBottleProfilesData", e2.toString());
                }
                SharedState.database.helper.close();
            }
        }
    }
}
