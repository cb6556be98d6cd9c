// Stand-in for the ESP touch Wi-Fi pairing library, which no registry serves: written from the
// app's calls only (see README, "Stand-ins").
package com.espressif.iot.esptouch;

import java.net.InetAddress;

/** One pairing result: a desk that answered, or an unsuccessful or cancelled run. */
public interface IEsptouchResult {

    boolean isSuc();

    String getBssid();

    boolean isCancelled();

    InetAddress getInetAddress();
}
