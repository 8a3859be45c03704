/*
 * Immutable holder of one login's data, covering three modes: email with password hash, JWT, and
 * user id with token. The static factories fill only the fields their mode needs and leave the
 * rest null. Ddp chooses the login form by whether jwt is null.
 */
package io.lookback.awesome.data;

import io.lookback.awesome.util.Hex;
import io.lookback.awesome.util.Sha256;

public class UserCredentials {
    private final String email;
    private final String passwordSha256;
    private final String jwt;
    private final String id;
    private final String token;

    public UserCredentials(String email,
                           String passwordSha256,
                           String jwt,
                           String id,
                           String token) {
        this.email = email;
        this.passwordSha256 = passwordSha256;
        this.jwt = jwt;
        this.id = id;
        this.token = token;
    }

    public static UserCredentials emailCredentials(String email, String pass) {
        return new UserCredentials(email, pass, null, null, null);
    }

    /**
     * Passes the plain password through Sha256.sha256 and then Hex.byteArrayToHexString, and keeps
     * only that string as passwordSha256. The plain text is not kept in the returned object.
     */
    public static UserCredentials fromPlainTextPassword(String email, String pass) {
        String sha256 = Hex.byteArrayToHexString(Sha256.sha256(pass));
        return emailCredentials(email, sha256);
    }

    public static UserCredentials jwtCredentials(String jwt) {
        return new UserCredentials(null, null, jwt, null, null);
    }

    public static UserCredentials tokenCredentials(String user_id, String user_token) {
        return new UserCredentials(null, null, null, user_id, user_token);
    }

    /**
     * Ddp builds this after a successful JWT login from the id and token in the server result. The
     * email passed there comes from JWT credentials, which carry none, so it is null in that case.
     */
    public static UserCredentials tokenCredentialsWithEmail(String user_id, String user_token, String email) {
        return new UserCredentials(email, null, null, user_id, user_token);
    }

    public String email() {
        return email;
    }

    public String id() {
        return id;
    }

    public String jwt() {
        return jwt;
    }

    public String passwordSha256() {
        return passwordSha256;
    }

    public String token() {
        return token;
    }

}
