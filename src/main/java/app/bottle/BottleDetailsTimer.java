/*
 * Waits for a countdown to end and then, if the identification fragment is still attached, opens
 * the bottle screen with the stored bundle and reloads the fragment's page; each tick does
 * nothing.
 */
package app.bottle;

import android.os.Bundle;
import android.os.CountDownTimer;

import fr.velvaren.app.MainActivity;

public class BottleDetailsTimer extends CountDownTimer {

    public final IdentificationFragment fragment;
    public final Bundle bundle;
    
    public BottleDetailsTimer(IdentificationFragment fragment, long millisInFuture, long countDownInterval, Bundle bundle) {
        super(millisInFuture, countDownInterval);
        this.fragment = fragment;
        this.bundle = bundle;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        if (fragment.isAdded()) {
            ((MainActivity) fragment.getActivity()).navigateTo("bottle", bundle, 1);
            fragment.reloadPage();
        } 
    }
    
}
