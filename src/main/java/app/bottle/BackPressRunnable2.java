package app.bottle;

import fr.velvaren.app.MainActivity;

public class BackPressRunnable2 implements Runnable {
    public final HostFragment.FragmentHolder host;

    public BackPressRunnable2(HostFragment.FragmentHolder host) {
        this.host = host;
    }

    // goes back from the holder's enclosing fragment
    @Override
    public void run() {
        ((MainActivity) host.this$0.getActivity()).onBackPressed();
    }
}
