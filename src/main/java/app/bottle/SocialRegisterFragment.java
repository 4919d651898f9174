/*
 * Shows the registration form and, when the validate button is tapped, asks MainActivity to
 * navigate to "social_register" with the arguments null and 2; the click reads none of the form's
 * inputs.
 */
package app.bottle;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

/**
 * Registration form for a user
 */
public class SocialRegisterFragment extends Fragment {

    public Button validateButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_social_register, container, false);

        validateButton = (Button) rootView.findViewById(R.id.buttonValidate);
        validateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((MainActivity) getActivity()).navigateTo("social_register", null, 2);
            }
        });

        return rootView;
    }

}
