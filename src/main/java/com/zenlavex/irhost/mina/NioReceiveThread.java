/*
 * Runs a receive loop on a DatagramChannel until it is interrupted or hits an I/O error, copying
 * each datagram out of one reused 2048-byte buffer. handle drops packets under 23 bytes and reads
 * the command and the hex uid. It stores the sender's host address in MinaService.ipsMap under
 * that uid. It then broadcasts the packet under the action command + uid, with extras buf, uid,
 * len and flag 0.
 */
package com.zenlavex.irhost.mina;

import android.content.Context;
import android.content.Intent;

import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.StringUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/**
 * Reads every datagram from MinaService's channel, records the sender as the gateway's LAN address
 * and hands the packet on as a broadcast named by its command and uid, e.g. "cs" + uid.
 */
public class NioReceiveThread extends Thread {

    private static final String TAG = "NioReceiveThread";
    /**
     * command (2 bytes at 4), uid (12 bytes at 6) and the answer's status (byte 22) must be present
     */
    private static final int MIN_LEN = 23;

    private Context context;
    private DatagramChannel channel;

    public NioReceiveThread(Context context, DatagramChannel channel) {
        this.context = context;
        this.channel = channel;
    }

    @Override
    public void run() {
        // receive cuts a datagram longer than 2048 bytes to the buffer size and discards the rest.
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        LogUtil.d(TAG, "run()-receiving on " + channel.socket().getLocalSocketAddress());
        while (!isInterrupted() && channel != null) {
            try {
                buffer.clear();
                SocketAddress from = channel.receive(buffer);
                // receive returns null only on a non-blocking channel with no datagram waiting;
                // the 10 ms sleep keeps that case from spinning.
                if (from == null) {
                    sleep(10);
                    continue;
                }
                buffer.flip();
                // The bytes are copied out because the shared buffer is cleared and overwritten on
                // the next pass.
                byte[] buf = new byte[buffer.remaining()];
                buffer.get(buf);
                handle(buf, from);
            } catch (InterruptedException e) {
                break;
            } catch (IOException e) {
                LogUtil.e(TAG, "run()-" + e);
                break;
            }
        }
        LogUtil.d(TAG, "run()-receive thread ended");
    }

    private void handle(byte[] buf, SocketAddress from) {
        if (buf.length < MIN_LEN) {
            return;
        }
        String cmd = StringUtil.bytesToString(buf, 2, 4);
        String uid = StringUtil.bytesToHexString(buf, 6, 12);
        LogUtil.i(TAG, "handle()-" + cmd + " from " + from + ":" + StringUtil.bytes2HexString(buf));
        if (from instanceof InetSocketAddress) {
            // The latest sender for a uid replaces any earlier address.
            MinaService.ipsMap.put(uid, ((InetSocketAddress) from).getAddress().getHostAddress());
        }
        // Only receivers registered for this exact action, e.g. through
        // BroadcastUtil.recBroadcast, get the packet.
        Intent intent = new Intent(cmd + uid);
        intent.putExtra("buf", buf);
        intent.putExtra("uid", uid);
        intent.putExtra("len", buf.length);
        intent.putExtra("flag", 0);
        BroadcastUtil.sendBroadcast(context, intent);
    }
}
