package unnamed;

import android.view.View;
import android.widget.AdapterView;

import id.web.smkn1telukkuantan.exam.MainActivity;

// The kelas spinner: each selection refills the exam spinner.
public class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {
    private final MainActivity activity;

    public SpinnerSelectListener(int type, MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        MainActivity.accessUpdateSpinnerUjian(this.activity);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
