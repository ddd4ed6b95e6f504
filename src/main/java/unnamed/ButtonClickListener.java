package unnamed;

import android.view.View;

import id.web.smkn1telukkuantan.exam.MainActivity;

// One click listener for MainActivity's buttons; the type picks the handler.
public class ButtonClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final int type;

    public ButtonClickListener(MainActivity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onClick(View view) {
        switch (this.type) {
            case 0:
                MainActivity.accessOnCekTokenClick(this.activity, view);
                break;
            case 1:
                MainActivity.accessOnMulaiUjianClick(this.activity, view);
                break;
            case 2:
                MainActivity.accessOnKeluarClick(this.activity, view);
                break;
            case 3:
                MainActivity.accessOnRefreshClick(this.activity, view);
                break;
            default:
                MainActivity.accessOnDashboardClick(this.activity, view);
                break;
        }
    }
}
