package id.web.smkn1telukkuantan.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.ExamApiStub;

/**
 * Starts MainActivity as Android does, against the exam API stand-in from stubs/ on a free port
 * of this machine (the port is chosen once, as API_URL is read once per class loading).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final Path DATA = Paths.get("stubs/ujian.tsv");
    HttpServer stub;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startStub() throws Exception {
        if (System.getProperty("exam.api.url") == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("exam.api.url", "http://127.0.0.1:" + socket.getLocalPort() + "/exec");
            }
        }
        restartStub(DATA);
    }

    @After
    public void stopStub() {
        if (this.stub != null) {
            this.stub.stop(0);
            this.stub = null;
        }
    }

    void restartStub(Path data) throws Exception {
        stopStub();
        this.stub = ExamApiStub.start(data, URI.create(System.getProperty("exam.api.url")).getPort());
    }

    /** Launches MainActivity and waits until its exam list request has been answered. */
    MainActivity launch() {
        this.controller = Robolectric.buildActivity(MainActivity.class).setup();
        this.activity = this.controller.get();
        waitFor(() -> !text(R.id.txtStatus).equals("⏳ Memuat Data..."));
        return this.activity;
    }

    /** Picks a class and an exam, enters the token and waits for the token check's answer. */
    void checkToken(int kelasPosition, String ujian, String token) {
        select(R.id.spinnerKelas, kelasPosition);
        Spinner spinnerUjian = this.activity.findViewById(R.id.spinnerUjian);
        for (int i = 0; i < spinnerUjian.getCount(); i++) {
            if (spinnerUjian.getItemAtPosition(i).equals(ujian)) {
                select(R.id.spinnerUjian, i);
            }
        }
        this.<TextView>view(R.id.edtToken).setText(token);
        view(R.id.btnCekToken).performClick();
        waitFor(() -> !text(R.id.txtStatus).equals("🔍 Memeriksa..."));
    }

    /** Starts the "PKK - Lanjut" exam of class XI through the app's own buttons. */
    void startExam() {
        launch();
        checkToken(2, "XI TKJ - PKK - Lanjut", "pkk11");
        view(R.id.btnMulaiUjian).performClick();
        idle();
    }

    void select(int spinnerId, int position) {
        this.<Spinner>view(spinnerId).setSelection(position);
        idle();
    }

    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    <T extends View> T view(int id) {
        return this.activity.findViewById(id);
    }

    String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    AlertDialog latestDialog(String title) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return dialog;
    }

    void assertVisibility(int visibility, int id) {
        assertEquals(visibility, view(id).getVisibility());
    }
}
