/*
 * Lets a professional choose between producer and retailer sign-in. Tapping the producer image
 * stores profilePro 1 and the retailer image stores 2; both then navigate to social_login_pro.
 * ProLoginFragment reads profilePro for its title and ProLoginTask reads it to pick the login
 * endpoint, so this choice has to be saved before the login form is used. Unlike the login
 * screens, this screen shows the drawer indicator in the toolbar.
 */
package app.bottle;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

public class ProProfileFragment extends Fragment {

    public ImageView producerImage;
    public ImageView retailerImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pro_profile, container, false);
        if (getActivity() != null) {
            ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_pro);
            ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.menu_pro));
            ((MainActivity) getActivity()).showDrawerIndicator();
        }
        producerImage = (ImageView) view.findViewById(R.id.imageViewProducer);
        retailerImage = (ImageView) view.findViewById(R.id.imageViewRetailer);


        producerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The value is committed before navigating and overwrites any earlier choice; 1
                // pairs with the producer title in ProLoginFragment and the producer endpoint in
                // ProLoginTask.
                SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("profilePro", 1);
                editor.commit();

                if(getActivity() != null) {
                    ((MainActivity) getActivity()).navigateTo("social_login_pro", null, 1);
                }

            }
        });

        retailerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // 2 selects the retailer title and the retailer endpoint in the professional
                // login.
                editor.putInt("profilePro", 2);
                editor.commit();

                if(getActivity() != null) {
                    ((MainActivity) getActivity()).navigateTo("social_login_pro", null, 1);
                }

        }
        });

        return view;
    }
}
