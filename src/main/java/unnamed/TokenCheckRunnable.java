package unnamed;

import org.json.JSONObject;

import id.web.smkn1telukkuantan.exam.MainActivity;

// Without a response it asks the API (on a background thread); with one it hands the answer to
// the UI thread's onTokenResult.
public class TokenCheckRunnable implements Runnable {
    private final MainActivity activity;
    private final String kelas;
    private final String mapel;
    private final String token;
    private final JSONObject response;

    public TokenCheckRunnable(MainActivity activity, String kelas, String mapel, String token) {
        this.activity = activity;
        this.kelas = kelas;
        this.mapel = mapel;
        this.token = token;
        this.response = null;
    }

    public TokenCheckRunnable(MainActivity activity, JSONObject response, String kelas, String mapel) {
        this.activity = activity;
        this.kelas = kelas;
        this.mapel = mapel;
        this.token = null;
        this.response = response;
    }

    @Override
    public void run() {
        if (this.response == null) {
            MainActivity.accessRequestTokenCheck(this.activity, this.kelas, this.mapel, this.token);
        } else {
            MainActivity.accessOnTokenResult(this.activity, this.response, this.kelas, this.mapel);
        }
    }
}
