/*
 * Delays the no-connection message. Once started, the countdown waits millisInFuture and then
 * calls showNoInternet on the owner fragment itself.
 */
package app.bottle;

import android.os.CountDownTimer;

/**
 * Calls showNoInternet on the owner when the countdown ends. Ticks are ignored.
 */
public class NoInternetTimer extends CountDownTimer {
    public final IdentificationFragment owner;

    public NoInternetTimer(IdentificationFragment owner, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        // An instance call, unlike the static calls used by the two identification timers.
        owner.showNoInternet();
    }
}
