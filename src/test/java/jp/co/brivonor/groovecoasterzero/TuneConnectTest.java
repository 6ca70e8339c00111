/*
 * Tests TuneConnect's GET, POST, download, cancel, wait and close calls, plus the download tasks,
 * against a local HttpServer. The server serves the 1000 bytes of DATA, honours Range and, on
 * /slow, pauses after 500 bytes until gate completes, so tests can inspect a transfer halfway.
 * Results reach the engine as "onConnectionResult <n>" lines read through EngineLog: the asserted
 * values are 2 on success, -1 on failure or cancel and -2 when free space is short;
 * connectionGetStatus also gives 0 with no task, 1 while running and 3 after a cancel. The server
 * records each request's method, query, Range and body in volatile fields for the test thread.
 */
package jp.co.brivonor.groovecoasterzero;

import static android.os.AsyncTask.Status.FINISHED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.*;
import app.download.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.Arrays;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class TuneConnectTest {
    static final String R = "onConnectionResult ";
    /**
     * 1000 bytes, the ten digits repeated; the server always serves this.
     */
    static final byte[] DATA = "0123456789".repeat(100).getBytes();
    final CompletableFuture<Void> gate = new CompletableFuture<>(); // /slow sends 500 bytes, then waits for it
    /**
     * A fresh instance per test unless a test replaces it with the activity's own.
     */
    TuneConnect net = new TuneConnect();
    HttpServer server;
    /**
     * closed is a URL on a port whose socket is closed again in setUp, so connecting to it fails.
     */
    String url, closed;
    File dir;
    /**
     * Volatile because handler threads of the pool write them and the test thread reads them.
     */
    volatile String method, query, range;
    volatile byte[] body;
    volatile int hits;

    @Before
    public void setUp() throws Exception {
        JNILib.loadLibrary();
        // TUNE_LOG names the engine's log file, created here before any test writes to it.
        new File(System.getenv("TUNE_LOG")).createNewFile();
        dir = RuntimeEnvironment.getApplication().getCacheDir();
        // Gives the cache directory 100 free blocks, enough room for the 1000-byte downloads to
        // pass the space check.
        ShadowStatFs.registerStats(dir, 100, 100, 100);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets a /slow handler blocked on gate coexist with other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        try (ServerSocket s = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + s.getLocalPort() + "/a";
        }
    }

    @After
    public void tearDown() {
        // Completing gate releases any handler still blocked on it before the server stops.
        gate.complete(null);
        server.stop(0);
    }

    private void serve(HttpExchange x) throws IOException {
        hits++;
        method = x.getRequestMethod();
        query = x.getRequestURI().getRawQuery();
        range = x.getRequestHeaders().getFirst("Range");
        body = x.getRequestBody().readAllBytes();
        String path = x.getRequestURI().getPath();
        // The start offset comes from "bytes=N-", for example "bytes=300-" gives 300; /full
        // ignores Range and always starts at 0.
        int from = range == null || path.equals("/full") ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        int half = path.equals("/slow") ? 500 : 1000;
        // Content-length is forced to 1000 on every reply, including HEAD, 404 and 416.
        x.getResponseHeaders().set("Content-length", "1000");
        if (method.equals("HEAD") || path.equals("/404") || from >= 1000) {
            // HEAD gets 200, /404 gets 404, and a start at or past the end gets 416, all without a
            // body (-1).
            x.sendResponseHeaders(path.equals("/404") ? 404 : from >= 1000 ? 416 : 200, -1);
        } else {
            // A ranged request gets 206 and the remaining length; for /slow from 300 that is 200
            // bytes, a pause, then the last 500, 700 in all.
            x.sendResponseHeaders(from > 0 ? 206 : 200, 1000 - from);
            OutputStream out = x.getResponseBody();
            out.write(DATA, from, half - from);
            out.flush();
            if (half < 1000) gate.join();
            out.write(DATA, half, 1000 - half);
        }
        x.close();
    }


    /** What reached the engine from the call to its result. */
    private static String report(Runnable call) throws Exception {
        EngineLog log = new EngineLog();
        call.run();
        // Waits for the first result line and returns everything logged so far, so lines such as
        // encryptCBC are included too.
        Launch.until(() -> log.since().contains(R));
        return log.since();
    }

    @Test
    public void engineGetReportsBodyAndWaitBlocksUntilEnd() throws Exception {
        net = Launch.start().mNetwork;
        EngineLog log = new EngineLog();
        net.connectionGET(url + "/slow");
        // Progress is a percentage of bytes, so 500 of 1000 bytes on /slow gives 50.
        Launch.until(() -> net.connectionGetProgress() == 50);
        assertEquals(1, net.connectionGetStatus());
        Thread waiter = new Thread(net::connectionWait);
        waiter.start();
        // After 300 ms the waiter must still be blocked, proving connectionWait does not return
        // while the transfer is open.
        Thread.sleep(300);
        assertTrue(waiter.isAlive());
        gate.complete(null);
        Launch.until(() -> !waiter.isAlive());
        assertArrayEquals(DATA, net.connectionGetResultToByteArray());
        assertEquals(2, net.connectionGetStatus());
        // Closing with true drops the stored body, so the result reads back as null.
        net.connectionClose(true);
        assertNull(net.connectionGetResultToByteArray());
        assertEquals(R + "2\n", log.since());
    }

    @Test
    public void withoutTaskGetFailuresAndCancel() throws Exception {
        // With no task, cancel and close do nothing, status is 0, progress reads 100 and there is
        // no result.
        net.connectionCancel();
        net.connectionClose(false);
        assertEquals(0, net.connectionGetStatus());
        assertEquals(100, net.connectionGetProgress());
        assertNull(net.connectionGetResultToByteArray());
        // A 404 and a refused connection both report -1 and leave status at -1.
        assertEquals(R + "-1\n", report(() -> net.connectionGET(url + "/404")));
        assertEquals(R + "-1\n", report(() -> net.connectionGET(closed)));
        assertEquals(-1, net.connectionGetStatus());
        net.connectionGET(url + "/slow");
        Launch.until(() -> net.connectionGetProgress() == 50);
        net.connectionCancel();
        // Cancelling mid-transfer sets status 3.
        assertEquals(3, net.connectionGetStatus());
        net.connectionGET(url + "/a"); // queued behind the cancelled one, and cancelled before it runs
        net.connectionCancel();
        Thread waiter = new Thread(net::connectionWait);
        assertEquals(R + "1\n", report(waiter::start));
        // Releases the blocked /slow handler so the server can stop.
        gate.complete(null);
    }

    @Test
    public void postCancelsRunningDownloadAndSendsUtf8Body() throws Exception {
        String post = "k=\u30b2\u30fc\u30e0";
        File part = new File(dir, "q");
        // The part file grows to 500 bytes once /slow pauses, which is when the download is taken
        // as running.
        net.connectionDownload(url + "/slow", part + "", dir + "/q2");
        Launch.until(() -> part.length() == 500);
        DownloadTask slow = net.connectionTask;
        assertEquals(R + "2\n", report(() -> {
            // Starting a POST cancels the running download; the single result 2 belongs to the
            // POST.
            net.connectionPOST(url + "/p", post, "key");
            gate.complete(null);
        }));
        assertTrue(slow.isCancelled());
        assertEquals("POST", method);
        // The Katakana text must reach the server as UTF-8 bytes.
        assertArrayEquals(post.getBytes("UTF-8"), body);
        EngineLog log = new EngineLog();
        net.connectionWait();
        // The cancelled download never reports a result, even after wait.
        assertEquals("", log.since());
    }

    @Test
    public void downloadWritesThenMovesFile() throws Exception {
        Path part = dir.toPath().resolve("part/a"), target = dir.toPath().resolve("out/new/a");
        for (int i = 0; i < 2; i++) {
            // Writes to the part path, then moves the file to the target, creating the missing
            // out/new directories; the second pass shows an existing target is replaced.
            assertEquals(R + "2\n", report(() -> net.connectionDownload(url + "/a", part + "", target + "")));
            assertArrayEquals(DATA, Files.readAllBytes(target));
            assertFalse(Files.exists(part));
            // Replacing the target with 5 zero bytes makes the next pass prove the file is
            // overwritten.
            Files.write(target, new byte[5]);
        }
        EngineLog log = new EngineLog();
        net.connectionWait();
        assertEquals("", log.since());
    }

    /** The engine's log and the file sit in one folder, whose events come in the order they happened. */
    @Test
    public void downloadIsInPlaceBeforeItIsReported() throws Exception {
        Path folder = Paths.get(System.getenv("TUNE_LOG")).getParent(), moved = folder.resolve("moved");
        // The watched folder needs its own free space, or the download would fail its space check.
        ShadowStatFs.registerStats(folder.toFile(), 100, 100, 100);
        WatchService watch = FileSystems.getDefault().newWatchService();
        folder.register(watch, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
        StringBuilder seen = new StringBuilder();
        net.connectionDownload(url + "/a", folder + "/part", moved + "");
        Launch.until(() -> {
            for (WatchKey key; (key = watch.poll()) != null; key.reset()) {
                key.pollEvents().forEach(e -> seen.append(e.context()).append(' '));
            }
            // Passes only when a "moved" event comes before a later "tune.log" event, so the file
            // is in place before the result is logged.
            return seen.toString().matches(".*moved .*tune.log .*");
        });
        assertArrayEquals(DATA, Files.readAllBytes(moved));
        Files.delete(moved);
    }

    @Test
    public void downloadShortfallFailureAndCancelReport() throws Exception {
        File part = new File(dir, "p");
        String target = dir + "/t";
        // Zero free and available blocks under dir/s make the download fail its space check, which
        // reports -2.
        ShadowStatFs.registerStats(dir + "/s", 1, 0, 0);
        assertEquals(R + "-2\n", report(() -> net.connectionDownload(url + "/a", dir + "/s/p", target)));
        assertEquals(-2, net.connectionGetStatus());
        assertEquals(R + "-1\n", report(() -> net.connectionDownload(closed, part + "", target)));
        assertEquals(-1, net.connectionGetStatus());
        net.connectionDownload(url + "/slow", part + "", target);
        Launch.until(() -> part.length() == 500);
        assertEquals(1, net.connectionGetStatus());
        net.connectionCancel();
        gate.complete(null);
        assertEquals(R + "-1\n", report(() -> { }));
        // A cancelled download removes both the part file and the target.
        assertFalse(part.exists() || new File(target).exists());
        Thread closer = new Thread(() -> net.connectionClose(true));
        closer.start();
        // Closing with true must return rather than block.
        Launch.until(() -> !closer.isAlive()); // the ended task no longer holds wait
    }

    @Test
    public void resumeAppendsMissingRangeOrRestarts() throws Exception {
        Path f = dir.toPath().resolve("r");
        Files.write(f, Arrays.copyOf(DATA, 300));
        // True makes the task resume from the 300 bytes already on disk, sending "bytes=300-".
        FileDownloadTask task = new FileDownloadTask(url + "/slow", f.toFile(), true);
        task.execute();
        // bytesRead counts the existing 300 bytes plus the 200 received, so 500 gives progress 50.
        Launch.until(() -> task.bytesRead == 500);
        assertEquals(50, task.getProgress());
        gate.complete(null);
        Launch.until(() -> task.getStatus() == FINISHED);
        assertTrue(range, range.startsWith("bytes=300-"));
        assertArrayEquals(DATA, Files.readAllBytes(f));
        // a longer file, a whole one, and a part from a server that ignores the range
        byte[][] before = {new byte[2000], DATA, Arrays.copyOf(DATA, 300)};
        String[] paths = {"/a", "/a", "/full"};
        for (int i = 0; i < before.length; i++) {
            Files.write(f, before[i]);
            FileDownloadTask again = new FileDownloadTask(url + paths[i], f.toFile(), true);
            run(again);
            assertFalse(paths[i], again.isFailed());
            assertArrayEquals(DATA, Files.readAllBytes(f));
        }
    }

    private static void run(DownloadTask task) throws Exception {
        task.execute();
        Launch.until(() -> task.getStatus() == FINISHED);
    }

    @Test
    public void progressOverSeveralFiles() throws Exception {
        // Null url and file leave the lists empty; they are set directly below.
        FileDownloadTask task = new FileDownloadTask(null, null, false);
        task.urls = new String[] {url + "/a", url + "/slow"};
        task.files = new File[] {new File(dir, "m1"), new File(dir, "m2")};
        task.execute();
        Launch.until(() -> task.fileIndex == 1 && task.bytesRead == 500);
        // Progress averages over files: the first done plus half the second is (1 + 0.5) / 2,
        // which gives 75.
        assertEquals(75, task.getProgress());
        gate.complete(null);
        Launch.until(() -> task.getStatus() == FINISHED);
    }

    @Test
    public void registerSendsOneGetWithEncryptedQuery() throws Exception {
        MainActivity main = Launch.start();
        MyFirebaseInstanceIDService.getToken();
        String q = "appversion=1.2&deviceuid=U1&vid=V1&registration_id=" + MyFirebaseInstanceIDService.getToken()
            + "&devicemodel=" + Build.MODEL + "&deviceversion=" + Build.VERSION.RELEASE;
        assertEquals("encryptCBC " + q + "\nonConnectionResult 2\n",
            report(() -> main.connectionRegister(url + "/r", "1.2", "V1", "U1")));
        assertEquals(1, hits);
        assertEquals("GET", method);
        // One GET carries the query unchanged in the URL.
        assertEquals(q, query);
    }
}
