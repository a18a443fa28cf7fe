/*
 * Stores a name and an int priority for Prioritized entries so they sort by priority, and offers a
 * helper that turns addresses into text.
 */
package app.core;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * A named entry ordered by its priority.
 */
public abstract class PrioritizedHost implements Prioritized {

  public static final Logger LOGGER = Logger.getLogger(PrioritizedHost.class.getName());

  public final String name;
  public final int priority;

  public PrioritizedHost(String name, int priority) {
    this.name = name;
    this.priority = priority;
  }

  @Override
  public final int compareTo(Prioritized o) {
    // Sorts in ascending order, so priority 5 comes before 10. Equal priorities compare as 0
    // whatever their names.
    return Integer.compare(getPriority(), o.getPriority());
  }

  @Override
  public final String getName() {
    return this.name;
  }

  @Override
  public final int getPriority() {
    return priority;
  }

  public static List<String> toHostAddresses(Collection<? extends InetAddress> hostAddress) {
    List<String> addresses = new ArrayList<>(hostAddress.size());
    for(InetAddress inetAddress : hostAddress) {
      addresses.add(inetAddress.getHostAddress());
    }
    return addresses;
  }

}
