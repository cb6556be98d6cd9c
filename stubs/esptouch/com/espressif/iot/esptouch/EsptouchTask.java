// Stand-in for the ESP touch Wi-Fi pairing library, which no registry serves: written from the
// app's calls only (see README, "Stand-ins"). Instead of the library's encoding it sends the
// SSID, BSSID and password as three lines of one UDP datagram to the desk address, the system
// property "esptouch.desk" (host:port, default the broadcast address, port 7001). Each desk that
// joins answers with its BSSID. "esptouch.timeout" is the time to wait for answers in ms.
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {

    private final String apSsid;
    private final String apBssid;
    private final String apPassword;
    private IEsptouchListener listener;
    private volatile boolean interrupted;
    private volatile DatagramSocket socket;

    public EsptouchTask(String apSsid, String apBssid, String apPassword, boolean isSsidHidden, Context context) {
        this.apSsid = apSsid;
        this.apBssid = apBssid;
        this.apPassword = apPassword;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        this.listener = listener;
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        String[] desk = System.getProperty("esptouch.desk", "255.255.255.255:7001").split(":");
        long end = System.currentTimeMillis() + Long.getLong("esptouch.timeout", 58000L);
        List<IEsptouchResult> results = new ArrayList<>();
        try (DatagramSocket s = new DatagramSocket()) {
            socket = s;
            if (interrupted) {
                return cancelled();
            }
            s.setBroadcast(true);
            byte[] data = (apSsid + "\n" + apBssid + "\n" + apPassword).getBytes(StandardCharsets.UTF_8);
            s.send(new DatagramPacket(data, data.length, InetAddress.getByName(desk[0]), Integer.parseInt(desk[1])));
            while (expectTaskResultCount <= 0 || results.size() < expectTaskResultCount) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                s.setSoTimeout((int) left);
                DatagramPacket answer = new DatagramPacket(new byte[256], 256);
                s.receive(answer);
                String bssid = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8).trim();
                IEsptouchResult result = new Result(true, false, bssid, answer.getAddress());
                results.add(result);
                if (listener != null) {
                    listener.onEsptouchResultAdded(result);
                }
            }
        } catch (SocketTimeoutException e) {
            // the time is up
        } catch (IOException e) {
            // interrupt() closes the socket, or the desk address can't be reached
        }
        if (interrupted) {
            return cancelled();
        }
        if (results.isEmpty()) {
            results.add(new Result(false, false, null, null));
        }
        return results;
    }

    @Override
    public void interrupt() {
        interrupted = true;
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
    }

    private static List<IEsptouchResult> cancelled() {
        return Collections.<IEsptouchResult>singletonList(new Result(false, true, null, null));
    }

    private static class Result implements IEsptouchResult {
        private final boolean suc;
        private final boolean cancelled;
        private final String bssid;
        private final InetAddress address;

        Result(boolean suc, boolean cancelled, String bssid, InetAddress address) {
            this.suc = suc;
            this.cancelled = cancelled;
            this.bssid = bssid;
            this.address = address;
        }

        @Override
        public boolean isSuc() {
            return suc;
        }

        @Override
        public String getBssid() {
            return bssid;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public InetAddress getInetAddress() {
            return address;
        }
    }
}
