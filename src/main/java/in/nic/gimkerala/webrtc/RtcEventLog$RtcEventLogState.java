/*
 * Lifecycle states of an event log: inactive, started, stopped.
 */
package in.nic.gimkerala.webrtc;

enum RtcEventLog$RtcEventLogState {
    INACTIVE,
    STARTED,
    STOPPED,
}
