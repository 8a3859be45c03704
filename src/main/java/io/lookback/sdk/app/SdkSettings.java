/*
 * Constants that name the library variants and the SDK version string.
 */
package io.lookback.sdk.app;

public class SdkSettings {

    public static final String LIBRARY_VARIANT_AWESOME_MODE = "lba";
    public static final String LIBRARY_VARIANT_SDK = "sdk";
    public static final String SDK_VERSION = "0.9.21";
}
