package id.web.smkn1telukkuantan.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 6, 7, 9 to 11 and 13 to 15 during an exam started through the app. */
public class ExamScreenTest extends AppTestBase {
    @Test
    public void timerLocksExitForThirtyMinutes() {
        startExam();
        // Robolectric's running frames move the clock on by 15 ms each; paused, the ticks stay on the second.
        ShadowChoreographer.setPaused(true);
        WebView webView = view(R.id.webView);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        idleFor(Duration.ofSeconds(125));
        assertEquals("02:05", text(R.id.txtTimer));
        assertEquals("27:55", text(R.id.txtCountdownLock));
        assertVisibility(View.VISIBLE, R.id.layoutLockTimer);
        assertFalse(view(R.id.btnKeluar).isEnabled());
        view(R.id.btnKeluar).performClick();
        assertEquals("⏳ Tunggu 27 menit 55 detik lagi untuk keluar!", ShadowToast.getTextOfLatestToast());

        idleFor(Duration.ofSeconds(1800 - 125));
        assertEquals("30:00", text(R.id.txtTimer));
        assertVisibility(View.GONE, R.id.layoutLockTimer);
        assertTrue(view(R.id.btnKeluar).isEnabled());
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("_observerKirim.disconnect()"));
        view(R.id.btnKeluar).performClick();
        latestDialog("Keluar dari Ujian");
        // Focus lost to the exit dialog is no violation.
        this.activity.onWindowFocusChanged(false);
        idleFor(Duration.ofMillis(150));
        assertVisibility(View.GONE, R.id.txtViolationCounter);
    }

    @Test
    public void leavingTheAppIsCountedThenReturnsHome() {
        startExam();
        this.activity.onWindowFocusChanged(false);
        this.activity.onWindowFocusChanged(true);
        idleFor(Duration.ofMillis(150));
        assertVisibility(View.GONE, R.id.txtViolationCounter);

        this.activity.onWindowFocusChanged(false);
        idleFor(Duration.ofMillis(150));
        assertEquals("Kemungkinan Pelanggaran : 1", text(R.id.txtViolationCounter));
        assertEquals(1, this.activity.getSharedPreferences("exam", Context.MODE_PRIVATE).getInt("violation_count", 0));
        assertEquals("🚫 PELANGGARAN: Keluar aplikasi!", ShadowToast.getTextOfLatestToast());
        assertVisibility(View.GONE, R.id.loginContainer);
        idleFor(Duration.ofSeconds(2));
        assertVisibility(View.VISIBLE, R.id.loginContainer);
    }

    @Test
    public void usbDebuggingFoundAfterResumeIsViolation() {
        startExam();
        Settings.Global.putInt(this.activity.getContentResolver(), "adb_enabled", 1);
        this.controller.pause().resume();
        idle();
        assertEquals("Kemungkinan Pelanggaran : 1", text(R.id.txtViolationCounter));
        assertEquals("🚫 PELANGGARAN: Mode Developer / USB Debugging aktif!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageClientShowsLoadingOfflineAndBlocksSubmit() {
        startExam();
        WebView webView = view(R.id.webView);
        ShadowWebView shadowWebView = shadowOf(webView);
        WebViewClient client = shadowWebView.getWebViewClient();
        String url = shadowWebView.getLastLoadedUrl();
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
        assertVisibility(View.VISIBLE, R.id.layoutOffline);
        view(R.id.btnRefresh).performClick();
        assertEquals(1, shadowWebView.getReloadInvocations());
        client.onPageStarted(webView, url, null);
        assertVisibility(View.VISIBLE, R.id.splashText);
        assertVisibility(View.GONE, R.id.layoutOffline);
        client.onPageFinished(webView, url);
        assertVisibility(View.GONE, R.id.splashText);
        assertTrue(shadowWebView.getLastLoadedUrl().startsWith("javascript:"));
    }

    @Test
    public void backStepsExamPageButNeverLeaves() {
        launch();
        this.activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(this.activity.isFinishing());
        startExam();
        ShadowWebView shadowWebView = shadowOf(this.<WebView>view(R.id.webView));
        shadowWebView.setCanGoBack(true);
        this.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(this.activity.isFinishing());
    }

    @Test
    public void dashboardReturnsHomeAndClearsExam() {
        startExam();
        view(R.id.btnDashboard).performClick();
        assertVisibility(View.VISIBLE, R.id.loginContainer);
        assertVisibility(View.GONE, R.id.ujianContentFrame);
        assertEquals("ASESMEN SEKOLAH CONTOH", text(R.id.txtJudulHeader));
        assertFalse(this.activity.getSharedPreferences("exam", Context.MODE_PRIVATE).contains("link_ujian"));
    }
}
