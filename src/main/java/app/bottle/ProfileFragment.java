/*
 * Shows the signed-in profile's first name, last name and email, read from the private "settings"
 * preferences, and sets the toolbar to the profile icon and title with the drawer indicator.
 */
package app.bottle;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

/**
 * User profile page
 */
public class ProfileFragment extends Fragment {

    /**
     * Assigned in onCreateView each time the view is built, so they refer to the current view
     * only.
     */
    public TextView firstNameView;
    public TextView lastNameView;
    public TextView emailView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_user_profile, container, false);

        // The toolbar setup is skipped when the fragment has no activity, and it relies on the
        // host being a MainActivity.
        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_user);
            activity.setToolbarTitle(getString(R.string.profile));
            activity.showDrawerIndicator();
        }

        // Reads the same "settings" file, in private mode, that LogoutListener writes. Logout
        // resets only profile and connectedPro, so the name and email keys read below stay in
        // place.
        final SharedPreferences sharedPrefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

        firstNameView = (TextView) rootView.findViewById(R.id.textViewFirstName);
        lastNameView = (TextView) rootView.findViewById(R.id.textViewLastName);
        emailView = (TextView) rootView.findViewById(R.id.textViewEmail);

        // A key that was never stored yields the empty default, so the field shows blank rather
        // than failing.
        firstNameView.setText( sharedPrefs.getString("firstNamePro", "") );
        lastNameView.setText( sharedPrefs.getString("lastNamePro", "") );
        emailView.setText( sharedPrefs.getString("emailPro", "") );

        return rootView;
    }

}
