package id.web.smkn1telukkuantan.exam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 5 against the exam API stand-in. */
public class ExamApiTest extends AppTestBase {
    @Test
    public void examListLoadsAndStatusClears() {
        launch();
        assertEquals("✅ Data dimuat", text(R.id.txtStatus));
        idleFor(Duration.ofSeconds(2));
        assertEquals("", text(R.id.txtStatus));
    }

    @Test
    public void classListsOnlyItsOwnExams() {
        launch();
        select(R.id.spinnerKelas, 2);
        Spinner spinnerUjian = view(R.id.spinnerUjian);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < spinnerUjian.getCount(); i++) {
            items.add(spinnerUjian.getItemAtPosition(i));
        }
        assertEquals(Arrays.asList("-- Pilih Ujian --", "XI TKJ - PKK - Lanjut", "XI AKL - Bahasa Inggris"), items);
    }

    @Test
    public void emptyTokenOrUncheckedExamToasts() {
        launch();
        checkToken(2, "XI AKL - Bahasa Inggris", "");
        assertEquals("Pilih Ujian dan isi Token!", ShadowToast.getTextOfLatestToast());
        view(R.id.btnMulaiUjian).performClick();
        assertEquals("Cek Token dulu!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongTokenShowsApiMessage() {
        launch();
        checkToken(2, "XI AKL - Bahasa Inggris", "salah");
        assertEquals("❌ Token salah!", text(R.id.txtStatus));
        assertVisibility(View.GONE, R.id.btnMulaiUjian);
    }

    @Test
    public void rightTokenStartsEmbeddedExam() {
        launch();
        checkToken(2, "XI TKJ - PKK - Lanjut", "pkk11");
        assertEquals("✅ TOKEN BENAR!", text(R.id.txtStatus));
        assertVisibility(View.VISIBLE, R.id.btnMulaiUjian);
        view(R.id.btnMulaiUjian).performClick();
        String link = "https://docs.google.com/forms/d/e/ujian-xi-pkk/viewform";
        assertEquals(link + "?embedded=true", shadowOf(this.<WebView>view(R.id.webView)).getLastLoadedUrl());
        assertEquals("ASESMEN - XI TKJ (PKK - Lanjut)", text(R.id.txtJudulHeader));
        assertVisibility(View.GONE, R.id.loginContainer);
        assertEquals(link, this.activity.getSharedPreferences("exam", Context.MODE_PRIVATE).getString("link_ujian", null));
    }

    @Test
    public void linkWithQueryGetsEmbeddedAfterAmpersand() {
        launch();
        checkToken(1, "X AKL - Bahasa Indonesia", "BIN10");
        view(R.id.btnMulaiUjian).performClick();
        assertEquals("https://docs.google.com/forms/d/e/ujian-x-bin/viewform?usp=sf_link&embedded=true",
                shadowOf(this.<WebView>view(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void unreachableApiShowsError() throws Exception {
        launch();
        stopStub();
        checkToken(2, "XI AKL - Bahasa Inggris", "ING11");
        assertEquals("❌ Error", text(R.id.txtStatus));
        launch();
        assertEquals("❌ Error", text(R.id.txtStatus));
    }

    @Test
    public void emptyExamListIsReported() throws Exception {
        Path empty = Files.createTempFile("ujian", ".tsv");
        Files.writeString(empty, "kls\tmpl\ttoken\tlink\n");
        restartStub(empty);
        launch();
        assertEquals("❌ Data ujian kosong", text(R.id.txtStatus));
    }
}
