/*
 * Immutable request payload for creating a user, built from nested Password and Profile objects.
 */
package io.lookback.awesome.ddp.rpc;

public class CreateUser {

    public final String username;
    public final String email;
    public final Password password;
    public final Profile profile;

    public CreateUser(String username, String email, Password password, Profile profile) {
        this.username = username;
        this.email = email;
        this.password = password;
        this.profile = profile;
    }

    /**
     * Builds a payload with an empty username and the digest tagged as SHA-256, so callers supply
     * only name, email and an already hashed password.
     */
    public static CreateUser newUser(String fullname, String email, String passwordDigest) {
        Password password = new Password(passwordDigest, Password.SHA256_ALGORITHM);
        Profile profile = new Profile(fullname);
        return new CreateUser("", email, password, profile);
    }

}
