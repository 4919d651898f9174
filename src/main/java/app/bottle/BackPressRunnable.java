package app.bottle;

import fr.velvaren.app.MainActivity;

public class BackPressRunnable implements Runnable {

    public final FragmentHolder task;

    public BackPressRunnable(FragmentHolder runnable) {
        task = runnable;
    }

    /**
     * Needs the held fragment attached; getActivity() is null otherwise.
     */
    @Override
    public void run() {
        ((MainActivity) task.fragment.getActivity()).onBackPressed();
    }

}
