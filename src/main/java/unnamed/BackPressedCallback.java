package unnamed;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import id.web.smkn1telukkuantan.exam.MainActivity;

// Always enabled, so back never leaves the app; during an exam it steps the page back.
public class BackPressedCallback extends OnBackPressedCallback {
    private final MainActivity activity;

    public BackPressedCallback(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        WebView webView = MainActivity.accessWebView(this.activity);
        if (MainActivity.accessIsUjianActive(this.activity) && webView.canGoBack()) {
            webView.goBack();
        }
    }
}
