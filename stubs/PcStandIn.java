// Stands in for the PC streaming program, which is not rebuilt here. It does the PC's side of the
// stream protocol with a phone that runs the app, from its arguments:
//   java stubs/PcStandIn.java SETTINGS IMAGE.jpg...
// SETTINGS is the PC's settings text, e.g. monoscopic:false,horizontalPadding:0.1,verticalPadding:0.1;
// the JPEG files are served in turn as the frames.

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PcStandIn {
    static final int RECENTER_AFTER = 300, DISCONNECT_AFTER = 600;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/PcStandIn.java SETTINGS IMAGE.jpg...");
            System.exit(2);
        }
        byte[][] frames = new byte[args.length - 1][];
        for (int i = 1; i < args.length; i++)
            frames[i - 1] = Files.readAllBytes(Paths.get(args[i]));

        // The phone's announcement: '+', 'N', 0, four IPv4 octets, the port (big-endian)
        byte[] announcement = new byte[9];
        try (MulticastSocket multicast = new MulticastSocket(11007)) {
            multicast.setSoTimeout(180000);
            multicast.joinGroup(InetAddress.getByName("224.0.0.6"));
            multicast.receive(new DatagramPacket(announcement, announcement.length));
        }
        ByteBuffer parsed = ByteBuffer.wrap(announcement);
        if (parsed.get() != '+' || parsed.get() != 'N' || parsed.get() != 0)
            throw new IOException("not an announcement");
        String host = (announcement[3] & 0xff) + "." + (announcement[4] & 0xff) + "."
                + (announcement[5] & 0xff) + "." + (announcement[6] & 0xff);
        int port = parsed.getShort(7) & 0xffff;
        System.out.println("pc: multicast announces " + host + ":" + port);
        try (Socket answer = new Socket(host, 11008)) {
            answer.setSoTimeout(10000);
            byte[] answered = answer.getInputStream().readNBytes(9);
            System.out.println("pc: port 11008 answers " + ByteBuffer.wrap(answered).equals(ByteBuffer.wrap(announcement))
                    + " (same 9 bytes)");
        }

        // Settings: the PC's as big-endian length and UTF-8, the phone's as little-endian length
        try (Socket service = new Socket(host, port)) {
            service.setSoTimeout(60000);
            DataOutputStream out = new DataOutputStream(service.getOutputStream());
            DataInputStream in = new DataInputStream(service.getInputStream());
            byte[] settings = args[0].getBytes(StandardCharsets.UTF_8);
            out.writeInt(settings.length);
            out.write(settings);
            out.flush();
            System.out.println("pc: sent settings " + args[0]);
            String phoneSettings = new String(in.readNBytes(Integer.reverseBytes(in.readInt())), StandardCharsets.UTF_8);
            System.out.println("pc: phone settings " + phoneSettings);
            int videoPort = -1;
            for (String pair : phoneSettings.split(","))
                if (pair.startsWith("videoPort:"))
                    videoPort = Integer.parseInt(pair.substring("videoPort:".length()));

            Socket video = new Socket(host, videoPort);
            Thread server = new Thread(() -> serveFrames(video, frames));
            server.setDaemon(true);
            server.start();

            readSensors(in, out);
            video.close();
        }
    }

    /** Answers each frame request (the byte 1) with the next JPEG: big-endian length, then bytes. */
    static void serveFrames(Socket video, byte[][] frames) {
        int served = 0;
        try {
            DataInputStream in = new DataInputStream(video.getInputStream());
            DataOutputStream out = new DataOutputStream(video.getOutputStream());
            while (in.read() == 1) {
                byte[] frame = frames[served++ % frames.length];
                out.writeInt(frame.length);
                out.write(frame);
                out.flush();
                if (served % 50 == 1)
                    System.out.println("pc: frames served " + served);
            }
        } catch (IOException e) {
            System.out.println("pc: video ended: " + e.getMessage());
        }
        System.out.println("pc: frames served " + served + " in all");
    }

    /** Reads the sensor packets, sends recenter then disconnect, and returns on the phone's BYE. */
    static void readSensors(DataInputStream in, DataOutputStream out) throws IOException {
        int packets = 0;
        ByteBuffer packet = ByteBuffer.allocate(29).order(ByteOrder.LITTLE_ENDIAN);
        while (true) {
            int type = in.read();
            if (type == 'f' || type < 0) {
                System.out.println(type == 'f' ? "pc: phone said BYE ('f')" : "pc: phone closed the connection");
                return;
            }
            if (type != 'g')
                throw new IOException("unknown packet type " + type);
            in.readFully(packet.array());
            packets++;
            if (packets % 50 == 1)
                System.out.printf("pc: sensor packet %d: yaw %.1f roll %.1f pitch %.1f vector %.3f %.3f %.3f %.3f%n",
                        packets, packet.getFloat(1), packet.getFloat(5), packet.getFloat(9),
                        packet.getFloat(13), packet.getFloat(17), packet.getFloat(21), packet.getFloat(25));
            if (packets == RECENTER_AFTER || packets == DISCONNECT_AFTER) {
                // A command: length byte, type byte, no payload
                out.write(new byte[] { 1, (byte) (packets == RECENTER_AFTER ? 'a' : 'b') });
                out.flush();
                System.out.println(packets == RECENTER_AFTER ? "pc: sent recenter ('a')" : "pc: sent disconnect ('b')");
            }
        }
    }
}
