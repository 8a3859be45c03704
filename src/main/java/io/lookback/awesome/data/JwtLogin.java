/*
 * Parameter object for the login RPC when logging in with a JWT. The annotations give the JSON
 * keys Gson uses for a fixed login flag, the token, and a nested client block naming the platform
 * and version.
 */
package io.lookback.awesome.data;

import com.google.gson.annotations.SerializedName;

/**
 * A DDP RPC param class for logging in using a jwt
 */
public class JwtLogin {

    public static class Client {
        @SerializedName("platform")
        public final String platform = "android";
        @SerializedName("version")
        public final String version = "1.0";
    }

    @SerializedName("isJWTLogin")
    public final boolean isJWTLogin = true;
    @SerializedName("JWT")
    public final String jwt;
    @SerializedName("client")
    public final Client client = new Client();

    public JwtLogin(String jwt) {
        this.jwt = jwt;
    }
}
