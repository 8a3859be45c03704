/*
 * Retrofit declaration of the upload service's JSON POST endpoints under /api/2. Each method takes
 * a request body that Gson serializes, and every call sends the SDK version and android platform
 * headers. The calls cover preflight and icon upload, recording start, preparing or resuming
 * per-file upload URLs, reporting uploaded parts, and closing a group by review, submit or
 * discard.
 */
package io.lookback.sdk.upload.rest;

import io.lookback.sdk.app.SdkSettings;

import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.POST;

@SuppressWarnings("unused")
public interface UploadApi {

    /**
     * Used inside an annotation, so SdkSettings.SDK_VERSION must be a compile-time constant for
     * this to compile.
     */
    String LOOKBACK_HEADER = "X-Lookback-Version: " + SdkSettings.SDK_VERSION;
    String PLATFORM_HEADER = "X-Lookback-Platform: android";

    @Headers({LOOKBACK_HEADER, PLATFORM_HEADER})
    @POST("/api/2/preflight")
    PreflightResponse preflight(@Body PreflightRequest request);

    @Headers({LOOKBACK_HEADER, PLATFORM_HEADER})
    @POST("/api/2/icon-uploaded")
    void iconUploaded(@Body IconUploadedRequest request);

    @Headers({LOOKBACK_HEADER, PLATFORM_HEADER})
    @POST("/api/2/group/part/uploaded")
    FilesUploadedResponse filesUploaded(@Body FilesUploadedRequest request);

    @Headers({LOOKBACK_HEADER, PLATFORM_HEADER})
    @POST("/api/2/group/review")
    EmptyResponse groupReview(@Body GroupReviewRequest submitReview);

    @Headers({LOOKBACK_HEADER, PLATFORM_HEADER})
    @POST("/api/2/group/discard")
    EmptyResponse groupDiscard(@Body GroupDiscardRequest discardRequest);

    @Headers({LOOKBACK_HEADER, PLATFORM_HEADER})
    @POST("/api/2/group/submit")
    EmptyResponse groupSubmit(@Body GroupSubmitRequest submitRequest);

    @Headers({LOOKBACK_HEADER, PLATFORM_HEADER})
    @POST("/api/2/recording-started")
    EmptyResponse recordingStarted(@Body RecordingStartedRequest startRequest);

    /**
     * Replies with the per-file URLs plus the session fields that
     * PrepareUploadsResponse.toSessionData copies out.
     */
    @Headers({LOOKBACK_HEADER, PLATFORM_HEADER})
    @POST("/api/2/prepare-uploads")
    PrepareUploadsResponse prepareUploads(@Body PrepareUploadsRequest startRequest);

    /**
     * Replies with the URL set only, without a recording token or session details.
     */
    @Headers({LOOKBACK_HEADER, PLATFORM_HEADER})
    @POST("/api/2/resume-uploads")
    UploadUrls resumeUploads(@Body ResumeUploadsRequest resumeRequest);
}
