/*
 * Runnable that, when run, asks the fragment's host activity, cast to MainActivity, to handle a
 * back press.
 */
package app.bottle;

import fr.velvaren.app.MainActivity;

public class BackPressRunnable implements Runnable {

    public final android.app.Fragment fragment;

    public BackPressRunnable(android.app.Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        ((MainActivity) fragment.getActivity()).onBackPressed();
    }

}
