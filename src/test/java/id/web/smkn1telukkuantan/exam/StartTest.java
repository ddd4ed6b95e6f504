package id.web.smkn1telukkuantan.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 8, 9 (outside an exam), 12 and 16. */
public class StartTest extends AppTestBase {
    @Test
    public void startShowsSecureLoginScreenAndPinsLater() {
        launch();
        assertTrue((this.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(1, this.activity.getRequestedOrientation());
        assertVisibility(View.VISIBLE, R.id.loginContainer);
        assertVisibility(View.VISIBLE, R.id.headerFrame);
        assertVisibility(View.VISIBLE, R.id.footerFrame);
        assertVisibility(View.GONE, R.id.ujianContentFrame);
        assertEquals("ASESMEN SEKOLAH CONTOH", text(R.id.txtJudulHeader));
        assertEquals("00:00", text(R.id.txtTimer));
        assertEquals(0.3f, view(R.id.btnDashboard).getAlpha(), 0.001f);
        assertEquals(4, this.<Spinner>view(R.id.spinnerKelas).getCount());
        this.activity.stopLockTask();
        idleFor(Duration.ofMillis(500));
        assertTrue(shadowOf(this.activity).isLockTask());
    }

    @Test
    public void storedViolationCountKeptForEightyMinutes() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("exam", Context.MODE_PRIVATE);
        prefs.edit().putInt("violation_count", 2).putLong("violation_start", System.currentTimeMillis() - 600000).commit();
        launch();
        assertVisibility(View.VISIBLE, R.id.txtViolationCounter);
        assertEquals("Kemungkinan Pelanggaran : 2", text(R.id.txtViolationCounter));

        prefs.edit().putLong("violation_start", System.currentTimeMillis() - 4860000).commit();
        launch();
        assertVisibility(View.GONE, R.id.txtViolationCounter);
        assertFalse(prefs.contains("violation_count"));
    }

    @Test
    public void exitDialogCancelsOrClosesApp() {
        launch();
        this.activity.getSharedPreferences("exam", Context.MODE_PRIVATE).edit().putString("link_ujian", "x").commit();
        view(R.id.btnKeluar).performClick();
        AlertDialog dialog = latestDialog("Keluar dari Ujian");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(this.activity.isFinishing());

        view(R.id.btnKeluar).performClick();
        latestDialog("Keluar dari Ujian").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(this.activity.isFinishing());
        assertFalse(this.activity.getSharedPreferences("exam", Context.MODE_PRIVATE).contains("link_ujian"));
    }

    @Test
    public void adminCodeClosesAppOnlyWhenRight() {
        launch();
        enterAdminCode("12345");
        assertEquals("❌ Kode Salah!", ShadowToast.getTextOfLatestToast());
        assertFalse(this.activity.isFinishing());
        // A school's own code replaces the default one.
        System.setProperty("exam.admin.code", "24680");
        try {
            enterAdminCode("00000");
            assertFalse(this.activity.isFinishing());
        } finally {
            System.clearProperty("exam.admin.code");
        }
        enterAdminCode("00000");
        assertTrue(this.activity.isFinishing());
    }

    @Test
    public void footerHidesWhileKeyboardIsOpen() {
        launch();
        // Robolectric's visible frame is the display, so a shorter display stands for the keyboard.
        View content = this.activity.findViewById(android.R.id.content);
        int height = content.getRootView().getHeight();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setHeight(height / 2);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertVisibility(View.GONE, R.id.footerFrame);
        display.setHeight(height);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertVisibility(View.VISIBLE, R.id.footerFrame);
    }

    @Test
    public void pinningAskedAgainOnResumeAndFocus() {
        launch();
        this.activity.stopLockTask();
        this.controller.pause().resume();
        assertTrue(shadowOf(this.activity).isLockTask());
        this.activity.stopLockTask();
        this.activity.onWindowFocusChanged(true);
        assertTrue(shadowOf(this.activity).isLockTask());
    }

    void enterAdminCode(String code) {
        view(R.id.txtJudulHeader).performLongClick();
        AlertDialog dialog = latestDialog("Akses Admin");
        ((EditText) ((FrameLayout) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
