package io.lookback.awesome.data;

import com.a.a.a.c;

/**
 * A DDP RPC param class for logging in using a jwt
 */
public class JwtLogin {

    public static class Client {
        @c(a = "platform")
        public final String platform = "android";
        @c(a = "version")
        public final String version = "1.0";
    }

    @c(a = "isJWTLogin")
    public final boolean isJWTLogin = true;
    @c(a = "JWT")
    public final String jwt;
    @c(a = "client")
    public final Client client = new Client();

    /**
     * Only the token varies; platform, version and the login flag are the same for every instance.
     */
    public JwtLogin(String jwt) {
        this.jwt = jwt;
    }
}
