/*
 * Stand-in for the DMR network masters the app logs in to over UDP with the Rewind protocol
 * (roip/Rewind.java). The real masters can't be had here. One master per row of
 * src/main/assets/BM_servers.csv, each on 127.0.0.1 at the row's port; the app reaches them by the
 * row's host name, which the hosts file maps to loopback (pom.xml: stub.hosts).
 * A master challenges each new terminal, checks SHA-256(challenge + password) against the password
 * it holds for the terminal's DMR id, answers keep-alives, records subscriptions, and sends the
 * voice of a call (header, frames, terminator) to the other terminals subscribed to its target.
 * Talkgroup 9990 is the echo (parrot) group: a call to it is played back to its caller afterwards.
 */
package com.tallara.android.rfinder.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class DmrMasterStandIn {

    static final int KEEP_ALIVE = 0x0000, CLOSE = 0x0001, CHALLENGE = 0x0002, AUTHENTICATION = 0x0003,
            BUSY_NOTICE = 0x0200, CONFIGURATION = 0x0900, SUBSCRIPTION = 0x0901, CANCELLING = 0x0902,
            VOICE_HEADER = 0x0911, TERMINATOR = 0x0912, AUDIO_FRAME = 0x0920;
    static final int HEADER_LENGTH = 18;
    public static final int ECHO_GROUP = 9990;

    /** One terminal logged in (or logging in) from one UDP address. */
    public static final class Session {
        final SocketAddress address;
        public final int dmrId;
        public final String name;
        byte[] challenge;
        public volatile boolean authenticated;
        public final Set<Integer> subscriptions = ConcurrentHashMap.newKeySet();
        boolean busy;
        volatile long lastHeard = System.currentTimeMillis();
        int sequence;
        int callTarget = -1;
        final List<byte[]> echo = new ArrayList<>();
        /** What the terminal sent: header payloads, frames (27 bytes), terminators. */
        public final List<byte[]> framesSent = new ArrayList<>();

        Session(SocketAddress address, int dmrId, String name) {
            this.address = address;
            this.dmrId = dmrId;
            this.name = name;
        }
    }

    /** One master: its socket and the terminals it knows. */
    public static final class Master {
        public final String name;
        public final int port;
        final DatagramSocket socket;
        public final Map<SocketAddress, Session> sessions = new ConcurrentHashMap<>();
        /** A master that is down receives but never answers. */
        public volatile boolean down;

        Master(String name, int port) throws IOException {
            this.name = name;
            this.port = port;
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port));
            Thread t = new Thread(this::serve, "dmr-master-" + port);
            t.setDaemon(true);
            t.start();
        }

        /** The authenticated terminals of a DMR id. */
        public List<Session> terminals(int dmrId) {
            List<Session> out = new ArrayList<>();
            for (Session s : sessions.values()) {
                if (s.dmrId == dmrId && s.authenticated) {
                    out.add(s);
                }
            }
            return out;
        }

        private void serve() {
            byte[] buffer = new byte[2048];
            while (true) {
                DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(p);
                    if (!down) {
                        handle(p.getSocketAddress(), Arrays.copyOf(p.getData(), p.getLength()));
                    }
                } catch (Exception e) {
                    if (socket.isClosed()) {
                        return;
                    }
                }
            }
        }

        private void handle(SocketAddress from, byte[] packet) throws Exception {
            if (packet.length < HEADER_LENGTH
                    || !"REWIND01".equals(new String(packet, 0, 8, StandardCharsets.US_ASCII))) {
                return;
            }
            ByteBuffer b = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
            int type = b.getShort(8) & 0xffff;
            int length = Math.min(b.getShort(16) & 0xffff, packet.length - HEADER_LENGTH);
            byte[] payload = Arrays.copyOfRange(packet, HEADER_LENGTH, HEADER_LENGTH + length);
            Session s = sessions.get(from);
            if (type == KEEP_ALIVE && (s == null || s.challenge == null && !s.authenticated)) {
                // a new terminal: 4-byte DMR id, service byte, then its name
                if (payload.length < 5) {
                    return;
                }
                int id = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
                s = new Session(from, id, new String(payload, 5, payload.length - 5, StandardCharsets.US_ASCII));
                sessions.put(from, s);
                challenge(s);
                return;
            }
            if (s == null) {
                return;
            }
            s.lastHeard = System.currentTimeMillis();
            if (type == AUTHENTICATION) {
                String password = PASSWORDS.get(s.dmrId);
                byte[] expected = null;
                if (password != null && s.challenge != null) {
                    MessageDigest sha = MessageDigest.getInstance("SHA-256");
                    sha.update(s.challenge);
                    expected = sha.digest(password.getBytes(StandardCharsets.UTF_8));
                }
                if (expected != null && MessageDigest.isEqual(expected, payload)) {
                    s.authenticated = true;
                    s.challenge = null;
                    send(s, KEEP_ALIVE, 0, new byte[0]);
                } else {
                    s.authenticated = false;
                    challenge(s);
                }
                return;
            }
            if (!s.authenticated) {
                if (type == KEEP_ALIVE) {
                    challenge(s);
                }
                return;
            }
            switch (type) {
                case KEEP_ALIVE:
                    send(s, KEEP_ALIVE, 0, new byte[0]);
                    break;
                case CLOSE:
                    sessions.remove(from);
                    break;
                case CONFIGURATION:
                    send(s, CONFIGURATION, 0, payload);
                    break;
                case SUBSCRIPTION:
                    if (payload.length >= 8) {
                        s.subscriptions.add(ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getInt(4));
                        send(s, SUBSCRIPTION, 0, payload);
                    }
                    break;
                case CANCELLING:
                    s.subscriptions.clear();
                    send(s, CANCELLING, 0, new byte[0]);
                    break;
                case BUSY_NOTICE:
                    s.busy = true;
                    break;
                case VOICE_HEADER:
                    voiceHeader(s, payload);
                    break;
                case AUDIO_FRAME:
                    voiceFrame(s, payload);
                    break;
                case TERMINATOR:
                    terminator(s);
                    break;
                default:
                    break;
            }
        }

        private void challenge(Session s) throws IOException {
            s.challenge = new byte[4];
            RANDOM.nextBytes(s.challenge);
            send(s, CHALLENGE, 0, s.challenge);
        }

        /** Headers come three times for one call: the first starts it. */
        private void voiceHeader(Session s, byte[] payload) throws IOException {
            if (payload.length < 9) {
                return;
            }
            int target = (payload[3] & 0xff) << 16 | (payload[4] & 0xff) << 8 | payload[5] & 0xff;
            if (s.callTarget != target) {
                s.callTarget = target;
                s.echo.clear();
                s.framesSent.add(payload);
                for (Session other : listeners(s, target)) {
                    other.busy = false;
                }
            }
            if (target == ECHO_GROUP) {
                s.echo.add(payload);
            }
            relay(s, target, VOICE_HEADER, payload);
        }

        private void voiceFrame(Session s, byte[] payload) throws IOException {
            if (s.callTarget < 0) {
                return;
            }
            s.framesSent.add(payload);
            if (s.callTarget == ECHO_GROUP) {
                s.echo.add(payload);
            }
            relay(s, s.callTarget, AUDIO_FRAME, payload);
        }

        /** Terminators come three times: the first ends the call and starts the echo. */
        private void terminator(Session s) throws IOException {
            int target = s.callTarget;
            if (target < 0) {
                return;
            }
            s.callTarget = -1;
            s.framesSent.add(new byte[0]);
            relay(s, target, TERMINATOR, new byte[0]);
            if (target == ECHO_GROUP && s.subscriptions.contains(ECHO_GROUP)) {
                List<byte[]> call = new ArrayList<>(s.echo);
                s.echo.clear();
                Thread t = new Thread(() -> playBack(s, call), "dmr-echo-" + port);
                t.setDaemon(true);
                t.start();
            }
        }

        /** The echo group plays a call back to its caller, one frame every 60 ms as it came. */
        private void playBack(Session s, List<byte[]> call) {
            try {
                Thread.sleep(500);
                for (byte[] part : call) {
                    send(s, part.length == 27 ? AUDIO_FRAME : VOICE_HEADER, 1, part);
                    Thread.sleep(part.length == 27 ? 60 : 5);
                }
                for (int i = 0; i < 3; i++) {
                    send(s, TERMINATOR, 1, new byte[0]);
                }
            } catch (Exception e) {
                // the terminal went away
            }
        }

        private List<Session> listeners(Session from, int target) {
            List<Session> out = new ArrayList<>();
            for (Session other : sessions.values()) {
                // a terminal silent for 30 s (keep-alives come every 5 s) is gone
                if (other != from && other.authenticated && other.subscriptions.contains(target)
                        && System.currentTimeMillis() - other.lastHeard < 30000) {
                    out.add(other);
                }
            }
            return out;
        }

        private void relay(Session from, int target, int type, byte[] payload) throws IOException {
            for (Session other : listeners(from, target)) {
                if (!other.busy) {
                    send(other, type, 1, payload);
                }
            }
        }

        private synchronized void send(Session s, int type, int channel, byte[] payload) throws IOException {
            ByteBuffer b = ByteBuffer.allocate(HEADER_LENGTH + payload.length).order(ByteOrder.LITTLE_ENDIAN);
            b.put("REWIND01".getBytes(StandardCharsets.US_ASCII));
            b.putShort((short) type).putShort((short) channel).putInt(s.sequence++).putShort((short) payload.length);
            b.put(payload);
            socket.send(new DatagramPacket(b.array(), b.capacity(), s.address));
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    /** The hotspot security password of each DMR id, as the network holds it. */
    private static final Map<Integer, String> PASSWORDS = new ConcurrentHashMap<>();
    private static final Map<String, Master> MASTERS = new ConcurrentHashMap<>();

    private DmrMasterStandIn() {
    }

    /** Opens one master per row of the app's BM_servers.csv (Name, Num, Host, PW, ?, Port); once. */
    public static synchronized void start() throws IOException {
        if (!MASTERS.isEmpty()) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get(System.getProperty("basedir", "."),
                "src/main/assets/BM_servers.csv"))) {
            String[] row = line.split(",");
            if (row.length >= 6) {
                MASTERS.put(row[2], new Master(row[0], Integer.parseInt(row[5].trim())));
            }
        }
    }

    /** Sets the security password the network holds for a DMR id. */
    public static void setPassword(int dmrId, String password) {
        PASSWORDS.put(dmrId, password);
    }

    /** The master named by its host in the csv. */
    public static Master master(String host) {
        return MASTERS.get(host);
    }
}
