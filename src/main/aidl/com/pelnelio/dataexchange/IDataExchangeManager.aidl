package com.pelnelio.dataexchange;

import com.pelnelio.dataexchange.IConnectionCallback;
import com.pelnelio.dataexchange.IListener;

/** The data exchange service ("data_exchange"). */
interface IDataExchangeManager {
    void registerListener(IListener listener, in int[] operationIds);
    void unregisterCallback(IListener listener);
    boolean testConnection(String url, String port, IConnectionCallback cb, int operationId);
    boolean activateDevice(in Map params, IConnectionCallback cb, int operationId);
    boolean receiverCmdConfirm(String serverReqId, IConnectionCallback cb, int operationId);
    boolean isNettyConnected();
    boolean serviceReady();
}
