/*
 * Lists the five connection and availability states a status can take.
 */
package in.nic.gimkerala.Gim.XMPP.Protocols;

public enum StatusType {
    NOT_CONNECTED, ERROR_IN_CONNECTION, NOT_AUTHENTICATED, AVAILABLE, NOT_AVAILABLE

}
