/*
 * Delays the identification success screen. Once started, the countdown waits millisInFuture and
 * then passes the owner to the static IdentificationFragment.showIdentificationOk.
 */
package app.bottle;

import android.os.CountDownTimer;

/**
 * Calls showIdentificationOk on the owner when the countdown ends. Ticks are ignored.
 */
public class IdentificationOkTimer extends CountDownTimer {
    public final IdentificationFragment owner;

    public IdentificationOkTimer(IdentificationFragment owner, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        // The owner is handed in because the target method is static.
        IdentificationFragment.showIdentificationOk(owner);
    }
}
