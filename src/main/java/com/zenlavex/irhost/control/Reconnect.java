package com.zenlavex.irhost.control;

import android.content.Context;

import com.zenlavex.irhost.constants.WiwoError;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.data.SocketModelCahce;

/**
 * 重连网关：发送心跳，网关回复即重连成功。
 */
public abstract class Reconnect {

    /**
     * @param switchTcp when the LAN does not answer, switch the gateway to the server (TCP model) and ask once more
     */
    public void reconnect(final Context context, final String uid, final boolean switchTcp) {
        new HbControl() {
            @Override
            public void hbResult(String hbUid, int result) {
                if (result == WiwoError.HB_TIMEOUT && switchTcp
                        && SocketModelCahce.getModel(context, uid) == SocketModelCahce.UDP) {
                    SocketModelCahce.saveModel(context, uid, SocketModelCahce.TCP);
                    reconnect(context, uid, false);
                    return;
                }
                if (result == WiwoError.HB_TIMEOUT) {
                    new GatewayDao(context).updStatus(uid, 2);
                }
                reconnectResult(uid, result);
            }
        }.heartbeat(context, uid, false);
    }

    /**
     * @param uid
     * @param result 0 成功
     */
    public abstract void reconnectResult(String uid, int result);
}
