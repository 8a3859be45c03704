/*
 * Immutable login request payload that nests the email under a User object and the password
 * digest, tagged as SHA-256, under a Password object.
 */
package io.lookback.awesome.ddp.rpc;

public class Login {

    public final User user;

    public final Password password;

    public static class User {
        public final String email;

        public User(String email) {
            this.email = email;
        }
    }

    public Login(String email, String passwordDigest) {
        this.user = new User(email);
        this.password = new Password(passwordDigest, Password.SHA256_ALGORITHM);
    }

}
