/*
 * Runs a TCP server that accepts a single client and then carries short command messages both
 * ways. listen binds the server socket, returns the bound endpoint at once, and waits for the
 * client on a background thread that calls onConnected or onError. After that, send and
 * sendChecked write raw bytes, and readInt, readBytes and readCommand read from the shared
 * buffered input. The volatile running flag is set by listen and cleared by close, and the accept
 * and read loops check it to stop.
 */
package com.landato.trinus.trinusaio.a;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

// A TCP server connection that accepts a single client in a background thread.

public class TcpConnection {

    //Prebuilt one-byte commands
    public final static byte []COMMAND_2={((byte)'2')};
    public final static byte []RECENTER_COMMAND={((byte)'a')};
    public final static byte []DISCONNECT_COMMAND={((byte)'b')};
    /**
     * close sends this byte silently before it shuts the streams.
     */
    public final static byte []BYE_COMMAND={((byte)'f')};    //BYE
    /**
     * SensorStream puts this byte first in every sensor packet.
     */
    public final static byte []SENSOR_COMMAND={((byte)'g')};    //SENSOR
    public final static byte []COMMAND_H={((byte)'h')};
    public final static byte []COMMAND_I={((byte)'i')};

    //A class to represent an established endpoint (real address and port)
    public class Endpoint
    {
        public String host=null;
        public int port=-1;

        public Endpoint(String host, int port) {
            // InetAddress.toString() gives "hostname/literal", so an address with no host name
            // arrives as "/" followed by the literal, and the slash is dropped here.
            if (host.startsWith("/"))
                this.host = host.substring(1);
            else
                this.host = host;
            this.port = port;
        }
        //Return "address:port"
        @Override
        public String toString()
        {
            return host+":"+port;
        }
    }

    ServerSocket serverSocket=null;
    InputStream input=null;
    OutputStream output=null;
    Socket socket=null;
    /**
     * Set by listen and cleared only by close, so it also makes close run its teardown at most
     * once per listen.
     */
    volatile boolean running=false;

    byte []header=new byte[4];  //Buffer for receiving an int
    /**
     * The wrapper shares the header array, so bytes read into header are decoded here in the
     * ByteBuffer default big-endian order.
     */
    ByteBuffer headerBuffer=ByteBuffer.wrap(header);

    ArrayList<byte[]> bufferPool=new ArrayList<byte[]>();   //Pool of reusable receive buffers

    /**Construction and waiting */

    public Endpoint listen(ConnectionListener listener,final String tag, final String address)
    {
        // Port -1 makes the overload below bind an ephemeral port.
        return listen(listener,tag,address,-1);
    }
    //Open a socket and accept 1 connection from the client.
    //onError and onConnected will be called
    public Endpoint listen(final ConnectionListener listener, final String tag, final String address, final int port)
    {
        // tag and listener are set before the accept thread starts, so that thread and any early
        // error report see them.
        this.tag=tag;
        running=true;
        Endpoint endpoint=null;

        this.listener=listener;
        //Port 0 or less picks any free port
        try {
            // For example, port -1 binds port 0, the system picks a free port, and getLocalPort
            // reports the port actually used.
            if(port>0)
                serverSocket=new ServerSocket(port,0,InetAddress.getByName(address));
            else
                serverSocket=new ServerSocket(0,0,InetAddress.getByName(address));
            serverSocket.setReuseAddress(true);
            // The endpoint is built from the bound socket rather than the arguments, so it shows
            // the real port.
            endpoint=new Endpoint(serverSocket.getInetAddress().toString(),serverSocket.getLocalPort());
        } catch (IOException e) {
            // On failure endpoint stays null, no accept thread starts, and callers get null back.
            Log.i("trinusaio", tag+" Failed to create socket " + address + ":" + port, e);
        }

        if(endpoint!=null) {
            Log.i("trinusaio", tag + " Waiting for connection at " + endpoint);

            new Thread() {
                @Override
                public void run() {
                    try {
                        //SO_TIMEOUT lets the accept loop check the running flag
                        serverSocket.setSoTimeout(500);
                        while(running) {
                            try {
                                socket = serverSocket.accept();
                                break;
                            }
                            catch(Exception e)
                            {
                                // Every accept failure, timeouts included, waits 200 ms and then
                                // checks running again, so close ends the wait in under a second.
                                Thread.sleep(200);
                            }
                        }
                        // socket is still null here if running was cleared before any client
                        // arrived.
                        if(socket!=null && socket.isConnected()) {
                            Log.i("trinusaio", tag + " Received connection from " + socket.getRemoteSocketAddress() + " " + serverSocket.getReceiveBufferSize() + " " + serverSocket.isBound());
                            socket.setTcpNoDelay(true);
                            input = new BufferedInputStream(socket.getInputStream());
                            output = socket.getOutputStream();
                            // A timeout of 0 makes reads block with no limit, so the read loops
                            // end only through running, end of stream or close.
                            socket.setSoTimeout(0);
                            socket.setKeepAlive(false);
                            socket.setTcpNoDelay(true);
                            Log.i("trinusaio",tag+" Connected");
                            // input and output are set just before this call, so the listener may
                            // send or read as soon as it is told of the connection.
                            listener.onConnected(TcpConnection.this);
                        } else {
                            Log.i("trinusaio", tag + " Not connected");

                        }
                    } catch (BindException e) {
                        // BindException is a subclass of the exception caught below, so it has to
                        // be caught first to get its own message.
                        listener.onError(e, tag + " Error binding connection");
                    } catch (Exception e) {
                        listener.onError(e, tag + " Error establishing connection");
                    }
                }
            }.start();
        }
        return(endpoint);
    }
    //Closing
    public  void close()
    {
        // The lock with the running check means that when close is called from two threads, only
        // one of them tears the connection down.
        synchronized(this) {
            //Close only once
            if (running) {
                running = false;
                Log.i("trinusaio", tag + " Stopping connection");
                try{
                    //SEND BYE
                    sendChecked(BYE_COMMAND,true,true);
                }catch(Exception e){}

                try {
                    if (input != null) {
                        try {
                            input.close();
                        }catch(Exception e){}
                        input = null;
                    }
                    try {
                        if (output != null)
                            output.close();
                        output = null;
                    }catch(Exception e){}
                    if (socket != null) {
                        try {
                            // Each shutdown and close step has its own catch, so one failure does
                            // not stop the steps after it.
                            socket.shutdownInput();
                        }catch(Exception e){}
                        try {
                            socket.shutdownOutput();
                        }catch(Exception e){}
                        try {
                            socket.close();
                        }catch(Exception e){}
                        socket = null;
                    }
                    if (serverSocket != null) {
                        try {
                            serverSocket.close();
                        }catch(Exception e){}
                        serverSocket = null;
                    }
                    Log.i("trinusaio", tag + " Connection stopped");
                }
                catch(Exception e){}
            }
        }
    }

    //Receiver listener
    ConnectionListener listener=null;
    String tag=null;

    ///SEND COMMAND
    //Send raw message as byte array
    public void send(byte[] array,boolean flush) {
        sendChecked(array,flush,false);
    }

    //Silent sends do not report errors to the listener
    public void sendChecked(byte[] array,boolean flush,boolean silent) {
        try {
            // With no client yet, the bytes are dropped and a non-silent send reports
            // "Disconnected" instead of writing to a null stream.
            if(socket!=null && socket.isConnected()) {
                output.write(array);
                if (flush)
                    output.flush();
            }
            else
            {
                if(!silent)
                    listener.onError(null,tag+" Disconnected");
            }
        } catch (Exception e) {
            if(!silent)
                listener.onError(e,tag+" Disconnected");
        }
    }

    //Helper get a buffer
    byte[] obtainBuffer(int length) {
        // On first use the pool is filled with five arrays of the requested size. The first array
        // is then taken and put back at the end, so the same array comes back on the sixth call
        // and its contents must be used before then.
        if(bufferPool.size()==0)
        {
            for (int i=0;i<5;i++)
                bufferPool.add(new byte[length]);
        }
        byte[] buf=bufferPool.remove(0);
        // A pooled array too short for this request is swapped for a new one of the exact length,
        // and the new one joins the rotation.
        if(buf.length<length)
            buf=new byte[length];
        bufferPool.add(buf);
        return(buf);
    }

    //Read a blocking 4 byte integer
    public int readInt() throws IOException {

        // hlen counts header bytes so far, and each read asks only for those still missing.
        int read=0,hlen=0;

        //***  Read 4 bytes header (unsigned int)
        do {
            // When running is cleared, the loop stops without waiting for the rest of the header
            // and decodes the array as it stands.
            if(!running)
                break;
            // Blocks until all 4 bytes have come, however they are split.
            read = input.read(header,hlen,header.length-hlen);
            if(read>0) {
                hlen+=read;
            }
            else if(read<0)
                throw new EOFException(tag+" Disconnected");
            if(!running)
                break;
        } while(hlen<header.length);
        ((Buffer) headerBuffer).position(0);
        // For example, header bytes 0,0,1,0 decode big-endian to 256.
        return(headerBuffer.getInt());
    }

    //read blocking byte array of a certain length
    public byte[] readBytes(int len) throws IOException {

        int read=0;

        // The pooled array may be longer than len, so callers should use only its first len bytes.
        byte []buffer=obtainBuffer(len);

        int bpos=0;

        do {
            if(!running)
                break;
            read = input.read(buffer,bpos,len-bpos);
            if(read>0) {
                bpos+=read;
            }
            else if(read<0)
                throw new EOFException(tag+" Disconnected");
            if(!running)
                break;
        } while(bpos<len);
        return(buffer);
    }

    //Read one command if input is available, without waiting for one to arrive.
    //Format: length byte, type byte, then length-1 payload bytes
    public boolean readCommand() throws IOException {

        // available() makes this return false at once when no bytes are buffered, instead of
        // blocking on the length byte.
        if(input.available()!=0) {
            int datalen=input.read();
            int type = input.read();
            // The length byte counts the type byte plus the payload. For example, 5 means a type
            // and 4 payload bytes, while 0 or 1 gives a null payload.
            if(datalen>1) {
                byte[] payload = new byte[datalen-1];
                // readFully blocks until the whole payload has come. The payload is a new array
                // rather than a pooled one, so the listener may keep it.
                new DataInputStream(input).readFully(payload);
                listener.onMessage(type, payload);
            }
            else
            {
                listener.onMessage(type, null);
            }
            Log.d("trinusaio","CMD RECEIVED "+type+" (size:"+datalen+")");
            return(true);
        }
        return(false);
    }

}
