package unnamed;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import id.web.smkn1telukkuantan.exam.MainActivity;

// Keeps links inside the exam WebView (the default once a client is set), shows the loading
// text and the offline panel, and blocks a Google Form's submit buttons on every page loaded
// within the first 30 minutes.
public class ExamWebViewClient extends WebViewClient {
    private final MainActivity activity;

    public ExamWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        MainActivity.accessSplashText(this.activity).setVisibility(View.VISIBLE);
        MainActivity.accessLayoutOffline(this.activity).setVisibility(View.GONE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        MainActivity.accessSplashText(this.activity).setVisibility(View.GONE);
        boolean isGoogleForm = url != null && url.contains("viewform");
        MainActivity.accessSetIsGoogleForm(this.activity, isGoogleForm);
        long elapsedMinutes = (SystemClock.elapsedRealtime() - MainActivity.accessStartTime(this.activity)) / 60000;
        if (isGoogleForm && elapsedMinutes < 30) {
            MainActivity.accessBlokTombolKirim(this.activity, true);
        }
    }

    // The newer overload calls this one for main-frame failures only, and API 21 and 22 have
    // only this one.
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        MainActivity.accessLayoutOffline(this.activity).setVisibility(View.VISIBLE);
    }
}
