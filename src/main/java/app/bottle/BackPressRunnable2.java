package app.bottle;

import fr.velvaren.app.MainActivity;

public class BackPressRunnable2 implements Runnable {
    public final android.app.Fragment host;

    public BackPressRunnable2(android.app.Fragment host) {
        this.host = host;
    }

    // goes back from the held fragment
    @Override
    public void run() {
        ((MainActivity) host.getActivity()).onBackPressed();
    }
}
