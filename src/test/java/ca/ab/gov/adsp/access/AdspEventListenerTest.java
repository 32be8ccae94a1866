/*
 * Each test builds a listener through the real factory and a mocked session, fires events at it,
 * then checks what the loopback services recorded. The server binds the port named in
 * TENANT_SERVICE_URL, so the plug-in's configured URLs reach it. Handlers append each
 * Authorization header and event body to thread-safe lists. The status fields let a test make
 * either service fail. The mocked session supplies the base URI and the core realm's RSA key, so
 * the service tokens can be verified against a key the test holds.
 */
package ca.ab.gov.adsp.access;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.crypto.KeyType;
import org.keycloak.crypto.KeyUse;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.events.Event;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.EventListenerProviderFactory;
import org.keycloak.events.EventType;
import org.keycloak.events.admin.AdminEvent;
import org.keycloak.events.admin.OperationType;
import org.keycloak.events.admin.ResourceType;
import org.keycloak.jose.jws.JWSInput;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.provider.ServerInfoAwareProviderFactory;
import org.keycloak.representations.AccessToken;

/**
 * Drives the plug-in as Keycloak does: ServiceLoader finds the factory, init reads the service URLs
 * that surefire sets, create takes a session, onEvent forwards. A loopback HttpServer started here
 * plays the tenant and event services and records what they receive.
 */
class AdspEventListenerTest {

  private static final ObjectMapper mapper = new ObjectMapper();
  /**
   * Read once at class load; if TENANT_SERVICE_URL is unset, URI.create throws and no test in the
   * class runs. The event service is served on the same port, so both URLs must share it.
   */
  private static final int PORT = URI.create(System.getenv("TENANT_SERVICE_URL")).getPort();
  /**
   * One key pair for all tests; session() serves its private half as the core realm's active key,
   * and the signature test verifies with the public half.
   */
  private static KeyPair coreKeys;

  private HttpServer server;
  /**
   * Volatile because the server's handler thread reads these while the test thread changes them.
   * JUnit makes a new instance per test, so each test starts at 200.
   */
  private volatile int tenantStatus = 200;
  private volatile int eventStatus = 200;
  /**
   * Copy-on-write lists let handler threads append while the test thread reads sizes and entries
   * without locking.
   */
  private final List<String> tenantAuthorizations = new CopyOnWriteArrayList<>();
  private final List<String> eventAuthorizations = new CopyOnWriteArrayList<>();
  private final List<JsonNode> events = new CopyOnWriteArrayList<>();

  @BeforeAll
  static void makeCoreKey() throws Exception {
    coreKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
  }

  @BeforeEach
  void startServices() throws IOException {
    // The bind fails if the port is still held, which is why stopServices releases it after every
    // test.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
    server.createContext("/api/tenant/v2/tenants", exchange -> {
      tenantAuthorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
      // One tenant maps realm demo to id tenant-1; the extra page field checks that unknown fields
      // are ignored when read.
      answer(exchange, tenantStatus, "{\"results\": [{\"id\": \"tenant-1\", \"name\": \"Demo\","
          + " \"realm\": \"demo\", \"status\": \"active\"}], \"page\": {\"size\": 1}}");
    });
    server.createContext("/event/v1/events", exchange -> {
      eventAuthorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
      // The body is recorded before the status is sent, so an event counts as received even when
      // eventStatus makes the answer an error.
      events.add(mapper.readTree(exchange.getRequestBody()));
      answer(exchange, eventStatus, "{}");
    });
    server.start();
  }

  @AfterEach
  void stopServices() {
    server.stop(0);
  }

  private static void answer(HttpExchange exchange, int status, String json) throws IOException {
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    // Declaring the exact body length sends a fixed-length response, and close ends the exchange
    // so the client is not left waiting.
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  /**
   * ServiceLoader builds new factory instances on each call, so every listener() starts from a
   * freshly loaded factory.
   */
  private static EventListenerProviderFactory loadFactory() {
    for (EventListenerProviderFactory factory : ServiceLoader.load(EventListenerProviderFactory.class)) {
      if (factory.getId().equals("adsp-event-listener")) {
        return factory;
      }
    }
    throw new AssertionError("adsp-event-listener is not registered");
  }

  private static KeycloakSession session() {
    KeycloakSession session = mock(KeycloakSession.class, RETURNS_DEEP_STUBS);
    when(session.getContext().getUri().getBaseUri()).thenReturn(URI.create("http://keycloak.test/"));
    RealmModel core = mock(RealmModel.class);
    when(session.realms().getRealmByName("core")).thenReturn(core);
    KeyWrapper key = new KeyWrapper();
    key.setKid("core-key");
    key.setAlgorithm("RS256");
    key.setType(KeyType.RSA);
    key.setUse(KeyUse.SIG);
    key.setPrivateKey(coreKeys.getPrivate());
    key.setPublicKey(coreKeys.getPublic());
    // The key is returned only for the core realm object, the SIG use and RS256, so a lookup with
    // other arguments yields a mock and not this key.
    when(session.keys().getActiveKey(core, KeyUse.SIG, "RS256")).thenReturn(key);
    return session;
  }

  private static EventListenerProvider listener() {
    EventListenerProviderFactory factory = loadFactory();
    // Passing null shows that init needs no Config scope here; it takes the service URLs from the
    // environment.
    factory.init(null);
    return factory.create(session());
  }

  private static Event userEvent(EventType type, String realmId) {
    Event event = new Event();
    event.setType(type);
    event.setRealmId(realmId);
    event.setUserId("user-1");
    // Millisecond time 1_700_000_000_123 must survive the trip through the ISO offset timestamp
    // string with its millisecond part intact.
    event.setTime(1_700_000_000_123L);
    return event;
  }

  private static AdminEvent createUserEvent() {
    AdminEvent event = new AdminEvent();
    event.setRealmId("demo");
    event.setOperationType(OperationType.CREATE);
    event.setResourceType(ResourceType.USER);
    event.setResourcePath("users/user-2");
    event.setRepresentation("{\"username\":\"bob\"}");
    event.setTime(1_700_000_000_456L);
    return event;
  }

  @Test
  void loadsAndResolvesServiceUrlsFromEnvironment() {
    EventListenerProviderFactory factory = loadFactory();
    // A factory that has not been initialised refuses to create a listener, so init must come
    // before create.
    assertThrows(RuntimeException.class, () -> factory.create(session()));

    factory.init(null);
    Map<String, String> info = ((ServerInfoAwareProviderFactory) factory).getOperationalInfo();
    assertEquals("http://localhost:" + PORT + "/event/v1/events", info.get("event-service-url"));
    assertEquals(
        "http://localhost:" + PORT + "/api/tenant/v2/tenants", info.get("tenant-service-url"));
  }

  @Test
  void postsUserEventsOfTypesSavedByDefault() {
    EventListenerProvider listener = listener();
    // REFRESH_TOKEN is not forwarded while LOGIN is, so the first assertion expects nothing
    // posted.
    listener.onEvent(userEvent(EventType.REFRESH_TOKEN, "demo"));
    assertEquals(0, events.size());

    listener.onEvent(userEvent(EventType.LOGIN, "demo"));
    assertEquals(1, events.size());
    JsonNode posted = events.get(0);
    assertEquals("access-service", posted.get("namespace").asText());
    assertEquals("LOGIN", posted.get("name").asText());
    assertEquals(1_700_000_000_123L,
        OffsetDateTime.parse(posted.get("timestamp").asText()).toInstant().toEpochMilli());
    assertEquals("tenant-1", posted.get("tenantId").asText());
    assertEquals("user-1", posted.at("/payload/userId").asText());
    assertEquals("LOGIN", posted.at("/payload/type").asText());
  }

  @Test
  void namesAdminEventsAndIncludesRepresentationOnlyWhenAsked() {
    EventListenerProvider listener = listener();
    // The second argument controls the representation; both calls still post, and the name joins
    // operation and resource type as CREATE-USER.
    listener.onEvent(createUserEvent(), true);
    listener.onEvent(createUserEvent(), false);

    assertEquals(2, events.size());
    assertEquals("CREATE-USER", events.get(0).get("name").asText());
    assertEquals("users/user-2", events.get(0).at("/payload/resourcePath").asText());
    assertEquals("{\"username\":\"bob\"}", events.get(0).at("/payload/representation").asText());
    // at() gives a missing node, not a null node, for an absent field, so this asserts that the
    // representation field is present with a JSON null value.
    assertTrue(events.get(1).at("/payload/representation").isNull());
  }

  @Test
  void looksUpTenantsOnceAndDropsEventsWithoutTenant() {
    EventListenerProvider listener = listener();
    listener.onEvent(userEvent(EventType.LOGIN, "demo"));
    listener.onEvent(userEvent(EventType.LOGIN, "demo"));
    // Two events for the same realm make one tenant request, so the tenant list is held and reused
    // after the first lookup.
    assertEquals(1, tenantAuthorizations.size());
    assertEquals(2, events.size());

    listener.onEvent(userEvent(EventType.LOGIN, "realm-without-tenant"));
    assertEquals(2, events.size());

    tenantStatus = 500;
    // A freshly loaded listener must look tenants up again, and a 500 from the tenant service
    // means no tenant is found, so the event is dropped.
    listener().onEvent(userEvent(EventType.LOGIN, "demo"));
    assertEquals(2, events.size());
  }

  @Test
  void authorisesWithServiceTokenSignedByCoreKey() throws Exception {
    listener().onEvent(userEvent(EventType.LOGIN, "demo"));
    assertTrue(tenantAuthorizations.get(0).startsWith("Bearer "));
    String authorization = eventAuthorizations.get(0);
    assertTrue(authorization.startsWith("Bearer "));

    // The signature is checked over the ASCII header.payload string with SHA256withRSA, which
    // proves the token was signed with the core key's private half.
    JWSInput jws = new JWSInput(authorization.substring("Bearer ".length()));
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(coreKeys.getPublic());
    verifier.update(jws.getEncodedSignatureInput().getBytes(StandardCharsets.US_ASCII));
    assertTrue(verifier.verify(jws.getSignature()));

    AccessToken token = jws.readJsonContent(AccessToken.class);
    // assertArrayEquals also checks the order of the three audiences.
    assertArrayEquals(
        new String[] {"urn:ads:platform:access-service", "urn:ads:platform:tenant-service",
            "urn:ads:platform:event-service"},
        token.getAudience());
    assertTrue(token.getResourceAccess("urn:ads:platform:tenant-service").isUserInRole("platform-service"));
    assertTrue(token.getResourceAccess("urn:ads:platform:event-service").isUserInRole("event-sender"));
    assertEquals("http://keycloak.test/realms/core", token.getIssuer());
    // The token lives 300 seconds from the time it was issued.
    assertEquals(token.getIat() + 300, token.getExp().longValue());
  }

  @Test
  void deliveryFailureDoesNotReachKeycloak() {
    EventListenerProvider listener = listener();
    eventStatus = 500;
    // The event still reaches the server, but the 500 answer must not surface as an exception.
    assertDoesNotThrow(() -> listener.onEvent(userEvent(EventType.LOGIN, "demo")));
    assertEquals(1, events.size());

    // With the server stopped the connection itself fails, and that error must also stay inside
    // the listener.
    server.stop(0);
    assertDoesNotThrow(() -> listener.onEvent(createUserEvent(), true));
  }
}
