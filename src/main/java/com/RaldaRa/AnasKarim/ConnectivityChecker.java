/*
 * Answers, without any Android API, whether a network interface other than loopback is up. That
 * shows an interface is active, not that any remote host can be reached.
 */
package com.RaldaRa.AnasKarim;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class ConnectivityChecker {
    /** True when a network interface other than loopback is up. */
    public static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the machine has no interfaces at all.
            while (networkInterfaces != null && networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException exception) {
        }
        // Reached when no interface qualifies, and also when enumerating the interfaces throws
        // SocketException.
        return false;
    }
}
