/*
 * Runnable that sends a back press to the MainActivity hosting the given fragment; any other host
 * type makes the cast throw.
 */
package app.bottle;

import fr.velvaren.app.MainActivity;

public class HostBackPressRunnable implements Runnable {
    public final android.app.Fragment host;

    public HostBackPressRunnable(android.app.Fragment host) {
        this.host = host;
    }

    // goes back from the held fragment
    @Override
    public void run() {
        ((MainActivity) host.getActivity()).onBackPressed();
    }
}
