/*
 * Checks that credentials saved through LocalData do not appear in plain text in the
 * user_credentials preferences, yet read back intact after a simulated restart.
 */
package io.lookback.awesome.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import io.lookback.AppTestRunner;
import io.lookback.awesome.app.GlobalAppState;
import io.lookback.sdk.app.GlobalState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class CredentialStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A restart: a fresh LocalData over the same preferences, as GlobalAppState.init builds it. */
    private LocalData restart() {
        // A second LocalData over the same preferences reads only what the first one wrote, so the
        // values below come from storage, not memory.
        LocalData localData = GlobalAppState.createLocalData(context, GlobalState.globalState().uiBus());
        localData.init();
        return localData;
    }

    @Test
    public void credentialsAreStoredEncryptedAndComeBackAfterRestart() {
        GlobalAppState.globalAppState().localData()
                .setCredentials(new UserCredentials("ann@example.com", "c0ffee-digest", "jwt", "user-7", "token-9"));

        // Dumps every stored key and value as one string; the password digest and token must not
        // appear in it verbatim.
        String stored = context.getSharedPreferences("user_credentials", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored, stored.contains("c0ffee-digest"));
        assertFalse(stored, stored.contains("token-9"));

        UserCredentials back = restart().getCredentials();
        assertEquals("ann@example.com", back.email());
        assertEquals("c0ffee-digest", back.passwordSha256());
        assertEquals("user-7", back.id());
        assertEquals("token-9", back.token());
        // jwt was passed to setCredentials but comes back null, so it is not kept across a
        // restart.
        assertNull(back.jwt());
    }

}
