/*
 * Splash screen that pulses the logo, makes sure the producer folder exists, then waits three
 * seconds. If a device token is already stored, it opens the main screen. Otherwise it registers
 * the device: a background task posts brand, model and version fields plus an RSA-encrypted,
 * Base64 JSON description of the device. The response status and body decide the next step. On
 * success the token from the response is saved to the settings preferences and the main screen
 * opens. Otherwise a toast is shown and the activity closes.
 */
package fr.velvaren.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Locale;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends AppCompatActivity {
    public ImageView logoView;
    /**
     * Status of the registration response; stays 0 when the request threw before any response,
     * which the post step treats as no internet.
     */
    public int responseCode;
    public String deviceToken;
    /**
     * Form body built on the background thread and attached to the POST.
     */
    public org.apache.http.client.entity.UrlEncodedFormEntity formEntity;
    public CountDownTimer timer;

    /**
     * Inner and non-static, so it reads and writes the activity's fields and resources; the
     * request runs off the main thread and the result is handled on it.
     */
    public class DeviceRegistrationTask extends AsyncTask<URL, Integer, StringBuilder> {

        @Override
	    public StringBuilder doInBackground(URL... args) {
            org.apache.http.client.HttpClient httpClient = new DefaultHttpClient();
            ArrayList nameValuePairs = new ArrayList();
            PackageInfo packageInfo = null;
            try {
                packageInfo = StartActivity.this.getPackageManager().getPackageInfo(StartActivity.this.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // These device facts go out twice: as plain form fields and inside the encrypted JSON.
            String androidOSVersion = Build.VERSION.RELEASE;
            String appVersion = packageInfo.versionName;
            String brand = Build.MANUFACTURER;
            String model = Build.MODEL;
            nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("brand", brand));
            nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("model", model));
            nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("app_version", appVersion));
            nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("os_version", androidOSVersion));
            // "model" joins brand and model with a space, and "locale" is the language code alone,
            // such as "fr".
            JSONObject deviceJson = new JSONObject();
            try {
                deviceJson.put("cordova", "null");
                deviceJson.put("model", brand + " " + model);
                deviceJson.put("platform", "Android");
                deviceJson.put("version", androidOSVersion);
                deviceJson.put("appVersion", appVersion);
                deviceJson.put("locale", Locale.getDefault().getLanguage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String hash = null;
            PublicKey publicKey = null;
            try {
                // The resource holds Base64 of an X.509-encoded public key, the form
                // X509EncodedKeySpec expects.
                String publicKeyString = StartActivity.this.getResources().getString(R.string.public_key);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                byte[] publicBytes = Base64.decode(publicKeyString, Base64.DEFAULT);
                X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicBytes);
                publicKey = keyFactory.generatePublic(keySpec);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Encrypt the device description with the server's public key
            try {
                String dataString = deviceJson.toString();
                byte[] dataBytes = dataString.getBytes();
                // PKCS#1 v1.5 padding limits one block of plaintext to the key length in bytes
                // minus 11, for example 245 bytes with a 2048-bit key; longer JSON makes doFinal
                // throw and leaves hash null.
                javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                byte[] encryptedBytes = cipher.doFinal(dataBytes);
                // NO_WRAP keeps the Base64 on one line; the form encoding then escapes its "+",
                // "/" and "=".
                hash = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
            } catch (Exception e) {
                e.printStackTrace();
            }
            nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("hash", hash));
            try {
                StartActivity.this.formEntity = new org.apache.http.client.entity.UrlEncodedFormEntity(nameValuePairs, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            org.apache.http.client.methods.HttpEntityEnclosingRequestBase request = new HttpPost("https://cellar.example/api/client/device");
            request.setEntity(StartActivity.this.formEntity);
            StringBuilder result = new StringBuilder();
            try {
                HttpResponse response = httpClient.execute(request);
                // Recorded before the body is read, so the post step still sees the status if
                // reading fails.
                StartActivity.this.responseCode = response.getStatusLine().getStatusCode();
                InputStream in = response.getEntity().getContent();
                InputStreamReader inputReader = new InputStreamReader(in, "Windows-1252");
                BufferedReader bufferedReader = new BufferedReader(inputReader);
                String line = bufferedReader.readLine();
                while (line != null) {
                    result.append(line + "\n");
                    line = bufferedReader.readLine();
                }
                bufferedReader.close();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
	    public void onPostExecute(StringBuilder builder) {
            Boolean success;
            Toast toast;
            Log.d("text", "response length: " + builder.length());
            // 0 means no response ever arrived; the app closes, since it cannot go on without a
            // registered device.
            if (StartActivity.this.responseCode == 0) {
                toast = Toast.makeText(StartActivity.this.getApplicationContext(), StartActivity.this.getResources().getString(R.string.no_internet_first), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                StartActivity.this.finish();
                return;
            }
            // Only 500 is singled out; any other status falls through to JSON parsing, where a
            // body without a true success value ends in the generic error toast.
            if (StartActivity.this.responseCode == 500) {
                Log.d("erreur", "erreur 500");
                toast = Toast.makeText(StartActivity.this.getApplicationContext(), StartActivity.this.getResources().getString(R.string.server_error_retry), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                StartActivity.this.finish();
                return;
            } else {
                Log.d("text", "response length: " + builder.length());
                try {
                    JSONObject rootJSON = new JSONObject(builder.toString());
                    // True only for the text "true" in any case; a missing key or unparsable body
                    // counts as failure.
                    success = Boolean.valueOf(rootJSON.optString("success"));
                } catch (JSONException e) {
                    Log.d("JsonStartSuccess", e.toString());
                    success = false;
                }
                if (success) {
                    try {
                        // A missing or non-object "data" field is logged and the method returns,
                        // leaving the activity open on the splash screen.
                        JSONObject rootJSON = new JSONObject(builder.toString());
                        JSONObject dataJSON = rootJSON.getJSONObject("data");
                        dataJSON.optInt("id");
                        // A missing token reads as "", and storing "" means the next start
                        // registers again.
                        StartActivity.this.deviceToken = dataJSON.optString("token");
                        SharedPreferences sharedPref = StartActivity.this.getSharedPreferences("settings", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("deviceToken", StartActivity.this.deviceToken);
                        // commit writes synchronously, so the token is on disk before the main
                        // screen starts.
                        editor.commit();
                        Intent intent = new Intent(StartActivity.this, MainActivity.class);
                        StartActivity.this.startActivity(intent);
                        StartActivity.this.finish();
                        return;
                    } catch (JSONException e) {
                        Log.d("JsonStartData", e.toString());
                        return;
                    }
                }
                // Reached only when success is false, because the branch above returns on every
                // path.
                if (!success) {
                    toast = Toast.makeText(StartActivity.this.getApplicationContext(), StartActivity.this.getResources().getString(R.string.server_error_retry), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    StartActivity.this.finish();
                    return;
                }
            }
        }
    }

    @Override
	    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        this.logoView = (ImageView) findViewById(R.id.imageViewLogo);
        // Fades from opaque to clear over 1000 ms and back again, endlessly, so one pulse lasts
        // two seconds.
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(1000);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        if (this.logoView != null) {
            this.logoView.startAnimation(anim);
        }
        // mkdir creates only this one level under the app's files directory; its result is not
        // checked.
        File subFolder = new File(getFilesDir().getPath() + "/producer");
        if (!subFolder.exists()) {
            subFolder.mkdir();
        }
        // Runs 3000 ms. onTick does nothing, so only onFinish matters. onDestroy cancels it.
        timer = new CountDownTimer(3000, 1) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Register the device once; afterwards go straight to the main screen
                SharedPreferences sharedPref = StartActivity.this.getSharedPreferences("settings", MODE_PRIVATE);
                // An empty default marks a device that has never registered.
                String deviceToken = sharedPref.getString("deviceToken", "");
                if (!deviceToken.equalsIgnoreCase("")) {
                    Intent intent = new Intent(StartActivity.this, MainActivity.class);
                    StartActivity.this.startActivity(intent);
                    StartActivity.this.finish();
                } else {
                    // The empty URL array is fine, since doInBackground ignores its arguments and
                    // posts to its fixed address.
                    new DeviceRegistrationTask().execute(new URL[0]);
                }
            }
        };
        timer.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling keeps onFinish from navigating or registering after the activity is gone; a
        // registration task already started keeps running.
        timer.cancel();
    }
}
