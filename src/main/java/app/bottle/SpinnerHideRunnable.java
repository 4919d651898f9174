package app.bottle;

import android.view.View;

/**
 * Stops the login spinner's rotation and hides it, reaching the spinner through the task's
 * enclosing SocialLoginFragment; SocialLoginTask.onPostExecute runs it.
 */
public class SpinnerHideRunnable implements Runnable {

    public final SocialLoginFragment.SocialLoginTask task;

    public SpinnerHideRunnable(SocialLoginFragment.SocialLoginTask t) {
        this.task = t;
    };

    @Override

    public void run() {
        task.getFragment().spinner.clearAnimation();
        task.getFragment().spinner.setVisibility(View.GONE);
    }
}
