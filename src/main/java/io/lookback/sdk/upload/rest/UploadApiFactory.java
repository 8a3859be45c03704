/*
 * Builds a Retrofit RestAdapter on the given base URL and returns a generated UploadApi
 * implementation.
 */
package io.lookback.sdk.upload.rest;

import retrofit.RestAdapter;

public class UploadApiFactory {
    public UploadApi create(String testPlatformUrl) {
        return new RestAdapter.Builder().setEndpoint(testPlatformUrl).build().create(UploadApi.class);
    }
}
