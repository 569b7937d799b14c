/*
 * Resolves a host name and probes it with isReachable, using a 1 s timeout per try and a 20 ms
 * pause after each failure, until one probe succeeds or 4 s have passed. An unknown host or an
 * IOException counts as unreachable.
 */
package com.norvazo.port.connection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

final class HostReachability {
    public static boolean isHostReachable(String host) {

        boolean result = false;
        InetAddress inetAddress;

        try {
            inetAddress = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            return false;
        }
        long start = System.currentTimeMillis();
        do {
            try {
                result = inetAddress.isReachable(1000);
            } catch (IOException e) {
                result = false;
            }
            long stop = System.currentTimeMillis();
            long elapsed = stop - start;
            if (!result) {
                try {
                    Thread.sleep(20);
                } catch (Exception e) {
                    // no-op
                }
            }
            // The elapsed time is checked only after a probe, so the last probe can start just
            // under 4 s and finish up to 1 s later.
            if (result || (elapsed >= 4000)) {
                break;
            }
        } while (true);
        return result;
    }
}
