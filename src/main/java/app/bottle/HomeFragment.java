/*
 * Home menu page with five buttons, each opening another page through MainActivity.navigateTo with
 * a page key. onCreateView sets the toolbar as a top-level page with the drawer indicator and
 * wires the buttons. It hides the add and delete sections for one profile value from the
 * "settings" preferences and keeps the soft keyboard hidden.
 */
package app.bottle;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

/**
 * Fragment with general options for maintenance bottles.
 */
public class HomeFragment extends Fragment {

    /**
     * The buttons are static and reassigned in every onCreateView, so after that call they refer
     * to the buttons of the latest view, shared by all instances.
     */
    public static  Button identificationButton;
    public static  Button addingButton;
    public static  Button addRefsBottleButton;
    public static  Button addRefsBoxButton;
    public static  Button deletingButton;

    /**
     * The add and delete sections are kept as fields because their visibility depends on the
     * profile.
     */
    public LinearLayout addLayout;
    public LinearLayout deleteLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_pro_home, container, false);

        // Unlike the detail pages, which show a back arrow, this page shows the drawer indicator.
        if (getActivity() != null) {
            MainActivity activity = (MainActivity) getActivity();
            ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
            ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.menu_home));
            activity.showDrawerIndicator();
        }

        identificationButton = (Button) view.findViewById(R.id.buttonIdentification);
        addingButton = (Button) view.findViewById(R.id.buttonAdding);
        addRefsBottleButton = (Button) view.findViewById(R.id.buttonAddingRefsBottle);
        addRefsBoxButton = (Button) view.findViewById(R.id.buttonAddingRefsBox);
        deletingButton = (Button) view.findViewById(R.id.buttonDeleting);

        LinearLayout identificationLayout = (LinearLayout) view.findViewById(R.id.linearLayoutIdentification);
        addLayout = (LinearLayout) view.findViewById(R.id.linearLayoutAdd);
        LinearLayout associateBottleLayout = (LinearLayout) view.findViewById(R.id.linearLayoutAssociateBottle);
        LinearLayout associateBoxLayout = (LinearLayout) view.findViewById(R.id.linearLayoutAssociateBox);
        deleteLayout = (LinearLayout) view.findViewById(R.id.linearLayoutDelete);

        SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // profilePro is 0 when unset. Only the value 2 hides the add and delete sections; the
        // identification and both association sections stay visible for every value.
        int profilePro = settings.getInt("profilePro", 0);

        if (profilePro == 2) {
            addLayout.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.GONE);
        }

        // Each listener checks getActivity again, since a click can arrive after the fragment has
        // left its activity.
        identificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).navigateTo("identification_pro", null, 1);
                }
            }
        });

        addingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).navigateTo("add_pro", null, 1);
                }
            }
        });

        addRefsBottleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).navigateTo("add_refs_pro", null, 1);
                }
            }
        });

        addRefsBoxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).navigateTo("add_refs_box_pro", null, 1);
                }
            }
        });

        deletingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).navigateTo("delete_pro", null, 1);
                }
            }
        });

        // Keeps the soft keyboard hidden when this page's window gets focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return view;
    }
}
