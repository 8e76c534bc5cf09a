/*
 * Sends UDP datagrams to port 48899 through one shared socket and listens for replies on that same
 * socket. The first send opens the socket with broadcast enabled and starts a daemon thread. That
 * thread reads each reply and hands it to onAnswer, which turns a reply with at least two
 * comma-separated fields into a broadcast through ApBroadcastUtil. Replies reach receivers only
 * after ApBroadcastUtil has kept a context from an earlier registration. The public senders return
 * 0 once a datagram is handed to the socket, and -1 when the address is missing or cannot be
 * resolved, or the send fails.
 */
package com.zenlavex.irhost.ap.net;

import android.content.Intent;
import android.net.wifi.WifiManager;

import com.zenlavex.irhost.ap.util.ApBroadcastUtil;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.util.LogUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * UDP with the Wi-Fi module of a device in AP mode, on the module's own port. Its answer "ip,mac,..." is
 * broadcast with extras ip and uid on ApBroadcastUtil.getAction("HF-A11ASSISTHREAD").
 */
public class APSocket {

    private static final String TAG = "APSocket";
    public static final int PORT = 48899;
    private static final String LIMITED_BROADCAST = "255.255.255.255";
    /**
     * Where a send to the limited broadcast address goes; a setting, so that a test points it at this machine.
     */
    public static String broadcastHost = LIMITED_BROADCAST;
    private static DatagramSocket socket;

    public static int mSendBroadcastByLocalIp(String ip, byte[] data) {
        return mSend(LIMITED_BROADCAST.equals(ip) ? broadcastHost : ip, data);
    }

    /**
     * Sends to the broadcast address of the Wi-Fi's subnet (from its DHCP info).
     */
    public static int mSendBroadcast(WifiManager wifiManager, byte[] data) {
        try {
            InetAddress address = MinaService.getBroadcastAddress(wifiManager);
            // A null broadcast address gives -1 without sending anything.
            return address == null ? -1 : send(address, data);
        } catch (IOException e) {
            LogUtil.e(TAG, "mSendBroadcast()-" + e);
            return -1;
        }
    }

    public static int mSend(String ip, byte[] data) {
        try {
            // getByName accepts a host name or a literal IP. An UnknownHostException is an
            // IOException, so it also yields -1.
            return send(InetAddress.getByName(ip), data);
        } catch (IOException e) {
            LogUtil.e(TAG, "mSend()-" + ip + ":" + e);
            return -1;
        }
    }

    private static int send(InetAddress address, byte[] data) throws IOException {
        // new String(data) decodes with the platform default charset and is used only for the log
        // line.
        LogUtil.d(TAG, "send()-" + address.getHostAddress() + ":" + new String(data));
        // Replies come back to this socket's local port, which the receive thread reads.
        getSocket().send(new DatagramPacket(data, data.length, address, PORT));
        return 0;
    }

    /**
     * Synchronized so that two concurrent first sends create one socket and one receive thread. A
     * closed socket is replaced together with a new thread, and the old thread stops because its
     * loop checks the socket it captured.
     */
    private static synchronized DatagramSocket getSocket() throws IOException {
        if (socket == null || socket.isClosed()) {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            final DatagramSocket receiveSocket = socket;
            Thread thread = new Thread() {
                @Override
                public void run() {
                    // One buffer is reused for every packet, and a reply longer than 1024 bytes is
                    // cut to the buffer size. onAnswer gets its own String before the next receive
                    // overwrites the buffer.
                    byte[] buf = new byte[1024];
                    while (!receiveSocket.isClosed()) {
                        try {
                            DatagramPacket packet = new DatagramPacket(buf, buf.length);
                            receiveSocket.receive(packet);
                            onAnswer(new String(packet.getData(), 0, packet.getLength()));
                        } catch (IOException e) {
                            // A failed receive is logged, and the loop tries again as long as the
                            // socket stays open.
                            LogUtil.e(TAG, "receive()-" + e);
                        }
                    }
                }
            };
            thread.setDaemon(true);
            thread.start();
        }
        return socket;
    }

    private static void onAnswer(String answer) {
        LogUtil.i(TAG, "onAnswer()-" + answer);
        String[] parts = answer.trim().split(",");
        // A reply with no comma is logged and then dropped.
        if (parts.length >= 2) {
            Intent intent = new Intent(ApBroadcastUtil.getAction("HF-A11ASSISTHREAD"));
            intent.putExtra("ip", parts[0]);
            intent.putExtra("uid", parts[1]);
            ApBroadcastUtil.sendBroadcast(intent);
        }
    }
}
