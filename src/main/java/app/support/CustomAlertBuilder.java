/*
 * Alert builder that inflates its own dialog layout and routes icon, message and title calls into
 * that layout's views instead of the builder's defaults. When shown, it hides the title panel if
 * no title text was set.
 */
package app.support;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.velvaren.app.R;

public class CustomAlertBuilder extends AlertDialog.Builder {
    /**
     * Found in the inflated layout at construction; the setters write straight into them, so each
     * id must exist in that layout.
     */
    public View dialogView;
    public TextView titleView;
    public TextView messageView;
    public ImageView iconView;
    public View titleDivider;

    public CustomAlertBuilder(Context context) {
        super(context);
        View inflate = View.inflate(context, R.layout.qustom_dialog_layout, null);
        this.dialogView = inflate;
        setView(inflate);
        this.titleView = (TextView) this.dialogView.findViewById(R.id.alertTitle);
        this.messageView = (TextView) this.dialogView.findViewById(R.id.message);
        this.iconView = (ImageView) this.dialogView.findViewById(R.id.icon);
        this.titleDivider = this.dialogView.findViewById(R.id.titleDivider);
    }

    @Override
    public AlertDialog.Builder setIcon(int resId) {
        this.iconView.setImageResource(resId);
        // Returns this builder so calls chain as on the base builder.
        return this;
    }

    @Override
    public AlertDialog.Builder setMessage(int resId) {
        this.messageView.setText(resId);
        return this;
    }

    @Override
    public AlertDialog.Builder setTitle(CharSequence title) {
        // Writes into the layout's own title view, which show() then checks for emptiness.
        this.titleView.setText(title);
        return this;
    }

    @Override
    public AlertDialog.Builder setIcon(Drawable icon) {
        this.iconView.setImageDrawable(icon);
        return this;
    }

    @Override
    public AlertDialog.Builder setMessage(CharSequence message) {
        this.messageView.setText(message);
        return this;
    }

    /**
     * The title check must run before super.show(), which builds and displays the dialog.
     */
    @Override
    public android.app.AlertDialog show() {
        // Hide the title area when no title was set
        if (this.titleView.getText().equals("")) {
            // GONE, so the hidden title panel takes no space.
            this.dialogView.findViewById(R.id.topPanel).setVisibility(View.GONE);
        }
        return super.show();
    }
}
