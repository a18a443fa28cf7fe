/*
 * A Runnable that delivers one event and its packet to the measurement service held by an
 * InactivityService, then releases that service.
 */
package app.core;

import com.google.android.gms.measurement.internal.zzas;
import com.google.android.gms.measurement.internal.zzp;

public final class EventSendTask
  implements Runnable
{
  public final InactivityService owner;
  public final zzp packet;
  // When set, the event parcel is not passed on to the service.
  public final boolean sendFlag;
  public final zzas eventParcel;
  
  public EventSendTask(InactivityService paramInactivityService, boolean paramBoolean, zzp paramPacket, boolean paramSendFlag, zzas paramEvent, String paramString)
  {
    owner = paramInactivityService;
    packet = paramPacket;
    sendFlag = paramSendFlag;
    eventParcel = paramEvent;
  }
  
  public final void run()
  {
    MeasurementService localMeasurementService = InactivityService.getService(owner);
    // With no service the event is only logged as discarded, and nothing is sent or released.
    if (localMeasurementService == null)
    {
      owner.host.getLogger().getWarningLogger().log("Discarding data. Failed to send event to service");
      return;
    }
    Preconditions3.checkPacket(packet);
    InactivityService localInactivityService = owner;
    boolean bool = sendFlag;
    zzas localEvent;
    if (!bool) {
      localEvent = eventParcel;
    } else {
      localEvent = null;
    }
    localInactivityService.sendToService(localMeasurementService, localEvent, packet);
    // Release happens only after the send returns; the early return above skips it.
    InactivityService.releaseService(owner);
  }
}
