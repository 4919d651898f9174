/*
 * Three-step walkthrough (activate NFC, scan, bottle information) that swaps one image and one
 * text as the user taps next or previous. The step counter is the only state: each button changes
 * it by one, then redraws the matching image, text and button visibility. The previous button is
 * hidden on step 1 and the next button on step 3, which keeps step between 1 and 3.
 */
package app.bottle;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

public class TutorialFragment extends Fragment {

    /**
     * Current step, from 1 to 3; it lives on the fragment rather than the view and starts at 1 for
     * each new instance.
     */
    public int step = 1;

    public ImageView tutorialImage;
    public TextView tutorialText;
    public ImageButton prevButton;
    public ImageButton nextButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);

        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_tutorial);
            activity.setToolbarTitle(getResources().getString(R.string.menu_tutorial));
        }

        tutorialImage = (ImageView) rootView.findViewById(R.id.imageViewTutorial);
        tutorialText = (TextView) rootView.findViewById(R.id.textViewTutorial);
        prevButton = (ImageButton) rootView.findViewById(R.id.imageButtonPrev);
        nextButton = (ImageButton) rootView.findViewById(R.id.imageButtonNext);

        // Only the text is set for step 1 here; the image stays whatever the fragment_tutorial
        // layout shows until a button redraws it.
        tutorialText.setText(getString(R.string.tuto_activate_nfc));
        prevButton.setVisibility(View.INVISIBLE);

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Increment first, then draw: from step 1 a tap lands on 2, from 2 on 3; there is
                // no branch for step 4 because next is invisible on step 3.
                step++;
                if (step == 2) {
                    tutorialImage.setImageResource(R.drawable.tutorial_scan);
                    tutorialText.setText(getString(R.string.tuto_scan));
                    prevButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                } else if (step == 3) {
                    tutorialImage.setImageResource(R.drawable.tutorial_info);
                    tutorialText.setText(getString(R.string.tuto_infos_bottle));
                    prevButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Mirrors the next handler: 3 goes back to 2, and 2 back to 1, where the previous
                // button is hidden again.
                step--;
                if (step == 2) {
                    tutorialImage.setImageResource(R.drawable.tutorial_scan);
                    tutorialText.setText(getString(R.string.tuto_scan));
                    prevButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                } else if (step == 1) {
                    tutorialImage.setImageResource(R.drawable.tutorial_nfc);
                    tutorialText.setText(getString(R.string.tuto_activate_nfc));
                    // INVISIBLE rather than GONE keeps the button's space, so the layout does not
                    // shift between steps.
                    prevButton.setVisibility(View.INVISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        });

        return rootView;
    }

}
