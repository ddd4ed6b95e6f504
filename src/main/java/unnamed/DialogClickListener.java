package unnamed;

import android.content.DialogInterface;

import id.web.smkn1telukkuantan.exam.MainActivity;

// The exit dialog's buttons: 0 confirms, 1 cancels.
public class DialogClickListener implements DialogInterface.OnClickListener {
    private final MainActivity activity;
    private final int type;

    public DialogClickListener(MainActivity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.type == 0) {
            MainActivity.accessOnExitConfirmed(this.activity, dialog, which);
        } else {
            MainActivity.accessOnExitCancelled(this.activity, dialog, which);
        }
    }
}
