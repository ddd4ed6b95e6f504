package unnamed;

import id.web.smkn1telukkuantan.exam.MainActivity;

// The actions MainActivity posts to a handler or runs on a thread; the type picks the action.
public class DelayedActionRunnable implements Runnable {
    private final MainActivity activity;
    private final int type;

    public DelayedActionRunnable(MainActivity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void run() {
        switch (this.type) {
            case 0:
                MainActivity.accessClearLoadStatus(this.activity);
                break;
            case 1:
                MainActivity.accessClearTokenStatus(this.activity);
                break;
            case 2:
                MainActivity.accessOnViolationTimeout(this.activity);
                break;
            case 3:
                MainActivity.accessOnTokenError(this.activity);
                break;
            case 4:
                MainActivity.accessOnDataUjianLoaded(this.activity);
                break;
            case 5:
                MainActivity.accessOnDataUjianError(this.activity);
                break;
            case 6:
                MainActivity.accessCheckFocusViolation(this.activity);
                break;
            case 7:
                MainActivity.accessFetchDataUjian(this.activity);
                break;
            default:
                MainActivity.accessStartPinning(this.activity);
                break;
        }
    }
}
