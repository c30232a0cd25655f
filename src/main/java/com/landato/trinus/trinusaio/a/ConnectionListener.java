package com.landato.trinus.trinusaio.a;

//Interface to react to TCP connection events and messages
public interface ConnectionListener {
    /**
     * Called on the accept thread, after the streams are ready.
     */
    void onConnected(TcpConnection connection);  //A client has connected
    void onError(Exception ex,String msg);   //Error, such as a connection problem
    /**
     * payload is null when the command carries no data bytes.
     */
    void onMessage(int msgType,byte payload[]);  //A message has arrived
}
