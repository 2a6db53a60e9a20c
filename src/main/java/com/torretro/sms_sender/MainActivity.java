/*
 * Main screen where the user stores a server URL and a licence number and switches the data and
 * SMS services on or off. Each switch goes through an asynchronous licence check. Only an active
 * licence persists the requested state in Settings and starts or stops the service; an inactive
 * one forces the state off. The data-service toggle icon is looked up lazily on the first expand
 * of the advanced panel, so the service helpers check it for null. The SMS toggle is bound in
 * onCreate and reconciled with its stored flag there.
 */
package com.torretro.sms_sender;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.torretro.sms_sender.async.AsyncLicenseCheckResponse;
import com.torretro.sms_sender.async.AsyncLicenseCheckTask;
import com.torretro.sms_sender.async.AsyncResponse;
import com.torretro.sms_sender.async.externalServer.AsyncCheckExternalServerConnectionResponse;
import com.torretro.sms_sender.async.externalServer.AsyncCheckExternalServerConnectionTask;
import com.torretro.sms_sender.server.DataService;
import com.torretro.sms_sender.settings.Settings;
import com.torretro.sms_sender.sms.SmsService;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {

    private static final String TAG = "MAIN_ACTIVITY";

    /**
     * Persistent key-value store read by the setup methods; the keys used here are server_enabled,
     * server_url, license_number and sms_worker_enabled.
     */
    private Settings settings;

    /**
     * Stays null until the advanced panel is first expanded, and that null doubles as the
     * not-yet-initialized marker in setupExpandableList.
     */
    ImageView serverWorkerStatusImageView;

    ImageView smsWorkerStatusImageView;

    /**
     * In-memory mirrors of the two toggles that choose the icons. The server toggle's tap handler
     * ignores its mirror and reads the stored setting instead.
     */
    private boolean serverWorkerEnabled = false;
    private boolean smsWorkerEnabled = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check permissions
        PermissionsChecker checker = new PermissionsChecker(this);
        // Runs before the layout is set; results arriving with PermissionsChecker.REQUEST_CODE are
        // handled in onRequestPermissionsResult.
        checker.check();

        // Must exist before the setup calls below, which read stored values from it.
        settings = new Settings(this);

        setContentView(R.layout.activity_main);

        // Keeps the display on while this activity is in front.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        Log.d(TAG, "onCreate: Disable lock screen");

        setupDataWorkerPart();
        // Reconciles the SMS service with its stored flag immediately and without a licence check,
        // whereas the data service waits until the advanced panel opens.
        setupSmsWorkerPart();
        setupLicensePart();
        setupExpandableList();

        Button checkLicenseBtn = findViewById(R.id.btnLicenseCheck);
        // The check's result only shows a message and changes no stored state.
        checkLicenseBtn.setOnClickListener((view) -> checkLicense());
    }

    /**
     * Start data service
     */

    public void startDataService() {
        Intent serviceIntent = new Intent(this, DataService.class);
        // This is a foreground start, so Android expects the service to call startForeground
        // shortly after it starts.
        ContextCompat.startForegroundService(this, serviceIntent);
        // Update UI to show ON state
        if (serverWorkerStatusImageView != null) {
            serverWorkerStatusImageView.setImageResource(R.drawable.on);
        }
    }

    /**
     * Stop data service
     */

    public void stopDataService() {
        Intent serviceIntent = new Intent(this, DataService.class);
        stopService(serviceIntent);
        // Update UI to show OFF state
        if (serverWorkerStatusImageView != null) {
            serverWorkerStatusImageView.setImageResource(R.drawable.off);
        }
    }

    /**
     * Unlike startDataService, this does not update the icon; callers refresh it through
     * updateSmsWorkerImage.
     */
    public void startSmsService() {
        Intent serviceIntent = new Intent(this, SmsService.class);
        ContextCompat.startForegroundService(this, serviceIntent);
    }

    public void stopSmsService() {
        Intent serviceIntent = new Intent(this, SmsService.class);
        stopService(serviceIntent);
    }

    /**
     * Check if we need to show advanced settings
     */
    protected void setupExpandableList() {

        Button btnToggle = findViewById(R.id.btnToggleAdvanced);
        TableRow hiddenPanel = findViewById(R.id.advancedSettingsRow);

        // Any visibility other than GONE, including INVISIBLE, falls to the hide branch, so each
        // click flips between GONE and VISIBLE and swaps the header arrow to match.
        btnToggle.setOnClickListener((view) -> {
            if (hiddenPanel.getVisibility() == View.GONE) {
                hiddenPanel.setVisibility(View.VISIBLE);
                btnToggle.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0, 0, R.drawable.ic_expansion_header_indicator_grey_24dp, 0);
                
                // Initialize DataWorker toggle when advanced settings are shown
                if (serverWorkerStatusImageView == null) {
                    // Runs once the view is found: after that the field is non-null, so later
                    // expands keep the existing listener instead of binding again.
                    initializeDataWorkerToggle();
                }
            } else {
                hiddenPanel.setVisibility(View.GONE);
                btnToggle.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0, 0, R.drawable.ic_collapsed_header_indicator_grey_24dp, 0);
            }
        });
        
        // The URL form is bound at creation regardless of whether the panel is expanded.
        setupAdvancedSettings();
        // Don't initialize DataWorker here - only when advanced settings are shown
    }

    /**
     * Set up DataWorker state
     */
    private void initializeDataWorkerToggle() {
        serverWorkerStatusImageView = findViewById(R.id.toggleDataWorker);
        if (serverWorkerStatusImageView != null) {
            // The icon and in-memory flag start from the persisted switch, not from whether the
            // service is actually running.
            boolean isEnabled = settings.getBoolean("server_enabled");
            serverWorkerEnabled = isEnabled;
            
            // Set initial state
            serverWorkerStatusImageView.setImageResource(isEnabled ? R.drawable.on : R.drawable.off);
            
            // Setup click listener
            serverWorkerStatusImageView.setOnClickListener(v -> {
                toggleServerWorkerSafe();
            });
            
            // Check if service should be running
            boolean hasUrl = !settings.getString("server_url").equals("");
            // Enabled with a URL starts the service, disabled stops it, and enabled without a URL
            // does neither; for example, server_enabled=true with server_url="" leaves the service
            // as it is.
            if (hasUrl && isEnabled) {
                startDataService();
            } else if (!isEnabled) {
                stopDataService();
            }
        }
    }

    /**
     * Set up advances settings form
     */
    private void setupAdvancedSettings() {

        Button btnSaveUrl = findViewById(R.id.btnSaveUrl);
        Button btnServerCheck = findViewById(R.id.btnServerCheck);
        
        // Load saved URL
        String savedUrl = settings.getString("server_url");
        if (!savedUrl.equals("")) {
            fillExternalUrlPreview(savedUrl);
            // Don't check service status here - it's handled in initializeDataWorkerToggle
        }
        
        // Setup save button
        if (btnSaveUrl != null) {
            btnSaveUrl.setOnClickListener((view) -> storeServerInfo());
        }
        
        // Setup check button
        if (btnServerCheck != null) {
            btnServerCheck.setOnClickListener((view) -> checkServerConnection());
        }
    }

    /**
     * Save new URL in settings
     */
    protected void storeServerInfo() {
        EditText urlTextBox = findViewById(R.id.urlText);
        if (urlTextBox != null) {
            String newInfo = urlTextBox.getText().toString().trim();
            // Input is trimmed, and an all-blank entry is ignored so the stored URL is kept.
            if (!newInfo.isEmpty()) {
                settings.setString("server_url", newInfo);
                fillExternalUrlPreview(newInfo);
                // The field is cleared after a save, and the saved value stays visible in the
                // preview.
                urlTextBox.setText("");
            }
        }
    }

    /**
     * Display saved URL upon reactivation
     */
    protected void fillExternalUrlPreview(String info) {
        TextView urlPreview = findViewById(R.id.urlPreview);
        if (urlPreview != null) {
            urlPreview.setText(info);
        }
    }

    /**
     * Initialize license section
     */
    protected void setupLicensePart() {
        // Unlike the URL form, these licence views are used without null checks, so the layout has
        // to contain them.
        Button btnSaveLicense = findViewById(R.id.btnSaveLicense);

        String licenseNumber = settings.getString("license_number");
        if (!licenseNumber.equals("")) {
            fillLicensePreview(licenseNumber);
        }

        // Set up listener
        btnSaveLicense.setOnClickListener((view) -> storeLicenseInfo());
    }

    /**
     * Save new licence number in settings
     */
    private void storeLicenseInfo() {
        EditText licenseNumberTextBox = findViewById(R.id.licenseText);
        String newInfo = licenseNumberTextBox.getText().toString().trim();
        if (!newInfo.isEmpty()) {
            settings.setString("license_number", newInfo);
            fillLicensePreview(newInfo);
            licenseNumberTextBox.setText("");
        }
    }

    /**
     * Display saved licence number
     */
    private void fillLicensePreview(String info) {
        TextView licensePreview = findViewById(R.id.licensePreview);
        licensePreview.setText(info);
    }

    /**
     * Setup data worker section
    */
    protected void setupDataWorkerPart() 
    {
        // Toggle will be initialized when advanced settings are shown
    }

    /**
     * Redraws the server icon from serverWorkerEnabled, and shows nothing new before the advanced
     * panel has been opened.
     */
    private void updateServerWorkerImage(){
        Log.d(TAG, "updateServerWorkerImage: serverWorkerEnabled=" + serverWorkerEnabled);
        if (serverWorkerStatusImageView != null) {
            serverWorkerStatusImageView.setImageResource(
                    serverWorkerEnabled ? R.drawable.on : R.drawable.off);
            Log.d(TAG, "updateServerWorkerImage: set image to " + (serverWorkerEnabled ? "on" : "off"));
        } else {
            Log.d(TAG, "updateServerWorkerImage: ImageView is null!");
        }
    }

    private void toggleServerWorkerSafe() {
        // Reads the persisted flag rather than serverWorkerEnabled, so the request is the opposite
        // of what is stored. The stored value itself changes only when the licence check calls
        // back.
        boolean currentServerState = settings.getBoolean("server_enabled");
        boolean newServerState = !currentServerState;
        Log.d(TAG, "toggleServerWorkerSafe: current=" + currentServerState + ", will set to=" + newServerState);
        enableServerListener(newServerState);
    }

    /**
     * Set up SMS worker toggle and start service if enabled
     */
    protected void setupSmsWorkerPart() {
        smsWorkerStatusImageView = findViewById(R.id.toggleSmsWorker);
        // Starts from OFF and stops any running SMS service, then switches back on only if the
        // stored flag says so; the stored flag is not changed here.
        smsWorkerEnabled = false; // Always start with OFF
        stopSmsService(); // Always stop service on startup
        updateSmsWorkerImage();

        // Set up listener
        smsWorkerStatusImageView.setOnClickListener(view -> {
            toggleSmsWorker();
        });


        boolean enabled = settings.getBoolean("sms_worker_enabled");
        // This restart skips the licence check that enableSmsWorker performs.
        if (enabled) {
            smsWorkerEnabled = true;
            startSmsService();
            updateSmsWorkerImage();
        }
    }

    private void updateSmsWorkerImage() {
        if (smsWorkerStatusImageView != null) {
            smsWorkerStatusImageView.setImageResource(smsWorkerEnabled ? R.drawable.on : R.drawable.off);
        }
    }

    private void toggleSmsWorker() {
        // Uses the in-memory flag, which flips only in the licence callback, so a second tap
        // before the check returns requests the same state again.
        enableSmsWorker(!smsWorkerEnabled);
    }

    /**
     * Check availability of the external server
     */
    protected void checkServerConnection() {

        Log.d(TAG, "checkServerConnection");
        // The callback expects the task output to be an
        // AsyncCheckExternalServerConnectionResponse; its boolean only selects which of two
        // strings fills the status template.
        AsyncResponse asyncCheckServerConnectionResponse = (output) -> {
            boolean status = ((AsyncCheckExternalServerConnectionResponse)output).getServerStatus();
            Message.message(this, String.format(
                    getString(R.string.external_server_status_info_text),
                    status
                            ? getString(R.string.external_server_status_info_ok_text)
                            : getString(R.string.external_server_status_info_error_text)));
        };
        new AsyncCheckExternalServerConnectionTask(this, asyncCheckServerConnectionResponse).execute();
    }

    /**
     * Check license status
     */
    protected void checkLicense() {

        AsyncResponse asyncCheckLicenseCommandResponse = (output) -> {
            boolean status = ((AsyncLicenseCheckResponse)output).getLicenseStatus();
            Message.message(this, String.format(
                    getString(R.string.license_status_info_text),
                    status
                            ? getString(R.string.license_status_info_active_text)
                            : getString(R.string.license_status_info_inactive_text)));
        };
        new AsyncLicenseCheckTask(this, asyncCheckLicenseCommandResponse).execute();
    }

    /**
     * Start/stop service
     *
     * @param isChecked start?
     */
    protected void enableServerListener(boolean isChecked) {
        Log.d(TAG, "enableServerListener: requested state=" + isChecked);
        // Runs after the licence check completes. The requested state is applied only under an
        // active licence; otherwise the stored flag and icon are forced off and the service is
        // stopped, whatever was requested.
        AsyncResponse asyncCheckLicenseCommandResponse = (output) -> {
            boolean status = ((AsyncLicenseCheckResponse)output).getLicenseStatus();
            Log.d(TAG, "enableServerListener: license status=" + status);
            if (status) {
                // Persisted before the service is started or stopped, so a later toggle reads the
                // new value.
                settings.setBoolean("server_enabled", isChecked);
                serverWorkerEnabled = isChecked;
                Log.d(TAG, "enableServerListener: saved state=" + isChecked);
                // The icon is not redrawn through updateServerWorkerImage on this branch because
                // startDataService and stopDataService set it themselves.
                if (isChecked) {
                    startDataService();
                    Log.d(TAG, "enableServerListener: started DataService");
                } else {
                    stopDataService();
                    Log.d(TAG, "enableServerListener: stopped DataService");
                }
            } else {
                Log.d(TAG, "enableServerListener: license inactive, reverting icon to OFF");
                settings.setBoolean("server_enabled", false);
                serverWorkerEnabled = false;
                updateServerWorkerImage();
                stopDataService(); // Always stop service when license is inactive
                Message.message(this, String.format(
                        getString(R.string.license_status_info_text),
                        getString(R.string.license_status_info_inactive_text)));
            }
        };
        new AsyncLicenseCheckTask(this, asyncCheckLicenseCommandResponse).execute();
    }

    /**
     * Start/stop service
     *
     * @param isChecked start?
     */
    protected void enableSmsWorker(boolean isChecked) {
        // Uses the same licence gate as enableServerListener, but here the icon is refreshed
        // explicitly because the SMS start and stop helpers do not touch it.
        AsyncResponse asyncCheckLicenseCommandResponse = (output) -> {
            boolean status = ((AsyncLicenseCheckResponse)output).getLicenseStatus();
            if (status) {
                settings.setBoolean("sms_worker_enabled", isChecked);
                smsWorkerEnabled = isChecked;
                updateSmsWorkerImage();
                if (isChecked) {
                    startSmsService();
                } else {
                    stopSmsService();
                }
            } else {
                smsWorkerEnabled = false;
                updateSmsWorkerImage();
                settings.setBoolean("sms_worker_enabled", false);
                stopSmsService();
                Message.message(this, String.format(
                        getString(R.string.license_status_info_text),
                        getString(R.string.license_status_info_inactive_text)));
            }
        };
        new AsyncLicenseCheckTask(this, asyncCheckLicenseCommandResponse).execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PermissionsChecker.REQUEST_CODE: {
                // Every tracked permission defaults to granted and is then overwritten by the
                // results, so a permission absent from this result counts as granted.
                Map<String, Integer> perms = new HashMap<>();
                perms.put(
                        Manifest.permission.SEND_SMS, PackageManager.PERMISSION_GRANTED);
                perms.put(
                        Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(
                        Manifest.permission.WRITE_CONTACTS, PackageManager.PERMISSION_GRANTED);
                // Pairs each permission with the grant result at the same index, relying on
                // Android delivering both arrays with equal length.
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check for SEND_SMS and READ_EXTERNAL_STORAGE
                if (perms.get(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                } else {
                    // Permission Denied
                    Toast.makeText(this, "Some Permission is Denied", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            default: {
                // Other request codes go to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

    }
}
