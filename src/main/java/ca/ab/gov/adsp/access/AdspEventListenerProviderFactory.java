/*
 * Keycloak factory that reads the event and tenant service base URLs from environment variables in
 * init and builds one listener per create call. The token and tenant providers are made lazily
 * under a lock on the first create, then shared by every listener so the tenant cache persists.
 * The second constructor lets both providers be injected up front, and create then skips making
 * them.
 */
package ca.ab.gov.adsp.access;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.jboss.logging.Logger;
import org.keycloak.Config;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.EventListenerProviderFactory;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.provider.ServerInfoAwareProviderFactory;

public class AdspEventListenerProviderFactory
    implements EventListenerProviderFactory, ServerInfoAwareProviderFactory {

  private static final Logger logger = Logger.getLogger(AdspEventListenerProviderFactory.class);

  private URI eventServiceUrl;
  private URI tenantServiceUrl;
  private final Object lock = new Object();
  private TokenProvider tokenProvider;
  private TenantProvider tenantProvider;

  public AdspEventListenerProviderFactory() {
  }

  public AdspEventListenerProviderFactory(
      TokenProvider tokenProvider, TenantProvider tenantProvider) {
    synchronized (lock) {
      this.tokenProvider = tokenProvider;
      this.tenantProvider = tenantProvider;
    }
  }

  @Override
  public EventListenerProvider create(KeycloakSession session) {
    // Both URLs stay null when init could not parse them, so creation fails fast.
    if (eventServiceUrl == null || tenantServiceUrl == null) {
      throw new RuntimeException(
          "Plugin not initialized with envs TENANT_SERVICE_URL and EVENT_SERVICE_URL.");
    }

    synchronized (lock) {
      // Checked under the lock so that concurrent first calls build only one pair. The token
      // provider needs a session, which is why building waits for create.
      if (tenantProvider == null) {
        tokenProvider = new TokenProvider(session);
        tenantProvider = new TenantProvider(tokenProvider, tenantServiceUrl);
        logger.info("Initialized token provider and tenant provider.");
      }
    }
    return new AdspEventListenerProvider(eventServiceUrl, tokenProvider, tenantProvider);
  }

  @Override
  public void init(Config.Scope config) {
    String tenantServiceUrl = System.getenv("TENANT_SERVICE_URL");
    String eventServiceUrl = System.getenv("EVENT_SERVICE_URL");
    try {
      URI baseEventServiceUrl = new URI(eventServiceUrl);
      // resolve with an absolute path replaces any base path: a base whose path is /x yields
      // /event/v1/events on the same host.
      this.eventServiceUrl = baseEventServiceUrl.resolve("/event/v1/events");
      URI baseTenantServiceUrl = new URI(tenantServiceUrl);
      this.tenantServiceUrl = baseTenantServiceUrl.resolve("/api/tenant/v2/tenants");
    } catch (Exception e) {
      // An unset variable makes new URI throw. If the event URL fails, neither field is set; if
      // only the tenant URL fails, the event URL stays set. Either way create refuses to run.
      logger.error(String.format("Error encountered in parsing EVENT_SERVICE_URL %s. %s", eventServiceUrl, e));
    }
  }

  @Override
  public void postInit(KeycloakSessionFactory factory) {
  }

  @Override
  public void close() {
  }

  @Override
  public String getId() {
    // Provider id under which Keycloak registers this listener.
    return "adsp-event-listener";
  }

  @Override
  public Map<String, String> getOperationalInfo() {
    Map<String, String> info = new HashMap<>();
    // Reports null for any URL that init did not set.
    info.put("event-service-url", eventServiceUrl != null ? eventServiceUrl.toString() : null);
    info.put("tenant-service-url", tenantServiceUrl != null ? tenantServiceUrl.toString() : null);
    return info;
  }
}
