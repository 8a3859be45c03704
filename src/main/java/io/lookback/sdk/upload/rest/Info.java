/*
 * Recording descriptor that Gson maps to and from JSON, mostly under camelCase keys. It holds
 * device, application, video and session properties for a recording. Nested Size objects give the
 * screen and camera dimensions, and a DeviceSpec describes the device being recorded.
 */
package io.lookback.sdk.upload.rest;

import com.google.gson.annotations.SerializedName;

import io.lookback.sdk.util.Printable;

@SuppressWarnings("unused")
public class Info extends Printable {

    /**
     * The only upper-case key here; Gson matches keys case-sensitively, so the annotation must
     * stay exactly UDID.
     */
    @SerializedName("UDID") public String udid;
    @SerializedName("applicationVersion") public String applicationVersion;
    @SerializedName("userName") public String userName;
    @SerializedName("deviceColor") public String deviceColor;
    @SerializedName("screenFramerateLimit") public int screenFramerateLimit;
    /**
     * This is a boxed Boolean, unlike the other flags, so it can stay null. A default Gson
     * instance then leaves the key out instead of writing false.
     */
    @SerializedName("rawMultiparts") public Boolean rawMultiparts;
    @SerializedName("mightBeCorrupted") public boolean mightBeCorrupted;
    @SerializedName("applicationDisplayName") public String applicationDisplayName;
    @SerializedName("cameraVideoMd5sum") public String cameraVideoMd5sum;
    @SerializedName("duration") public double duration;
    @SerializedName("screenVideoMd5sum") public String screenVideoMd5sum;
    @SerializedName("userLanguage") public String userLanguage;
    @SerializedName("screenSize") public Size screenSize;
    @SerializedName("applicationBundleId") public String applicationBundleId;
    @SerializedName("totalDuration") public double totalDuration;
    @SerializedName("connectionTypeAtSessionStart") public String connectionTypeAtSessionStart;
    @SerializedName("sequence") public int sequence;
    @SerializedName("cameraSize") public Size cameraSize;
    @SerializedName("device") public String device;
    @SerializedName("lookbackLibraryVariant") public String lookbackLibraryVariant;
    @SerializedName("startedAt") public long startedAt;
    @SerializedName("lookbackLibraryVersion") public String lookbackLibraryVersion;
    @SerializedName("sessionGroupID") public String sessionGroupID;
    /**
     * Initialized inline so callers can set its fields without a null check. Gson builds Info
     * through the implicit no-argument constructor, so this default survives when the JSON lacks
     * the key.
     */
    @SerializedName("deviceBeingRecorded") public DeviceSpec deviceBeingRecorded = new DeviceSpec();

    /**
     * Model, operating system version and platform strings for the recorded device.
     */
    public static class DeviceSpec {
        @SerializedName("deviceModel") public String deviceModel;
        @SerializedName("operatingSystemVersion") public String operatingSystemVersion;
        @SerializedName("platform") public String platform;
    }

}
