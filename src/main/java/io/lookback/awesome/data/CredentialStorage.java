/*
 * Persists one UserCredentials in a private preferences file under four string keys, passing the
 * password hash and the token through Encrypt before storing and after reading. setCredentials
 * writes every field in one editor batch, so a null field removes its key and reads back as
 * absent. getCredentials rebuilds the object from those keys, and clearCredentials empties the
 * whole file.
 */
package io.lookback.awesome.data;

import android.content.Context;
import android.content.SharedPreferences;

import io.lookback.awesome.util.Encrypt;

/**
 * Stores user credentials in shared preferences, with the password hash and token encrypted.
 */
public class CredentialStorage {
    private static final String USER_EMAIL = "USER_EMAIL";
    private static final String USER_CREDENTIALS = "Credentials";
    private static final String USER_ID = "user_id";
    private static final String USER_TOKEN = "user_token";
    private final SharedPreferences preferences;

    public CredentialStorage(Context context) {
        preferences = context.getSharedPreferences("user_credentials", Context.MODE_PRIVATE);
    }

    public void clearCredentials() {
        preferences.edit().clear().apply();
    }

    /**
     * Returns null only when both pairs are incomplete: email with password, and id with token. If
     * either pair is complete, a record is built in which any missing field stays null, and
     * Encrypt.decrypt is only called on non-null values. The jwt is never stored, so it is always
     * null here. Example: with email and hash saved but no id or token, the result holds the
     * email, the decrypted hash, and null id and token.
     */
    public UserCredentials getCredentials() {
        String email = preferences.getString(USER_EMAIL, null);
        String passEncrypted = preferences.getString(USER_CREDENTIALS, null);
        String id = preferences.getString(USER_ID, null);
        String tokenEncrypted = preferences.getString(USER_TOKEN, null);
        if (email == null || passEncrypted == null) {
            if (id == null || tokenEncrypted == null) {
                return null;
            }
        }
        String pass = passEncrypted != null ? Encrypt.decrypt(passEncrypted) : passEncrypted;
        String token = tokenEncrypted != null ? Encrypt.decrypt(tokenEncrypted) : tokenEncrypted;
        return new UserCredentials(email, pass, null, id, token);
    }

    public void setCredentials(UserCredentials credentials) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(USER_EMAIL, credentials.email());
        String plainTextPass = credentials.passwordSha256();
        String pass = plainTextPass != null ? Encrypt.encrypt(plainTextPass) : plainTextPass;
        edit.putString(USER_CREDENTIALS, pass);
        edit.putString(USER_ID, credentials.id());
        String plainTextToken = credentials.token();
        String token = plainTextToken != null ? Encrypt.encrypt(plainTextToken) : plainTextToken;
        edit.putString(USER_TOKEN, token);
        edit.apply();
    }
}
