package com.torretro.sms_sender;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.ManagementServerStub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-ins of stubs/ for the tests: the management server, pointed at by management.url, and
 * the data server that python's http.server runs, as the README's start does.
 */
final class TestServers {

    final ManagementServerStub management;

    private final Process data;

    private final int dataPort;

    /** The lines the data server logs, one per request. */
    private final List<String> dataRequests = new CopyOnWriteArrayList<>();

    TestServers() throws Exception {
        // Port 0 lets the stub pick a free port.
        management = new ManagementServerStub(0);
        System.setProperty("management.url", management.url());
        // -u keeps python's output unbuffered, so the port line arrives at once. Port 0 picks a
        // free port, and the directory is relative to the working directory.
        data = new ProcessBuilder("python3", "-u", "-m", "http.server", "0", "--bind", "127.0.0.1",
                "--directory", "stubs/data").start();
        BufferedReader out = new BufferedReader(new InputStreamReader(data.getInputStream()));
        // readLine blocks until the server prints its listening line, so the data server is up
        // when the constructor returns.
        Matcher port = Pattern.compile("port (\\d+)").matcher(out.readLine());
        assertTrue(port.find());
        dataPort = Integer.parseInt(port.group(1));
        // http.server logs each request to stderr. This daemon thread drains it so the process
        // never stalls on a full pipe and the JVM can still exit.
        Thread log = new Thread(() -> new BufferedReader(new InputStreamReader(data.getErrorStream()))
                .lines().forEach(dataRequests::add));
        log.setDaemon(true);
        log.start();
    }

    String dataUrl() {
        return "http://127.0.0.1:" + dataPort + "/messages.json";
    }

    /** Waits until the data server has answered a GET of its messages. */
    void awaitDataRead() throws InterruptedException {
        await(() -> dataRequests.stream().anyMatch(line -> line.contains("GET /messages.json")));
    }

    void stop() {
        management.stop();
        data.destroy();
    }

    /** Runs the main looper until the condition holds, as an AsyncTask ends on another thread. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 seconds, before the assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
