package com.galsanor.tasks_trial.cal2.model;

import com.google.api.client.util.Key;

import java.util.List;

/** Contain a link to another resource. */
public class Link {

  /** Type of link. */
  @Key("@rel")
  public String rel;

  /** URL of link. */
  @Key("@href")
  public String href;

  public static Link editLink(String href) {
    Link link = new Link();
    link.rel = "edit";
    link.href = href;
    return link;
  }

  /**
   * Returns the href of the first link whose rel matches, or null when links is null or nothing
   * matches. rel must not be null; links with a null rel are skipped.
   */
  public static String find(List<Link> links, String rel) {
    if (links != null) {
      for (Link link : links) {
        if (rel.equals(link.rel)) {
          return link.href;
        }
      }
    }
    return null;
  }
}
