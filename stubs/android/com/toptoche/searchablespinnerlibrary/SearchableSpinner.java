/*
 * The picker dialog here has no search field, unlike the library's, which filters the entries as
 * the user types. Without a ListAdapter, a tap acts as on a plain Spinner.
 */
package com.toptoche.searchablespinnerlibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.Spinner;

/**
 * Stand-in for the SearchableSpinner of the library com.toptoche.searchablespinnerlibrary, which
 * is not served to this build. It is not that library: it is a Spinner written from the app's own
 * calls (the country pickers of the add pages). It keeps only what they use: inflation from XML,
 * setTitle and setPositiveButton. A tap opens a dialog with that title, the spinner's entries and
 * that closing button; choosing an entry selects it.
 */
public class SearchableSpinner extends Spinner {

    private String title;
    private String positiveButton;

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Title of the picker dialog. */
    public void setTitle(String title) {
        this.title = title;
    }

    /** Text of the button that closes the picker dialog without a choice. */
    public void setPositiveButton(String positiveButton) {
        this.positiveButton = positiveButton;
    }

    @Override
    public boolean performClick() {
        if (!(getAdapter() instanceof ListAdapter)) {
            return super.performClick();
        }
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setSingleChoiceItems((ListAdapter) getAdapter(), getSelectedItemPosition(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setSelection(which);
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(positiveButton, null)
                .show();
        return true;
    }
}
