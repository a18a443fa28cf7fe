package app.core;

import java.util.Iterator;
import java.util.Set;

/**
 * {@link UserAgentPublisher} that joins the names and versions of the registered libraries.
 */
public class LibraryInfoComponent implements UserAgentPublisher {

  public final String name;
  public final ListenerRegistry2 versionProvider;

  public LibraryInfoComponent(Set<LibraryVersion> libraryNames, ListenerRegistry2 versionProvider) {
    // Registered names are joined once, while provider entries are read on every getName call.
    this.name = joinVersions(libraryNames);
    this.versionProvider = versionProvider;
  }

  public static UserAgentPublisher createComponent(Registry container) {
    return new LibraryInfoComponent(container.getAll(LibraryVersion.class), ListenerRegistry2.getInstance());
  }

  public static Config<UserAgentPublisher> component() {
    return Config.builder(UserAgentPublisher.class)
        .add(Dependency.setOf(LibraryVersion.class))
        .factory(ValueConverter.getInstance())
        .build();
  }

  @Override
  public String getName() {
    Set<LibraryVersion> versions = versionProvider.getListeners();
    // With no provider entries, no trailing space is added.
    if (versions.isEmpty()) {
      return name;
    }
    return name + ' ' + joinVersions(versionProvider.getListeners());
  }

  /**
   * Example: a 1.0 and b 2 give "a/1.0 b/2". An empty set gives "". Order follows set iteration.
   */
  public static String joinVersions(Set<LibraryVersion> versions) {
    StringBuilder builder = new StringBuilder();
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
