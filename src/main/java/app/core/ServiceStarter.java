package app.core;

import android.content.ComponentName;
import android.content.Context;

public final class ServiceStarter
  implements Runnable
{
  public final ServiceHost owner;
  
  public ServiceStarter(ServiceHost paramServiceHost)
  {
    owner = paramServiceHost;
  }
  
  public final void run()
  {
    InactivityService localInactivityService = owner.service;
    Context localContext = localInactivityService.host.getContext();
    // connectToService runs before startService. ComponentName takes its package from
    // localContext, so the named service class must belong to this app's package.
    owner.service.host.connectToService();
    InactivityService.startService(localInactivityService, new ComponentName(localContext, "com.google.android.gms.measurement.AppMeasurementService"));
  }
}
