/*
 * Exercises the background paths against TestServers, with licence LIC-1 saved and server_url
 * pointing at the data server. A service started while its switch is on enqueues work tagged with
 * its worker's class name. The test WorkManager runs that work once its initial delay is marked as
 * met. The alarms take a wake lock and run the same paths; each test then checks which requests
 * the management stub received.
 */
package com.torretro.sms_sender;

import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;
import android.telephony.SmsManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.torretro.sms_sender.server.DataAlarm;
import com.torretro.sms_sender.server.DataService;
import com.torretro.sms_sender.server.DataWorker;
import com.torretro.sms_sender.settings.Settings;
import com.torretro.sms_sender.sms.SmsAlarm;
import com.torretro.sms_sender.sms.SmsService;
import com.torretro.sms_sender.sms.SmsWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorkersTest {

    /**
     * One SMS run makes these requests: the licence check, then the message list for that licence.
     */
    private static final List<String> SMS_PATH =
            Arrays.asList("GET /licenses/LIC-1/active", "GET /messages/?license__key=LIC-1");

    private TestServers servers;

    private Application app;

    private Settings settings;

    @Before
    public void setUp() throws Exception {
        servers = new TestServers();
        app = RuntimeEnvironment.getApplication();
        // Test-mode WorkManager must exist before any service enqueues work, so that the test
        // driver decides when enqueued work runs.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        settings = new Settings(app);
        settings.setString("license_number", "LIC-1");
        settings.setString("server_url", servers.dataUrl());
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    private List<WorkInfo> work(Class<?> worker) throws Exception {
        // Blocks on the future until WorkManager answers with every item carrying the worker's
        // class name as tag.
        return WorkManager.getInstance(app).getWorkInfosByTag(worker.getName()).get();
    }

    /** Runs the periodic work that a service enqueued, as WorkManager does once its delay is met. */
    private void runWork(Class<?> worker) throws Exception {
        // Takes the first tagged item, so the work must already be enqueued or get(0) throws.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(work(worker).get(0).getId());
    }

    @Test
    public void dataWorkerReadsTheDataAndStopsAtTheRefusedLicence() throws Exception {
        settings.setBoolean("server_enabled", true);
        // startCommand runs the service's start path, which, with server_enabled true, enqueues
        // DataWorker.
        Robolectric.buildService(DataService.class).create().startCommand(0, 1);
        runWork(DataWorker.class);
        servers.awaitDataRead();
        // The data file is read, but the path stops after the licence check, so that check is the
        // only management request.
        assertEquals(Arrays.asList("GET /licenses/LIC-1/active"), servers.management.requests());
    }

    @Test
    public void smsWorkerAsksForTheLicencesMessagesAndSendsNone() throws Exception {
        settings.setBoolean("sms_worker_enabled", true);
        Robolectric.buildService(SmsService.class).create().startCommand(0, 1);
        runWork(SmsWorker.class);
        // No waiting is needed here, as the test WorkManager runs doWork on the calling thread and
        // doWork waits for its task.
        assertEquals(SMS_PATH, servers.management.requests());
        // The stub lists no messages, so nothing is texted.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void afterBootEachServiceEnqueuesItsWorkerOnlyWhenSwitchedOn() throws Exception {
        BootCompletedBroadcastReceiver receiver = new BootCompletedBroadcastReceiver();
        // An intent other than boot completed starts no service.
        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedService());

        settings.setBoolean("sms_worker_enabled", true);
        // With only the SMS switch on, boot still starts both services, data first, and each
        // decides for itself whether to enqueue.
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent data = shadowOf(app).getNextStartedService();
        Intent sms = shadowOf(app).getNextStartedService();
        assertEquals(DataService.class.getName(), data.getComponent().getClassName());
        assertEquals(SmsService.class.getName(), sms.getComponent().getClassName());
        Robolectric.buildService(DataService.class, data).create().startCommand(0, 1);
        Robolectric.buildService(SmsService.class, sms).create().startCommand(0, 1);

        // server_enabled was never set, so DataService enqueued nothing, while SmsWorker waits as
        // enqueued.
        assertTrue(work(DataWorker.class).isEmpty());
        assertEquals(WorkInfo.State.ENQUEUED, work(SmsWorker.class).get(0).getState());
    }

    @Test
    public void dataAlarm() throws Exception {
        // isAlarmSet must turn true after setAlarm and false again after cancelAlarm.
        DataAlarm.setAlarm(app);
        assertTrue(DataAlarm.isAlarmSet(app));
        DataAlarm.cancelAlarm(app);
        assertFalse(DataAlarm.isAlarmSet(app));

        // onReceive holds a wake lock while the data path runs; the test waits for the data read,
        // a licence request and then the lock's release.
        new DataAlarm().onReceive(app, new Intent());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        servers.awaitDataRead();
        TestServers.await(() -> !servers.management.requests().isEmpty());
        TestServers.await(() -> !wakeLock.isHeld());
    }

    @Test
    public void smsAlarm() throws Exception {
        SmsAlarm.setAlarm(app);
        assertTrue(SmsAlarm.isAlarmSet(app));
        SmsAlarm.cancelAlarm(app);
        assertFalse(SmsAlarm.isAlarmSet(app));

        new SmsAlarm().onReceive(app, new Intent());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // Two management requests mark the end of one SMS run; the lock must be released
        // afterwards, and the requests must equal SMS_PATH.
        TestServers.await(() -> servers.management.requests().size() == 2);
        TestServers.await(() -> !wakeLock.isHeld());
        assertEquals(SMS_PATH, servers.management.requests());
    }
}
