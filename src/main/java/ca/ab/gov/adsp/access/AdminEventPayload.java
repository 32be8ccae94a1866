/*
 * Copies the fields of a Keycloak admin event into public final fields, which Jackson serializes
 * as the payload of an admin domain event.
 */
package ca.ab.gov.adsp.access;

import org.keycloak.events.admin.AdminEvent;
import org.keycloak.events.admin.AuthDetails;
import org.keycloak.events.admin.OperationType;
import org.keycloak.events.admin.ResourceType;

public class AdminEventPayload {
  public final AuthDetails authDetails;
  public final String realmId;
  public final ResourceType resourceType;
  public final OperationType operationType;
  public final String resourcePath;
  public final String error;
  public final String representation;

  public AdminEventPayload(AdminEvent event, boolean includeRepresentation) {
    this.authDetails = event.getAuthDetails();
    this.realmId = event.getRealmId();
    this.resourceType = event.getResourceType();
    this.operationType = event.getOperationType();
    this.resourcePath = event.getResourcePath();
    this.error = event.getError();
    // The representation is kept only when the listener is asked to include it; otherwise it is
    // written as null.
    this.representation = includeRepresentation ? event.getRepresentation() : null;
  }
}
