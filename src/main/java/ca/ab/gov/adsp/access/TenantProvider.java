/*
 * Maps realm names to tenant ids and caches them in a concurrent map filled from the tenant
 * service. getTenantId answers from the cache when it can. On a miss it fetches the whole tenant
 * list asynchronously with a freshly signed token, then reads the map again. Fetch errors are
 * logged and leave the cache as it was.
 */
package ca.ab.gov.adsp.access;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.jboss.logging.Logger;

public class TenantProvider {

  private static final Logger logger = Logger.getLogger(TenantProvider.class);
  private static final ObjectMapper mapper = new ObjectMapper();

  private final TokenProvider tokenProvider;
  private final URI tenantServiceUrl;
  /**
   * Keyed by realm. Entries are only added or overwritten, never removed, so a tenant deleted
   * upstream stays cached.
   */
  private final Map<String, String> tenantMap = new ConcurrentHashMap<>();

  public TenantProvider(TokenProvider tokenProvider, URI tenantServiceUrl) {
    this.tokenProvider = tokenProvider;
    this.tenantServiceUrl = tenantServiceUrl;
  }

  public void retrieveTenants() {
    logger.debug(String.format("Retrieving tenants from service %s...", tenantServiceUrl));
    try(CloseableHttpClient client = HttpClients.createDefault()) {
      String token = tokenProvider.getAccessToken();
      HttpGet request = new HttpGet(tenantServiceUrl);
      request.addHeader("Authorization", String.format("Bearer %s", token));
      HttpResponse response = client.execute(request);
      StatusLine statusLine = response.getStatusLine();
      // Any non-200 status returns early and leaves the cache unchanged.
      if (statusLine.getStatusCode() != 200) {
        logger.error(String.format("Tenants request did not return 200: %s", statusLine.getStatusCode()));
        return;
      }
      HttpEntity entity = response.getEntity();
      if (entity != null) {
        TenantsResult result = mapper.readValue(entity.getContent(), TenantsResult.class);
        Tenant[] tenants = result.getResults();
        for (Tenant tenant: tenants) {
          // A later tenant with the same realm overwrites the earlier id. ConcurrentHashMap
          // rejects nulls, so a tenant with no realm or id throws and ends the loop, keeping the
          // entries already added.
          tenantMap.put(tenant.realm, tenant.id);
          logger.info(String.format("Retrieve and cached tenant %s -> %s", tenant.realm, tenant.id));
        }
      }
    } catch (Exception e) {
      logger.error(String.format("Error encountered getting tenants. %s", e));
    }
  }

  public Future<String> getTenantId(String realm) {
    String tenantId = tenantMap.get(realm);
    if (tenantId != null) {
      return CompletableFuture.completedFuture(tenantId);
    }

    // Runs on the common ForkJoin pool, and concurrent misses can each start a fetch. The result
    // is null if the realm is still unlisted, and every later call for that realm fetches again.
    return CompletableFuture.supplyAsync(() -> {
      retrieveTenants();
      return tenantMap.get(realm);
    });
  }
}
