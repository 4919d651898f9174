/*
 * Presents a page of on/off switches for three record groups and one delete option, kept in the
 * private "settings" preference file. onCreateView inflates the layout and caches each Switch and
 * sub-layout in a public field. It then reads the file once to set every checked state and the
 * visibility of the dependent erase and increment rows, and only after that binds one change
 * listener per switch. Each listener stores its switch through the static saveSetting helper (one
 * pair uses an inline editor) and may show or hide a row. The two bottle-number pairs also uncheck
 * their partner, whose own listener then writes as well.
 */
package app.bottle;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

/**
 * Settings screen that mirrors boolean keys of the private "settings" preference file onto Switch
 * widgets. There are three parallel groups of keys: the "add_" prefix, the "associate_" prefix and
 * the "associate_box_" prefix, plus "delete_home". Each switch is restored from its key in
 * onCreateView and written back by its own change listener. The fragment keeps no other state, so
 * the preference file is the only source of truth between visits.
 */
public class ProSettingsFragment extends Fragment {

   /**
    * Each field holds one Switch found in onCreateView and stays null until that method runs. The
    * listeners read these fields through the enclosing instance, which lets one handler change a
    * sibling switch, as the bottle-number pairs do. The suffix tells the key group: none for
    * "add_" keys, Associate for "associate_" keys, AssociateBox for "associate_box_" keys. The box
    * group declares no bottle-number, increment or case-reference switch, so its restore and
    * listener blocks have no keys for those options.
    */
   public Switch addHomeSwitch, displayStatusSwitch, displayCrdSwitch, displayNumBottleSwitch, resetNumBottleSwitch, incrementNumBottleSwitch, displayNumLotSwitch, resetNumLotSwitch, displayNumBoxSwitch, resetNumBoxSwitch, displayRefIntSwitch, resetRefIntSwitch, displayRefClientSwitch, resetRefClientSwitch, displayRefImporterSwitch, resetRefImporterSwitch, displayRefOrderSwitch, resetRefOrderSwitch, displayGencodeSwitch, resetGencodeSwitch, displayCountrySwitch, resetCountrySwitch, displayNumCaisseSwitch, resetNumCaisseSwitch, displayExitAtSwitch, resetExitAtSwitch, displayPreparedAtSwitch, resetPreparedAtSwitch, displayRefCaisseSwitch, resetRefCaisseSwitch, displayRefPalletSwitch, resetRefPalletSwitch, displayPackagingSwitch, deleteHomeSwitch, addRefsHomeSwitch, displayStatusAssociateSwitch, displayCrdAssociateSwitch, displayNumBottleAssociateSwitch, incrementNumBottleAssociateSwitch, resetNumBottleAssociateSwitch, displayNumLotAssociateSwitch, resetNumLotAssociateSwitch, displayNumBoxAssociateSwitch, resetNumBoxAssociateSwitch, displayRefIntAssociateSwitch, resetRefIntAssociateSwitch, displayRefClientAssociateSwitch, resetRefClientAssociateSwitch, displayRefImporterAssociateSwitch, resetRefImporterAssociateSwitch, displayRefOrderAssociateSwitch, resetRefOrderAssociateSwitch, displayGencodeAssociateSwitch, resetGencodeAssociateSwitch, displayCountryAssociateSwitch, resetCountryAssociateSwitch, displayNumCaisseAssociateSwitch, resetNumCaisseAssociateSwitch, displayExitAtAssociateSwitch, resetExitAtAssociateSwitch, displayPreparedAtAssociateSwitch, resetPreparedAtAssociateSwitch, displayRefCaisseAssociateSwitch, resetRefCaisseAssociateSwitch, displayRefPalletAssociateSwitch, resetRefPalletAssociateSwitch, displayPackagingAssociateSwitch, addRefsBoxHomeSwitch, displayStatusAssociateBoxSwitch, displayCrdAssociateBoxSwitch, displayNumLotAssociateBoxSwitch, resetNumLotAssociateBoxSwitch, displayNumBoxAssociateBoxSwitch, resetNumBoxAssociateBoxSwitch, displayRefIntAssociateBoxSwitch, resetRefIntAssociateBoxSwitch, displayRefClientAssociateBoxSwitch, resetRefClientAssociateBoxSwitch, displayRefImporterAssociateBoxSwitch, resetRefImporterAssociateBoxSwitch, displayRefOrderAssociateBoxSwitch, resetRefOrderAssociateBoxSwitch, displayGencodeAssociateBoxSwitch, resetGencodeAssociateBoxSwitch, displayCountryAssociateBoxSwitch, resetCountryAssociateBoxSwitch, displayNumCaisseAssociateBoxSwitch, resetNumCaisseAssociateBoxSwitch, displayExitAtAssociateBoxSwitch, resetExitAtAssociateBoxSwitch, displayPreparedAtAssociateBoxSwitch, resetPreparedAtAssociateBoxSwitch, displayRefPalletAssociateBoxSwitch, resetRefPalletAssociateBoxSwitch, displayPackagingAssociateBoxSwitch;
   /**
    * Each layout wraps an erase or increment option, and is visible only while the display switch
    * it belongs to is on.
    */
   public LinearLayout deletingLayout, addingLayout, incrementNumBottleLayout, eraseNumBottleLayout, eraseNumLotLayout, eraseNumBoxLayout, eraseRefIntLayout, eraseRefClientLayout, eraseRefImporterLayout, eraseRefOrderLayout, eraseGencodeLayout, eraseCountryLayout, eraseRefCaisseLayout, eraseRefPalletLayout, eraseNumCaisseLayout, eraseExitAtLayout, erasePreparedAtLayout, incrementNumBottleAssociateLayout, eraseNumBottleAssociateLayout, eraseNumLotAssociateLayout, eraseNumBoxAssociateLayout, eraseRefIntAssociateLayout, eraseRefClientAssociateLayout, eraseRefImporterAssociateLayout, eraseRefOrderAssociateLayout, eraseGencodeAssociateLayout, eraseCountryAssociateLayout, eraseRefCaisseAssociateLayout, eraseRefPalletAssociateLayout, eraseNumCaisseAssociateLayout, eraseExitAtAssociateLayout, erasePreparedAtAssociateLayout, eraseNumLotAssociateBoxLayout, eraseNumBoxAssociateBoxLayout, eraseRefIntAssociateBoxLayout, eraseRefClientAssociateBoxLayout, eraseRefImporterAssociateBoxLayout, eraseRefOrderAssociateBoxLayout, eraseGencodeAssociateBoxLayout, eraseCountryAssociateBoxLayout, eraseRefPalletAssociateBoxLayout, eraseNumCaisseAssociateBoxLayout, eraseExitAtAssociateBoxLayout, erasePreparedAtAssociateBoxLayout;

   /**
    * Writes one boolean under key in the "settings" file and commits it at once. The fragment must
    * be attached when this is called, or getActivity() returns null and the call throws a
    * NullPointerException. The method is static and takes the fragment explicitly so the anonymous
    * listeners can pass ProSettingsFragment.this.
    */
   public static void saveSetting(ProSettingsFragment fragment, String key, boolean value) {
      // The file name must stay identical to the one read in
      // onCreateView, or the restored switches will not reflect what the listeners saved.
      SharedPreferences settings = fragment.getActivity().
         getSharedPreferences("settings", Context.MODE_PRIVATE);
      // edit() returns a new Editor each time, and its changes stay pending until commit. Each
      // call of this method therefore writes exactly one key and leaves every other key as it was.
      SharedPreferences.Editor editor = settings.edit();
      // Replaces any earlier value stored under key. The key string must match the one the restore
      // block in onCreateView reads, character for character, or the two sides use different
      // entries.
      editor.putBoolean(key, value);
      // commit does the write on the calling thread before it returns. Here that thread is the UI
      // thread running a change listener. commit also updates the in-memory copy that getBoolean
      // reads, so the next onCreateView sees the new value. Its boolean success result is not
      // passed on to the caller.
      editor.commit();
   }

   /**
    * Builds the screen in three steps: look up every view, restore every switch and sub-layout
    * from preferences, then attach the change listeners. The restore runs before the listeners
    * exist, so restoring never writes back; a touch, a drag, a key or an accessibility action does.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // attachToRoot is false because the fragment framework adds the returned view to container
      // itself. Passing container still lets the layout parameters of the root element be resolved
      // against the parent's type.
      View rootView = inflater.inflate(R.layout.fragment_pro_settings, container, false);

      // getActivity is null while the fragment is detached. In that case this block is skipped and
      // the toolbar keeps its current icon and title.
      if (getActivity() != null) {
         ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_settings);
         // The displayed title is the menu_settings string passed through WidApplication.capitalize.
         String title = getResources().getString(R.string.menu_settings);
         ((MainActivity) getActivity()).setToolbarTitle(WidApplication.capitalize(title));
         ((MainActivity) getActivity()).showDrawerIndicator();
      }

      // Each lookup below searches the whole inflated tree by id. A missing id gives null, and the
      // failure shows up later at the first setVisibility or setChecked on that field, not at this
      // line. The cast throws ClassCastException if the id belongs to a view of another class.
      eraseNumBottleLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseNumBottle);
      // The increment row is the second row governed by the bottle-number display switch. It is
      // paired with eraseNumBottleLayout in both the restore block and the listener, so the two
      // rows are shown or hidden together.
      incrementNumBottleLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutIncrementNumBottle);
      eraseNumLotLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseNumLot);
      eraseNumBoxLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseNumBox);
      eraseRefIntLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseRefInt);
      eraseRefClientLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseRefClient);
      eraseRefImporterLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseRefImporter);
      eraseRefOrderLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseRefOrder);
      eraseGencodeLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseGencode);
      eraseCountryLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseCountry);
      eraseRefCaisseLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseRefCaisse);
      eraseRefPalletLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseRefPallet);
      eraseNumCaisseLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseNumCaisse);
      eraseExitAtLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseExitAt);
      erasePreparedAtLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutErasePreparedAt);
      // The associate rows mirror the add rows above, one per display option. They are shown or
      // hidden only by switches of the associate group, never by the add group.
      incrementNumBottleAssociateLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutIncrementNumBottleAssociate);
      eraseNumBottleAssociateLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseNumBottleAssociate);
      eraseNumLotAssociateLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseNumLotAssociate);
      eraseNumBoxAssociateLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseNumBoxAssociate);
      eraseRefIntAssociateLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseRefIntAssociate);
      eraseRefClientAssociateLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseRefClientAssociate);
      eraseRefImporterAssociateLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseRefImporterAssociate);
      eraseRefOrderAssociateLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseRefOrderAssociate);
      eraseGencodeAssociateLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseGencodeAssociate);
      eraseCountryAssociateLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseCountryAssociate);
      eraseRefCaisseAssociateLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseRefCaisseAssociate);
      eraseRefPalletAssociateLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseRefPalletAssociate);
      eraseNumCaisseAssociateLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseNumCaisseAssociate);
      eraseExitAtAssociateLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseExitAtAssociate);
      erasePreparedAtAssociateLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutErasePreparedAtAssociate);
      // The box rows start at the lot number. This group has no bottle-number or case-reference
      // row to look up.
      eraseNumLotAssociateBoxLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseNumLotAssociateBox);
      eraseNumBoxAssociateBoxLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseNumBoxAssociateBox);
      eraseRefIntAssociateBoxLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseRefIntAssociateBox);
      eraseRefClientAssociateBoxLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseRefClientAssociateBox);
      eraseRefImporterAssociateBoxLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseRefImporterAssociateBox);
      eraseRefOrderAssociateBoxLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseRefOrderAssociateBox);
      eraseGencodeAssociateBoxLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseGencodeAssociateBox);
      eraseCountryAssociateBoxLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseCountryAssociateBox);
      eraseRefPalletAssociateBoxLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseRefPalletAssociateBox);
      eraseNumCaisseAssociateBoxLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseNumCaisseAssociateBox);
      eraseExitAtAssociateBoxLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutEraseExitAtAssociateBox);
      erasePreparedAtAssociateBoxLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutErasePreparedAtAssociateBox);
      // addingLayout and deletingLayout are whole sections, not rows tied to a display switch. In
      // this class their visibility changes only in the profilePro check below, which needs both
      // fields to be set already.
      addingLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutAdding);
      // The switch lookups follow the same group order as the restore blocks and listener blocks
      // below: add, associate, associate box, then delete. Adding an option therefore means adding
      // one line in each of the three runs.
      addHomeSwitch = (Switch) rootView.findViewById(R.id.switchAddHome);
      displayStatusSwitch = (Switch) rootView.findViewById(R.id.switchDisplayStatus);
      // The id is spelled switchDisplayCRD in upper case, while the associate variants use
      // switchDisplayCrdAssociate. Ids are case-sensitive, so a new variant must copy the exact
      // spelling from the layout.
      displayCrdSwitch = (Switch) rootView.findViewById(R.id.switchDisplayCRD);
      displayNumBottleSwitch = (Switch) rootView.findViewById(R.id.switchDisplayNumBottle);
      resetNumBottleSwitch = (Switch) rootView.findViewById(R.id.switchResetNumBottle);
      incrementNumBottleSwitch = (Switch) rootView.findViewById(R.id.switchIncrementNumBottle);
      displayNumLotSwitch = (Switch) rootView.findViewById(R.id.switchDisplayNumLot);
      resetNumLotSwitch = (Switch) rootView.findViewById(R.id.switchResetNumLot);
      displayNumBoxSwitch = (Switch) rootView.findViewById(R.id.switchDisplayNumBox);
      resetNumBoxSwitch = (Switch) rootView.findViewById(R.id.switchResetNumBox);
      displayRefIntSwitch = (Switch) rootView.findViewById(R.id.switchDisplayRefInt);
      resetRefIntSwitch = (Switch) rootView.findViewById(R.id.switchResetRefInt);
      displayRefClientSwitch = (Switch) rootView.findViewById(R.id.switchDisplayRefClient);
      resetRefClientSwitch = (Switch) rootView.findViewById(R.id.switchResetRefClient);
      displayRefImporterSwitch = (Switch) rootView.findViewById(R.id.switchDisplayRefImporter);
      resetRefImporterSwitch = (Switch) rootView.findViewById(R.id.switchResetRefImporter);
      displayRefOrderSwitch = (Switch) rootView.findViewById(R.id.switchDisplayRefOrder);
      resetRefOrderSwitch = (Switch) rootView.findViewById(R.id.switchResetRefOrder);
      displayGencodeSwitch = (Switch) rootView.findViewById(R.id.switchDisplayGencode);
      resetGencodeSwitch = (Switch) rootView.findViewById(R.id.switchResetGencode);
      displayCountrySwitch = (Switch) rootView.findViewById(R.id.switchDisplayCountry);
      resetCountrySwitch = (Switch) rootView.findViewById(R.id.switchResetCountry);
      displayNumCaisseSwitch = (Switch) rootView.findViewById(R.id.switchDisplayNumCaisse);
      resetNumCaisseSwitch = (Switch) rootView.findViewById(R.id.switchResetNumCaisse);
      displayExitAtSwitch = (Switch) rootView.findViewById(R.id.switchDisplayExitAt);
      resetExitAtSwitch = (Switch) rootView.findViewById(R.id.switchResetExitAt);
      displayPreparedAtSwitch = (Switch) rootView.findViewById(R.id.switchDisplayPreparedAt);
      resetPreparedAtSwitch = (Switch) rootView.findViewById(R.id.switchResetPreparedAt);
      displayRefCaisseSwitch = (Switch) rootView.findViewById(R.id.switchDisplayRefCaisse);
      resetRefCaisseSwitch = (Switch) rootView.findViewById(R.id.switchResetRefCaisse);
      displayRefPalletSwitch = (Switch) rootView.findViewById(R.id.switchDisplayRefPallet);
      resetRefPalletSwitch = (Switch) rootView.findViewById(R.id.switchResetRefPallet);
      displayPackagingSwitch = (Switch) rootView.findViewById(R.id.switchDisplayPackaging);
      // addRefsHomeSwitch opens the associate group. Its key is "associate_home", which is not
      // built from the field name, so the key for each switch has to be read from its restore
      // block or listener.
      addRefsHomeSwitch = (Switch) rootView.findViewById(R.id.switchAddRefsHome);
      displayStatusAssociateSwitch = (Switch) rootView.findViewById(R.id.switchDisplayStatusAssociate);
      displayCrdAssociateSwitch = (Switch) rootView.findViewById(R.id.switchDisplayCrdAssociate);
      displayNumBottleAssociateSwitch = (Switch) rootView.findViewById(R.id.switchDisplayNumBottleAssociate);
      incrementNumBottleAssociateSwitch = (Switch) rootView.findViewById(R.id.switchIncrementNumBottleAssociate);
      resetNumBottleAssociateSwitch = (Switch) rootView.findViewById(R.id.switchResetNumBottleAssociate);
      displayNumLotAssociateSwitch = (Switch) rootView.findViewById(R.id.switchDisplayNumLotAssociate);
      resetNumLotAssociateSwitch = (Switch) rootView.findViewById(R.id.switchResetNumLotAssociate);
      displayNumBoxAssociateSwitch = (Switch) rootView.findViewById(R.id.switchDisplayNumBoxAssociate);
      resetNumBoxAssociateSwitch = (Switch) rootView.findViewById(R.id.switchResetNumBoxAssociate);
      displayRefIntAssociateSwitch = (Switch) rootView.findViewById(R.id.switchDisplayRefIntAssociate);
      resetRefIntAssociateSwitch = (Switch) rootView.findViewById(R.id.switchResetRefIntAssociate);
      displayRefClientAssociateSwitch = (Switch) rootView.findViewById(R.id.switchDisplayRefClientAssociate);
      resetRefClientAssociateSwitch = (Switch) rootView.findViewById(R.id.switchResetRefClientAssociate);
      displayRefImporterAssociateSwitch = (Switch) rootView.findViewById(R.id.switchDisplayRefImporterAssociate);
      resetRefImporterAssociateSwitch = (Switch) rootView.findViewById(R.id.switchResetRefImporterAssociate);
      displayRefOrderAssociateSwitch = (Switch) rootView.findViewById(R.id.switchDisplayRefOrderAssociate);
      resetRefOrderAssociateSwitch = (Switch) rootView.findViewById(R.id.switchResetRefOrderAssociate);
      displayGencodeAssociateSwitch = (Switch) rootView.findViewById(R.id.switchDisplayGencodeAssociate);
      resetGencodeAssociateSwitch = (Switch) rootView.findViewById(R.id.switchResetGencodeAssociate);
      displayCountryAssociateSwitch = (Switch) rootView.findViewById(R.id.switchDisplayCountryAssociate);
      resetCountryAssociateSwitch = (Switch) rootView.findViewById(R.id.switchResetCountryAssociate);
      displayNumCaisseAssociateSwitch = (Switch) rootView.findViewById(R.id.switchDisplayNumCaisseAssociate);
      resetNumCaisseAssociateSwitch = (Switch) rootView.findViewById(R.id.switchResetNumCaisseAssociate);
      displayExitAtAssociateSwitch = (Switch) rootView.findViewById(R.id.switchDisplayExitAtAssociate);
      resetExitAtAssociateSwitch = (Switch) rootView.findViewById(R.id.switchResetExitAtAssociate);
      displayPreparedAtAssociateSwitch = (Switch) rootView.findViewById(R.id.switchDisplayPreparedAtAssociate);
      resetPreparedAtAssociateSwitch = (Switch) rootView.findViewById(R.id.switchResetPreparedAtAssociate);
      displayRefCaisseAssociateSwitch = (Switch) rootView.findViewById(R.id.switchDisplayRefCaisseAssociate);
      resetRefCaisseAssociateSwitch = (Switch) rootView.findViewById(R.id.switchResetRefCaisseAssociate);
      displayRefPalletAssociateSwitch = (Switch) rootView.findViewById(R.id.switchDisplayRefPalletAssociate);
      resetRefPalletAssociateSwitch = (Switch) rootView.findViewById(R.id.switchResetRefPalletAssociate);
      displayPackagingAssociateSwitch = (Switch) rootView.findViewById(R.id.switchDisplayPackagingAssociate);
      // addRefsBoxHomeSwitch opens the box group and is stored under "associate_box_home". The
      // switches after it run from status down to packaging, with no bottle-number entries.
      addRefsBoxHomeSwitch = (Switch) rootView.findViewById(R.id.switchAddRefsBoxHome);
      displayStatusAssociateBoxSwitch = (Switch) rootView.findViewById(R.id.switchDisplayStatusAssociateBox);
      displayCrdAssociateBoxSwitch = (Switch) rootView.findViewById(R.id.switchDisplayCrdAssociateBox);
      displayNumLotAssociateBoxSwitch = (Switch) rootView.findViewById(R.id.switchDisplayNumLotAssociateBox);
      resetNumLotAssociateBoxSwitch = (Switch) rootView.findViewById(R.id.switchResetNumLotAssociateBox);
      displayNumBoxAssociateBoxSwitch = (Switch) rootView.findViewById(R.id.switchDisplayNumBoxAssociateBox);
      resetNumBoxAssociateBoxSwitch = (Switch) rootView.findViewById(R.id.switchResetNumBoxAssociateBox);
      displayRefIntAssociateBoxSwitch = (Switch) rootView.findViewById(R.id.switchDisplayRefIntAssociateBox);
      resetRefIntAssociateBoxSwitch = (Switch) rootView.findViewById(R.id.switchResetRefIntAssociateBox);
      displayRefClientAssociateBoxSwitch = (Switch) rootView.findViewById(R.id.switchDisplayRefClientAssociateBox);
      resetRefClientAssociateBoxSwitch = (Switch) rootView.findViewById(R.id.switchResetRefClientAssociateBox);
      displayRefImporterAssociateBoxSwitch = (Switch) rootView.findViewById(R.id.switchDisplayRefImporterAssociateBox);
      resetRefImporterAssociateBoxSwitch = (Switch) rootView.findViewById(R.id.switchResetRefImporterAssociateBox);
      displayRefOrderAssociateBoxSwitch = (Switch) rootView.findViewById(R.id.switchDisplayRefOrderAssociateBox);
      resetRefOrderAssociateBoxSwitch = (Switch) rootView.findViewById(R.id.switchResetRefOrderAssociateBox);
      displayGencodeAssociateBoxSwitch = (Switch) rootView.findViewById(R.id.switchDisplayGencodeAssociateBox);
      resetGencodeAssociateBoxSwitch = (Switch) rootView.findViewById(R.id.switchResetGencodeAssociateBox);
      displayCountryAssociateBoxSwitch = (Switch) rootView.findViewById(R.id.switchDisplayCountryAssociateBox);
      resetCountryAssociateBoxSwitch = (Switch) rootView.findViewById(R.id.switchResetCountryAssociateBox);
      displayNumCaisseAssociateBoxSwitch = (Switch) rootView.findViewById(R.id.switchDisplayNumCaisseAssociateBox);
      resetNumCaisseAssociateBoxSwitch = (Switch) rootView.findViewById(R.id.switchResetNumCaisseAssociateBox);
      displayExitAtAssociateBoxSwitch = (Switch) rootView.findViewById(R.id.switchDisplayExitAtAssociateBox);
      resetExitAtAssociateBoxSwitch = (Switch) rootView.findViewById(R.id.switchResetExitAtAssociateBox);
      displayPreparedAtAssociateBoxSwitch = (Switch) rootView.findViewById(R.id.switchDisplayPreparedAtAssociateBox);
      resetPreparedAtAssociateBoxSwitch = (Switch) rootView.findViewById(R.id.switchResetPreparedAtAssociateBox);
      displayRefPalletAssociateBoxSwitch = (Switch) rootView.findViewById(R.id.switchDisplayRefPalletAssociateBox);
      resetRefPalletAssociateBoxSwitch = (Switch) rootView.findViewById(R.id.switchResetRefPalletAssociateBox);
      displayPackagingAssociateBoxSwitch = (Switch) rootView.findViewById(R.id.switchDisplayPackagingAssociateBox);
      // deleteHomeSwitch stands alone under "delete_home". It has no dependent row and no partner
      // switch.
      deleteHomeSwitch = (Switch) rootView.findViewById(R.id.switchDeleteHome);
      // deletingLayout is looked up after all switches, but still before the profilePro check just
      // below reads it.
      deletingLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutDeleting);

      // Get shared preferences for pro settings
      SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
      // getInt returns 0 when "profilePro" is absent, so a fresh file shows every section. This
      // local settings object serves every restore read below. The listeners do not use it; they
      // open the file again when they fire.
      int profilePro = settings.getInt("profilePro", 0);
      // Only the exact value 2 hides the sections. Example: profilePro = 2 sets addingLayout and
      // deletingLayout to GONE; profilePro = 0 or 1 leaves both with the visibility from the
      // layout file, since no other line here changes them.
      if (profilePro == 2) {
         // GONE takes the section out of measurement, so the groups below it close up. Hiding a
         // section does not uncheck its switches or detach their listeners, and the stored keys
         // such as "add_home" keep their values.
         addingLayout.setVisibility(View.GONE);
         deletingLayout.setVisibility(View.GONE);

      }

      // "add_home" defaults to false, so with no stored value the switch starts off. The if/else
      // has the same effect as setChecked with the read value. If the key was once stored with
      // another type, getBoolean throws ClassCastException and the screen is not built.
      if (settings.getBoolean("add_home", false)) {
         addHomeSwitch.setChecked(true);
      } else {
         addHomeSwitch.setChecked(false);
      }

      // Display keys default to true. A missing "add_status" shows the switch on, and the file
      // gains the key only when the user toggles it through the listener bound later. Status has
      // no erase row, so only the switch is set.
      if (settings.getBoolean("add_status", true)) {
         displayStatusSwitch.setChecked(true);
      } else {
         displayStatusSwitch.setChecked(false);
      }

      // "add_crd" follows the same rule: default true and no dependent row.
      if (settings.getBoolean("add_crd", true)) {
         displayCrdSwitch.setChecked(true);
      } else {
         displayCrdSwitch.setChecked(false);
      }

      // The bottle number key controls two sub-layouts, increment and erase. Both are shown or
      // hidden together, in the same way as in its change handler.
      if (settings.getBoolean("add_num_bottle", true)) {
         // Example: with "add_num_bottle" absent, getBoolean returns true, the switch is on and
         // both rows are VISIBLE. With false stored, the switch is off and both rows are GONE.
         // Hiding the rows does not change the increment and erase keys, which are restored
         // separately further down.
         displayNumBottleSwitch.setChecked(true);
         incrementNumBottleLayout.setVisibility(View.VISIBLE);
         eraseNumBottleLayout.setVisibility(View.VISIBLE);
      } else {
         displayNumBottleSwitch.setChecked(false);
         incrementNumBottleLayout.setVisibility(View.GONE);
         eraseNumBottleLayout.setVisibility(View.GONE);
      }

      // From here down to the packaging key, each display key also sets the visibility of its
      // erase layout. The branch must stay in step with the change handler for the same switch, or
      // the layout will differ between first display and after a tap.
      if (settings.getBoolean("add_num_lot", true)) {
         // "add_num_lot" defaults to true, so a fresh install shows the lot erase row. The
         // visibility of a row is never stored; it is derived from its display key on every visit.
         displayNumLotSwitch.setChecked(true);
         eraseNumLotLayout.setVisibility(View.VISIBLE);
      } else {
         displayNumLotSwitch.setChecked(false);
         eraseNumLotLayout.setVisibility(View.GONE);
      }

      // The box number follows the same pattern: key "add_num_box", default true, row
      // eraseNumBoxLayout.
      if (settings.getBoolean("add_num_box", true)) {
         displayNumBoxSwitch.setChecked(true);
         eraseNumBoxLayout.setVisibility(View.VISIBLE);
      } else {
         displayNumBoxSwitch.setChecked(false);
         eraseNumBoxLayout.setVisibility(View.GONE);
      }

      // "add_ref_int" drives eraseRefIntLayout. As with every display key in this group, the erase
      // key ("add_erase_ref_int") is independent of it and can stay true while the row is hidden.
      if (settings.getBoolean("add_ref_int", true)) {
         displayRefIntSwitch.setChecked(true);
         eraseRefIntLayout.setVisibility(View.VISIBLE);
      } else {
         displayRefIntSwitch.setChecked(false);
         eraseRefIntLayout.setVisibility(View.GONE);
      }

      // "add_ref_client" uses default true and drives row eraseRefClientLayout. The listener for
      // displayRefClientSwitch writes the same string.
      if (settings.getBoolean("add_ref_client", true)) {
         displayRefClientSwitch.setChecked(true);
         eraseRefClientLayout.setVisibility(View.VISIBLE);
      } else {
         displayRefClientSwitch.setChecked(false);
         eraseRefClientLayout.setVisibility(View.GONE);
      }

      // "add_ref_importer" uses default true and drives row eraseRefImporterLayout.
      if (settings.getBoolean("add_ref_importer", true)) {
         displayRefImporterSwitch.setChecked(true);
         eraseRefImporterLayout.setVisibility(View.VISIBLE);
      } else {
         displayRefImporterSwitch.setChecked(false);
         eraseRefImporterLayout.setVisibility(View.GONE);
      }

      // "add_ref_order" uses default true and drives row eraseRefOrderLayout.
      if (settings.getBoolean("add_ref_order", true)) {
         displayRefOrderSwitch.setChecked(true);
         eraseRefOrderLayout.setVisibility(View.VISIBLE);
      } else {
         displayRefOrderSwitch.setChecked(false);
         eraseRefOrderLayout.setVisibility(View.GONE);
      }

      // "add_gencode" uses default true and drives row eraseGencodeLayout.
      if (settings.getBoolean("add_gencode", true)) {
         displayGencodeSwitch.setChecked(true);
         eraseGencodeLayout.setVisibility(View.VISIBLE);
      } else {
         displayGencodeSwitch.setChecked(false);
         eraseGencodeLayout.setVisibility(View.GONE);
      }

      // "add_country" uses default true and drives row eraseCountryLayout.
      if (settings.getBoolean("add_country", true)) {
         displayCountrySwitch.setChecked(true);
         eraseCountryLayout.setVisibility(View.VISIBLE);
      } else {
         displayCountrySwitch.setChecked(false);
         eraseCountryLayout.setVisibility(View.GONE);
      }

      // The case number keeps the caisse spelling in its key, "add_num_caisse". The case reference
      // below is stored as "ref_case" instead, so the two keys do not share a stem.
      if (settings.getBoolean("add_num_caisse", true)) {
         displayNumCaisseSwitch.setChecked(true);
         eraseNumCaisseLayout.setVisibility(View.VISIBLE);
      } else {
         displayNumCaisseSwitch.setChecked(false);
         eraseNumCaisseLayout.setVisibility(View.GONE);
      }

      // "add_exit_at" is one of two display keys in this group that default to false. With no
      // stored value the switch is off and eraseExitAtLayout is GONE, so the user must turn it on
      // before the erase option can be reached.
      if (settings.getBoolean("add_exit_at", false)) {
         displayExitAtSwitch.setChecked(true);
         eraseExitAtLayout.setVisibility(View.VISIBLE);
      } else {
         displayExitAtSwitch.setChecked(false);
         eraseExitAtLayout.setVisibility(View.GONE);
      }

      // "add_prepared_at" also defaults to false, so erasePreparedAtLayout starts hidden until the
      // key is written true.
      if (settings.getBoolean("add_prepared_at", false)) {
         displayPreparedAtSwitch.setChecked(true);
         erasePreparedAtLayout.setVisibility(View.VISIBLE);
      } else {
         displayPreparedAtSwitch.setChecked(false);
         erasePreparedAtLayout.setVisibility(View.GONE);
      }

      // The key is spelled "add_ref_case" although the widgets are named Caisse. The change handler
      // for this switch writes the same spelling, and renaming one side alone would detach them.
      if (settings.getBoolean("add_ref_case", true)) {
         displayRefCaisseSwitch.setChecked(true);
         eraseRefCaisseLayout.setVisibility(View.VISIBLE);
      } else {
         displayRefCaisseSwitch.setChecked(false);
         eraseRefCaisseLayout.setVisibility(View.GONE);
      }

      // "add_ref_pallet" uses default true and drives eraseRefPalletLayout. It is the last display
      // key of the add group that controls a row.
      if (settings.getBoolean("add_ref_pallet", true)) {
         displayRefPalletSwitch.setChecked(true);
         eraseRefPalletLayout.setVisibility(View.VISIBLE);
      } else {
         displayRefPalletSwitch.setChecked(false);
         eraseRefPalletLayout.setVisibility(View.GONE);
      }

      // Packaging has a display key with default true but no erase row, so only the switch is set.
      if (settings.getBoolean("add_packaging", true)) {
         displayPackagingSwitch.setChecked(true);
      } else {
         displayPackagingSwitch.setChecked(false);
      }

      // The increment and erase bottle number options are kept mutually exclusive by their change
      // handlers. This restore applies both stored values as they are and does not check that
      // rule.
      if (settings.getBoolean("add_increment_num_bottle", false)) {
         // Example: if both keys were stored true, both switches appear checked. Turning one off
         // clears only its own key, and turning one on clears its partner through the listeners
         // below.
         incrementNumBottleSwitch.setChecked(true);
      } else {
         incrementNumBottleSwitch.setChecked(false);
      }

      if (settings.getBoolean("add_erase_num_bottle", false)) {
         // Erase keys default to false, so a missing key never preselects an erase option. None of
         // the restores from here to the delete block touches visibility.
         resetNumBottleSwitch.setChecked(true);
      } else {
         resetNumBottleSwitch.setChecked(false);
      }

      if (settings.getBoolean("add_erase_num_lot", false)) {
         // The row eraseNumLotLayout may already be GONE because of the display key above. The
         // stored erase state is applied regardless, so it comes back into view unchanged when the
         // row is shown again.
         resetNumLotSwitch.setChecked(true);
      } else {
         resetNumLotSwitch.setChecked(false);
      }

      if (settings.getBoolean("add_erase_num_box", false)) {
         // "add_erase_num_box" defaults to false. It must keep the same string as the
         // resetNumBoxSwitch listener.
         resetNumBoxSwitch.setChecked(true);
      } else {
         resetNumBoxSwitch.setChecked(false);
      }

      if (settings.getBoolean("add_erase_ref_int", false)) {
         // "add_erase_ref_int" defaults to false. It is read whatever the state of "add_ref_int".
         resetRefIntSwitch.setChecked(true);
      } else {
         resetRefIntSwitch.setChecked(false);
      }

      if (settings.getBoolean("add_erase_ref_client", false)) {
         // "add_erase_ref_client" defaults to false.
         resetRefClientSwitch.setChecked(true);
      } else {
         resetRefClientSwitch.setChecked(false);
      }

      if (settings.getBoolean("add_erase_ref_importer", false)) {
         // "add_erase_ref_importer" defaults to false.
         resetRefImporterSwitch.setChecked(true);
      } else {
         resetRefImporterSwitch.setChecked(false);
      }

      if (settings.getBoolean("add_erase_ref_order", false)) {
         // "add_erase_ref_order" defaults to false.
         resetRefOrderSwitch.setChecked(true);
      } else {
         resetRefOrderSwitch.setChecked(false);
      }

      if (settings.getBoolean("add_erase_gencode", false)) {
         // "add_erase_gencode" defaults to false.
         resetGencodeSwitch.setChecked(true);
      } else {
         resetGencodeSwitch.setChecked(false);
      }

      if (settings.getBoolean("add_erase_country", false)) {
         // "add_erase_country" defaults to false.
         resetCountrySwitch.setChecked(true);
      } else {
         resetCountrySwitch.setChecked(false);
      }

      if (settings.getBoolean("add_erase_num_caisse", false)) {
         // "add_erase_num_caisse" keeps the caisse spelling, in line with its display key
         // "add_num_caisse".
         resetNumCaisseSwitch.setChecked(true);
      } else {
         resetNumCaisseSwitch.setChecked(false);
      }

      if (settings.getBoolean("add_erase_exit_at", false)) {
         // Because "add_exit_at" defaults to false, this switch's row starts hidden on a fresh
         // file. A stored true here is then applied to a switch that is off screen.
         resetExitAtSwitch.setChecked(true);
      } else {
         resetExitAtSwitch.setChecked(false);
      }

      if (settings.getBoolean("add_erase_prepared_at", false)) {
         // Same situation as the exit date: "add_erase_prepared_at" is restored even while its row
         // is hidden by the false default of "add_prepared_at".
         resetPreparedAtSwitch.setChecked(true);
      } else {
         resetPreparedAtSwitch.setChecked(false);
      }

      if (settings.getBoolean("add_erase_ref_case", false)) {
         // "add_erase_ref_case" uses the ref_case spelling, matching the resetRefCaisseSwitch
         // listener.
         resetRefCaisseSwitch.setChecked(true);
      } else {
         resetRefCaisseSwitch.setChecked(false);
      }

      if (settings.getBoolean("add_erase_ref_pallet", false)) {
         // "add_erase_ref_pallet" is the last erase key of the add group.
         resetRefPalletSwitch.setChecked(true);
      } else {
         resetRefPalletSwitch.setChecked(false);
      }
      ////////////////////////// INDIVIDUAL REFERENCE //////////////////////////
      if (settings.getBoolean("associate_home", false)) {
         // "associate_home" defaults to false. The associate restores repeat the add group's
         // defaults key by key: display keys true except exit_at and prepared_at, and home,
         // increment and erase keys false.
         addRefsHomeSwitch.setChecked(true);
      } else {
         addRefsHomeSwitch.setChecked(false);
      }

      // "associate_status" uses default true and has no row.
      if (settings.getBoolean("associate_status", true)) {
         displayStatusAssociateSwitch.setChecked(true);
      } else {
         displayStatusAssociateSwitch.setChecked(false);
      }

      // "associate_crd" uses default true and has no row.
      if (settings.getBoolean("associate_crd", true)) {
         displayCrdAssociateSwitch.setChecked(true);
      } else {
         displayCrdAssociateSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_num_bottle", true)) {
         // Example: "associate_num_bottle" stored false turns the switch off and hides both
         // incrementNumBottleAssociateLayout and eraseNumBottleAssociateLayout. Those rows are
         // independent of the add group's bottle rows.
         displayNumBottleAssociateSwitch.setChecked(true);
         incrementNumBottleAssociateLayout.setVisibility(View.VISIBLE);
         eraseNumBottleAssociateLayout.setVisibility(View.VISIBLE);
      } else {
         displayNumBottleAssociateSwitch.setChecked(false);
         incrementNumBottleAssociateLayout.setVisibility(View.GONE);
         eraseNumBottleAssociateLayout.setVisibility(View.GONE);
      }

      if (settings.getBoolean("associate_num_lot", true)) {
         // "associate_num_lot" uses default true and drives row eraseNumLotAssociateLayout.
         displayNumLotAssociateSwitch.setChecked(true);
         eraseNumLotAssociateLayout.setVisibility(View.VISIBLE);
      } else {
         displayNumLotAssociateSwitch.setChecked(false);
         eraseNumLotAssociateLayout.setVisibility(View.GONE);
      }

      if (settings.getBoolean("associate_num_box", true)) {
         // "associate_num_box" uses default true and drives row eraseNumBoxAssociateLayout.
         displayNumBoxAssociateSwitch.setChecked(true);
         eraseNumBoxAssociateLayout.setVisibility(View.VISIBLE);
      } else {
         displayNumBoxAssociateSwitch.setChecked(false);
         eraseNumBoxAssociateLayout.setVisibility(View.GONE);
      }

      if (settings.getBoolean("associate_ref_int", true)) {
         // "associate_ref_int" uses default true and drives row eraseRefIntAssociateLayout.
         displayRefIntAssociateSwitch.setChecked(true);
         eraseRefIntAssociateLayout.setVisibility(View.VISIBLE);
      } else {
         displayRefIntAssociateSwitch.setChecked(false);
         eraseRefIntAssociateLayout.setVisibility(View.GONE);
      }

      if (settings.getBoolean("associate_ref_client", true)) {
         // "associate_ref_client" uses default true and drives row eraseRefClientAssociateLayout.
         displayRefClientAssociateSwitch.setChecked(true);
         eraseRefClientAssociateLayout.setVisibility(View.VISIBLE);
      } else {
         displayRefClientAssociateSwitch.setChecked(false);
         eraseRefClientAssociateLayout.setVisibility(View.GONE);
      }

      if (settings.getBoolean("associate_ref_importer", true)) {
         // "associate_ref_importer" uses default true and drives row
         // eraseRefImporterAssociateLayout.
         displayRefImporterAssociateSwitch.setChecked(true);
         eraseRefImporterAssociateLayout.setVisibility(View.VISIBLE);
      } else {
         displayRefImporterAssociateSwitch.setChecked(false);
         eraseRefImporterAssociateLayout.setVisibility(View.GONE);
      }

      if (settings.getBoolean("associate_ref_order", true)) {
         // "associate_ref_order" uses default true and drives row eraseRefOrderAssociateLayout.
         displayRefOrderAssociateSwitch.setChecked(true);
         eraseRefOrderAssociateLayout.setVisibility(View.VISIBLE);
      } else {
         displayRefOrderAssociateSwitch.setChecked(false);
         eraseRefOrderAssociateLayout.setVisibility(View.GONE);
      }

      if (settings.getBoolean("associate_gencode", true)) {
         // "associate_gencode" uses default true and drives row eraseGencodeAssociateLayout.
         displayGencodeAssociateSwitch.setChecked(true);
         eraseGencodeAssociateLayout.setVisibility(View.VISIBLE);
      } else {
         displayGencodeAssociateSwitch.setChecked(false);
         eraseGencodeAssociateLayout.setVisibility(View.GONE);
      }

      if (settings.getBoolean("associate_country", true)) {
         // "associate_country" uses default true and drives row eraseCountryAssociateLayout.
         displayCountryAssociateSwitch.setChecked(true);
         eraseCountryAssociateLayout.setVisibility(View.VISIBLE);
      } else {
         displayCountryAssociateSwitch.setChecked(false);
         eraseCountryAssociateLayout.setVisibility(View.GONE);
      }

      if (settings.getBoolean("associate_num_caisse", true)) {
         // "associate_num_caisse" uses default true and keeps the caisse spelling.
         displayNumCaisseAssociateSwitch.setChecked(true);
         eraseNumCaisseAssociateLayout.setVisibility(View.VISIBLE);
      } else {
         displayNumCaisseAssociateSwitch.setChecked(false);
         eraseNumCaisseAssociateLayout.setVisibility(View.GONE);
      }

      if (settings.getBoolean("associate_exit_at", false)) {
         // "associate_exit_at" defaults to false, so eraseExitAtAssociateLayout starts hidden on a
         // fresh file.
         displayExitAtAssociateSwitch.setChecked(true);
         eraseExitAtAssociateLayout.setVisibility(View.VISIBLE);
      } else {
         displayExitAtAssociateSwitch.setChecked(false);
         eraseExitAtAssociateLayout.setVisibility(View.GONE);
      }

      // "associate_prepared_at" defaults to false, so erasePreparedAtAssociateLayout starts
      // hidden.
      if (settings.getBoolean("associate_prepared_at", false)) {
         displayPreparedAtAssociateSwitch.setChecked(true);
         erasePreparedAtAssociateLayout.setVisibility(View.VISIBLE);
      } else {
         displayPreparedAtAssociateSwitch.setChecked(false);
         erasePreparedAtAssociateLayout.setVisibility(View.GONE);
      }

      if (settings.getBoolean("associate_ref_case", true)) {
         // "associate_ref_case" uses the same ref_case spelling as the add group, matching the
         // displayRefCaisseAssociateSwitch listener.
         displayRefCaisseAssociateSwitch.setChecked(true);
         eraseRefCaisseAssociateLayout.setVisibility(View.VISIBLE);
      } else {
         displayRefCaisseAssociateSwitch.setChecked(false);
         eraseRefCaisseAssociateLayout.setVisibility(View.GONE);
      }

      if (settings.getBoolean("associate_ref_pallet", true)) {
         // "associate_ref_pallet" uses default true and is the last associate display key with a
         // row.
         displayRefPalletAssociateSwitch.setChecked(true);
         eraseRefPalletAssociateLayout.setVisibility(View.VISIBLE);
      } else {
         displayRefPalletAssociateSwitch.setChecked(false);
         eraseRefPalletAssociateLayout.setVisibility(View.GONE);
      }

      if (settings.getBoolean("associate_packaging", true)) {
         // Associate packaging has default true and no row.
         displayPackagingAssociateSwitch.setChecked(true);
      } else {
         displayPackagingAssociateSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_increment_num_bottle", false)) {
         // The associate increment and erase bottle keys are applied exactly as stored, both
         // possibly true. Only the listeners keep the two exclusive.
         incrementNumBottleAssociateSwitch.setChecked(true);
      } else {
         incrementNumBottleAssociateSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_erase_num_bottle", false)) {
         // "associate_erase_num_bottle" defaults to false.
         resetNumBottleAssociateSwitch.setChecked(true);
      } else {
         resetNumBottleAssociateSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_erase_num_lot", false)) {
         // From here on, the associate erase keys all default to false and only set their switch.
         resetNumLotAssociateSwitch.setChecked(true);
      } else {
         resetNumLotAssociateSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_erase_num_box", false)) {
         resetNumBoxAssociateSwitch.setChecked(true);
      } else {
         resetNumBoxAssociateSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_erase_ref_int", false)) {
         resetRefIntAssociateSwitch.setChecked(true);
      } else {
         resetRefIntAssociateSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_erase_ref_client", false)) {
         // "associate_erase_ref_client" defaults to false.
         resetRefClientAssociateSwitch.setChecked(true);
      } else {
         resetRefClientAssociateSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_erase_ref_importer", false)) {
         resetRefImporterAssociateSwitch.setChecked(true);
      } else {
         resetRefImporterAssociateSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_erase_ref_order", false)) {
         resetRefOrderAssociateSwitch.setChecked(true);
      } else {
         resetRefOrderAssociateSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_erase_gencode", false)) {
         resetGencodeAssociateSwitch.setChecked(true);
      } else {
         resetGencodeAssociateSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_erase_country", false)) {
         resetCountryAssociateSwitch.setChecked(true);
      } else {
         resetCountryAssociateSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_erase_num_caisse", false)) {
         // "associate_erase_num_caisse" defaults to false and keeps the caisse spelling.
         resetNumCaisseAssociateSwitch.setChecked(true);
      } else {
         resetNumCaisseAssociateSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_erase_exit_at", false)) {
         resetExitAtAssociateSwitch.setChecked(true);
      } else {
         resetExitAtAssociateSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_erase_prepared_at", false)) {
         resetPreparedAtAssociateSwitch.setChecked(true);
      } else {
         resetPreparedAtAssociateSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_erase_ref_case", false)) {
         // "associate_erase_ref_case" uses the ref_case spelling.
         resetRefCaisseAssociateSwitch.setChecked(true);
      } else {
         resetRefCaisseAssociateSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_erase_ref_pallet", false)) {
         // "associate_erase_ref_pallet" is the last key of the associate group.
         resetRefPalletAssociateSwitch.setChecked(true);
      } else {
         resetRefPalletAssociateSwitch.setChecked(false);
      }
      ////////////////////////// ASSOCIATE BOX //////////////////////////
      if (settings.getBoolean("associate_box_home", false)) {
         // "associate_box_home" defaults to false. The box group then follows the same default
         // rule as the other two, but has no bottle-number, increment or case-reference keys.
         addRefsBoxHomeSwitch.setChecked(true);
      } else {
         addRefsBoxHomeSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_box_status", true)) {
         // "associate_box_status" uses default true and has no row.
         displayStatusAssociateBoxSwitch.setChecked(true);
      } else {
         displayStatusAssociateBoxSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_box_crd", true)) {
         // "associate_box_crd" uses default true and has no row.
         displayCrdAssociateBoxSwitch.setChecked(true);
      } else {
         displayCrdAssociateBoxSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_box_num_lot", true)) {
         // The lot number is the first box display key that drives a row,
         // eraseNumLotAssociateBoxLayout.
         displayNumLotAssociateBoxSwitch.setChecked(true);
         eraseNumLotAssociateBoxLayout.setVisibility(View.VISIBLE);
      } else {
         displayNumLotAssociateBoxSwitch.setChecked(false);
         eraseNumLotAssociateBoxLayout.setVisibility(View.GONE);
      }

      if (settings.getBoolean("associate_box_num_box", true)) {
         // "associate_box_num_box" uses default true and drives row eraseNumBoxAssociateBoxLayout.
         displayNumBoxAssociateBoxSwitch.setChecked(true);
         eraseNumBoxAssociateBoxLayout.setVisibility(View.VISIBLE);
      } else {
         displayNumBoxAssociateBoxSwitch.setChecked(false);
         eraseNumBoxAssociateBoxLayout.setVisibility(View.GONE);
      }

      if (settings.getBoolean("associate_box_ref_int", true)) {
         // "associate_box_ref_int" uses default true and drives row eraseRefIntAssociateBoxLayout.
         displayRefIntAssociateBoxSwitch.setChecked(true);
         eraseRefIntAssociateBoxLayout.setVisibility(View.VISIBLE);
      } else {
         displayRefIntAssociateBoxSwitch.setChecked(false);
         eraseRefIntAssociateBoxLayout.setVisibility(View.GONE);
      }

      if (settings.getBoolean("associate_box_ref_client", true)) {
         // "associate_box_ref_client" uses default true.
         displayRefClientAssociateBoxSwitch.setChecked(true);
         eraseRefClientAssociateBoxLayout.setVisibility(View.VISIBLE);
      } else {
         displayRefClientAssociateBoxSwitch.setChecked(false);
         eraseRefClientAssociateBoxLayout.setVisibility(View.GONE);
      }

      if (settings.getBoolean("associate_box_ref_importer", true)) {
         // "associate_box_ref_importer" uses default true.
         displayRefImporterAssociateBoxSwitch.setChecked(true);
         eraseRefImporterAssociateBoxLayout.setVisibility(View.VISIBLE);
      } else {
         displayRefImporterAssociateBoxSwitch.setChecked(false);
         eraseRefImporterAssociateBoxLayout.setVisibility(View.GONE);
      }

      if (settings.getBoolean("associate_box_ref_order", true)) {
         // "associate_box_ref_order" uses default true.
         displayRefOrderAssociateBoxSwitch.setChecked(true);
         eraseRefOrderAssociateBoxLayout.setVisibility(View.VISIBLE);
      } else {
         displayRefOrderAssociateBoxSwitch.setChecked(false);
         eraseRefOrderAssociateBoxLayout.setVisibility(View.GONE);
      }

      if (settings.getBoolean("associate_box_gencode", true)) {
         // "associate_box_gencode" uses default true.
         displayGencodeAssociateBoxSwitch.setChecked(true);
         eraseGencodeAssociateBoxLayout.setVisibility(View.VISIBLE);
      } else {
         displayGencodeAssociateBoxSwitch.setChecked(false);
         eraseGencodeAssociateBoxLayout.setVisibility(View.GONE);
      }

      if (settings.getBoolean("associate_box_country", true)) {
         // "associate_box_country" uses default true.
         displayCountryAssociateBoxSwitch.setChecked(true);
         eraseCountryAssociateBoxLayout.setVisibility(View.VISIBLE);
      } else {
         displayCountryAssociateBoxSwitch.setChecked(false);
         eraseCountryAssociateBoxLayout.setVisibility(View.GONE);
      }

      if (settings.getBoolean("associate_box_num_caisse", true)) {
         // "associate_box_num_caisse" uses default true and keeps the caisse spelling.
         displayNumCaisseAssociateBoxSwitch.setChecked(true);
         eraseNumCaisseAssociateBoxLayout.setVisibility(View.VISIBLE);
      } else {
         displayNumCaisseAssociateBoxSwitch.setChecked(false);
         eraseNumCaisseAssociateBoxLayout.setVisibility(View.GONE);
      }

      if (settings.getBoolean("associate_box_exit_at", false)) {
         // "associate_box_exit_at" defaults to false, so its erase row starts hidden.
         displayExitAtAssociateBoxSwitch.setChecked(true);
         eraseExitAtAssociateBoxLayout.setVisibility(View.VISIBLE);
      } else {
         displayExitAtAssociateBoxSwitch.setChecked(false);
         eraseExitAtAssociateBoxLayout.setVisibility(View.GONE);
      }

      // "associate_box_prepared_at" defaults to false, so erasePreparedAtAssociateBoxLayout starts
      // hidden.
      if (settings.getBoolean("associate_box_prepared_at", false)) {
         displayPreparedAtAssociateBoxSwitch.setChecked(true);
         erasePreparedAtAssociateBoxLayout.setVisibility(View.VISIBLE);
      } else {
         displayPreparedAtAssociateBoxSwitch.setChecked(false);
         erasePreparedAtAssociateBoxLayout.setVisibility(View.GONE);
      }

      if (settings.getBoolean("associate_box_ref_pallet", true)) {
         // "associate_box_ref_pallet" uses default true and is the last box display key with a
         // row.
         displayRefPalletAssociateBoxSwitch.setChecked(true);
         eraseRefPalletAssociateBoxLayout.setVisibility(View.VISIBLE);
      } else {
         displayRefPalletAssociateBoxSwitch.setChecked(false);
         eraseRefPalletAssociateBoxLayout.setVisibility(View.GONE);
      }

      if (settings.getBoolean("associate_box_packaging", true)) {
         // Box packaging has default true and no row.
         displayPackagingAssociateBoxSwitch.setChecked(true);
      } else {
         displayPackagingAssociateBoxSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_box_erase_num_lot", false)) {
         // The box group has no increment key, so its erase switches have no partner and nothing
         // here or in their listeners clears one from another.
         resetNumLotAssociateBoxSwitch.setChecked(true);
      } else {
         resetNumLotAssociateBoxSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_box_erase_num_box", false)) {
         // "associate_box_erase_num_box" defaults to false.
         resetNumBoxAssociateBoxSwitch.setChecked(true);
      } else {
         resetNumBoxAssociateBoxSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_box_erase_ref_int", false)) {
         // "associate_box_erase_ref_int" defaults to false.
         resetRefIntAssociateBoxSwitch.setChecked(true);
      } else {
         resetRefIntAssociateBoxSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_box_erase_ref_client", false)) {
         resetRefClientAssociateBoxSwitch.setChecked(true);
      } else {
         resetRefClientAssociateBoxSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_box_erase_ref_importer", false)) {
         resetRefImporterAssociateBoxSwitch.setChecked(true);
      } else {
         resetRefImporterAssociateBoxSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_box_erase_ref_order", false)) {
         resetRefOrderAssociateBoxSwitch.setChecked(true);
      } else {
         resetRefOrderAssociateBoxSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_box_erase_gencode", false)) {
         resetGencodeAssociateBoxSwitch.setChecked(true);
      } else {
         resetGencodeAssociateBoxSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_box_erase_country", false)) {
         resetCountryAssociateBoxSwitch.setChecked(true);
      } else {
         resetCountryAssociateBoxSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_box_erase_num_caisse", false)) {
         // "associate_box_erase_num_caisse" defaults to false.
         resetNumCaisseAssociateBoxSwitch.setChecked(true);
      } else {
         resetNumCaisseAssociateBoxSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_box_erase_exit_at", false)) {
         resetExitAtAssociateBoxSwitch.setChecked(true);
      } else {
         resetExitAtAssociateBoxSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_box_erase_prepared_at", false)) {
         // "associate_box_erase_prepared_at" defaults to false. Its row starts hidden because
         // "associate_box_prepared_at" also defaults to false.
         resetPreparedAtAssociateBoxSwitch.setChecked(true);
      } else {
         resetPreparedAtAssociateBoxSwitch.setChecked(false);
      }

      if (settings.getBoolean("associate_box_erase_ref_pallet", false)) {
         // "associate_box_erase_ref_pallet" is the last box key read.
         resetRefPalletAssociateBoxSwitch.setChecked(true);
      } else {
         resetRefPalletAssociateBoxSwitch.setChecked(false);
      }
      ////////////////////////// DELETE HOME //////////////////////////
      if (settings.getBoolean("delete_home", false)) {
         // "delete_home" defaults to false. It is restored even when profilePro is 2 and
         // deletingLayout is hidden.
         deleteHomeSwitch.setChecked(true);
      } else {
         deleteHomeSwitch.setChecked(false);
      }

      ////////////////////////// ADD HOME EVENT //////////////////////////
      addHomeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         // v is the switch that changed and is not used; checked is its new state. The if/else has
         // the same effect as saveSetting(..., checked). The listener runs for user taps and for
         // any setChecked call that actually changes the state.
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "add_home", true);
            } else {
               saveSetting(ProSettingsFragment.this, "add_home", false);
            }
         }
      });

      ////////////////////////// ADD REF EVENTS //////////////////////////
      displayStatusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               // From here on, each add-group listener writes the same key its restore block read.
               // A typo on either side would make the two use different entries, and the restore
               // would fall back to its default.
               saveSetting(ProSettingsFragment.this, "add_status", true);
            } else {
               saveSetting(ProSettingsFragment.this, "add_status", false);
            }
         }
      });
      displayCrdSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               // "add_crd" is written with no change to visibility, since CRD has no row.
               saveSetting(ProSettingsFragment.this, "add_crd", true);
            } else {
               saveSetting(ProSettingsFragment.this, "add_crd", false);
            }
         }
      });
      // Example: switching off hides the increment and erase rows first, then stores
      // "add_num_bottle" false. The increment and erase keys stay as they were.
      displayNumBottleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               incrementNumBottleLayout.setVisibility(View.VISIBLE);
               eraseNumBottleLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "add_num_bottle", true);
            } else {
               incrementNumBottleLayout.setVisibility(View.GONE);
               eraseNumBottleLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "add_num_bottle", false);
            }
         }
      });

      // The listeners are registered in a different order from the restore blocks; for example
      // num_caisse, exit_at and prepared_at come before ref_client here. The order has no effect,
      // because each display listener touches only its own key and row.
      displayNumLotSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseNumLotLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "add_num_lot", true);
            } else {
               eraseNumLotLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "add_num_lot", false);
            }
         }
      });
      // Shows or hides eraseNumBoxLayout, then stores "add_num_box".
      displayNumBoxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseNumBoxLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "add_num_box", true);
            } else {
               eraseNumBoxLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "add_num_box", false);
            }
         }
      });
      // Shows or hides eraseRefIntLayout, then stores "add_ref_int".
      displayRefIntSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseRefIntLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "add_ref_int", true);
            } else {
               eraseRefIntLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "add_ref_int", false);
            }
         }
      });
      // Shows or hides eraseNumCaisseLayout, then stores "add_num_caisse".
      displayNumCaisseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseNumCaisseLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "add_num_caisse", true);
            } else {
               eraseNumCaisseLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "add_num_caisse", false);
            }
         }
      });
      // Turning the exit date on reveals eraseExitAtLayout with the switch state restored earlier
      // from "add_erase_exit_at".
      displayExitAtSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseExitAtLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "add_exit_at", true);
            } else {
               eraseExitAtLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "add_exit_at", false);
            }
         }
      });
      // Turning the preparation date on reveals erasePreparedAtLayout the same way.
      displayPreparedAtSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               erasePreparedAtLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "add_prepared_at", true);
            } else {
               erasePreparedAtLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "add_prepared_at", false);
            }
         }
      });
      // Shows or hides eraseRefClientLayout, then stores "add_ref_client".
      displayRefClientSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseRefClientLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "add_ref_client", true);
            } else {
               eraseRefClientLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "add_ref_client", false);
            }
         }
      });
      // Shows or hides eraseRefImporterLayout, then stores "add_ref_importer".
      displayRefImporterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseRefImporterLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "add_ref_importer", true);
            } else {
               eraseRefImporterLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "add_ref_importer", false);
            }
         }
      });
      // Shows or hides eraseRefOrderLayout, then stores "add_ref_order".
      displayRefOrderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseRefOrderLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "add_ref_order", true);
            } else {
               eraseRefOrderLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "add_ref_order", false);
            }
         }
      });
      // Shows or hides eraseGencodeLayout, then stores "add_gencode".
      displayGencodeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseGencodeLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "add_gencode", true);
            } else {
               eraseGencodeLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "add_gencode", false);
            }
         }
      });
      // Shows or hides eraseCountryLayout, then stores "add_country".
      displayCountrySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseCountryLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "add_country", true);
            } else {
               eraseCountryLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "add_country", false);
            }
         }
      });
      // Writes "add_ref_case", the same spelling the restore block reads.
      displayRefCaisseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseRefCaisseLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "add_ref_case", true);
            } else {
               eraseRefCaisseLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "add_ref_case", false);
            }
         }
      });
      // Shows or hides eraseRefPalletLayout, then stores "add_ref_pallet".
      displayRefPalletSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseRefPalletLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "add_ref_pallet", true);
            } else {
               eraseRefPalletLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "add_ref_pallet", false);
            }
         }
      });
      // Packaging only stores its key; there is no row to toggle.
      displayPackagingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "add_packaging", true);
            } else {
               saveSetting(ProSettingsFragment.this, "add_packaging", false);
            }
         }
      });

      // Trace with increment on and erase off, when the user turns erase on:
      // "add_erase_num_bottle" is committed true. Then incrementNumBottleSwitch.setChecked(false)
      // runs that switch's else branch, which stores "add_increment_num_bottle" false. Then the
      // explicit write stores false again. The chain stops there, because unchecking never checks
      // anything.
      resetNumBottleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               // Declares its own settings and editor, which shadow the settings local of
               // onCreateView. getActivity is called at tap time, long after onCreateView
               // returned, and must not be null then.
               SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
               SharedPreferences.Editor editor = settings.edit();
               editor.putBoolean("add_erase_num_bottle", true);
               // The erase flag is committed before the partner switch is touched, so it is
               // already stored when the increment listener runs.
               editor.commit();

               // setChecked on the other switch also runs that switch's listener, which writes
               // the same value as the explicit write right after.
               incrementNumBottleSwitch.setChecked(false);
               // getSharedPreferences returns the same underlying instance for the same name
               // within a process, so this second lookup reads and writes the same store as the
               // first.
               settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
               editor = settings.edit();
               editor.putBoolean("add_increment_num_bottle", false);
               // Whatever the state before the tap, the pair ends with erase true and increment
               // false.
               editor.commit();
            } else {
               // Turning erase off leaves the increment switch and key alone, so both options can
               // end up off.
               saveSetting(ProSettingsFragment.this, "add_erase_num_bottle", false);
            }
         }
      });
      // Mirror of the erase listener: turning increment on stores its key, then unchecks erase.
      // The reset listener's else branch then stores "add_erase_num_bottle" false before the
      // explicit write below does the same.
      incrementNumBottleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "add_increment_num_bottle", true);

               // The erase switch is unchecked from code; its listener and the write below both
               // clear its key.
               resetNumBottleSwitch.setChecked(false);
               // This is a separate editor from the one saveSetting used; each commit is
               // independent, and the last one leaves erase false.
               SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
               SharedPreferences.Editor editor = settings.edit();
               editor.putBoolean("add_erase_num_bottle", false);
               editor.commit();
            } else {
               // Turning increment off leaves the erase option untouched.
               saveSetting(ProSettingsFragment.this, "add_increment_num_bottle", false);
            }
         }
      });
      // The plain erase listeners from here on each store one key and change nothing else.
      resetNumLotSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "add_erase_num_lot", true);
            } else {
               saveSetting(ProSettingsFragment.this, "add_erase_num_lot", false);
            }
         }
      });
      // Stores "add_erase_num_box".
      resetNumBoxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "add_erase_num_box", true);
            } else {
               saveSetting(ProSettingsFragment.this, "add_erase_num_box", false);
            }
         }
      });
      // Stores "add_erase_ref_int".
      resetRefIntSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "add_erase_ref_int", true);
            } else {
               saveSetting(ProSettingsFragment.this, "add_erase_ref_int", false);
            }
         }
      });
      // Stores "add_erase_num_caisse".
      resetNumCaisseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "add_erase_num_caisse", true);
            } else {
               saveSetting(ProSettingsFragment.this, "add_erase_num_caisse", false);
            }
         }
      });
      // Stores "add_erase_exit_at".
      resetExitAtSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "add_erase_exit_at", true);
            } else {
               saveSetting(ProSettingsFragment.this, "add_erase_exit_at", false);
            }
         }
      });
      // Stores "add_erase_prepared_at".
      resetPreparedAtSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "add_erase_prepared_at", true);
            } else {
               saveSetting(ProSettingsFragment.this, "add_erase_prepared_at", false);
            }
         }
      });
      // Stores "add_erase_ref_client".
      resetRefClientSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "add_erase_ref_client", true);
            } else {
               saveSetting(ProSettingsFragment.this, "add_erase_ref_client", false);
            }
         }
      });
      // Stores "add_erase_ref_importer".
      resetRefImporterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "add_erase_ref_importer", true);
            } else {
               saveSetting(ProSettingsFragment.this, "add_erase_ref_importer", false);
            }
         }
      });
      // Stores "add_erase_ref_order".
      resetRefOrderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "add_erase_ref_order", true);
            } else {
               saveSetting(ProSettingsFragment.this, "add_erase_ref_order", false);
            }
         }
      });
      // Stores "add_erase_gencode".
      resetGencodeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "add_erase_gencode", true);
            } else {
               saveSetting(ProSettingsFragment.this, "add_erase_gencode", false);
            }
         }
      });
      // Stores "add_erase_country".
      resetCountrySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "add_erase_country", true);
            } else {
               saveSetting(ProSettingsFragment.this, "add_erase_country", false);
            }
         }
      });
      // Stores "add_erase_ref_case", matching the ref_case spelling.
      resetRefCaisseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "add_erase_ref_case", true);
            } else {
               saveSetting(ProSettingsFragment.this, "add_erase_ref_case", false);
            }
         }
      });
      // Stores "add_erase_ref_pallet".
      resetRefPalletSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "add_erase_ref_pallet", true);
            } else {
               saveSetting(ProSettingsFragment.this, "add_erase_ref_pallet", false);
            }
         }
      });

      ////////////////////////// ADD INDIVIDUAL REF EVENTS //////////////////////////
      addRefsHomeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         // "associate_home" is written here and read at the start of the associate restore.
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_home", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_home", false);
            }
         }
      });
      // Stores "associate_status".
      displayStatusAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_status", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_status", false);
            }
         }
      });
      // Stores "associate_crd".
      displayCrdAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_crd", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_crd", false);
            }
         }
      });
      // Shows or hides both associate bottle rows, then stores "associate_num_bottle". The
      // associate increment and erase keys are not changed here.
      displayNumBottleAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               incrementNumBottleAssociateLayout.setVisibility(View.VISIBLE);
               eraseNumBottleAssociateLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "associate_num_bottle", true);
            } else {
               incrementNumBottleAssociateLayout.setVisibility(View.GONE);
               eraseNumBottleAssociateLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "associate_num_bottle", false);
            }
         }
      });

      // Shows or hides eraseNumLotAssociateLayout, then stores "associate_num_lot".
      displayNumLotAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseNumLotAssociateLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "associate_num_lot", true);
            } else {
               eraseNumLotAssociateLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "associate_num_lot", false);
            }
         }
      });
      // Shows or hides eraseNumBoxAssociateLayout, then stores "associate_num_box".
      displayNumBoxAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseNumBoxAssociateLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "associate_num_box", true);
            } else {
               eraseNumBoxAssociateLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "associate_num_box", false);
            }
         }
      });
      // Shows or hides eraseRefIntAssociateLayout, then stores "associate_ref_int".
      displayRefIntAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseRefIntAssociateLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "associate_ref_int", true);
            } else {
               eraseRefIntAssociateLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "associate_ref_int", false);
            }
         }
      });
      // Shows or hides eraseNumCaisseAssociateLayout, then stores "associate_num_caisse".
      displayNumCaisseAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseNumCaisseAssociateLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "associate_num_caisse", true);
            } else {
               eraseNumCaisseAssociateLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "associate_num_caisse", false);
            }
         }
      });
      // Shows or hides eraseExitAtAssociateLayout, then stores "associate_exit_at".
      displayExitAtAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseExitAtAssociateLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "associate_exit_at", true);
            } else {
               eraseExitAtAssociateLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "associate_exit_at", false);
            }
         }
      });
      // Shows or hides erasePreparedAtAssociateLayout, then stores "associate_prepared_at".
      displayPreparedAtAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               erasePreparedAtAssociateLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "associate_prepared_at", true);
            } else {
               erasePreparedAtAssociateLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "associate_prepared_at", false);
            }
         }
      });
      // Shows or hides eraseRefClientAssociateLayout, then stores "associate_ref_client".
      displayRefClientAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseRefClientAssociateLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "associate_ref_client", true);
            } else {
               eraseRefClientAssociateLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "associate_ref_client", false);
            }
         }
      });
      // Shows or hides eraseRefImporterAssociateLayout, then stores "associate_ref_importer".
      displayRefImporterAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseRefImporterAssociateLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "associate_ref_importer", true);
            } else {
               eraseRefImporterAssociateLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "associate_ref_importer", false);
            }
         }
      });
      // Shows or hides eraseRefOrderAssociateLayout, then stores "associate_ref_order".
      displayRefOrderAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseRefOrderAssociateLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "associate_ref_order", true);
            } else {
               eraseRefOrderAssociateLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "associate_ref_order", false);
            }
         }
      });
      // Shows or hides eraseGencodeAssociateLayout, then stores "associate_gencode".
      displayGencodeAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseGencodeAssociateLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "associate_gencode", true);
            } else {
               eraseGencodeAssociateLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "associate_gencode", false);
            }
         }
      });
      // Shows or hides eraseCountryAssociateLayout, then stores "associate_country".
      displayCountryAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseCountryAssociateLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "associate_country", true);
            } else {
               eraseCountryAssociateLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "associate_country", false);
            }
         }
      });
      // Writes "associate_ref_case", the same spelling the restore reads.
      displayRefCaisseAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseRefCaisseAssociateLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "associate_ref_case", true);
            } else {
               eraseRefCaisseAssociateLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "associate_ref_case", false);
            }
         }
      });
      // Shows or hides eraseRefPalletAssociateLayout, then stores "associate_ref_pallet".
      displayRefPalletAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseRefPalletAssociateLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "associate_ref_pallet", true);
            } else {
               eraseRefPalletAssociateLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "associate_ref_pallet", false);
            }
         }
      });
      // Associate packaging only stores its key.
      displayPackagingAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_packaging", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_packaging", false);
            }
         }
      });
      // Turning increment on also unchecks erase and clears its key. A switch changed with
      // setChecked runs its own listener too, which writes the same value.
      incrementNumBottleAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               // The own key is stored before the partner is touched. Example: with erase on,
               // turning increment on stores increment true; then erase is unchecked, its listener
               // stores erase false, and the next line stores false once more.
               saveSetting(ProSettingsFragment.this, "associate_increment_num_bottle", true);

               // This unchecking runs resetNumBottleAssociateSwitch's else branch, which does not
               // touch increment, so no loop back into this listener is possible.
               resetNumBottleAssociateSwitch.setChecked(false);
               saveSetting(ProSettingsFragment.this, "associate_erase_num_bottle", false);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_increment_num_bottle", false);
            }
         }
      });
      // The same exclusion from the erase side, done with saveSetting instead of an inline editor.
      // It ends with erase true and increment false.
      resetNumBottleAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_erase_num_bottle", true);

               // Runs the increment listener's else branch, which stores
               // "associate_increment_num_bottle" false, and nothing more.
               incrementNumBottleAssociateSwitch.setChecked(false);
               saveSetting(ProSettingsFragment.this, "associate_increment_num_bottle", false);
            } else {
               // Turning erase off leaves the increment option as it was.
               saveSetting(ProSettingsFragment.this, "associate_erase_num_bottle", false);
            }
         }
      });
      // Stores "associate_erase_num_lot"; no partner.
      resetNumLotAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_erase_num_lot", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_erase_num_lot", false);
            }
         }
      });
      // Stores "associate_erase_num_box".
      resetNumBoxAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_erase_num_box", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_erase_num_box", false);
            }
         }
      });
      // Stores "associate_erase_ref_int".
      resetRefIntAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_erase_ref_int", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_erase_ref_int", false);
            }
         }
      });
      // Stores "associate_erase_num_caisse".
      resetNumCaisseAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_erase_num_caisse", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_erase_num_caisse", false);
            }
         }
      });
      // Stores "associate_erase_exit_at".
      resetExitAtAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_erase_exit_at", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_erase_exit_at", false);
            }
         }
      });
      // Stores "associate_erase_prepared_at".
      resetPreparedAtAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_erase_prepared_at", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_erase_prepared_at", false);
            }
         }
      });
      // Stores "associate_erase_ref_client".
      resetRefClientAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_erase_ref_client", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_erase_ref_client", false);
            }
         }
      });
      // Stores "associate_erase_ref_importer".
      resetRefImporterAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_erase_ref_importer", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_erase_ref_importer", false);
            }
         }
      });
      // Stores "associate_erase_ref_order".
      resetRefOrderAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_erase_ref_order", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_erase_ref_order", false);
            }
         }
      });
      // Stores "associate_erase_gencode".
      resetGencodeAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_erase_gencode", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_erase_gencode", false);
            }
         }
      });
      // Stores "associate_erase_country".
      resetCountryAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_erase_country", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_erase_country", false);
            }
         }
      });
      // Stores "associate_erase_ref_case".
      resetRefCaisseAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_erase_ref_case", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_erase_ref_case", false);
            }
         }
      });
      // Stores "associate_erase_ref_pallet", the last associate key written.
      resetRefPalletAssociateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_erase_ref_pallet", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_erase_ref_pallet", false);
            }
         }
      });

      ////////////////////////// ADD INDIVIDUAL BOX REF EVENTS //////////////////////////
      addRefsBoxHomeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         // "associate_box_home" is written here and read at the start of the box restore.
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_box_home", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_box_home", false);
            }
         }
      });
      // Stores "associate_box_status".
      displayStatusAssociateBoxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_box_status", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_box_status", false);
            }
         }
      });
      // Stores "associate_box_crd".
      displayCrdAssociateBoxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_box_crd", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_box_crd", false);
            }
         }
      });
      // The box group has no bottle-number listener, so its display listeners start at the lot
      // number.
      displayNumLotAssociateBoxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseNumLotAssociateBoxLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "associate_box_num_lot", true);
            } else {
               eraseNumLotAssociateBoxLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "associate_box_num_lot", false);
            }
         }
      });
      // Shows or hides eraseNumBoxAssociateBoxLayout, then stores "associate_box_num_box".
      displayNumBoxAssociateBoxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseNumBoxAssociateBoxLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "associate_box_num_box", true);
            } else {
               eraseNumBoxAssociateBoxLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "associate_box_num_box", false);
            }
         }
      });
      // Shows or hides eraseRefIntAssociateBoxLayout, then stores "associate_box_ref_int".
      displayRefIntAssociateBoxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseRefIntAssociateBoxLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "associate_box_ref_int", true);
            } else {
               eraseRefIntAssociateBoxLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "associate_box_ref_int", false);
            }
         }
      });
      // Shows or hides eraseNumCaisseAssociateBoxLayout, then stores "associate_box_num_caisse".
      displayNumCaisseAssociateBoxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseNumCaisseAssociateBoxLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "associate_box_num_caisse", true);
            } else {
               eraseNumCaisseAssociateBoxLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "associate_box_num_caisse", false);
            }
         }
      });
      // Shows or hides eraseExitAtAssociateBoxLayout, then stores "associate_box_exit_at".
      displayExitAtAssociateBoxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseExitAtAssociateBoxLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "associate_box_exit_at", true);
            } else {
               eraseExitAtAssociateBoxLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "associate_box_exit_at", false);
            }
         }
      });
      // Shows or hides erasePreparedAtAssociateBoxLayout, then stores "associate_box_prepared_at".
      displayPreparedAtAssociateBoxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               erasePreparedAtAssociateBoxLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "associate_box_prepared_at", true);
            } else {
               erasePreparedAtAssociateBoxLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "associate_box_prepared_at", false);
            }
         }
      });
      // Shows or hides eraseRefClientAssociateBoxLayout, then stores "associate_box_ref_client".
      displayRefClientAssociateBoxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseRefClientAssociateBoxLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "associate_box_ref_client", true);
            } else {
               eraseRefClientAssociateBoxLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "associate_box_ref_client", false);
            }
         }
      });
      // Shows or hides eraseRefImporterAssociateBoxLayout, then stores
      // "associate_box_ref_importer".
      displayRefImporterAssociateBoxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseRefImporterAssociateBoxLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "associate_box_ref_importer", true);
            } else {
               eraseRefImporterAssociateBoxLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "associate_box_ref_importer", false);
            }
         }
      });
      // Shows or hides eraseRefOrderAssociateBoxLayout, then stores "associate_box_ref_order".
      displayRefOrderAssociateBoxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseRefOrderAssociateBoxLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "associate_box_ref_order", true);
            } else {
               eraseRefOrderAssociateBoxLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "associate_box_ref_order", false);
            }
         }
      });
      // Shows or hides eraseGencodeAssociateBoxLayout, then stores "associate_box_gencode".
      displayGencodeAssociateBoxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseGencodeAssociateBoxLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "associate_box_gencode", true);
            } else {
               eraseGencodeAssociateBoxLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "associate_box_gencode", false);
            }
         }
      });
      // Shows or hides eraseCountryAssociateBoxLayout, then stores "associate_box_country".
      displayCountryAssociateBoxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseCountryAssociateBoxLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "associate_box_country", true);
            } else {
               eraseCountryAssociateBoxLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "associate_box_country", false);
            }
         }
      });
      // Shows or hides eraseRefPalletAssociateBoxLayout, then stores "associate_box_ref_pallet".
      displayRefPalletAssociateBoxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               eraseRefPalletAssociateBoxLayout.setVisibility(View.VISIBLE);
               saveSetting(ProSettingsFragment.this, "associate_box_ref_pallet", true);
            } else {
               eraseRefPalletAssociateBoxLayout.setVisibility(View.GONE);
               saveSetting(ProSettingsFragment.this, "associate_box_ref_pallet", false);
            }
         }
      });
      // Box packaging only stores its key.
      displayPackagingAssociateBoxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_box_packaging", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_box_packaging", false);
            }
         }
      });
      // Box erase listeners have no partner, so each stores one key and nothing else.
      resetNumLotAssociateBoxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_box_erase_num_lot", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_box_erase_num_lot", false);
            }
         }
      });
      // Stores "associate_box_erase_num_box".
      resetNumBoxAssociateBoxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_box_erase_num_box", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_box_erase_num_box", false);
            }
         }
      });
      // Stores "associate_box_erase_ref_int".
      resetRefIntAssociateBoxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_box_erase_ref_int", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_box_erase_ref_int", false);
            }
         }
      });
      // Stores "associate_box_erase_num_caisse".
      resetNumCaisseAssociateBoxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_box_erase_num_caisse", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_box_erase_num_caisse", false);
            }
         }
      });
      // Stores "associate_box_erase_exit_at".
      resetExitAtAssociateBoxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_box_erase_exit_at", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_box_erase_exit_at", false);
            }
         }
      });
      // Stores "associate_box_erase_prepared_at".
      resetPreparedAtAssociateBoxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_box_erase_prepared_at", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_box_erase_prepared_at", false);
            }
         }
      });
      // Stores "associate_box_erase_ref_client".
      resetRefClientAssociateBoxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_box_erase_ref_client", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_box_erase_ref_client", false);
            }
         }
      });
      // Stores "associate_box_erase_ref_importer".
      resetRefImporterAssociateBoxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_box_erase_ref_importer", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_box_erase_ref_importer", false);
            }
         }
      });
      // Stores "associate_box_erase_ref_order".
      resetRefOrderAssociateBoxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_box_erase_ref_order", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_box_erase_ref_order", false);
            }
         }
      });
      // Stores "associate_box_erase_gencode".
      resetGencodeAssociateBoxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_box_erase_gencode", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_box_erase_gencode", false);
            }
         }
      });
      // Stores "associate_box_erase_country".
      resetCountryAssociateBoxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_box_erase_country", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_box_erase_country", false);
            }
         }
      });
      // Stores "associate_box_erase_ref_pallet", the last box key.
      resetRefPalletAssociateBoxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "associate_box_erase_ref_pallet", true);
            } else {
               saveSetting(ProSettingsFragment.this, "associate_box_erase_ref_pallet", false);
            }
         }
      });

      ////////////////////////// DELETE HOME EVENT //////////////////////////
      deleteHomeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         // "delete_home" is written here and read just before the listeners are bound. The
         // listener stays active even when profilePro 2 hides the section that holds the switch.
         public void onCheckedChanged(CompoundButton v, boolean checked) {
            if (checked) {
               saveSetting(ProSettingsFragment.this, "delete_home", true);
            } else {
               saveSetting(ProSettingsFragment.this, "delete_home", false);
            }
         }
      });

      // The view is returned unattached; the fragment framework adds it to container. The fields
      // keep pointing into this view tree.
      return rootView;
   }

   /**
    * Adds nothing to Fragment.onCreate; all setup happens in onCreateView, which the framework
    * calls later.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }
}
