/*
 * Wraps the app's default SharedPreferences to give typed getters and setters, with defaults, for
 * the SDK's settings, which are stored under keys that share one prefix. Instances come only from
 * createStoredSettings. It builds a table of three screen-video quality levels from the device's
 * screen video parameters, turns face recording off when there is no front camera, and then
 * registers the instance as a preference-change listener. After that, any change in the default
 * preferences file runs every Runnable added through registerListener. Writes use apply(), so the
 * new value can be read back at once while it is saved to disk in the background.
 */
package io.lookback.sdk.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;

import io.lookback.sdk.record.camera.CameraInfoFactory;
import io.lookback.sdk.record.screen.VideoParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stores settings in the SharedPreferences.
 */
public class StoredSettings implements OnSharedPreferenceChangeListener {

    public static final String PREFIX = "io.lookback.sdk.";
    private static final String ENDPOINT_URL = PREFIX + "endpoint_url";
    private static final String DDP_SERVER_URL = PREFIX + "ddp_server_url";
    private static final String OVERRIDE_ENDPOINTS = PREFIX
            + "override_endpoints";
    private static final String DEFAULT_DDP_SERVER_URL = "wss://lookback.io:443";
    public static final String RECORD_VOICE_OPTION = PREFIX + "record_voice";
    public static final String RECORD_FACE_OPTION = PREFIX + "record_face";
    public static final String USE_WIFI_ONLY = PREFIX + "use_wifi_only";

    private static final String USER_ACCEPTED_PRIVACY_POLICY = PREFIX + "user_accepted_privacy_policy";

    public static final String SCREEN_VIDEO_QUALITY_OPTION = PREFIX + "screen_video_quality";
    public static final String SCREEN_VIDEO_QUALITY_HIGH = "High";
    public static final String SCREEN_VIDEO_QUALITY_MEDIUM = "Medium";
    public static final String SCREEN_VIDEO_QUALITY_LOW = "Low";

    /**
     * Controls whether to stop recording when the screen turns off.
     */
    public static final String STOP_WHEN_SCREEN_OFF = PREFIX + "stop_when_screen_off";

    private final SharedPreferences preferences;

    /**
     * Copy-on-write list: each dispatch in onSharedPreferenceChanged walks a snapshot, so a
     * Runnable may register or unregister listeners while it runs without a
     * ConcurrentModificationException.
     */
    private final List<Runnable> listeners;

    /**
     * Keyed by the three SCREEN_VIDEO_QUALITY_* names and filled once by createScreenVideoParams.
     */
    private Map<String, VideoParams> screenParamsMap;

    private StoredSettings(final SharedPreferences preferences, final Map<String, VideoParams> screenParamsMap) {
        this.preferences = preferences;
        this.screenParamsMap = screenParamsMap;
        listeners = new CopyOnWriteArrayList<Runnable>();
    }

    /**
     * High uses the device's screen params as they are, Medium applies withHalfSize once, and Low
     * applies it twice to the same base.
     */
    private static Map<String, VideoParams> createScreenVideoParams(final Context context) {
        final VideoParams defaultVideoParams = VideoParams.screenVideoParams(context);

        final HashMap<String, VideoParams> params = new HashMap<String, VideoParams>();
        params.put(SCREEN_VIDEO_QUALITY_HIGH, defaultVideoParams);
        params.put(SCREEN_VIDEO_QUALITY_MEDIUM, defaultVideoParams.withHalfSize());
        params.put(SCREEN_VIDEO_QUALITY_LOW, defaultVideoParams.withHalfSize().withHalfSize());

        return params;
    }

    public static StoredSettings createStoredSettings(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final Map<String, VideoParams> videoSettings = createScreenVideoParams(context);
        final StoredSettings storedSettings = new StoredSettings(preferences, videoSettings);
        // Runs every time settings are created, so on a device without a front camera a stored
        // true for face recording is overwritten with false.
        if (!CameraInfoFactory.hasFrontFacingCamera(context)) {
            storedSettings.setRecordFace(false);
        }
        preferences.registerOnSharedPreferenceChangeListener(storedSettings);
        return storedSettings;
    }

    private void setString(final String key, final String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Missing keys read as true, so face, voice, Wi-Fi-only and stop-when-screen-off are all on
     * until something stores false.
     */
    public boolean getBoolean(final String key) {
        return preferences.getBoolean(key, true);
    }

    public String getDdpServerUrl() {
        return preferences.getString(DDP_SERVER_URL, DEFAULT_DDP_SERVER_URL);
    }

    public String getDefaultDdpServerUrl() {
        return DEFAULT_DDP_SERVER_URL;
    }

    public String getDefaultEndpointUrl() {
        return "https://lookback.io";
    }

    public String getEndpointUrl() {
        return preferences.getString(ENDPOINT_URL, getDefaultEndpointUrl());
    }

    /**
     * Unlike getBoolean, this defaults to false when the key was never written.
     */
    public Boolean getOverrideEndpoints() {
        return preferences.getBoolean(OVERRIDE_ENDPOINTS, false);
    }

    /**
     * Any stored quality string that is not one of the three map keys falls back to Medium; for
     * example a stored "Ultra" returns the Medium params.
     */
    public VideoParams getScreenVideoParams() {
        final String quality = getScreenVideoQuality();
        final VideoParams params = screenParamsMap.get(quality);
        if (params != null) {
            return params;
        }

        return screenParamsMap.get(SCREEN_VIDEO_QUALITY_MEDIUM);
    }

    public String getScreenVideoQuality() {
        return preferences.getString(SCREEN_VIDEO_QUALITY_OPTION, SCREEN_VIDEO_QUALITY_MEDIUM);
    }

    public boolean isRecordFaceOn() {
        return getBoolean(RECORD_FACE_OPTION);
    }

    public boolean isRecordVoiceOn() {
        return getBoolean(RECORD_VOICE_OPTION);
    }

    public boolean isUseWifiOnly() {
        return getBoolean(USE_WIFI_ONLY);
    }

    /**
     * Defaults to false, so the policy counts as accepted only after
     * setUserAcceptedSdkPolicy(true) has been stored.
     */
    public boolean isUserAcceptedPrivacyPolicy() {
        return preferences.getBoolean(USER_ACCEPTED_PRIVACY_POLICY, false);
    }

    /**
     * The key is ignored: a change to any key in the default preferences file, including keys
     * without PREFIX, runs every listener with no arguments.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        for (final Runnable listener : listeners) {
            listener.run();
        }
    }

    /**
     * Register a listener that's called when a preference has changed. A listener of something
     * that does not stay around for a long time is removed with unregisterListener.
     */
    public void registerListener(final Runnable listener) {
        listeners.add(listener);
    }

    public void unregisterListener(final Runnable listener) {
        listeners.remove(listener);
    }

    public void setBoolean(final String key, final boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void setDdpServerUrl(final String ddpServerUrl) {
        setString(DDP_SERVER_URL, ddpServerUrl);
    }

    public void setEndpointUrl(final String endpointUrl) {
        setString(ENDPOINT_URL, endpointUrl);
    }

    public void setOverrideEndpoints(final Boolean overrideEndpoints) {
        setBoolean(OVERRIDE_ENDPOINTS, overrideEndpoints);
    }

    public void setRecordFace(final boolean value) {
        setBoolean(RECORD_FACE_OPTION, value);
    }

    public void setRecordVoice(final boolean value) {
        setBoolean(RECORD_VOICE_OPTION, value);
    }

    /**
     * Accepts any string without checking it; unknown values are mapped to Medium when read
     * through getScreenVideoParams.
     */
    public void setScreenVideoQuality(final String value) {
        preferences.edit().putString(SCREEN_VIDEO_QUALITY_OPTION, value).apply();
    }

    public void setUserAcceptedSdkPolicy(final boolean value) {
        setBoolean(USER_ACCEPTED_PRIVACY_POLICY, value);
    }

    public boolean shouldStopRecordingWhenScreenOff() {
        return getBoolean(STOP_WHEN_SCREEN_OFF);
    }
}
