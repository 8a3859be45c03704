package io.lookback.awesome.tester;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Handles test invitation links.
 */
public class InvitationHandler {

    /**
     * Main entry point for handling invitation related links.
     *
     * @param url URL received from deep link or download from server
     * @return Test info built from the invitation and its downloaded configuration.
     */
    public static TestInfo handle(String url) throws DownloaderException {
        Invitation invitation = InvitationParser.fromUri(toUri(url));
        // Bad URIs, tokens or configuration throw unchecked exceptions; only the image downloads
        // throw the declared DownloaderException.
        Configuration configuration = ConfigurationDownloader.downloadConfiguration(invitation.authToken.configurationUrl);
        if (configuration == null || !configuration.isValid()) {
            throw new ConfigurationDownloadException("Server response corrupted.");
        }

        // Avatar and app icon are downloaded synchronously here.

        if (configuration.inviter != null && configuration.inviter.avatar != null) {
            // A failed image download aborts the whole invitation; no TestInfo is returned.
            configuration.inviter.avatarBitmap = BytesDownloader.downloadBytes(configuration.inviter.avatar);
        }

        // Pull app bitmap from URL.
        if (configuration.appIcon != null) {
            configuration.appIconBitmap = BytesDownloader.downloadBytes(configuration.appIcon);
        }

        return TestInfo.newTestInfo(invitation, configuration);
    }

    private static URI toUri(String url) {
        try {
            return new URI(url);
        } catch (URISyntaxException e) {
            throw new MalformedInvitationUrlException("Illegal invitation URI.", e);
        }
    }
}
