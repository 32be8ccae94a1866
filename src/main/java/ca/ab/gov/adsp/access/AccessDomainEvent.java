/*
 * Wraps a payload in an event envelope with a fixed namespace, a name, a timestamp built from
 * epoch milliseconds and a tenant id that is set after construction. Jackson serializes it through
 * the getters.
 */
package ca.ab.gov.adsp.access;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.Instant;
import java.util.Date;

public class AccessDomainEvent<T> {

  private final String namespace = "access-service";
  private final String name;
  @JsonFormat(shape = JsonFormat.Shape.STRING)
  private final Date timestamp;
  private final T payload;
  /**
   * Left null by the constructor; postEvent fills it in once the realm's tenant is known.
   */
  private String tenantId;

  public AccessDomainEvent(T event, String name, long timestamp) {
    this.name = name;
    // Converts epoch milliseconds to a Date, so 0 gives the epoch instant. The STRING shape above
    // makes Jackson write it as text, not as a number.
    this.timestamp = Date.from(Instant.ofEpochMilli(timestamp));
    this.payload = event;
  }

  public String getNamespace() {
    return namespace;
  }

  public String getName() {
    return name;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public String getTenantId() {
    return tenantId;
  }

  public void setTenantId(String tenantId) {
    this.tenantId = tenantId;
  }

  public T getPayload() {
    return payload;
  }
}
