/*
 * Countdown that does nothing on its ticks. When it ends, it shows a long toast reporting
 * caseCount cases with caseLabel, built from the owner fragment's strings. It then reruns the
 * owner's page load() with its loadMessage.
 */
package app.bottle;

import android.os.CountDownTimer;
import android.view.Gravity;
import android.widget.Toast;

import fr.velvaren.app.R;

/**
 * Timer.
 */

public class IdentificationTimer extends CountDownTimer {
    public final IdentificationFragment owner;

    public final int caseCount;

    public final String caseLabel;

    public IdentificationTimer(IdentificationFragment owner, long millisInFuture, long countDownInterval, int caseCount, String caseLabel) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
        this.caseCount = caseCount;
        this.caseLabel = caseLabel;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        // Skipped when the fragment is no longer attached, since getString and getActivity need an
        // attached fragment.
        if (owner.isAdded()) {

            String msg;
            // Only a count of exactly 1 uses the singular middle string; any other count, 0
            // included, uses the plural. For example, 3 gives part 1, "3", the plural part, the
            // label, "." and part 3.
            if (caseCount == 1) {
                msg = owner.getString(R.string.identification_case_ok_1) + " " + caseCount + " " + owner.getString(R.string.identification_case_ok_2_s) + " " + caseLabel + "." + owner.getString(R.string.identification_case_ok_3);
            } else {
                msg = owner.getString(R.string.identification_case_ok_1) + " " + caseCount + " " + owner.getString(R.string.identification_case_ok_2_p) + " " + caseLabel + "." + owner.getString(R.string.identification_case_ok_3);
            }

            Toast toastCases = Toast.makeText(owner.getActivity().getApplicationContext(), msg, Toast.LENGTH_LONG);
            toastCases.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
            toastCases.show();

            owner.webView.loadUrl("javascript:load('" + owner.loadMessage + "');");

        }
    }
}
