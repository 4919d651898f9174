/*
 * Waits for a countdown to end and then, if the identification fragment is still attached, shows a
 * long centered toast with the no-info text and sends the fragment's load message to its page
 * again.
 */
package app.bottle;

import android.os.CountDownTimer;
import android.view.Gravity;
import android.widget.Toast;

import fr.velvaren.app.R;

import app.util.StringUtils;

public class NoInfoTimer extends CountDownTimer {

    public final IdentificationFragment fragment;
    
    public NoInfoTimer(IdentificationFragment fragment, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.fragment = fragment;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        if (fragment.isAdded()) {
            Toast toast = Toast.makeText(fragment.getActivity().getApplicationContext(), 
                    fragment.getResources().getString(R.string.wid_no_info), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            // The message is placed inside a single-quoted JavaScript call, so the page's load()
            // runs with loadMessage as its one argument.
            fragment.webView.loadUrl(StringUtils.startBuilder("javascript:load('")
                    .append(fragment.loadMessage).append("');")
                    .toString());
        }
    }
    
}
