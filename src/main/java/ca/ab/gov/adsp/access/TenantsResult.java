/*
 * Jackson-bound holder for the tenant list; getResults gives the array as read, or null when the
 * response has no results field.
 */
package ca.ab.gov.adsp.access;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The tenant service's answer to a tenants request: the tenants are in its results array. Other
 * fields, such as paging, are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TenantsResult {
  private Tenant[] results;

  public Tenant[] getResults() {
    return results;
  }
}
