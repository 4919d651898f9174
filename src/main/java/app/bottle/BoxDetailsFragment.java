/*
 * Shows the data of one box. It reads the static WidApplication.caseUid and WidApplication.bottles
 * once in onCreateView, so both must be filled before the page is shown. The header shows the box
 * uid, the bottle count and a volume. Below it comes one text block per bottle, built by joining
 * the fields that are present with " - ".
 */
package app.bottle;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.bottle.store.WineProfile;
import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Fragment individual box data display.
 */

public class BoxDetailsFragment extends Fragment  {
    /**
     * The views of this instance's layout, set by onCreateView.
     */
    public TextView uidView;
    public TextView bottleCountView;
    public TextView volumeView;
    public TextView detailsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pro_box_details, container, false);

        // The toolbar is set only while attached, and the activity must be a MainActivity for the
        // casts to hold.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_box_fill);
            ((MainActivity) getActivity()).setToolbarTitle(WidApplication.capitalize(getResources().getString(R.string.box_data)));
            ((MainActivity) getActivity()).showBackArrow();
        }

        uidView = (TextView) view.findViewById(R.id.textViewUidValue);
        bottleCountView = (TextView) view.findViewById(R.id.textViewNbBottlesValue);
        volumeView = (TextView) view.findViewById(R.id.textViewVolumeValue);
        detailsView = (TextView) view.findViewById(R.id.textViewDetailsBoxValue);

        // Keeps at most one decimal and drops a zero one. For example, 75.0 gives "75" and 37.5
        // gives "37.5". The integer part widens as needed, so 150 gives "150".
        NumberFormat formatter = new DecimalFormat("##.#");

        uidView.setText(WidApplication.caseUid);

        // Concatenating with "" turns the count into text; TextView.setText(int) would treat the
        // number as a resource id.
        bottleCountView.setText(""+ WidApplication.bottles.size());

        // The box volume is taken from the first bottle alone, so the list must hold at least one
        // bottle or get(0) throws.
        volumeView.setText(formatter.format(WidApplication.bottles.get(0).volume)+ " cl");

        for (WineProfile bottle : WidApplication.bottles) {

            // Declared for each bottle, so a bottle without a field shows nothing for it.
            String nameTemp = "";
            String parcelTemp = "";
            String cruTemp = "";
            String robeTemp = "";
            String vintageTemp = "";
            String crdTemp = "";
            String numLotTemp = "";
            String numBottleTemp = "";

            // A text field is left out when it is null, empty or the literal text "null" in any
            // case. When kept, it gets a " - " prefix so it slots straight into the line.
            if (bottle.name != null && !bottle.name.equalsIgnoreCase("null") && !bottle.name.equalsIgnoreCase("")) {
                nameTemp = " - " + bottle.name;
            }

            if (bottle.parcel != null && !bottle.parcel.equalsIgnoreCase("null") && !bottle.parcel.equalsIgnoreCase("")) {
                parcelTemp = " - " + bottle.parcel;
            }

            // Besides the cases above, a cru equal to "Aucune" in any case also counts as absent.
            if (bottle.cru != null && !bottle.cru.equalsIgnoreCase("null") && !bottle.cru.equalsIgnoreCase("Aucune") && !bottle.cru.equalsIgnoreCase("")) {
                cruTemp = " - " + bottle.cru;
            }

            // A vintage of 0 is treated as absent.
            if (bottle.vintage != 0) {
                vintageTemp = " - " + bottle.vintage;
            }

            // robe must be non-null. A value matching none of the three robe keys leaves robeTemp
            // unchanged.
            if (bottle.robe.equalsIgnoreCase("robe.red")) {
                robeTemp = getString(R.string.robe_red);
            }

            if (bottle.robe.equalsIgnoreCase("robe.white")) {
                robeTemp = getString(R.string.robe_white);
            }

            if (bottle.robe.equalsIgnoreCase("robe.rose")) {
                robeTemp = getString(R.string.robe_rose);
            }

            // Only "true" or "false", in any case, set crdTemp.
            if (bottle.crd != null) {
                if (bottle.crd.equalsIgnoreCase("true")) {
                    crdTemp = " - CRD";
                }
                if (bottle.crd.equalsIgnoreCase("false")) {
                    crdTemp = " - ACQ";
                }
            }

            // numLot and numBottle are left out only when null or empty; a literal "null" value is
            // shown as is.
            if (bottle.numLot != null && !bottle.numLot.equalsIgnoreCase("")) {
                numLotTemp = " - " + bottle.numLot;
            }

            if (bottle.numBottle != null && !bottle.numBottle.equalsIgnoreCase("")) {
                numBottleTemp = " - " + bottle.numBottle;
            }

            // Appends to the current text, one block per bottle separated by a blank line. With no
            // optional fields the layout is "uid - producerName - appellation - robe - 75 cl".
            detailsView.setText(detailsView.getText() +
                    bottle.uid + " - " +
                    bottle.producerName + nameTemp + " - " +
                    bottle.appellation + parcelTemp + cruTemp + vintageTemp +
                    " - " + robeTemp + " - " +
                    formatter.format(bottle.volume) + " cl" +
                    crdTemp + numLotTemp + numBottleTemp +
                    "\n\n");

        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
