/*
 * Builds a user-agent string of name/version pairs. Pairs from the component container are joined
 * at construction, and pairs from the global registrar are appended on each call. component()
 * registers the publisher with a dependency on the set of LibraryVersion values.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import java.util.Iterator;
import java.util.Set;

/**
 * {@link UserAgentPublisher} that joins the names and versions of the registered libraries.
 */
public class LibraryInfoComponent implements UserAgentPublisher {

  public final String name;
  public final GlobalLibraryVersionRegistrar versionProvider;

  public LibraryInfoComponent(Set<LibraryVersion> libraryNames, GlobalLibraryVersionRegistrar versionProvider) {
    // Registered names are joined once, while provider entries are read on every getUserAgent call.
    this.name = joinVersions(libraryNames);
    this.versionProvider = versionProvider;
  }

  public static UserAgentPublisher createComponent(ComponentContainer container) {
    // Passes the container's LibraryVersion set and the process-wide registrar instance.
    return new LibraryInfoComponent(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance());
  }

  public static Component<UserAgentPublisher> component() {
    return Component.builder(UserAgentPublisher.class)
        .add(Dependency.setOf(LibraryVersion.class))
        .factory(ValueConverter.getInstance())
        .build();
  }

  @Override
  public String getUserAgent() {
    Set<LibraryVersion> versions = versionProvider.getRegisteredVersions();
    // An empty registrar yields the injected names alone, with no trailing space.
    if (versions.isEmpty()) {
      return name;
    }
    // If no libraries were injected, name is empty and the result begins with a space, as in "
    // x/1".
    return name + ' ' + joinVersions(versionProvider.getRegisteredVersions());
  }

  public static String joinVersions(Set<LibraryVersion> versions) {
    StringBuilder builder = new StringBuilder();
    // Pairs are separated by single spaces, with none trailing, in the set's iteration order:
    // {a/1, b/2} gives "a/1 b/2", and an empty set gives an empty string.
    for (Iterator<LibraryVersion> iterator = versions.iterator(); iterator.hasNext(); ) {
      LibraryVersion version = iterator.next();
      builder.append(version.getLibraryName()).append('/').append(version.getVersion());
      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }
    return builder.toString();
  }
}
