/*
 * Lists the wine bottles stored in the local SQLite database as a list the user can search and
 * sort. onCreateView counts the rows of the Bottle table for the toolbar title, then loads the
 * bottles through BottleListDao in the sort order saved in the "settings" preferences. It then
 * wires up a BottleAdapter, a search field and two sort spinners. Picking a sort column or
 * direction writes the preference and calls refreshList, which reloads the list in that order and
 * reapplies the current search text. Tapping a bottle records its uid, opens the "bottle" screen
 * and hides the soft keyboard.
 */
package app.bottle;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import app.bottle.store.Bottle;
import app.bottle.store.BottleListDao;
import app.bottle.store.WineDatabaseHelper;
import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

import java.util.List;

public class VinothequeFragment extends Fragment
{
    // VINOTHEQUE UI
    public LinearLayout filtersLayout;
    /**
     * Sort column choice. Positions 0 to 5 map to the column names stored under
     * "wineLibraryOrder".
     */
    public Spinner orderSpinner;
    /**
     * Sort direction choice. Position 0 stands for ASC and position 1 for DESC, stored under
     * "wineLibraryOrderBy".
     */
    public Spinner orderBySpinner;
    public EditText searchField;
    public ListView wineList;

    /**
     * Carries its own database helper. Callers set repository.database before each listBottles
     * call and close the helper afterwards.
     */
    public BottleListDao repository;
    public BottleAdapter adapter;
    /**
     * The list last loaded from the database. refreshList replaces it with a new list rather than
     * changing this one in place.
     */
    public List<Bottle> bottles;

    /**
     * Reloads the bottles in the saved sort order and points the adapter at the new list.
     * onCreateView must have set repository, adapter and searchField first, or this throws.
     */
    public static void refreshList(VinothequeFragment fragment)
    {
        SharedPreferences preferences = fragment.getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        String order = "Bottle.date_updated";
        String orderby = "DESC";

        // The defaults apply only when a key has never been written, so a fresh install sorts by
        // Bottle.date_updated, newest first.
        order = preferences.getString("wineLibraryOrder", order);
        orderby = preferences.getString("wineLibraryOrderBy", orderby);

        // Refreshes the list
        fragment.repository.database = fragment.repository.dbHelper.getWritableDatabase();

        // Joins the two settings with a space into one ordering clause. For example,
        // "Producer.name" and "ASC" give "Producer.name ASC".
        fragment.bottles = fragment.repository.listBottles(order + " " + orderby);

        // The database is opened just for this read and closed right after, while the loaded list
        // stays in memory.
        fragment.repository.dbHelper.close();

        // The filter searches originalBottles and the click handler the static bottles. Both must
        // be replaced together or a search or a tap could resolve against the old ordering.
        fragment.adapter.originalBottles = fragment.bottles;
        fragment.adapter.bottles = fragment.bottles;
        // Redraws the rows at once. The filter call below then narrows them, and Filter.filter
        // does that work asynchronously.
        fragment.adapter.notifyDataSetChanged();
        // The search text still in the field narrows the new list again
        fragment.adapter.getFilter().filter(fragment.searchField.getText().toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Defaults used when the preferences hold no sort yet. They are reused below both to load
        // the list and to place the spinners.
        String order = "Bottle.date_updated";
        String orderby = "DESC";

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_vinotheque, container, false);

        // Counts bottles in database
        int count = 0;

        // Opens a separate helper just for the row count and closes it before the list is loaded.
        WineDatabaseHelper dbHelper = new WineDatabaseHelper(getActivity());
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        String query = "SELECT COUNT(*) FROM Bottle";
        Cursor result = database.rawQuery(query, null);

        // COUNT(*) always returns exactly one row, so reading column 0 of the first row gives the
        // total. For example, 12 stored bottles give a toolbar title ending in " (12)", and an
        // empty table gives " (0)".
        result.moveToFirst();
        count = result.getInt(0);
        result.close();

        dbHelper.close();

        // Changes Activity toolbar
        if(getActivity() != null)
        {
            ((MainActivity)getActivity()).refreshCellarCount();
            ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.title_vinotheque_empty);
            ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.menu_vinotheque) + " (" + count + ")");
            ((MainActivity) getActivity()).showDrawerIndicator();
        }

        // Retrieves user filters and order;
        SharedPreferences preferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Reads the same keys as refreshList, so the first load and later reloads sort the same
        // way.
        order = preferences.getString("wineLibraryOrder", order);
        orderby = preferences.getString("wineLibraryOrderBy", orderby);

        repository = new BottleListDao(getActivity());
        // The DAO reads this database field, so it must be set before listBottles is called below.
        repository.database = repository.dbHelper.getWritableDatabase();

        // Retrieves wine list, ordered by user filters
        bottles = repository.listBottles(order + " " + orderby);

        // Closing after the load means later reloads must reopen the database, as refreshList
        // does.
        repository.dbHelper.close();

        // UI components lookup
        filtersLayout = (LinearLayout) view.findViewById(R.id.linearLayoutFilters);
        orderSpinner = (Spinner) view.findViewById(R.id.spinnerOrder);
        orderBySpinner = (Spinner) view.findViewById(R.id.spinnerOrderBy);
        // refreshList also reads this field to reapply the filter after each reload.
        searchField = (EditText) view.findViewById(R.id.editTextSearch);
        wineList = (ListView) view.findViewById(R.id.listView);

        // The adapter receives the loaded list and the path of the app's internal files directory.
        adapter = new BottleAdapter(getActivity(), R.layout.listview_element_bottle, bottles, getActivity().getFilesDir().getPath());

        // Wine list plug
        wineList.setAdapter(adapter);
        // The empty-state view replaces the list whenever the adapter reports no rows, for
        // instance when the cellar holds no bottles.
        wineList.setEmptyView(view.findViewById(R.id.textViewEmpty));
        wineList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position is looked up in BottleAdapter.bottles, the list the
                // adapter shows, rather than in bottles.
                if(!bottles.isEmpty())
                {
                    Bottle bottle = BottleAdapter.bottles.get(position);
                    Bundle bundle = new Bundle();

                    // The uid goes both into WidApplication and into the bundle under "uid" before
                    // the bottle screen is opened.
                    WidApplication.selectedUid = bottle.uid;
                    bundle.putString("uid", WidApplication.selectedUid);

                    // Opens selected bottle
                    ((MainActivity)getActivity()).navigateTo("bottle", bundle, 1);

                    // Hides soft keyboard
                    Activity activity = getActivity();
                    // The keyboard is hidden after navigation has been requested, using the
                    // focused view's window.
                    InputMethodManager manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    View focused = activity.getCurrentFocus();

                    // If nothing has focus, a fresh View stands in so there is an object whose
                    // window token can be passed to hideSoftInputFromWindow.
                    if(focused == null)
                        focused = new View(activity);

                    manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }
            }
        });

        // Search field
        searchField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Every edit, deletions included, re-filters with the whole current text.
                adapter.getFilter().filter(editable.toString());
            }
        });

        // Spinner option lists
        String[] optionList = getResources().getStringArray(R.array.wine_library_order);
        // These arrays fill the spinners. Their order must match the position mappings below, both
        // in the restore code and in the listeners.
        String[] optionListBy = getResources().getStringArray(R.array.wine_library_order_by);

        // Adds options in spinner
        ArrayAdapter<String> dataAdapter =  new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_sm, optionList);
        ArrayAdapter<String> dataAdapterBy =  new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_sm, optionListBy);

        // Plug spinner adapters to spinners
        orderSpinner.setAdapter(dataAdapter);
        orderBySpinner.setAdapter(dataAdapterBy);

        // Positions spinner to match last known user choice
        int pos = 0;
        int posBy = 0;

        // Any direction other than ASC, in any letter case, selects position 1. So "desc" and an
        // unrecognised value both give 1.
        posBy = preferences.getString("wineLibraryOrderBy", orderby).equalsIgnoreCase("ASC") ? 0 : 1;

        // Column names are compared ignoring case. A stored value matching none of the six leaves
        // pos at 0, the date-updated entry.
        if(preferences.getString("wineLibraryOrder", order).equalsIgnoreCase("Bottle.date_updated"))
        {
            pos = 0;
        }
        else if(preferences.getString("wineLibraryOrder", order).equalsIgnoreCase("Producer.name"))
        {
            pos = 1;
        }
        else if(preferences.getString("wineLibraryOrder", order).equalsIgnoreCase("Bottle_Profile.vintage"))
        {
            pos = 2;
        }
        else if(preferences.getString("wineLibraryOrder", order).equalsIgnoreCase("Bottle.volume"))
        {
            pos = 3;
        }
        else if(preferences.getString("wineLibraryOrder", order).equalsIgnoreCase("Bottle_Profile.region"))
        {
            pos = 4;
        }
        else if(preferences.getString("wineLibraryOrder", order).equalsIgnoreCase("Bottle_Profile.robe"))
        {
            pos = 5;
        }

        // Restores both spinners before their listeners are attached below.
        orderSpinner.setSelection(pos);
        orderBySpinner.setSelection(posBy);

        // Spinner change listeners
        orderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id)
            {
                // Changes user order setting
                SharedPreferences.Editor preferencesEditor = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit();

                // Each position writes the column name that the restore code above maps back to
                // the same position. For example, position 2 saves Bottle_Profile.vintage, which
                // restores to 2. A position outside 0 to 5 writes nothing, and the stored order
                // stays.
                if(position == 0)
                {
                    preferencesEditor.putString("wineLibraryOrder", "Bottle.date_updated");
                }
                else if(position == 1)
                {
                    preferencesEditor.putString("wineLibraryOrder", "Producer.name");
                }
                else if(position == 2)
                {
                    preferencesEditor.putString("wineLibraryOrder", "Bottle_Profile.vintage");
                }
                else if(position == 3)
                {
                    preferencesEditor.putString("wineLibraryOrder", "Bottle.volume");
                }
                else if(position == 4)
                {
                    preferencesEditor.putString("wineLibraryOrder", "Bottle_Profile.region");
                }
                else if(position == 5)
                {
                    preferencesEditor.putString("wineLibraryOrder", "Bottle_Profile.robe");
                }

                // commit writes synchronously before refreshList reads the same preferences back.
                preferencesEditor.commit();

                refreshList(VinothequeFragment.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
                // Nothing selected
            }
        });

        orderBySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id)
            {
                // Changes user orderby setting
                SharedPreferences.Editor preferencesEditor = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit();

                // Position 0 saves ASC and position 1 saves DESC, matching how posBy is restored
                // above.
                if(position == 0)
                {
                    preferencesEditor.putString("wineLibraryOrderBy", "ASC");
                }
                else if(position == 1)
                {
                    preferencesEditor.putString("wineLibraryOrderBy", "DESC");
                }

                preferencesEditor.commit();

                // Reloads with the new direction and the unchanged column.
                refreshList(VinothequeFragment.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
                // Nothing selected
            }
        });

        return view;
    }
}
