/*
 * A WebRTC SdpObserver whose four callbacks do nothing, so subclasses override only those they
 * need.
 */
package app.core;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class LoggingSdpObserver implements SdpObserver {
   public String tag;

   public LoggingSdpObserver(String logTag) {
      // The tag joins the runtime class's canonical name and the label with a space. For an
      // anonymous subclass the canonical name is null, giving "null " plus the label.
      this.tag = this.getClass().getCanonicalName();
      this.tag = this.tag + " " + logTag;
   }

   public void onCreateSuccess(SessionDescription sessionDescription) {
   }

   public void onSetSuccess() {
   }

   public void onCreateFailure(String s) {
   }

   public void onSetFailure(String s) {
   }
}
