/*
 * Holds one process-wide GlobalState that builds and wires the SDK's recording, storage and upload
 * parts from an Android Context. init creates it once and ignores later calls, then runs
 * checkLegacy and starts the background service; globalState() throws until that has happened. The
 * constructor feeds settings and connectivity into an UploadingPermission, and that permission
 * gates the default Amazon uploader. The processor, the recorder worker and the Recorder all share
 * one RecordingDb, Notifier and UiBus. Broadcast receivers forward screen-off and shutdown events
 * to the Recorder, and the plain fields below hold per-session values that callers read and write
 * through setters.
 */
package io.lookback.sdk.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import io.lookback.sdk.experience.PreviewState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.experience.RecordingDb;
import io.lookback.sdk.experience.RecordingInitializer;
import io.lookback.sdk.record.Recorder;
import io.lookback.sdk.record.RecorderWorker;
import io.lookback.sdk.record.start.NotificationsWorker;
import io.lookback.sdk.service.BackgroundServiceTasks;
import io.lookback.sdk.service.ServiceStarter;
import io.lookback.sdk.ui.Activities;
import io.lookback.sdk.ui.StoredSettings;
import io.lookback.sdk.ui.bus.UiBus;
import io.lookback.sdk.ui.recording.Endpoint;
import io.lookback.sdk.upload.RecordingProcessor;
import io.lookback.sdk.upload.connectivity.ConnectivityChangeReceiver;
import io.lookback.sdk.upload.connectivity.UploadingPermission;
import io.lookback.sdk.upload.rest.UploadApiFactory;
import io.lookback.sdk.upload.task.Amazon;
import io.lookback.sdk.util.Log;
import io.lookback.sdk.util.Logger;
import io.lookback.sdk.util.Notifier;
import io.lookback.sdk.util.crash.CrashReporter;
import io.lookback.sdk.util.crash.DummyCrashReporter;

import java.io.File;

public class GlobalState {

    /**
     * Assigned only inside the synchronized init methods, and read by globalState under the same
     * class lock.
     */
    private static GlobalState INSTANCE;

    private Recording recording = null;
    private final CrashReporter crashReporter;

    private final Activities activities;
    private final UiBus uiBus;
    private final BackgroundServiceTasks backgroundServiceTasks;
    private final StoredSettings settings;
    private final RecordingProcessor recordingProcessor;
    private volatile Recorder recorder;
    private volatile Endpoint endpoint;
    private final RecordingDb recordingDb;

    /**
     * These defaults hold until the setters change them: an empty invitation URI, a Wi-Fi
     * connection type, not a participant, and an ACCEPTED preview state.
     */
    private String invitationUri = "";
    private int connectionType = ConnectivityManager.TYPE_WIFI;
    private boolean isParticipant = false;
    private PreviewState participantExState = PreviewState.ACCEPTED;

    public GlobalState(final Context context, final CrashReporter crashReporter, final Activities activities,
                       UploadApiFactory uploadApiFactory, Amazon amazon, Logger logger) {
        // Runs before anything else is built, so the components created below log through the
        // given logger; the short init passes null here.
        Log.with(logger);

        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The lock is only created here and then handed to RecordingProcessor, which uses it while
        // uploading.
        final WifiManager.WifiLock uploadWifiLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).createWifiLock("upload wifi lock");
        // Recordings live in an "experiences" folder under the app's private files directory, and
        // RecordingDb is rooted there.
        final File recordingsRootDir = new File(context.getFilesDir(), "experiences");
        final Notifier notifier = new Notifier(context);

        backgroundServiceTasks = new BackgroundServiceTasks();
        this.crashReporter = crashReporter;
        this.activities = activities;
        uiBus = new UiBus();

        settings = StoredSettings.createStoredSettings(context);
        UploadApiFactory localApiFactory = uploadApiFactory;

        // A null factory is replaced by a default one, and the same instance then goes to both
        // NotificationsWorker and RecordingProcessor.
        if (localApiFactory == null) {
            localApiFactory = new UploadApiFactory();
        }

        final NotificationsWorker notificationsWorker = NotificationsWorker.start(context, localApiFactory);
        UploadingPermission uploadingPermission = new UploadingPermission(settings, connectivityManager);
        recordingDb = RecordingDb.recordingDb(context, recordingsRootDir, uiBus);

        Amazon localAmazon = amazon;

        // Without an injected Amazon, the default is built around uploadingPermission, which
        // combines the stored settings with the ConnectivityManager.
        if (localAmazon == null) {
            localAmazon = new Amazon(uploadingPermission);
        }

        recordingProcessor = new RecordingProcessor(localApiFactory, localAmazon, notifier, uploadWifiLock, recordingDb);

        // The order matters: RecorderWorker needs recordingProcessor, Recorder needs the worker,
        // and the receivers registered next need the finished Recorder.
        final RecorderWorker recorderWorker = new RecorderWorker(context, recordingDb, notifier, recordingProcessor, notificationsWorker);
        recorder = new Recorder(recorderWorker, settings, uiBus);

        // Receivers are registered on whatever context was passed in; initSdk passes the
        // application context.
        registerScreenOffReceiver(context, recorder);
        registerShutdownReceiver(context, recorder);
        ConnectivityChangeReceiver.start(context, uploadingPermission, recordingProcessor, settings);
    }

    /**
     * Throws RuntimeException when neither init method has run yet.
     */
    public static synchronized GlobalState globalState() {
        if (INSTANCE == null) {
            throw new RuntimeException("GlobalState not initialized");
        }

        return INSTANCE;
    }

    /**
     * checkLegacy runs only after INSTANCE is assigned, so code it reaches can already call
     * globalState().
     */
    public static synchronized void init(final Context context, final CrashReporter crashReporter, final Activities activities) {
        if (INSTANCE == null) {
            INSTANCE = new GlobalState(context, crashReporter, activities, new UploadApiFactory(), null, null);
            INSTANCE.checkLegacy();
            ServiceStarter.startBackgroundService(context);
        }//else silently ignore double init
    }

    /**
     * Same as the short init, but with injectable dependencies; the constructor replaces a null
     * uploadApiFactory or amazon with a default.
     */
    public static synchronized void init(final Context context, final CrashReporter crashReporter, final Activities activities,
                                         UploadApiFactory uploadApiFactory, Amazon amazon, Logger logger) {
        if (INSTANCE == null) {
            INSTANCE = new GlobalState(context, crashReporter, activities, uploadApiFactory, amazon, logger);
            INSTANCE.checkLegacy();
            ServiceStarter.startBackgroundService(context);
        }//else silently ignore double init
    }

    /**
     * Uses a DummyCrashReporter and Activities.sdkActivities(); a repeated call is ignored like
     * any double init.
     */
    public static void initSdk(final Application application) {
        GlobalState.init(application.getApplicationContext(), new DummyCrashReporter(), Activities.sdkActivities());
    }

    /**
     * Goes through globalState(), so it throws if init has not run.
     */
    public static void registerOnUiBus(Object subscriber) {
        globalState().uiBus().register(subscriber);
    }

    //Notifies the recorder when the screen turns off
    private void registerScreenOffReceiver(final Context context, final Recorder recorder) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                recorder.onScreenOff(context);
            }
        }, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    /**
     * Forwards the system shutdown broadcast so the Recorder can react before the device powers
     * off.
     */
    private void registerShutdownReceiver(Context context, final Recorder recorder) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                recorder.onShutdown();
            }
        }, new IntentFilter(Intent.ACTION_SHUTDOWN));
    }

    /**
     * Like registerOnUiBus, this throws when called before init.
     */
    public static void unregisterFromUiBus(Object subscriber) {
        globalState().uiBus().unregister(subscriber);
    }

    public Activities activityFor() {
        return activities;
    }

    public BackgroundServiceTasks backgroundServiceTasks() {
        return backgroundServiceTasks;
    }

    /**
     * Runs a RecordingInitializer over the stored recordings synchronously on the caller's thread;
     * init calls it once right after construction.
     */
    public void checkLegacy() {
        new RecordingInitializer(recordingDb, recordingProcessor).run();
    }

    public CrashReporter crashReporter() {
        return crashReporter;
    }

    /**
     * The field is volatile, so a value set on one thread is visible to readers on others; it is
     * null until setEndpoint is called.
     */
    public Endpoint endpoint() {
        return endpoint;
    }

    public RecordingProcessor experienceProcessor() {
        return recordingProcessor;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public String getInvitationUri() {
        return invitationUri;
    }

    public PreviewState getParticipantExState() {
        return participantExState;
    }

    /**
     * Returns the current Recording object. It is null until setRecording is called.
     */
    public Recording getRecording() {
        return recording;
    }

    public boolean isParticipant() {
        return isParticipant;
    }

    public Recorder recorderComponent() {
        return recorder;
    }

    public RecordingDb recordingDb() {
        return recordingDb;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public void setInvitationUri(final String invitationUri) {
        this.invitationUri = invitationUri;
    }

    public void setParticipant(boolean isParticipant) {
        this.isParticipant = isParticipant;
    }

    public void setParticipantExState(PreviewState participantExState) {
        this.participantExState = participantExState;
    }

    public void setRecording(final Recording recording) {
        this.recording = recording;
    }

    public StoredSettings settings() {
        return settings;
    }

    public UiBus uiBus() {
        return uiBus;
    }

}
