package com.landato.trinus.trinusaio.a;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

//A class to start/stop Trinus broadcasting
//We use a multicast sender and a TCP listen port.
public class Discovery {
    /**
     * Shared with both worker threads: start sets it before they start, and stop clears it so
     * both loops end.
     */
    volatile boolean running=false;
    MulticastSocket multicastSocket=null;
    InetAddress group=null;
    ServerSocket listenSocket=null;
    byte[] payload=null;

//Listen in separate thread
    private void startListening(final String address,final short listenPort)
    {
        new Thread()
        {
            @Override
            public void run() {
                Socket socket=null;
                //Open and bind listen port
                try {
                    // A backlog of 0 lets the platform choose its default queue length.
                    listenSocket = new ServerSocket(listenPort,0,InetAddress.getByName(address));
                    listenSocket.setReuseAddress(true);
                } catch (Exception e) {
                    Log.w("trinusaio", "Listen socket error",e);
                }
                if(listenSocket!=null) {
                    //Reply the payload to every client that connects
                    while (running) {
                        try {
                            // No accept timeout is set, so this returns only on a connection or
                            // when stop closes the socket. That close raises an exception, which
                            // is logged before the loop sees running false.
                            socket = listenSocket.accept();
                            // Nothing is read from the client: every connection gets the same
                            // payload and is closed at once.
                            socket.getOutputStream().write(payload);
                            socket.close();
                        } catch (SocketTimeoutException et) {
                        } catch (Exception e) {
                            Log.w("trinusaio", "Listen detect error",e);
                            // A client whose write failed is closed before the next accept.
                            try {
                                if(socket!=null)
                                    socket.close();
                            } catch (Exception ec) {}
                        }
                    }
                    // stop may have run before the socket was made, and closed nothing.
                    try {
                        listenSocket.close();
                    } catch (Exception e) {}
                }
                if(socket!=null)
                {
                    try {
                        socket.close();
                    } catch (Exception e) {}
                }
            }
        }.start();

    }
//Send in separate thread
    private void startMulticast(final String address, final short port) throws IOException
    {
        // *** Create group
        group = InetAddress.getByName(address);
        multicastSocket = new MulticastSocket(port);
        multicastSocket.joinGroup(group);

        // *** Start multicast
        final DatagramPacket packet = new DatagramPacket(payload,payload.length,group,port);

        //Discovery thread, sends the payload every 500 ms
        final Thread discoveryThread=new Thread(){
            @Override
            public void run(){
                while(running) {
                    try {
                        multicastSocket.send(packet);
                        // Sends at most every 500 ms, so a stop takes effect within about one
                        // period.
                        Thread.sleep(500);
                    } catch (IOException e) {
                        Log.e("trinusaio", "Could not send", e);
                    } catch (InterruptedException e) {
                    }
                }
            }};

            // *** Start thread
            discoveryThread.start();
    }
    //Stop multicasting
    public void stop() throws IOException {
        if(running) {
            running = false;
            if(multicastSocket!= null) {
                try {
                    multicastSocket.leaveGroup(group);
                } finally {
                    multicastSocket.close();
                }
            }

            //Close the listen socket if connecting thread stuck
            try {
                if(listenSocket!=null)
                    listenSocket.close();
            } catch (Exception e) {
            }
        }
    }

    //Start multicasting, the local address and port are sent as payload
    public void start(String multicastAddress, short multicastPort,
                String serviceAddress, short servicePort,String localAddress, short localPort) throws IOException
    {


        // *** Create payload
        ByteBuffer bb = ByteBuffer.allocate(9);
        bb.put((byte)'+');  //MAGIC COOKIE
        bb.put((byte)'N');  //MAGIC COOKIE
        bb.put((byte)0);    //TYPE=IPv4
        //Address
        String[] octets = localAddress.split("\\.");
        // Each octet is parsed as a short so values 128..255 fit before narrowing to a byte.
        // localAddress must be a dotted IPv4 literal with four parts, or this throws.
        bb.put( new byte[] {
                (byte)Short.parseShort(octets[0]),
                (byte)Short.parseShort(octets[1]),
                (byte)Short.parseShort(octets[2]),
                (byte)Short.parseShort(octets[3])});
        //port
        bb.putShort(localPort);
        // The buffer is exactly full (2+1+4+2 = 9 bytes), so the whole backing array is the
        // payload.
        payload=bb.array();

        // Must be set before the threads start, or their loops would exit immediately.
        running=true;
        Log.d("trinusaio","Multicasting "+multicastAddress+":"+multicastPort+", Listen "+serviceAddress+":"+servicePort+", Local "+localAddress+":"+localPort);

        //Send payload using multicast
        // If joining the group fails, the exception propagates and the TCP listener is never
        // started.
        startMulticast(multicastAddress, multicastPort);

        //Listen in TCP
        startListening(serviceAddress,servicePort);
    }

}
