/*
 * Drives a started game's engine-facing services by calling AMTRoot on the game thread through
 * onGame, then checks what reached Android or came back as recorded engine calls. Answers that
 * arrive later, such as closed message boxes, entered text or a cancelled server request, are read
 * with awaitCall, which also checks they came on the GLThread. Some tests change the model, locale
 * or time zone before querying.
 */
package com.evriren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.*;

import org.junit.Test;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.*;
import java.util.*;

public class EngineServicesTest extends EngineTestBase {

    /**
     * Waits until the newest alert dialog differs from the one passed in, so a second box is not
     * taken for the first. Pass null for the first box of a test.
     */
    private Button boxButton(AlertDialog previous) {
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void messageBoxButtonsReportTheClose() {
        startGame();
        onGame(() -> AMTRoot.showMessageBox("Title", "Text", 11));
        boxButton(null).performClick();
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title Text", shadowOf(box).getTitle() + " " + shadowOf(box).getMessage());
        // The id 11 given to showMessageBox comes back as the long 11L once the button is clicked.
        assertArrayEquals(new Object[] { 11L }, awaitCall("onMessageBoxClosed", 1));

        onGame(() -> AMTRoot.showMessageBoxExt("T", "X", "Fine", 12));
        Button fine = boxButton(box);
        assertEquals("Fine", fine.getText().toString());
        fine.performClick();
        assertArrayEquals(new Object[] { 12L }, awaitCall("onMessageBoxClosed", 2));
    }

    @Test
    public void urlMailWaitDialogScreenAndExit() {
        startGame();
        assertTrue(onGame(() -> {
            AMTRoot.openURL("http://example.test/page");
            AMTRoot.setWaitDialogVisible(true);
            // The wait dialog is asked for twice, but the size check below shows it is shown only
            // once.
            AMTRoot.setWaitDialogVisible(true);
            AMTRoot.deviceBGModeEnable(false);
            return AMTRoot.sendEmail("a@b.test", "Subject", "Body");
        }));
        // The latest first: the mail chooser, then the page.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Type, first recipient, subject and body of the wrapped mail intent are joined into one
        // string, so one compare checks all four.
        assertEquals("message/rfc822 a@b.test Subject Body", mail.getType() + " " + mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]
                + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("http://example.test/page", shadowOf(activity).getNextStartedActivity().getDataString());

        // With background mode off, the main view keeps the screen on; switching it back on below
        // undoes that.
        runUntil(() -> activity.mMainView.getKeepScreenOn() && ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        onGame(() -> { AMTRoot.setWaitDialogVisible(false); AMTRoot.deviceBGModeEnable(true); });
        runUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && !activity.mMainView.getKeepScreenOn());

        // exitApp is queued without waiting, and the activity finishing is the only sign that it
        // ran.
        activity.runInGameThread(AMTRoot::exitApp);
        runUntil(activity::isFinishing);
    }

    @Test
    public void textFieldSendsItsText() {
        startGame();
        ViewGroup main = activity.findViewById(R.id.mainLayout);
        // The field starts with the text hello, and 77 is the value reported back with that text.
        assertTrue(onGame(() -> AMTRoot.createTextField(10, 20, 200, 60, "DejaVuSans", 24, 9, "hello", 0, 77, 0, false, false, false, false)));
        runUntil(() -> main.getChildCount() == 2);
        assertTrue(main.getChildAt(1) instanceof MyTextField);
        assertTrue(onGame(AMTRoot::removeTextFieldForced));
        // A forced removal reports the text, 77 and true.
        assertArrayEquals(new Object[] { "hello", 77L, true }, awaitCall("onTextEntered", 1));
        assertEquals(1, main.getChildCount());
    }

    @Test
    public void deviceFacts() throws Exception {
        startGame();
        File dir = activity.getFilesDir();
        // 100 blocks in total, 50 free and 40 available: the expected space uses the 40 available
        // blocks times the block size.
        ShadowStatFs.registerStats(dir, 100, 50, 40);
        Object[] facts = onGame(() -> new Object[] { AMTRoot.getNetType(), AMTRoot.getLanguage(), AMTRoot.getTotalRAMkB(),
                AMTRoot.getCpuFrequency(), AMTRoot.getAvailableStorageSpace(dir.getPath()), AMTRoot.getUUID(), AMTRoot.getUUID() });
        File freq = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        // RAM is the first line of /proc/meminfo with every non-digit removed. The CPU frequency
        // is that file's first line, or empty when the file is absent.
        assertArrayEquals(new Object[] { AMTRoot.NetworkType.nt3G.ordinal(), Locale.getDefault().getLanguage(),
                Long.parseLong(Files.readAllLines(Paths.get("/proc/meminfo")).get(0).replaceAll("\\D", "")),
                freq.exists() ? Files.readAllLines(freq.toPath()).get(0) : "", 40L * ShadowStatFs.BLOCK_SIZE,
                UUID.fromString((String) facts[5]).toString(), facts[6] }, facts);
        // Two calls give different values, so each getUUID call makes a new identifier.
        assertNotEquals(facts[5], facts[6]);
    }

    @Test
    public void platformParamCodesWithBracketsReplaced() {
        startGame();
        TimeZone zone = TimeZone.getDefault();
        // Parentheses in the model name come back as square brackets.
        ShadowBuild.setModel("Phone (X1)");
        Locale.setDefault(new Locale("fr", "FR"));
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        String[] expected = { "Phone [X1]", "androidOS", android.os.Build.VERSION.RELEASE, "Asia/Kolkata", "+5", "fr_FR",
                "com.evriren", android.os.Build.MANUFACTURER, "FR", "" };
        for (int code = 0; code < expected.length; ++code) {
            final long param = code;
            assertEquals(expected[code], onGame(() -> AMTRoot.getPlatformParam(param)));
        }
        // The offset is cut toward zero: Kolkata's +5:30 gave +5, and St John's standard -3:30
        // gives -3, not -4.
        TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
        assertEquals("-3", onGame(() -> AMTRoot.getPlatformParam(4)));
        TimeZone.setDefault(zone);
    }

    @Test
    public void loadingContextIsRefusedWithoutAGlSurface() {
        startGame();
        assertArrayEquals(new Object[] { false, false },
                onGame(() -> new Object[] { AMTRoot.createContextForLoading(), AMTRoot.releaseContextForLoading() }));
    }

    @Test
    public void gameServerAnswersComeOnTheGameThreadUnlessCancelled() {
        startGame();
        // A Vector, because answers are added on the game thread while the test thread reads them.
        List<String> answers = new Vector<String>();
        // Made from any thread, a request still gets its answer.
        new GSProtocolRequest("gs.test", "hello", (error, result) -> answers.add(error + " " + result + " " + Thread.currentThread().getName()));
        // Cancelled on the game thread right after it is made, this request's callback never runs.
        // onGame has drained the game thread by the size check.
        onGame(() -> new GSProtocolRequest("gs.test", "dropped", (error, result) -> answers.add("dropped")).cancel());
        assertEquals(1, answers.size());
        // Error false, the host with the 5 bytes of hello, then the name of the thread the answer
        // ran on.
        assertTrue(answers.get(0), answers.get(0).startsWith("false gs.test: 5 bytes received GLThread"));
        assertArrayEquals(new Object[] { 2 }, awaitCall("cancelGSRequest", 1));
    }
}
