package unnamed;

import android.os.SystemClock;
import android.view.View;

import id.web.smkn1telukkuantan.exam.MainActivity;

// Type 1 is the exam timer, type 0 the device checks; each runs once a second until removed.
public class TickRunnable implements Runnable {
    private final MainActivity activity;
    private final int type;
    // Set on the first tick past 30 minutes, so the lock panel hides and the submit buttons are
    // unblocked only once; cleared while under 30 minutes.
    private boolean lockEnded;

    public TickRunnable(MainActivity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void run() {
        if (this.type == 1) {
            tickTimer();
            MainActivity.accessTimerHandler(this.activity).postDelayed(this, 1000L);
        } else {
            checkDevice();
            MainActivity.accessSecurityHandler(this.activity).postDelayed(this, 1000L);
        }
    }

    private void tickTimer() {
        int elapsedSeconds = (int) ((SystemClock.elapsedRealtime() - MainActivity.accessStartTime(this.activity)) / 1000);
        int elapsedMinutes = elapsedSeconds / 60;
        MainActivity.accessTxtTimer(this.activity).setText(String.format("%02d:%02d", elapsedMinutes, elapsedSeconds % 60));
        MainActivity.accessUpdateBtnKeluarState(this.activity, elapsedMinutes);
        if (elapsedMinutes < 30) {
            int remainingSeconds = 1800 - elapsedSeconds;
            this.lockEnded = false;
            MainActivity.accessLayoutLockTimer(this.activity).setVisibility(View.VISIBLE);
            MainActivity.accessTxtCountdownLock(this.activity).setText(String.format("%02d:%02d", remainingSeconds / 60, remainingSeconds % 60));
        } else if (!this.lockEnded) {
            this.lockEnded = true;
            MainActivity.accessLayoutLockTimer(this.activity).setVisibility(View.GONE);
            if (MainActivity.accessIsGoogleForm(this.activity)) {
                MainActivity.accessBlokTombolKirim(this.activity, false);
            }
        }
    }

    private void checkDevice() {
        if (!MainActivity.accessIsAntiCheatActive(this.activity) || !MainActivity.accessIsUjianActive(this.activity)
                || MainActivity.accessSudahMelanggar(this.activity)) {
            return;
        }
        if (MainActivity.accessIsDeveloperModeEnabled(this.activity) || MainActivity.accessIsUsbDebuggingOn(this.activity)) {
            MainActivity.accessTriggerViolation(this.activity, "Mode Developer / USB Debugging aktif!");
        } else if (MainActivity.accessIsOverlayPermissionOn(this.activity)) {
            MainActivity.accessTriggerViolation(this.activity, "Izin tampil di atas aplikasi lain aktif!");
        } else if (MainActivity.accessIsAccessibilitySuspicious(this.activity)) {
            MainActivity.accessTriggerViolation(this.activity, "Layanan aksesibilitas mencurigakan!");
        }
    }
}
