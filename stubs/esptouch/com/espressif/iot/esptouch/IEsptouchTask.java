// Stand-in for the ESP touch Wi-Fi pairing library, which no registry serves: written from the
// app's calls only (see README, "Stand-ins").
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {

    void setEsptouchListener(IEsptouchListener listener);

    /**
     * Blocks until expectTaskResultCount desks answered (0 or less: until the time is up). The list
     * is never empty: with no desk it holds one unsuccessful result, after interrupt() one
     * cancelled result.
     */
    List<IEsptouchResult> executeForResults(int expectTaskResultCount);

    void interrupt();
}
