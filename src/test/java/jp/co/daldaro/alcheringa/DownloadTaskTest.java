/*
 * Drives the whole download flow against a local ObbServer on a free port. setUp captures
 * System.out as the server log, points the obb.url property at the server, grants storage and
 * creates the activity. Each test then places a served file (or none), presses Yes, and waits for
 * the progress dialog to close. It then checks the files on disk, the logged requests, and the
 * resulting dialog or started activity. tearDown stops the server, restores stdout and the
 * property, and deletes the OBB directory's files.
 */
package jp.co.daldaro.alcheringa;

import static jp.co.daldaro.alcheringa.DownloadActivity.OBB_CRC;
import static jp.co.daldaro.alcheringa.DownloadActivity.OBB_SIZE;
import static jp.co.daldaro.alcheringa.DownloadActivityTest.click;
import static jp.co.daldaro.alcheringa.DownloadActivityTest.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import jp.co.daldaro.android.alcheringa.UnityPlayerActivity;
import obb.ObbServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    /**
     * Retry prompt expected after a size or checksum mismatch.
     */
    static final String DATA_ERROR = "データチェックエラーです。\nリトライしますか？";

    @Rule
    public TemporaryFolder serverDir = new TemporaryFolder();

    /**
     * ObbServer prints one line per request to System.out; requests() and the log assertions read
     * it from here.
     */
    private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    private PrintStream stdout;
    private HttpServer server;
    private DownloadActivity activity;
    private File served;

    @Before
    public void setUp() throws IOException {
        stdout = System.out;
        // Autoflush makes each server line visible as soon as it is printed.
        System.setOut(new PrintStream(serverLog, true));
        server = ObbServer.start(serverDir.getRoot(), 0);
        // Port 0 let the server pick a free port, so the URL is built from the port actually
        // bound.
        System.setProperty("obb.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/android/obb/");
        DownloadActivityTest.grantStorage();
        activity = DownloadActivityTest.launcher().create().get();
        // The server looks up the same file name the activity expects, inside the temporary server
        // directory.
        served = new File(serverDir.getRoot(), new File(activity.getFilename()).getName());
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.setOut(stdout);
        System.clearProperty("obb.url");
        DownloadActivity.removeFiles(new File(activity.getFilename()).getParentFile());
    }

    // Zeros, written sparse, of OBB_SIZE bytes. With a matching CRC the last four bytes are solved:
    // CRC32 is linear over GF(2), so running its register backwards over 32 zero bits from the
    // wanted value gives what the register must hold, xor those four bytes, before them.
    private void serveObb(boolean matchingCrc) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(served, "rw")) {
            // setLength fills the file with zeros. Without a matching CRC the size is right but
            // the content is all zeros, which wrongChecksumIsDeletedAndRetried relies on to fail
            // the check.
            file.setLength(OBB_SIZE);
            if (matchingCrc) {
                CRC32 crc = new CRC32();
                byte[] zeros = new byte[1 << 20];
                // CRC of the first OBB_SIZE-4 zero bytes, fed in chunks of at most 1 MiB. For
                // example, 2.5 MiB is fed as 1 MiB, 1 MiB and 0.5 MiB; the int cast is safe
                // because the minimum never exceeds 1 << 20.
                for (long left = OBB_SIZE - 4; left > 0; left -= zeros.length) {
                    crc.update(zeros, 0, (int) Math.min(left, zeros.length));
                }
                // CRC32's value is the register inverted, so the final register wanted is
                // ~OBB_CRC.
                int register = ~(int) OBB_CRC;
                for (int i = 0; i < 32; i++) {
                    // This inverts one reflected step. A forward step that shifted out a 1 xored
                    // in 0xEDB88320, whose top bit is set, so a set top bit here means: xor the
                    // polynomial, shift left, and restore the low 1.
                    register = register < 0 ? ((register ^ 0xEDB88320) << 1) | 1 : register << 1;
                }
                file.seek(OBB_SIZE - 4);
                // ~crc.getValue() is the register after the zeros. Xoring it with the solved
                // register gives the four bytes, and reverseBytes is needed because CRC32 consumes
                // the low byte first while writeInt writes big-endian.
                file.writeInt(Integer.reverseBytes(register ^ ~(int) crc.getValue()));
            }
        }
    }

    // Presses Yes on the dialog shown and returns the progress dialog of the download it starts.
    private ProgressDialog pressYes() {
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the newest shown dialog. The loop has no lower bound, so if no progress
        // dialog was shown it ends with an IndexOutOfBoundsException.
        for (int i = shown.size() - 1; ; i--) {
            if (shown.get(i) instanceof ProgressDialog) {
                return (ProgressDialog) shown.get(i);
            }
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Waits up to 1200 × 100 ms = 120 s, draining the main looper each time so results the
        // download posts there get applied.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never held within the time limit.
        assertTrue(done.getAsBoolean());
    }

    private AlertDialog downloadUntilRetry() throws InterruptedException {
        ProgressDialog progress = pressYes();
        await(() -> !progress.isShowing());
        return latestDialog();
    }

    private int requests() {
        // The -1 limit keeps trailing empty pieces, so two logged POSTs split into 3 parts and
        // count as 2.
        return serverLog.toString().split("ObbServer: POST ", -1).length - 1;
    }

    @Test
    public void resumedDownloadIsCheckedAndStartsTheGame() throws Exception {
        serveObb(true);
        File tmp = new File(activity.getTempFilename());
        tmp.getParentFile().mkdirs();
        // A 1 MiB partial file, so the request must carry ofs=1048576.
        int held = 1 << 20;
        try (RandomAccessFile part = new RandomAccessFile(tmp, "rw")) {
            part.setLength(held);
        }
        // An earlier-version OBB that a successful download is expected to delete.
        File older = new File(tmp.getParentFile(), "main.10.jp.co.daldaro.android.alcheringa.obb");
        older.createNewFile();

        ProgressDialog progress = pressYes();
        await(() -> !progress.isShowing());

        assertTrue(serverLog.toString().contains("ObbServer: POST pn=jp.co.daldaro.android.alcheringa&vc=11&ofs=" + held + " -> 200"));
        assertFalse(older.exists());
        assertFalse(tmp.exists());
        assertEquals(OBB_SIZE, new File(activity.getFilename()).length());
        // Progress is counted in KiB.
        assertEquals(OBB_SIZE / 1024, progress.getMax());
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongSizeIsDeletedAndRetried() throws Exception {
        Files.write(served.toPath(), new byte[100]);

        AlertDialog retry = downloadUntilRetry();
        assertEquals(DATA_ERROR, shadowOf(retry).getMessage());
        // The rejected download's temp file must be gone before the retry.
        assertFalse(new File(activity.getTempFilename()).exists());

        AlertDialog again = downloadUntilRetry();
        // Each attempt, first and retried, posts exactly once.
        assertEquals(2, requests());
        click(again, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongChecksumIsDeletedAndRetried() throws Exception {
        serveObb(false);

        assertEquals(DATA_ERROR, shadowOf(downloadUntilRetry()).getMessage());
        assertFalse(new File(activity.getTempFilename()).exists());
    }

    @Test
    public void missingServerFileIsACommunicationError() throws Exception {
        assertEquals("通信エラーが発生しました。\nリトライしますか？", shadowOf(downloadUntilRetry()).getMessage());
        assertTrue(serverLog.toString().contains(" -> 404"));
    }

    @Test
    public void cancelFinishes() throws Exception {
        serveObb(false);

        ProgressDialog progress = pressYes();
        // Cancelling the progress dialog should end the activity; it is polled rather than
        // asserted immediately so any work posted to the main looper can run first.
        click(progress, DialogInterface.BUTTON_NEGATIVE);
        await(activity::isFinishing);
    }
}
