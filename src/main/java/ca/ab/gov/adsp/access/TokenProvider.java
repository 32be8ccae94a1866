/*
 * Mints short-lived service access tokens signed with the active RS256 signing key of the core
 * realm. The key and base URI are taken once from the session passed to the constructor. Each
 * getAccessToken call builds a new token whose audiences and client roles cover the tenant and
 * event services, then signs it as a JWS.
 */
package ca.ab.gov.adsp.access;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jboss.logging.Logger;
import org.keycloak.crypto.AsymmetricSignatureSignerContext;
import org.keycloak.crypto.KeyUse;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.crypto.SignatureSignerContext;
import org.keycloak.jose.jws.JWSBuilder;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.representations.AccessToken;
import org.keycloak.services.Urls;

public class TokenProvider {

    private static final Logger logger = Logger.getLogger(TokenProvider.class);

    private final URI baseUri;
    private final SignatureSignerContext tokenSignerContext;

    public TokenProvider(KeycloakSession session) {
        baseUri = session.getContext().getUri().getBaseUri();

        // Assumes a realm named core exists and has an active RS256 signing key.
        RealmModel realm = session.realms().getRealmByName("core");
        KeyWrapper keyWrapper = session.keys().getActiveKey(realm, KeyUse.SIG, "RS256");
        // The signer is fixed here, so every token from this instance uses the key that was active
        // at construction.
        tokenSignerContext = new AsymmetricSignatureSignerContext(keyWrapper);

        logger.info(String.format("Initialized token provider with kid: %s", keyWrapper.getKid()));
    }

    public String getAccessToken() {
        logger.debug("Generating access token...");

        String serviceId = "urn:ads:platform:access-service";

        AccessToken token = new AccessToken();
        token.type("Bearer");
        // The audiences name this service and both target services.
        token.audience(new String[]{serviceId, "urn:ads:platform:tenant-service", "urn:ads:platform:event-service"});
        token.subject(serviceId);
        token.issuedFor(serviceId);
        token.setName(serviceId);

        AccessToken.Access realmAccess = new AccessToken.Access();
        // Realm access carries no roles, so permissions come only from the resource access entries
        // below.
        realmAccess.roles(Collections.emptySet());
        token.setRealmAccess(realmAccess);

        Map<String, AccessToken.Access> resourceAccess = new HashMap<>();

        AccessToken.Access tenantAccess = new AccessToken.Access();
        tenantAccess.addRole("platform-service");
        resourceAccess.put("urn:ads:platform:tenant-service", tenantAccess);

        AccessToken.Access eventAccess = new AccessToken.Access();
        eventAccess.addRole("event-sender");
        resourceAccess.put("urn:ads:platform:event-service", eventAccess);

        token.setResourceAccess(resourceAccess);

        token.issuer(Urls.realmIssuer(baseUri, "core"));
        token.issuedNow();
        // Expiry is 300 seconds after issue, so an iat of 1000 gives an exp of 1300.
        token.expiration((int)(token.getIat() + 300));

        logger.debug("Generated access token.");

        return signToken(token);
    }

    /**
     * The kid header names the signing key, so a verifier can pick the matching public key.
     */
    protected String signToken(AccessToken token) {
        return new JWSBuilder()
                .kid(tokenSignerContext.getKid())
                .type("JWT")
                .jsonContent(token)
                .sign(tokenSignerContext);
    }
}
