/*
 * Runs an exam lockdown screen with two views: a login view, where a student picks a class and an
 * exam from a list fetched from a web API and checks a token, and an exam view, where the returned
 * link is loaded in a WebView while a timer, a violation counter, screen pinning and window-focus
 * monitoring run. The list fetch and the token check run on background threads, and their results
 * return to the UI thread through runOnUiThread. Helper listener, runnable and WebViewClient
 * classes reach this activity's private state only through the static access methods. The exam
 * flags, startTime and the "exam" SharedPreferences file, which holds the start time, link, class,
 * subject and violation count, are shared between the two views. onCreate must wire the views
 * before any handler runs, mulaiUjian needs a successful token check first, and resetToHome
 * returns to the login view.
 */
package id.web.smkn1telukkuantan.exam;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BackPressedCallback;
import unnamed.DialogBuilder;
import unnamed.DialogClickListener;
import unnamed.ButtonClickListener;
import unnamed.DelayedActionRunnable;
import unnamed.TokenCheckRunnable;
import unnamed.SpinnerSelectListener;
import unnamed.DialogParams;
import unnamed.TickRunnable;
import unnamed.ExamWebViewClient;

/**
 * Lifecycle hooks drive the lockdown: onResume and onWindowFocusChanged re-pin the screen, onPause
 * and onResume stop and restart the periodic ticks, and onDestroy removes every pending callback.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Read once, when the class loads, from a system property. Both the getData and the checkToken
     * requests append "?action=..." directly, so the configured URL must not already carry a query
     * string.
     */
    private static final String API_URL = System.getProperty("exam.api.url", "https://script.google.com/macros/s/YOUR_SCRIPT_ID/exec");
    /**
     * 1,800,000 ms is 30 minutes, the same length as the exit wait that handleBtnKeluarClick
     * enforces.
     */
    private static final long EXAM_LOCK_TIME_MS = 1800000;
    /**
     * Default admin code; the system property exam.admin.code sets the one in use.
     */
    private static final String KODE_ADMIN = "00000";
    /**
     * 4,800,000 ms is 80 minutes of wall-clock time. loadViolationData drops a saved violation
     * count once this much time has passed since the stored violation_start.
     */
    private static final long VIOLATION_RESET_TIME = 4800000;
    private Button btnCekToken;
    private LinearLayout btnDashboard;
    private LinearLayout btnKeluar;
    private Button btnMulaiUjian;
    private LinearLayout btnRefresh;
    private EditText edtToken;
    private Runnable focusRunnable;
    private LinearLayout footerFrame;
    private LinearLayout headerFrame;
    /**
     * Set by mulaiUjian and accessActivateAntiCheat and cleared by resetToHome. Focus loss counts
     * as a violation only while this flag is true.
     */
    private boolean isAntiCheatActive;
    private boolean isDeveloperModeEnabled;
    /**
     * True while the exit dialog is open, so the focus loss that the dialog itself causes is not
     * counted as leaving the app.
     */
    private boolean isDialogShowing;
    private boolean isGoogleForm;
    /**
     * Starts true so that paksaSematkan tries to pin. startPinning sets it to false when
     * startLockTask throws, and later re-pin attempts are then skipped.
     */
    private boolean isPinningSupported = true;
    private boolean isUjianActive;
    private LinearLayout layoutLockTimer;
    private LinearLayout layoutOffline;
    private LinearLayout loginContainer;
    /**
     * Stays empty until a token check succeeds. mulaiUjian refuses to start while it is empty, and
     * resetToHome empties it again.
     */
    private String linkUjian = "";
    /**
     * Written on a background thread by fetchDataUjian and read on the UI thread by
     * updateSpinnerUjian. Both sides lock on this list object.
     */
    private List<Map<String, String>> ujianList = new ArrayList<>();
    private FrameLayout ujianContentFrame;
    private TextView txtCountdownLock;
    private TextView txtJudulHeader;
    private TextView txtStatus;
    private TextView txtTimer;
    private TextView txtViolationCounter;
    private ProgressBar progressBar;
    private Spinner spinnerKelas;
    private Spinner spinnerUjian;
    private TextView splashText;
    private WebView webView;
    /**
     * A latch that allows one violation per exam round. triggerViolation sets it, and mulaiUjian,
     * resetTimer and resetToHome clear it.
     */
    private boolean sudahMelanggar = false;
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private Runnable timerRunnable;
    /**
     * An elapsedRealtime base for the exam timer and the 30-minute exit gate. It is zero until
     * resetTimer runs.
     */
    private long startTime = 0;
    /**
     * The elapsedRealtime of the latest violation, or zero when none is pending.
     */
    private long violationTime = 0;
    /**
     * Persisted as violation_count, so it survives a restart within the reset window.
     */
    private int violationCount = 0;
    private final Handler securityHandler = new Handler(Looper.getMainLooper());
    private Runnable securityRunnable;
    private final Handler focusHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the "kelas" and "mapel" keys, filled on a successful token check and read by
     * mulaiUjian for the header and the saved prefs.
     */
    private Map<String, String> selectedUjian = new HashMap<>();

    // Accessors used by the listener, runnable and WebViewClient classes.
    public static boolean accessIsGoogleForm(MainActivity activity) {
        return activity.isGoogleForm;
    }

    public static boolean accessIsUjianActive(MainActivity activity) {
        return activity.isUjianActive;
    }

    public static LinearLayout accessLayoutLockTimer(MainActivity activity) {
        return activity.layoutLockTimer;
    }

    public static LinearLayout accessLayoutOffline(MainActivity activity) {
        return activity.layoutOffline;
    }

    public static Handler accessSecurityHandler(MainActivity activity) {
        return activity.securityHandler;
    }

    public static TextView accessSplashText(MainActivity activity) {
        return activity.splashText;
    }

    public static long accessStartTime(MainActivity activity) {
        return activity.startTime;
    }

    public static boolean accessSudahMelanggar(MainActivity activity) {
        return activity.sudahMelanggar;
    }

    public static Handler accessTimerHandler(MainActivity activity) {
        return activity.timerHandler;
    }

    public static TextView accessTxtCountdownLock(MainActivity activity) {
        return activity.txtCountdownLock;
    }

    public static TextView accessTxtTimer(MainActivity activity) {
        return activity.txtTimer;
    }

    public static WebView accessWebView(MainActivity activity) {
        return activity.webView;
    }

    public static void accessActivateAntiCheat(MainActivity activity) {
        // Can only switch anti-cheat on. Switching it off happens in resetToHome.
        activity.isAntiCheatActive = true;
    }

    public static void accessSetIsGoogleForm(MainActivity activity, boolean isGoogleForm) {
        activity.isGoogleForm = isGoogleForm;
    }

    public static void accessBlokTombolKirim(MainActivity activity, boolean isBlock) {
        activity.blokTombolKirim(isBlock);
    }

    public static boolean accessIsAccessibilitySuspicious(MainActivity activity) {
        return activity.isAccessibilitySuspicious();
    }

    public static boolean accessIsOverlayPermissionOn(MainActivity activity) {
        return activity.isOverlayPermissionOn();
    }

    public static boolean accessIsUsbDebuggingOn(MainActivity activity) {
        return activity.isUsbDebuggingOn();
    }

    public static void accessTriggerViolation(MainActivity activity, String reason) {
        activity.triggerViolation(reason);
    }

    public static void accessUpdateBtnKeluarState(MainActivity activity, int elapsedMinutes) {
        activity.updateBtnKeluarState(elapsedMinutes);
    }

    public static void accessUpdateSpinnerUjian(MainActivity activity) {
        activity.updateSpinnerUjian();
    }

    public static void accessClearLoadStatus(MainActivity activity) {
        activity.clearLoadStatus();
    }

    public static void accessOnExitCancelled(MainActivity activity, DialogInterface dialog, int which) {
        activity.onExitCancelled(dialog, which);
    }

    public static void accessRequestTokenCheck(MainActivity activity, String kelas, String mapel, String token) {
        activity.requestTokenCheck(kelas, mapel, token);
    }

    public static void accessOnCekTokenClick(MainActivity activity, View view) {
        activity.onCekTokenClick(view);
    }

    public static void accessOnExitConfirmed(MainActivity activity, DialogInterface dialog, int which) {
        activity.onExitConfirmed(dialog, which);
    }

    public static void accessOnKeluarClick(MainActivity activity, View view) {
        activity.onKeluarClick(view);
    }

    public static void accessOnViolationTimeout(MainActivity activity) {
        activity.onViolationTimeout();
    }

    public static void accessOnDataUjianLoaded(MainActivity activity) {
        activity.onDataUjianLoaded();
    }

    public static void accessOnDataUjianError(MainActivity activity) {
        activity.onDataUjianError();
    }

    public static void accessOnTokenResult(MainActivity activity, JSONObject response, String kelas, String mapel) {
        activity.onTokenResult(response, kelas, mapel);
    }

    public static void accessFetchDataUjian(MainActivity activity) {
        activity.fetchDataUjian();
    }

    public static void accessCheckFocusViolation(MainActivity activity) {
        activity.checkFocusViolation();
    }

    public static void accessStartPinning(MainActivity activity) {
        activity.startPinning();
    }

    public static void accessOnMulaiUjianClick(MainActivity activity, View view) {
        activity.onMulaiUjianClick(view);
    }

    public static void accessOnDashboardClick(MainActivity activity, View view) {
        activity.onDashboardClick(view);
    }

    public static void accessClearTokenStatus(MainActivity activity) {
        activity.clearTokenStatus();
    }

    public static void accessOnTokenError(MainActivity activity) {
        activity.onTokenError();
    }

    public static void accessOnRefreshClick(MainActivity activity, View view) {
        activity.onRefreshClick(view);
    }

    public static LinearLayout accessFooterFrame(MainActivity activity) {
        return activity.footerFrame;
    }

    public static boolean accessIsAntiCheatActive(MainActivity activity) {
        return activity.isAntiCheatActive;
    }

    public static boolean accessIsDeveloperModeEnabled(MainActivity activity) {
        return activity.isDeveloperModeEnabled;
    }

    // Disables the form's submit buttons (or restores them) through injected JavaScript.
    private void blokTombolKirim(boolean isBlock) {
        // When the WebView has not been looked up yet, nothing is injected.
        if (this.webView != null) {
            if (isBlock) {
                // The script scans buttons, role="button" divs and submit inputs. Any whose text
                // or aria-label contains "kirim" or "submit", but not "berikut" or "next", is
                // disabled, dimmed to 0.5 and marked data-blocked, while "next" buttons are forced
                // back on. A MutationObserver kept on window._observerKirim re-runs the scan
                // whenever the DOM changes, and it is created only once per page.
                this.webView.loadUrl("javascript:(function(){function processButtons() {document.querySelectorAll('button, div[role=\"button\"], input[type=\"submit\"]').forEach(function(btn) {var text = (btn.textContent || btn.innerText || '').toLowerCase().trim();var label = (btn.getAttribute('aria-label') || '').toLowerCase();var isKirim = text.includes('kirim') || text.includes('submit') || label.includes('kirim') || label.includes('submit');var isBerikutnya = text.includes('berikut') || text.includes('next') || label.includes('berikut') || label.includes('next');if (isKirim && !isBerikutnya) {btn.disabled = true;btn.style.pointerEvents = 'none';btn.style.opacity = '0.5';btn.setAttribute('data-blocked', 'true');}if (isBerikutnya) {btn.disabled = false;btn.style.pointerEvents = 'auto';btn.style.opacity = '1';}});}processButtons();if (!window._observerKirim) {window._observerKirim = new MutationObserver(function() { processButtons(); });window._observerKirim.observe(document.body, { childList: true, subtree: true });}})()");
            } else {
                // Undoing the block disconnects the observer, re-enables every matched button and
                // clears each form's onsubmit. It then swaps every button and submit input for a
                // clone, because cloneNode does not copy listeners added through addEventListener.
                this.webView.loadUrl("javascript:(function(){if (window._observerKirim) {window._observerKirim.disconnect();window._observerKirim = null;}document.querySelectorAll('button, div[role=\"button\"], input[type=\"submit\"]').forEach(function(btn) {btn.disabled = false;btn.style.pointerEvents = 'auto';btn.style.opacity = '1';});document.querySelectorAll('form').forEach(function(form) {form.onsubmit = null;});document.querySelectorAll('button, input[type=\"submit\"]').forEach(function(btn) {var newBtn = btn.cloneNode(true);btn.parentNode.replaceChild(newBtn, btn);});})()");
            }
        }
    }

    private void cekToken() {
        // The exam spinner always has at least its placeholder item, so getSelectedItem is not
        // null here.
        String selectedUjianStr = this.spinnerUjian.getSelectedItem().toString();
        // The token is trimmed and uppercased, so "ab12 " is sent as "AB12".
        String token = this.edtToken.getText().toString().trim().toUpperCase();
        if (selectedUjianStr.equals("-- Pilih Ujian --") || token.isEmpty()) {
            Toast.makeText(this, "Pilih Ujian dan isi Token!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The button stays disabled until onTokenResult or onTokenError enables it again, which
        // blocks duplicate requests.
        this.btnCekToken.setEnabled(false);
        this.progressBar.setVisibility(View.VISIBLE);
        this.txtStatus.setText("🔍 Memeriksa...");
        // Splits the "kls - mpl" label built in updateSpinnerUjian at its first separator only, so a
        // mapel that itself contains " - " is sent whole.
        String[] parts = selectedUjianStr.split(" - ", 2);
        // For example, "XI TKJ - Matematika - Wajib" gives kelas "XI TKJ" and mapel "Matematika -
        // Wajib".
        final String kelas = parts[0].trim();
        // A label without the separator sends an empty mapel.
        final String mapel = parts.length > 1 ? parts[1].trim() : "";
        // The network call runs on a new thread so the UI thread is not blocked.
        new Thread(new TokenCheckRunnable(this, kelas, mapel, token)).start();
    }

    private void checkDeveloperMode() {
        // Read once, from onCreate. A missing setting counts as off, and turning developer options
        // on later is not seen until the activity is created again.
        this.isDeveloperModeEnabled = Settings.Secure.getInt(getContentResolver(), "development_settings_enabled", 0) == 1;
    }

    private void disableBtnKeluar() {
        // Enabled, clickable and alpha change together, so the button both looks inactive and
        // ignores taps.
        this.btnKeluar.setEnabled(false);
        this.btnKeluar.setAlpha(0.5f);
        this.btnKeluar.setClickable(false);
    }

    private void disableBtnReset() {
        // The dashboard button dims further (0.3) than the exit button (0.5) when disabled.
        this.btnDashboard.setEnabled(false);
        this.btnDashboard.setClickable(false);
        this.btnDashboard.setAlpha(0.3f);
    }

    private void enableBtnKeluar() {
        this.btnKeluar.setEnabled(true);
        this.btnKeluar.setAlpha(1.0f);
        this.btnKeluar.setClickable(true);
    }

    private void enableBtnReset() {
        this.btnDashboard.setEnabled(true);
        this.btnDashboard.setClickable(true);
        this.btnDashboard.setAlpha(1.0f);
    }

    private String encodeUrlParam(String param) {
        try {
            // URLEncoder uses form encoding, so a space becomes "+" and "&" becomes "%26". UTF-8
            // is always available, so the fallback below returns the raw value only on an
            // unexpected failure.
            return URLEncoder.encode(param, "UTF-8");
        } catch (Exception e) {
            return param;
        }
    }

    private void handleBtnKeluarClick() {
        // Outside an exam, the exit dialog opens at once with no wait.
        if (!this.isUjianActive) {
            showExitDialog();
            return;
        }
        // elapsedRealtime keeps counting during deep sleep and ignores wall-clock changes, so
        // changing the clock cannot shorten the wait.
        long elapsed = SystemClock.elapsedRealtime() - this.startTime;
        // Example: 125 s elapsed leaves 1675 s, shown as 27 min 55 s.
        int elapsedSeconds = (int) (elapsed / 1000);
        int elapsedMinutes = elapsedSeconds / 60;
        // For example, at 1,799 s elapsedMinutes is 29, so the toast reads "0 menit 1 detik". From
        // 1,800 s the dialog opens.
        if (elapsedMinutes < 30) {
            int remainingSeconds = 1800 - elapsedSeconds;
            Toast.makeText(this, String.format("⏳ Tunggu %d menit %d detik lagi untuk keluar!", remainingSeconds / 60, remainingSeconds % 60), Toast.LENGTH_SHORT).show();
        } else {
            showExitDialog();
        }
    }

    private void initTimer() {
        // Must run before mulaiUjian or onResume posts timerRunnable. onCreate calls it through
        // setupUjianScreen.
        this.timerRunnable = new TickRunnable(this, 1);
    }

    private void initializeViews() {
        // Every other method reads these fields, so this must run after setContentView and before
        // any listener or handler is set up.
        this.loginContainer = findViewById(R.id.loginContainer);
        this.spinnerKelas = findViewById(R.id.spinnerKelas);
        this.spinnerUjian = findViewById(R.id.spinnerUjian);
        this.edtToken = findViewById(R.id.edtToken);
        this.btnCekToken = findViewById(R.id.btnCekToken);
        this.btnMulaiUjian = findViewById(R.id.btnMulaiUjian);
        this.progressBar = findViewById(R.id.progressBar);
        this.txtStatus = findViewById(R.id.txtStatus);
        this.headerFrame = findViewById(R.id.headerFrame);
        this.footerFrame = findViewById(R.id.footerFrame);
        this.ujianContentFrame = findViewById(R.id.ujianContentFrame);
        this.webView = findViewById(R.id.webView);
        this.splashText = findViewById(R.id.splashText);
        this.txtTimer = findViewById(R.id.txtTimer);
        this.txtJudulHeader = findViewById(R.id.txtJudulHeader);
        this.txtCountdownLock = findViewById(R.id.txtCountdownLock);
        this.layoutLockTimer = findViewById(R.id.layoutLockTimer);
        this.layoutOffline = findViewById(R.id.layoutOffline);
        this.btnKeluar = findViewById(R.id.btnKeluar);
        this.btnRefresh = findViewById(R.id.btnRefresh);
        this.btnDashboard = findViewById(R.id.btnDashboard);
        this.txtViolationCounter = findViewById(R.id.txtViolationCounter);
    }

    private boolean isAccessibilitySuspicious() {
        AccessibilityManager am = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        if (am != null) {
            // The all-feedback-types mask counts every enabled service. More than three is treated
            // as suspicious.
            return am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK).size() > 3;
        }
        return false;
    }

    private boolean isOverlayPermissionOn() {
        // Below API 23 the overlay permission is granted at install and is not checked, so this
        // returns false there.
        return Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(this);
    }

    private boolean isUsbDebuggingOn() {
        // Reads the Global adb_enabled setting. A missing value counts as off.
        return Settings.Global.getInt(getContentResolver(), "adb_enabled", 0) == 1;
    }

    private void clearTokenStatus() {
        this.txtStatus.setText("");
    }

    private void onTokenResult(JSONObject response, String kelas, String mapel) {
        // Runs on the UI thread. The progress UI is restored first, so it resets whichever branch
        // below is taken.
        this.progressBar.setVisibility(View.GONE);
        this.btnCekToken.setEnabled(true);
        try {
            // getString throws JSONException when a key is missing, and that case falls into the
            // "Error parsing" branch.
            if (response.getString("status").equals("success")) {
                // The link and the chosen class and subject are stored only here, which is what
                // lets mulaiUjian proceed.
                this.linkUjian = response.getString("link");
                this.selectedUjian.put("kelas", kelas);
                this.selectedUjian.put("mapel", mapel);
                this.txtStatus.setText("✅ TOKEN BENAR!");
                this.btnMulaiUjian.setVisibility(View.VISIBLE);
                // A follow-up action runs 2 seconds after the success message appears.
                new Handler(Looper.getMainLooper()).postDelayed(new DelayedActionRunnable(this, 1), 2000L);
            } else {
                // The server's own message is shown after the cross mark.
                this.txtStatus.setText("❌ " + response.getString("message"));
                this.btnMulaiUjian.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            this.txtStatus.setText("❌ Error parsing");
            this.btnMulaiUjian.setVisibility(View.GONE);
        }
    }

    private void onTokenError() {
        // Called when the request or the JSON parsing failed, so nothing from the response is
        // kept.
        this.progressBar.setVisibility(View.GONE);
        this.btnCekToken.setEnabled(true);
        this.txtStatus.setText("❌ Error");
    }

    // Runs on a background thread; the result is handed back to the UI thread.
    private void requestTokenCheck(String kelas, String mapel, String token) {
        try {
            // Each parameter is URL-encoded, so spaces and "&" inside a class or subject name
            // cannot break the query.
            String response = makeApiRequest(API_URL + "?action=checkToken&kelas=" + encodeUrlParam(kelas) + "&mapel=" + encodeUrlParam(mapel) + "&token=" + encodeUrlParam(token));
            // A body that is not a JSON object throws here and takes the error path.
            JSONObject json = new JSONObject(response);
            runOnUiThread(new TokenCheckRunnable(this, json, kelas, mapel));
        } catch (Exception e) {
            // Any failure, whether network, HTTP error or JSON, is reported on the UI thread with
            // the same generic handler.
            runOnUiThread(new DelayedActionRunnable(this, 3));
        }
    }

    private void onDataUjianError() {
        // The existing list stays as it was, apart from any partial clear done in fetchDataUjian.
        this.progressBar.setVisibility(View.GONE);
        this.txtStatus.setText("❌ Error");
    }

    // Runs on a background thread; the result is handed back to the UI thread.
    private void fetchDataUjian() {
        try {
            String response = makeApiRequest(API_URL + "?action=getData");
            // The body must be a JSON array whose items each hold the string keys "kls" and "mpl".
            // A missing key throws and ends the loop.
            JSONArray array = new JSONArray(response);
            // The list is cleared before parsing. If an item later fails to parse, only the
            // entries added before it remain.
            // The lock keeps updateSpinnerUjian on the UI thread from reading a half-filled list.
            synchronized (this.ujianList) {
                this.ujianList.clear();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    // Values are trimmed here, so updateSpinnerUjian can match the class prefix at
                    // the start of the string.
                    map.put("kls", item.getString("kls").trim());
                    map.put("mpl", item.getString("mpl").trim());
                    this.ujianList.add(map);
                }
            }
            // Once the list is filled, a completion action is handed to the UI thread.
            runOnUiThread(new DelayedActionRunnable(this, 4));
        } catch (Exception e) {
            runOnUiThread(new DelayedActionRunnable(this, 5));
        }
    }

    private void clearLoadStatus() {
        this.txtStatus.setText("");
    }

    private void onDataUjianLoaded() {
        // Runs on the UI thread after a fetch that threw no exception.
        this.progressBar.setVisibility(View.GONE);
        // A valid but empty array shows "data ujian kosong", and the follow-up action is not
        // scheduled.
        if (this.ujianList.isEmpty()) {
            this.txtStatus.setText("❌ Data ujian kosong");
            return;
        }
        this.txtStatus.setText("✅ Data dimuat");
        // A follow-up action runs 2 seconds after the success message.
        new Handler(Looper.getMainLooper()).postDelayed(new DelayedActionRunnable(this, 0), 2000L);
    }

    private void onCekTokenClick(View view) {
        cekToken();
    }

    private void onMulaiUjianClick(View view) {
        mulaiUjian();
    }

    private void startPinning() {
        // startLockTask throws when pinning is not allowed. The catch records that, so
        // paksaSematkan stops trying.
        try {
            startLockTask();
            this.isPinningSupported = true;
        } catch (Exception e) {
            this.isPinningSupported = false;
        }
    }

    private void onKeluarClick(View view) {
        handleBtnKeluarClick();
    }

    private boolean onJudulHeaderLongClick(View view) {
        showAdminLogin();
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    private void onRefreshClick(View view) {
        // Reloads the page currently in the WebView, such as an exam form that failed to load.
        this.webView.reload();
    }

    private void onDashboardClick(View view) {
        // Ignored outside an exam, where the button is also disabled.
        if (!this.isUjianActive) {
            return;
        }
        resetToHome();
    }

    private void checkFocusViolation() {
        // All four conditions are checked again when this runs, because the 150 ms delay may span
        // the opening of a dialog, a reset or an earlier violation.
        if (this.isAntiCheatActive && !this.isDialogShowing && !this.sudahMelanggar && this.isUjianActive) {
            triggerViolation("Keluar aplikasi!");
        }
    }

    private void onAdminCodeEntered(EditText passInput, DialogInterface dialog, int which) {
        // The system property exam.admin.code, when set, replaces the built-in code.
        if (passInput.getText().toString().equals(System.getProperty("exam.admin.code", KODE_ADMIN))) {
            try {
                // A failure to unpin, for example because the screen was never pinned, is ignored
                // so that the exit still goes ahead.
                stopLockTask();
            } catch (Exception e) {
            }
            // commit writes synchronously, so the removal is saved before finishAffinity closes
            // every activity in the task.
            getSharedPreferences("exam", MODE_PRIVATE).edit().remove("start_time").commit();
            finishAffinity();
            return;
        }
        // A wrong code only shows a toast, and the dialog closes without further effect.
        Toast.makeText(this, "❌ Kode Salah!", Toast.LENGTH_SHORT).show();
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        try {
            // The lock task is stopped before finishing. A failure is ignored for the same reason
            // as in onAdminCodeEntered.
            stopLockTask();
        } catch (Exception e) {
        }
        // All four exam keys are cleared with commit, so the values are gone before the task
        // finishes. The violation keys are kept.
        getSharedPreferences("exam", MODE_PRIVATE).edit().remove("start_time").remove("link_ujian").remove("kelas").remove("mapel").commit();
        this.isDialogShowing = false;
        finishAffinity();
    }

    private void onExitCancelled(DialogInterface dialog, int which) {
        // Clearing the flag lets focus loss count as a violation again.
        this.isDialogShowing = false;
    }

    private void onViolationTimeout() {
        // A violation ends the exam round and returns to the login view.
        resetToHome();
    }

    private void loadDataUjian() {
        // The loading state shows at once, and the fetch runs on a new thread so the UI thread is
        // never blocked by the network.
        this.progressBar.setVisibility(View.VISIBLE);
        this.txtStatus.setText("⏳ Memuat Data...");
        new Thread(new DelayedActionRunnable(this, 7)).start();
    }

    private void loadViolationData() {
        SharedPreferences prefs = getSharedPreferences("exam", MODE_PRIVATE);
        int savedCount = prefs.getInt("violation_count", 0);
        // violation_start is wall-clock time (currentTimeMillis), unlike the exam timer.
        long savedStartTime = prefs.getLong("violation_start", 0);
        if (savedStartTime != 0) {
            long elapsedSinceViolation = System.currentTimeMillis() - savedStartTime;
            // For example, a violation 10 minutes ago gives 600,000 ms, below 4,800,000, so the
            // count is kept. At 81 minutes, 4,860,000 ms resets it. A negative age, after the
            // clock was moved back, also resets it.
            if (elapsedSinceViolation >= VIOLATION_RESET_TIME || elapsedSinceViolation < 0) {
                prefs.edit().remove("violation_count").remove("violation_start").apply();
                this.violationCount = 0;
            } else {
                this.violationCount = savedCount;
            }
        } else {
            // With no saved start time, the saved count is taken as is. Normally it is 0, because
            // both keys are written together.
            this.violationCount = savedCount;
        }
        updateViolationCounter();
    }

    private String makeApiRequest(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Plain GET requests, each with 10-second connect and read limits. A slow server raises an
        // IOException, which the callers treat as an error.
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        // The reader is closed and the connection released on the error path too.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            StringBuilder result = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                // readLine drops line breaks, so the body comes back joined without newlines,
                // which does not affect JSON parsing.
                result.append(line);
            }
            return result.toString();
        } finally {
            conn.disconnect();
        }
    }

    private void mulaiUjian() {
        // linkUjian is filled only by a successful token check.
        if (this.linkUjian.isEmpty()) {
            Toast.makeText(this, "Cek Token dulu!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The exam flags are set before the UI switches, so focus checks and ticks see the exam as
        // active.
        this.isUjianActive = true;
        this.isAntiCheatActive = true;
        enableBtnReset();
        this.sudahMelanggar = false;
        this.violationTime = 0L;
        updateViolationCounter();
        // resetTimer sets the new startTime that the timer and the exit gate measure from.
        resetTimer();
        getSharedPreferences("exam", MODE_PRIVATE).edit().putLong("start_time", SystemClock.elapsedRealtime()).apply();
        // The link, class, subject and start time are saved to "exam" preferences. onExitConfirmed
        // and resetToHome remove the link, class and subject again.
        getSharedPreferences("exam", MODE_PRIVATE).edit().putString("link_ujian", this.linkUjian).putString("kelas", this.selectedUjian.get("kelas")).putString("mapel", this.selectedUjian.get("mapel")).putLong("start_time", this.startTime).apply();
        this.loginContainer.setVisibility(View.GONE);
        this.ujianContentFrame.setVisibility(View.VISIBLE);
        this.webView.setVisibility(View.VISIBLE);
        this.splashText.setVisibility(View.VISIBLE);
        this.txtJudulHeader.setText("ASESMEN - " + this.selectedUjian.get("kelas") + " (" + this.selectedUjian.get("mapel") + ")");
        this.txtTimer.setText("00:00");
        String urlToLoad = this.linkUjian;
        // For example, ".../viewform" becomes ".../viewform?embedded=true", while
        // ".../viewform?usp=sf_link" gets "&embedded=true" instead.
        boolean isGoogleForm = urlToLoad.contains("viewform");
        if (isGoogleForm && !urlToLoad.contains("embedded=true")) {
            String separator = urlToLoad.contains("?") ? "&" : "?";
            urlToLoad = urlToLoad + separator + "embedded=true";
        }
        this.webView.loadUrl(urlToLoad);
        // The timer tick starts at once on the main-thread handler. onResume posts it again after
        // a pause.
        this.timerHandler.post(this.timerRunnable);
    }

    private void paksaSematkan() {
        // Called on every resume and every gain of window focus, so unpinning is undone whenever
        // the activity returns to the front.
        if (this.isPinningSupported) {
            try {
                startLockTask();
            } catch (Exception e) {
            }
        }
    }

    private void resetTimer() {
        // Uses elapsedRealtime, the same clock that handleBtnKeluarClick measures against.
        this.startTime = SystemClock.elapsedRealtime();
        getSharedPreferences("exam", MODE_PRIVATE).edit().putLong("start_time", this.startTime).apply();
        this.sudahMelanggar = false;
        this.violationTime = 0L;
        this.txtTimer.setText("00:00");
    }

    private void resetToHome() {
        // Pending ticks and focus checks are removed first, so none of them runs against the
        // cleared state below.
        this.timerHandler.removeCallbacks(this.timerRunnable);
        this.securityHandler.removeCallbacks(this.securityRunnable);
        this.focusHandler.removeCallbacks(this.focusRunnable);
        this.isUjianActive = false;
        this.isAntiCheatActive = false;
        this.sudahMelanggar = false;
        this.violationTime = 0L;
        this.linkUjian = "";
        this.selectedUjian.clear();
        // The exam link and names are removed with commit, so a restart does not find the old
        // exam.
        getSharedPreferences("exam", MODE_PRIVATE).edit().remove("link_ujian").remove("kelas").remove("mapel").commit();
        this.loginContainer.setVisibility(View.VISIBLE);
        this.ujianContentFrame.setVisibility(View.GONE);
        this.webView.setVisibility(View.GONE);
        // Loading about:blank unloads the exam page and stops its scripts, including the
        // submit-button observer.
        this.webView.loadUrl("about:blank");
        this.txtJudulHeader.setText("ASESMEN SEKOLAH CONTOH");
        this.txtTimer.setText("00:00");
        this.spinnerKelas.setSelection(0);
        // The exam spinner is reset to the placeholder only. A new class selection rebuilds it
        // from ujianList.
        this.spinnerUjian.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new String[]{"-- Pilih Ujian --"}));
        this.edtToken.setText("");
        this.txtStatus.setText("");
        this.btnMulaiUjian.setVisibility(View.GONE);
        this.layoutLockTimer.setVisibility(View.GONE);
        // Both footer buttons are disabled until the next exam starts.
        disableBtnKeluar();
        disableBtnReset();
        Toast.makeText(this, "Kembali ke Home - Tunggu 30 menit untuk keluar", Toast.LENGTH_SHORT).show();
    }

    private void setupBackButton() {
        // The callback is tied to this activity's lifecycle, so it is removed when the activity is
        // destroyed.
        getOnBackPressedDispatcher().addCallback(this, new BackPressedCallback(this));
    }

    private void setupFullscreen() {
        // The system bars stay hidden and return only briefly after a swipe.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void setupKeyboardDetection() {
        // The footer hides while the soft keyboard covers more than a quarter of the screen, that
        // is while the visible frame ends that far above the root view's bottom.
        final View contentView = findViewById(android.R.id.content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                Rect visibleFrame = new Rect();
                contentView.getWindowVisibleDisplayFrame(visibleFrame);
                int rootHeight = contentView.getRootView().getHeight();
                // For example, with a 2,000 px root and a visible bottom at 1,200, the gap of 800
                // exceeds 500 and the footer hides. A 100 px navigation bar gap keeps it shown.
                boolean keyboardOpen = rootHeight - visibleFrame.bottom > rootHeight / 4;
                MainActivity.this.footerFrame.setVisibility(keyboardOpen ? View.GONE : View.VISIBLE);
            }
        });
    }

    private void setupLoginScreen() {
        ArrayList<String> kelasList = new ArrayList<>();
        // These labels must match the strings that updateSpinnerUjian compares against, including
        // the placeholder.
        kelasList.add("-- Pilih Kelas --");
        kelasList.add("KELAS X");
        kelasList.add("KELAS XI");
        kelasList.add("KELAS XII");
        ArrayAdapter<String> kelasAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, kelasList);
        kelasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.spinnerKelas.setAdapter(kelasAdapter);
        // Selecting a class goes through SpinnerSelectListener mode 1. Codes 0 and 1 on
        // ButtonClickListener select the token-check and start actions.
        this.spinnerKelas.setOnItemSelectedListener(new SpinnerSelectListener(1, this));
        this.btnCekToken.setOnClickListener(new ButtonClickListener(this, 0));
        this.btnMulaiUjian.setOnClickListener(new ButtonClickListener(this, 1));
    }

    private void setupScreenPinning() {
        // Pinning is requested 500 ms after onCreate rather than at once.
        new Handler(Looper.getMainLooper()).postDelayed(new DelayedActionRunnable(this, 8), 500L);
    }

    private void setupUjianScreen() {
        // Runs during onCreate even before any exam starts, so timerRunnable, focusRunnable and
        // securityRunnable are never null when onResume or onWindowFocusChanged uses them.
        setupWebView();
        setupKeyboardDetection();
        initTimer();
        this.btnKeluar.setOnClickListener(new ButtonClickListener(this, 2));
        this.txtJudulHeader.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View view) {
                return MainActivity.this.onJudulHeaderLongClick(view);
            }
        });
        this.btnRefresh.setOnClickListener(new ButtonClickListener(this, 3));
        this.btnDashboard.setOnClickListener(new ButtonClickListener(this, 4));
        this.focusRunnable = new DelayedActionRunnable(this, 6);
        // The security tick uses TickRunnable mode 0 on securityHandler. The exam timer uses mode
        // 1 on timerHandler.
        this.securityRunnable = new TickRunnable(this, 0);
    }

    private void setupWebView() {
        WebSettings settings = this.webView.getSettings();
        // The suffix lets pages recognise requests coming from this app.
        settings.setUserAgentString(settings.getUserAgentString() + " SEKOLAHCONTOH-EXAM-APP");
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content URLs are off, and HTTP resources on HTTPS pages are blocked.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Page loading events are handled by ExamWebViewClient, which uses the access methods
        // above.
        this.webView.setWebViewClient(new ExamWebViewClient(this));
    }

    private void showAdminLogin() {
        final EditText passInput = new EditText(this);
        passInput.setHint("Masukkan Kode Admin");
        passInput.setPadding(50, 20, 50, 20);
        // The number-only keyboard limits input to digits, so the admin code must be numeric.
        passInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        DialogBuilder builder = new DialogBuilder(this);
        DialogParams params = builder.params;
        params.title = "Akses Admin";
        params.message = "Masukkan kode untuk keluar paksa:";
        params.view = passInput;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                MainActivity.this.onAdminCodeEntered(passInput, dialogInterface, i);
            }
        };
        params.positiveButtonText = "KELUAR";
        params.positiveButtonListener = listener;
        params.negativeButtonText = "BATAL";
        // A null listener makes BATAL simply dismiss the dialog.
        params.negativeButtonListener = null;
        params.cancelable = true;
        builder.create().show();
    }

    private void showExitDialog() {
        // Set before the dialog is shown, so the focus loss it causes is ignored by
        // onWindowFocusChanged.
        this.isDialogShowing = true;
        DialogBuilder builder = new DialogBuilder(this);
        DialogParams params = builder.params;
        params.title = "Keluar dari Ujian";
        params.message = "Anda yakin ingin keluar?";
        params.positiveButtonText = "YA, KELUAR";
        params.positiveButtonListener = new DialogClickListener(this, 0);
        params.negativeButtonText = "BATAL";
        params.negativeButtonListener = new DialogClickListener(this, 1);
        // Not cancelable, so one of the two buttons must be pressed, and each of their listeners
        // leads to isDialogShowing being cleared.
        params.cancelable = false;
        builder.create().show();
    }

    private void triggerViolation(String reason) {
        // Further violations are ignored until the latch is cleared, so rapid focus losses count
        // only once.
        if (this.sudahMelanggar) {
            return;
        }
        this.sudahMelanggar = true;
        this.violationTime = SystemClock.elapsedRealtime();
        this.violationCount++;
        updateViolationCounter();
        this.txtTimer.setText("00:00");
        Toast.makeText(this, "🚫 PELANGGARAN: " + reason, Toast.LENGTH_LONG).show();
        disableBtnKeluar();
        // violation_start is rewritten on every violation, so the 80-minute reset window counts
        // from the latest one.
        getSharedPreferences("exam", MODE_PRIVATE).edit().putInt("violation_count", this.violationCount).putLong("violation_start", System.currentTimeMillis()).apply();
        // After 2 seconds a follow-up action runs, which leaves time for the toast to be read.
        new Handler(Looper.getMainLooper()).postDelayed(new DelayedActionRunnable(this, 2), 2000L);
    }

    private void updateBtnKeluarState(int elapsedMinutes) {
        // Outside an exam, the exit button is always enabled.
        if (!this.isUjianActive) {
            enableBtnKeluar();
        } else if (elapsedMinutes < 30) {
            disableBtnKeluar();
        } else {
            enableBtnKeluar();
        }
    }

    private void updateSpinnerUjian() {
        // A class must be chosen before any exams are listed. The placeholder resets the list to
        // its own placeholder.
        String selectedKelas = this.spinnerKelas.getSelectedItem().toString();
        if (selectedKelas.equals("-- Pilih Kelas --")) {
            this.spinnerUjian.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new String[]{"-- Pilih Ujian --"}));
            return;
        }
        ArrayList<String> ujianFiltered = new ArrayList<>();
        ujianFiltered.add("-- Pilih Ujian --");
        String kelasPrefix = "";
        if (selectedKelas.equals("KELAS X")) {
            kelasPrefix = "X";
        } else if (selectedKelas.equals("KELAS XI")) {
            kelasPrefix = "XI";
        } else if (selectedKelas.equals("KELAS XII")) {
            kelasPrefix = "XII";
        }
        synchronized (this.ujianList) {
            for (Map<String, String> item : this.ujianList) {
                String kls = item.get("kls");
                // The trailing space keeps prefixes apart: "XI TKJ" starts with "XI " but not with
                // "X ", so class X does not pick up class XI exams. An unknown label leaves the
                // prefix "", and because kls was trimmed on load, nothing matches " ".
                if (kls != null && kls.trim().toUpperCase().startsWith(kelasPrefix + " ")) {
                    // This label format is what cekToken splits on " - ".
                    ujianFiltered.add(kls + " - " + item.get("mpl"));
                }
            }
        }
        ArrayAdapter<String> ujianAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, ujianFiltered);
        ujianAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.spinnerUjian.setAdapter(ujianAdapter);
    }

    private void updateViolationCounter() {
        // The counter is hidden at zero and shown with the number once any violation is recorded.
        if (this.violationCount > 0) {
            this.txtViolationCounter.setVisibility(View.VISIBLE);
            this.txtViolationCounter.setText("Kemungkinan Pelanggaran : " + this.violationCount);
        } else {
            this.txtViolationCounter.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and recording of this window. It is set before
        // setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);
        // Developer mode is sampled once, before any checks read isDeveloperModeEnabled.
        checkDeveloperMode();
        setupScreenPinning();
        initializeViews();
        // Restores the saved violation count after the views exist, because it updates
        // txtViolationCounter.
        loadViolationData();
        updateViolationCounter();
        disableBtnReset();
        setupLoginScreen();
        // Must run before the first onResume, which posts timerRunnable and securityRunnable.
        setupUjianScreen();
        setupBackButton();
        // The exam list is fetched in the background while the login screen is shown.
        loadDataUjian();
        setupFullscreen();
        this.headerFrame.setVisibility(View.VISIBLE);
        this.footerFrame.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing every callback here keeps queued ticks and focus checks from running on a
        // destroyed activity.
        this.timerHandler.removeCallbacks(this.timerRunnable);
        this.securityHandler.removeCallbacks(this.securityRunnable);
        this.focusHandler.removeCallbacks(this.focusRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The focus check is left pending, so a focus loss just before pausing can still count.
        this.timerHandler.removeCallbacks(this.timerRunnable);
        this.securityHandler.removeCallbacks(this.securityRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is re-pinned on every resume, during an exam or not.
        paksaSematkan();
        // The ticks restart only during an exam, and they resume from the same startTime, so time
        // spent paused still counts.
        if (this.isUjianActive) {
            if (this.timerRunnable != null) {
                this.timerHandler.post(this.timerRunnable);
            }
            if (this.securityRunnable != null) {
                this.securityHandler.post(this.securityRunnable);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus during an exam schedules a check after 150 ms, and regaining focus within
        // that time cancels it. Any other change, including gaining focus, cancels the check and
        // re-pins the screen.
        if (!hasFocus && this.isAntiCheatActive && !this.isDialogShowing && this.isUjianActive) {
            this.focusHandler.postDelayed(this.focusRunnable, 150L);
        } else {
            this.focusHandler.removeCallbacks(this.focusRunnable);
            paksaSematkan();
        }
    }
}
