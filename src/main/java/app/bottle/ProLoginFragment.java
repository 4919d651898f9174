/*
 * Builds the professional login form. It titles the toolbar by the stored profilePro (1 producer,
 * 2 retailer), pre-fills the last used professional email, and on Validate starts a ProLoginTask
 * when both fields pass the check. The fields, the progress toast, the encoded parameters and the
 * profile DAO are static so that ProLoginTask can read and replace them. Each onCreateView
 * reassigns them, so they point at the most recently built view.
 */
package app.bottle;

import app.util.StringUtils;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.bottle.store.WineProfileDao;

import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

public class ProLoginFragment extends Fragment {

    /**
     * Static so that ProLoginTask reads the entered credentials straight from these widgets.
     */
    public static EditText emailField;
    public static EditText passwordField;

    public static Button validateButton;
    /**
     * Holds whichever toast was shown last; ProLoginTask cancels it after a successful login and
     * replaces it with its own error toasts.
     */
    public static Toast toast;

    /**
     * Filled by ProLoginTask.doInBackground with the encoded username and password, then sent as
     * the request body.
     */
    public static org.apache.http.client.entity.UrlEncodedFormEntity loginParams;
    /**
     * A new DAO per view; ProLoginTask uses it to clear WineProfile when a different professional
     * signs in.
     */
    public static WineProfileDao profileDatabase;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_social_login_pro, container, false);

        SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

        if(getActivity() != null) {
            ((MainActivity) getActivity()).showBackArrow();
            ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_pro);
            // Any profilePro other than 1 or 2 leaves the toolbar title unchanged.
            if(settings.getInt("profilePro", 0) ==1) {
                ((MainActivity) getActivity()).setToolbarTitle(WidApplication.capitalize(getResources().getString(R.string.menu_auth_producer)));
            } else if(settings.getInt("profilePro", 0) ==2) {
                ((MainActivity) getActivity()).setToolbarTitle(WidApplication.capitalize(getResources().getString(R.string.menu_auth_retailer)));
            }
        }

        emailField = (EditText) view.findViewById(R.id.editTextEmail);
        passwordField = (EditText) view.findViewById(R.id.editTextPassword);
        validateButton = (Button) view.findViewById(R.id.buttonValidate);

        // Tints the background of both fields with one fixed color; SRC_ATOP keeps the drawable's
        // shape and applies the color only over the pixels it draws.
        int color = Color.parseColor("#9D162E");
        emailField.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        passwordField.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        profileDatabase = new WineProfileDao(getActivity());

        // The field is pre-filled only when an email is stored and a profile type of 1 or 2 is
        // chosen; focus then moves to the password field.
        if(!settings.getString("emailPro", "").equalsIgnoreCase("") && (settings.getInt("profilePro", 0) ==1 || settings.getInt("profilePro", 0) ==2)) {
            emailField.setText(settings.getString("emailPro", ""));
            passwordField.requestFocus();
        }





        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(ProLoginFragment.this.getActivity() != null) {
                // The request starts only when the textEquals checks pass for both fields; otherwise a
                // hint toast is shown and nothing is sent.
                if(!StringUtils.textEquals(emailField, "") && !StringUtils.textEquals(passwordField, "")) {
                    toast = Toast.makeText(ProLoginFragment.this.getActivity().getApplicationContext(), getResources().getString(R.string.identification_progress), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    // The progress toast stays in the static field, so the task can cancel it once
                    // login succeeds.
                    new ProLoginTask(ProLoginFragment.this).execute();

                } else {
                    toast = Toast.makeText(ProLoginFragment.this.getActivity().getApplicationContext(), getResources().getString(R.string.fill_fields), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

            }
                }
        });

        return view;
    }



}
