// Stand-in for the ESP touch Wi-Fi pairing library, which no registry serves: written from the
// app's calls only (see README, "Stand-ins").
package com.espressif.iot.esptouch;

public interface IEsptouchListener {

    /** Called on the pairing thread for each desk that answers. */
    void onEsptouchResultAdded(IEsptouchResult result);
}
