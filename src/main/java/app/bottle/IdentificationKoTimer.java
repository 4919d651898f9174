/*
 * Delays the identification failure screen. Once started, the countdown waits millisInFuture and
 * then passes the owner to the static IdentificationFragment.showIdentificationKo.
 */
package app.bottle;

import android.os.CountDownTimer;

/**
 * Calls showIdentificationKo on the owner when the countdown ends. Ticks are ignored.
 */
public class IdentificationKoTimer extends CountDownTimer {
    public final IdentificationFragment owner;

    public IdentificationKoTimer(IdentificationFragment owner, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        // The owner is handed in because the target method is static.
        IdentificationFragment.showIdentificationKo(owner);
    }
}
