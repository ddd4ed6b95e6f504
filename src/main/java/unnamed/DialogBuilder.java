package unnamed;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

// Builds an AppCompat AlertDialog from the params MainActivity fills in.
public class DialogBuilder {
    public final DialogParams params = new DialogParams();
    private final Context context;

    public DialogBuilder(Context context) {
        this.context = context;
    }

    public AlertDialog create() {
        return new AlertDialog.Builder(this.context)
                .setTitle(this.params.title)
                .setMessage(this.params.message)
                .setView(this.params.view)
                .setPositiveButton(this.params.positiveButtonText, this.params.positiveButtonListener)
                .setNegativeButton(this.params.negativeButtonText, this.params.negativeButtonListener)
                .setCancelable(this.params.cancelable)
                .create();
    }
}
