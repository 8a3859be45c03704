package io.lookback.sdk.upload.rest;

import com.a.a.a.c;

import io.lookback.sdk.util.Printable;

/**
 * Describes one recorded part. Primitive fields default to zero or false when they are left unset.
 */
@SuppressWarnings("unused")
public class Info extends Printable {

    @c(a = "UDID") public String udid;
    @c(a = "applicationVersion") public String applicationVersion;
    @c(a = "userName") public String userName;
    @c(a = "deviceColor") public String deviceColor;
    @c(a = "screenFramerateLimit") public int screenFramerateLimit;
    /**
     * Boxed, unlike the other flags, so it can stay null rather than defaulting to false.
     */
    @c(a = "rawMultiparts") public Boolean rawMultiparts;
    @c(a = "mightBeCorrupted") public boolean mightBeCorrupted;
    @c(a = "applicationDisplayName") public String applicationDisplayName;
    @c(a = "cameraVideoMd5sum") public String cameraVideoMd5sum;
    @c(a = "duration") public double duration;
    @c(a = "screenVideoMd5sum") public String screenVideoMd5sum;
    @c(a = "userLanguage") public String userLanguage;
    @c(a = "screenSize") public Size screenSize;
    @c(a = "applicationBundleId") public String applicationBundleId;
    @c(a = "totalDuration") public double totalDuration;
    @c(a = "connectionTypeAtSessionStart") public String connectionTypeAtSessionStart;
    @c(a = "sequence") public int sequence;
    @c(a = "cameraSize") public Size cameraSize;
    @c(a = "device") public String device;
    @c(a = "lookbackLibraryVariant") public String lookbackLibraryVariant;
    @c(a = "startedAt") public long startedAt;
    @c(a = "lookbackLibraryVersion") public String lookbackLibraryVersion;
    @c(a = "sessionGroupID") public String sessionGroupID;
    /**
     * Created eagerly so callers can fill in its fields without a null check. screenSize and
     * cameraSize start as null.
     */
    @c(a = "deviceBeingRecorded") public DeviceSpec deviceBeingRecorded = new DeviceSpec();

    public static class DeviceSpec {
        @c(a = "deviceModel") public String deviceModel;
        @c(a = "operatingSystemVersion") public String operatingSystemVersion;
        @c(a = "platform") public String platform;
    }

}
