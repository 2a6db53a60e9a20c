/*
 * Drives MainActivity through Robolectric against the local servers of TestServers, with a fresh
 * activity and fresh servers for each test. Tests click views by id and check what the screen, the
 * saved Settings, the toasts and the management request log show. Network work ends on another
 * thread, so toasts are read through TestServers.await, which idles the main looper until one
 * appears. The servers stop after each test so that no data server process outlives it.
 */
package com.torretro.sms_sender;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torretro.sms_sender.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private TestServers servers;

    private ActivityController<MainActivity> controller;

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The servers start before the activity, so management.url already points at the stub when
        // the activity is built.
        servers = new TestServers();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    private String toast() throws InterruptedException {
        // Returns the latest toast as soon as one exists, so a test expecting a second toast must
        // call ShadowToast.reset first, or the earlier toast is returned at once.
        TestServers.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static int imageOf(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithEveryPartAndAsksForThePermissions() {
        // The activity requests permissions while starting; with nothing granted, all three are
        // asked, in PERMISSIONS order.
        for (int id : new int[]{R.id.licenseText, R.id.licensePreview, R.id.btnSaveLicense,
                R.id.btnLicenseCheck, R.id.toggleSmsWorker, R.id.btnToggleAdvanced}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        assertEquals(View.GONE, view(R.id.advancedSettingsRow).getVisibility());
        assertEquals(R.drawable.off, imageOf(view(R.id.toggleSmsWorker)));

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(124, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.SEND_SMS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_CONTACTS), Arrays.asList(request.requestedPermissions));

        // A denied WRITE_CONTACTS alone raises no toast, while a denied SEND_SMS shows the denial
        // text.
        activity.onRequestPermissionsResult(124, new String[]{Manifest.permission.WRITE_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(124, new String[]{Manifest.permission.SEND_SMS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Some Permission is Denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savesTheLicenceNumberAndKeepsItOnRestart() {
        EditText field = view(R.id.licenseText);
        // Spaces around the number are trimmed before saving, and the input field is then cleared.
        field.setText("  LIC-1 ");
        click(R.id.btnSaveLicense);
        assertEquals("LIC-1", ((TextView) view(R.id.licensePreview)).getText().toString());
        assertEquals("", field.getText().toString());

        // A blank entry is ignored, and the saved number stays.
        field.setText("   ");
        click(R.id.btnSaveLicense);
        assertEquals("LIC-1", ((TextView) view(R.id.licensePreview)).getText().toString());

        // Recreating the activity shows that the preview is filled from Settings, not from the old
        // views.
        controller.pause().stop().destroy();
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("LIC-1", ((TextView) view(R.id.licensePreview)).getText().toString());
    }

    @Test
    public void showsAndHidesTheAdvancedPanel() {
        // The advanced row starts hidden and each click flips it; the data switch inside shows
        // off.
        click(R.id.btnToggleAdvanced);
        assertEquals(View.VISIBLE, view(R.id.advancedSettingsRow).getVisibility());
        assertEquals(R.drawable.off, imageOf(view(R.id.toggleDataWorker)));
        click(R.id.btnToggleAdvanced);
        assertEquals(View.GONE, view(R.id.advancedSettingsRow).getVisibility());
    }

    @Test
    public void savesTheServerUrlAndIgnoresABlankOne() {
        click(R.id.btnToggleAdvanced);
        EditText field = view(R.id.urlText);
        field.setText("http://data.example/messages");
        click(R.id.btnSaveUrl);
        // A blank URL after a good one leaves both the preview and the stored server_url
        // unchanged.
        field.setText(" ");
        click(R.id.btnSaveUrl);
        assertEquals("http://data.example/messages", ((TextView) view(R.id.urlPreview)).getText().toString());
        assertEquals("http://data.example/messages", new Settings(activity).getString("server_url"));
    }

    @Test
    public void checksTheLicenceAtTheManagementServer() throws Exception {
        // With no licence saved, the check reports inactive without sending any request.
        click(R.id.btnLicenseCheck);
        assertEquals("Licence: inactive", toast());
        assertTrue(servers.management.requests().isEmpty());

        ShadowToast.reset();
        // Once a number is saved, the check calls GET /licenses/LIC-1/active, and the stub's
        // answer is shown as inactive.
        new Settings(activity).setString("license_number", "LIC-1");
        click(R.id.btnLicenseCheck);
        assertEquals("Licence: inactive", toast());
        assertEquals(Arrays.asList("GET /licenses/LIC-1/active"), servers.management.requests());
    }

    @Test
    public void switchesStayOffOnAnInactiveLicence() throws Exception {
        // Turning a switch on first checks the licence; an inactive answer leaves the image off,
        // stores no enabled flag and starts no service.
        new Settings(activity).setString("license_number", "LIC-1");
        Application app = RuntimeEnvironment.getApplication();
        click(R.id.toggleSmsWorker);
        assertEquals("Licence: inactive", toast());
        assertEquals(R.drawable.off, imageOf(view(R.id.toggleSmsWorker)));

        ShadowToast.reset();
        click(R.id.btnToggleAdvanced);
        click(R.id.toggleDataWorker);
        assertEquals("Licence: inactive", toast());
        assertEquals(R.drawable.off, imageOf(view(R.id.toggleDataWorker)));

        assertFalse(new Settings(app).getBoolean("sms_worker_enabled"));
        assertFalse(new Settings(app).getBoolean("server_enabled"));
        assertNull(shadowOf(app).getNextStartedService());
        // One licence request per switch click, two in all.
        assertEquals(2, servers.management.requests().size());
    }

    @Test
    public void checksTheDataServer() throws Exception {
        Settings settings = new Settings(activity);
        // dataUrl names a file the data server serves, so the GET answers 200.
        settings.setString("server_url", servers.dataUrl());
        click(R.id.btnToggleAdvanced);
        click(R.id.btnServerCheck);
        assertEquals("Data server: OK", toast());

        int closedPort;
        // Binding to port 0 picks a free port; closing the socket at once leaves a port nothing
        // listens on, so the connection is refused and Client returns -1.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ShadowToast.reset();
        settings.setString("server_url", "http://127.0.0.1:" + closedPort + "/");
        click(R.id.btnServerCheck);
        assertEquals("Data server: error", toast());
    }
}
