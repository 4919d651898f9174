package app.bottle;

import fr.velvaren.app.MainActivity;

public class BackPressRunnable implements Runnable {

    public final android.app.Fragment task;

    public BackPressRunnable(android.app.Fragment runnable) {
        task = runnable;
    }

    /**
     * Needs the held fragment attached; getActivity() is null otherwise.
     */
    @Override
    public void run() {
        ((MainActivity) task.getActivity()).onBackPressed();
    }

}
