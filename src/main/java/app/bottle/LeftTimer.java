package app.bottle;

import android.os.CountDownTimer;

/**
 * Calls showIdentificationOk on the owner when the countdown ends. Ticks are ignored.
 */
public class LeftTimer extends CountDownTimer {
    public final IdentificationFragment owner;

    public LeftTimer(IdentificationFragment owner, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        IdentificationFragment.showIdentificationOk(owner);
    }
}
