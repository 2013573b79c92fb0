/*
 * Lists the device kinds that connect passes along when registering a client.
 */
package su.obvaza.adsync.app.service;

public enum DeviceType {
    DESKTOP,
    ANDROID,
}
