/*
 * Tenant entry parsed from the tenant service response; unknown JSON fields are ignored.
 */
package ca.ab.gov.adsp.access;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Tenant {
  public String id;
  public String name;
  public String realm;
  public String createdBy;
}
