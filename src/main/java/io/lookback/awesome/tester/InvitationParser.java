/*
 * Turns an invitation URI into an Invitation: the URI host picks the action, and the path, minus
 * its first character, is a signed JWT whose claims fill an AuthToken. Parse and verification
 * failures surface as the unchecked MalformedInvitationUrlException. For a URI with host
 * setup-and-open and path /abc, the action becomes SETUP_AND_OPEN and abc is verified as the
 * token.
 */
package io.lookback.awesome.tester;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureException;
import io.lookback.awesome.tester.Invitation.Action;

import java.net.URI;

public class InvitationParser {

    /**
     * Claim names read from the JWT body.
     */
    public static final String TESTER_EMAIL = "testerEmail";
    public static final String CONFIGURATION_URL = "configurationUrl";

    // Key used to verify the JWT signature of invitation tokens.
    public static final String JWT_SECRET = "JWT_SECRET_PLACEHOLDER";

    /**
     * Parse URI as invitation link and pull all the data required for loading available test info.
     * Potential error sites:
     * <p>
     * 1) URI is in illegal format
     * 2) Action is missing or not recognized
     * 3) AuthToken is missing or not legally JWT signed
     * 4) Required fields are missing from the configuration
     */
    public static Invitation fromUri(URI uri) {
        Invitation invitation = new Invitation();
        // An opaque URI such as mailto:x has a null path and is rejected; hierarchical URIs give
        // at least an empty path.
        if (uri.getPath() != null) {
            // The host names the action, so add-configuration maps to ADD_CONFIGURATION.
            String action = uri.getHost();
            invitation.action = parseAction(action);

            String path = uri.getPath();
            String token = trimLeadingSlash(path);
            invitation.authToken = parseAuthToken(token);
        } else {
            throw new MalformedInvitationUrlException("Url has empty path.");
        }

        return invitation;
    }

    /**
     * Rejects a claim whose value is not a string, such as a number or a JSON null.
     */
    private static String getStringField(Claims claims, String fieldName) {
        Object object = claims.get(fieldName);
        if (object instanceof String) {
            return (String) object;
        } else {
            throw new MalformedInvitationUrlException("AuthToken." + fieldName + " is not a String.");
        }
    }

    /**
     * Matches on the enum's name field, not Enum.name(), so the text ADD_CONFIGURATION itself is
     * unknown; a null host also fails here.
     */
    private static Action parseAction(String action) {
        for (Action a : Action.values()) {
            if (a.name.equals(action)) {
                return a;
            }
        }
        throw new MalformedInvitationUrlException("Unknown action [" + action + "]");
    }

    private static AuthToken parseAuthToken(String authToken) {
        Claims claims = parseJwt(authToken);
        AuthToken token = new AuthToken();

        // configurationUrl is required, while testerEmail is optional and stays null when absent.
        if (claims.containsKey(CONFIGURATION_URL)) {
            token.configurationUrl = getStringField(claims, CONFIGURATION_URL);
        } else {
            throw new MalformedInvitationUrlException("Invitation doesn't contain " + CONFIGURATION_URL);
        }

        if (claims.containsKey(TESTER_EMAIL)) {
            token.testerEmail = getStringField(claims, TESTER_EMAIL);
        }
        return token;
    }

    /**
     * Verifies the signature using the bytes of JWT_SECRET as the key; parseClaimsJws also rejects
     * tokens that carry no signature.
     */
    private static Claims parseJwt(String authToken) {
        try {
            return Jwts.parser().setSigningKey(JWT_SECRET.getBytes())
                    .parseClaimsJws(authToken).getBody();
        } catch (IllegalArgumentException e) {
            throw new MalformedInvitationUrlException("AuthToken is not legal JWT.", e);
        } catch (MalformedJwtException e) {
            throw new MalformedInvitationUrlException("AuthToken is not legal JWT.", e);
        } catch (SignatureException e) {
            throw new MalformedInvitationUrlException("JWT token is not signed with correct key.", e);
        } catch (JwtException e) {
            throw new MalformedInvitationUrlException("Error parsing JWT.", e);
        }
    }

    /**
     * Drops the first character without checking that it is a slash: /abc gives abc, and an empty
     * path stays empty and later fails JWT parsing.
     */
    private static String trimLeadingSlash(String path) {
        if (path.length() != 0) {
            return path.substring(1);
        } else {
            return path;
        }
    }
}
