/*
 * Turns Keycloak user and admin events into AccessDomainEvent envelopes and posts each one as JSON
 * to the event service. Both onEvent overloads build an envelope and pass it to postEvent.
 * postEvent looks up the realm's tenant through TenantProvider, stamps the tenant id on the
 * envelope, gets a signed bearer token from TokenProvider and sends the request. Errors inside
 * postEvent are logged rather than thrown.
 */
package ca.ab.gov.adsp.access;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.net.URI;

import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.jboss.logging.Logger;
import org.keycloak.events.Event;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.EventType;
import org.keycloak.events.admin.AdminEvent;

public class AdspEventListenerProvider implements EventListenerProvider {

  private static final Logger logger = Logger.getLogger(AdspEventListenerProvider.class);
  /**
   * A single mapper is shared by all instances; it is configured once in the static block below.
   */
  private static final ObjectMapper mapper = new ObjectMapper();

  static {
    // Makes Jackson write Date fields as text instead of numeric epoch values.
    mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
  }

  private final URI eventServiceUrl;
  private final TokenProvider tokenProvider;
  private final TenantProvider tenantProvider;

  public AdspEventListenerProvider(
      URI eventServiceUrl, TokenProvider tokenProvider, TenantProvider tenantProvider) {
    this.eventServiceUrl = eventServiceUrl;
    this.tokenProvider = tokenProvider;
    this.tenantProvider = tenantProvider;
  }

  private <T> void postEvent(String realm, AccessDomainEvent<T> event) {
    // A new client is made for each event and closed by try-with-resources.
    try (CloseableHttpClient client = HttpClients.createDefault()) {
      // Blocks until the tenant id is known, which on a cache miss means waiting for a full tenant
      // list fetch. A null result means no tenant is listed for the realm, so the event is
      // dropped.
      String tenantId = tenantProvider.getTenantId(realm).get();
      if (tenantId == null) {
        logger.warn(String.format("Not associated tenant found for realm %s.", realm));
        return;
      }

      // Must be set before serialization so that the tenant id appears in the JSON body.
      event.setTenantId(tenantId);
      logger.debug(
          String.format(
              "Sending event %s:%s for tenant %s.", event.getNamespace(), event.getName(), tenantId));
      String eventJson = mapper.writeValueAsString(event);
      StringEntity requestEntity = new StringEntity(eventJson, ContentType.APPLICATION_JSON);
      String bearer = tokenProvider.getAccessToken();
      HttpPost request = new HttpPost(eventServiceUrl.toString());
      request.setEntity(requestEntity);
      request.setHeader("Authorization", String.format("Bearer %s", bearer));
      CloseableHttpResponse response = client.execute(request);
      StatusLine status = response.getStatusLine();
      // Only 200 counts as success; any other status, including other 2xx codes, is logged as an
      // error.
      if (status.getStatusCode() == 200) {
        logger.info(
            String.format(
                "Sent event %s:%s for tenant %s.", event.getNamespace(), event.getName(), tenantId));
      } else {
        logger.error(
            String.format(
                "Bad response (%s) received for sending of event %s:%s for tenant %s.",
                status.getStatusCode(), event.getNamespace(), event.getName(), tenantId));
      }
    } catch (Exception e) {
      logger.error(
          String.format(
              "Error encountered in sending event %s:%s. %s",
              event.getNamespace(), event.getName(), e));
    }
  }

  @Override
  public void close() {
  }

  @Override
  public void onEvent(Event event) {
    EventType type = event.getType();
    // Only user event types that Keycloak saves by default are forwarded; all other types are
    // ignored.
    if (type.isSaveByDefault()) {
      AccessDomainEvent<Event> domainEvent =
          new AccessDomainEvent<>(event, type.name(), event.getTime());

      postEvent(event.getRealmId(), domainEvent);
    }
  }

  @Override
  public void onEvent(AdminEvent event, boolean includeRepresentation) {
    // The name joins the operation and resource type, so CREATE and USER give CREATE-USER.
    AccessDomainEvent<AdminEventPayload> domainEvent =
        new AccessDomainEvent<>(
            new AdminEventPayload(event, includeRepresentation),
            String.format("%s-%s", event.getOperationType().name(), event.getResourceType().name()),
            event.getTime());

    postEvent(event.getRealmId(), domainEvent);
  }
}
