/*
 * Entry screen for member accounts. One button navigates to social_register and the other to
 * social_login, both through MainActivity.navigateTo with the same third argument, 2.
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

public class SocialFragment extends Fragment {

    public Button registerButton;
    public Button loginButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_social, container, false);
        registerButton = (Button) view.findViewById(R.id.buttonRegister);
        loginButton = (Button) view.findViewById(R.id.buttonLogin);

        // The cast runs on each click, so the host activity has to be a MainActivity.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).navigateTo("social_register", null, 2);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).navigateTo("social_login", null, 2);
            }
        });

        return view;
    }
}
