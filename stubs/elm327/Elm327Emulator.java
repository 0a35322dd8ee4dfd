// Stand-in for an ELM327 OBD-II adapter and the car behind it (an emulator with a simulated car), for runs and tests.
package elm327;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.IntStream;

/**
 * An ELM327 v1.5 with one engine ECU (optionally a second one, a transmission ECU) on a settable protocol,
 * CAN 11-bit 500 kbaud (6) by default.
 * <ul>
 * <li>Program: {@code java stubs/elm327/Elm327Emulator.java [port [protocol]]} serves 127.0.0.1:port (35000).</li>
 * <li>In-process: {@code int port = new Elm327Emulator().start()} (ephemeral port) ... {@code stop()}, or
 * {@link #serve}/{@link #serveInBackground} on any stream pair, or {@link #process} for one command line.</li>
 * </ul>
 * The car's values are functions of the time since the engine start (a 120 s drive cycle: 60 s driving, 60 s
 * idling; a cold start warming up), which {@link #setTime} can fix.
 */
public class Elm327Emulator {

    private static final String VERSION = "ELM327 v1.5";
    private static final String[] PROTOCOL_NAMES = {"", "SAE J1850 PWM", "SAE J1850 VPW", "ISO 9141-2",
            "ISO 14230-4 (KWP 5BAUD)", "ISO 14230-4 (KWP FAST)", "ISO 15765-4 (CAN 11/500)",
            "ISO 15765-4 (CAN 29/500)", "ISO 15765-4 (CAN 11/250)", "ISO 15765-4 (CAN 29/250)",
            "SAE J1939 (CAN 29/250)", "USER1 (CAN 11/125)", "USER2 (CAN 11/50)"};
    private static final int[] CAN_KBAUD = {0, 0, 0, 0, 0, 0, 500, 500, 250, 250, 250, 125, 50};
    private static final String OK_COMMANDS = "M[01]|R[01]|V[01]|D[01]|AT[0-2]|ST[0-9A-F]{2}|CAF[01]|CFC[01]|AL|NL"
            + "|CP[0-9A-F]{2}|CRA[0-9A-FX]*|CM[0-9A-F]+|CF[0-9A-F]+|BI|FE|SI|SW[0-9A-F]{2}|WM[0-9A-F]+"
            + "|IB(10|48|96)|IIA[0-9A-F]{2}|KW[01]?|AR|TA[0-9A-F]{2}|SS|JE|JS";
    /** Mode 01 PIDs (the bitmap PIDs 00, 20, 40, 60 follow from them). */
    private static final Set<Integer> ENGINE_PIDS = set(0x01, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B,
            0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x18, 0x19, 0x1C, 0x1D, 0x1E, 0x1F, 0x21, 0x22,
            0x23, 0x24, 0x25, 0x28, 0x29, 0x2C, 0x2D, 0x2E, 0x2F, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x38, 0x39, 0x3C,
            0x3D, 0x3E, 0x3F, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x49, 0x4A, 0x4C, 0x4D, 0x4E, 0x51, 0x5C, 0x61,
            0x62, 0x63);
    private static final Set<Integer> TCM_PIDS = set(0x01, 0x0D, 0x1C);
    private static final int[] FREEZE_PIDS = {0x03, 0x04, 0x05, 0x06, 0x07, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11};
    private static final double AMBIENT = 18;
    private static final String VIN = "1HGCM82633A004352";

    // the car
    private int carProtocol = 6;
    private boolean secondEcu;
    private boolean diesel;
    private List<String> stored = new ArrayList<>(List.of("P0301", "P0420", "C0035", "U0100"));
    private final List<String> pending = new ArrayList<>(List.of("P0171", "P0442"));
    private final List<String> permanent = List.of("P0301", "P0420");
    private Map<Integer, int[]> freezeFrame;
    private int freezeDtc;
    private double clearedAt = Double.NaN;
    private double milOnAt = 0;
    private double milBaseKm = 42;
    private double milBaseMin = 95;
    private final double voltage = 12.6;
    private final long startNanos = System.nanoTime();
    private Double fixedTime;

    // the adapter
    private boolean echo;
    private boolean linefeeds;
    private boolean spaces;
    private boolean headers;
    private int storedProtocol;
    private boolean storedAuto = true;
    private int protocol;
    private boolean auto;
    private int active;
    private String header;
    private String lastCommand = "";

    private ServerSocket server;
    private final List<Socket> clients = new ArrayList<>();

    public Elm327Emulator() {
        resetAdapter();
        captureFreezeFrame(stored.get(0), 900);
    }

    public static void main(String[] args) throws Exception {
        Elm327Emulator emulator = new Elm327Emulator();
        if (args.length > 1) emulator.setProtocol(args[1].charAt(0));
        int port = emulator.start(args.length > 0 ? Integer.parseInt(args[0]) : 35000);
        System.out.println("ELM327 emulator on 127.0.0.1:" + port + ", car protocol "
                + PROTOCOL_NAMES[emulator.carProtocol]);
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- serving

    /** Serves 127.0.0.1 on the given port (0 = any free one) in background threads; returns the port. */
    public synchronized int start(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server = ss;
        Thread acceptor = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket socket = ss.accept();
                    synchronized (clients) {
                        clients.add(socket);
                    }
                    serveInBackground(socket.getInputStream(), socket.getOutputStream());
                } catch (IOException e) {
                    return;
                }
            }
        }, "elm327-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return ss.getLocalPort();
    }

    /** Serves an ephemeral port on 127.0.0.1; returns it. */
    public int start() throws IOException {
        return start(0);
    }

    /** Closes the server socket and every connection it accepted. */
    public synchronized void stop() {
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        synchronized (clients) {
            for (Socket socket : clients) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            clients.clear();
        }
    }

    /** Answers the commands read from in (each ended by CR) on out until in ends. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\r') {
                // Each reply is written as soon as it is built, with no bus timing. A real ELM327
                // waits for ECU answers, up to its timeout, before writing.
                out.write(process(line.toString()).getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                line.setLength(0);
            } else if (c >= 0x20) {
                line.append((char) c);
            }
        }
    }

    /** {@link #serve} in a daemon thread, which ends with the input stream. */
    public Thread serveInBackground(InputStream in, OutputStream out) {
        Thread thread = new Thread(() -> {
            try {
                serve(in, out);
            } catch (IOException ignored) {
            }
        }, "elm327-serve");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** One command line (without its CR) in, everything the adapter writes back out: echo, reply, "\r\r>". */
    public synchronized String process(String line) {
        String eol = linefeeds ? "\r\n" : "\r";
        StringBuilder out = new StringBuilder();
        if (echo) out.append(line).append(eol);
        String cmd = line.replaceAll("\\s", "").toUpperCase(Locale.ROOT);
        if (cmd.isEmpty()) cmd = lastCommand; // a bare CR repeats the last command
        List<String> reply = cmd.isEmpty() ? List.of("?") : cmd.startsWith("AT") ? at(cmd.substring(2)) : obd(cmd);
        lastCommand = cmd;
        eol = linefeeds ? "\r\n" : "\r";
        for (String r : reply) out.append(r).append(eol);
        return out.append(eol).append('>').toString();
    }

    // ---------------------------------------------------------------- AT commands

    private void resetAdapter() {
        echo = true;
        linefeeds = false;
        spaces = true;
        headers = false;
        protocol = storedProtocol;
        auto = storedAuto;
        active = 0;
        header = null;
    }

    private List<String> at(String command) {
        switch (command) {
            case "Z":
            case "WS":
                resetAdapter();
                return List.of("", VERSION);
            case "D":
                resetAdapter();
                return List.of("OK");
            case "I":
                return List.of(VERSION);
            case "@1":
                return List.of("OBDII to RS232 Interpreter");
            case "RV":
                // Always the fixed 12.6 V from the voltage field, whereas a real ELM327 measures
                // the voltage at its supply input.
                return List.of(String.format(Locale.US, "%.1fV", voltage));
            case "DPN":
                return List.of((auto ? "A" : "") + Integer.toHexString(active != 0 ? active : protocol).toUpperCase());
            case "DP":
                int p = active != 0 ? active : protocol;
                return List.of(auto ? (p == 0 ? "AUTO" : "AUTO, " + PROTOCOL_NAMES[p]) : PROTOCOL_NAMES[p]);
            case "PC":
                active = 0;
                return List.of("OK");
            default:
        }
        if (command.matches("[ELSH][01]")) {
            boolean on = command.charAt(1) == '1';
            switch (command.charAt(0)) {
                case 'E': echo = on; break;
                case 'L': linefeeds = on; break;
                case 'S': spaces = on; break;
                default: headers = on;
            }
            return List.of("OK");
        }
        if (command.matches("[ST]PA?[0-9A-C]")) {
            protocol = Character.digit(command.charAt(command.length() - 1), 16);
            auto = protocol == 0 || command.charAt(2) == 'A';
            if (command.charAt(0) == 'S') {
                storedProtocol = protocol;
                storedAuto = auto;
            }
            active = 0;
            return List.of("OK");
        }
        if (command.matches("SH([0-9A-F]{3}|[0-9A-F]{6}|[0-9A-F]{8})")) {
            header = command.substring(2);
            return List.of("OK");
        }
        // Commands matching OK_COMMANDS, such as timeouts, CAN formatting, filters and baud rates,
        // get OK here but change nothing. A real ELM327 applies them; after CAF0, for instance, it
        // stops formatting CAN replies.
        return List.of(command.matches(OK_COMMANDS) ? "OK" : "?");
    }

    // ---------------------------------------------------------------- OBD requests

    private List<String> obd(String hex) {
        if (!hex.matches("[0-9A-F]+")) return List.of("?");
        if (hex.length() % 2 == 1) hex = hex.substring(0, hex.length() - 1); // trailing digit: number of replies
        if (hex.isEmpty()) return List.of("?");
        int[] req = new int[hex.length() / 2];
        for (int i = 0; i < req.length; i++) req[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);

        List<String> lines = new ArrayList<>();
        if (active == 0) {
            if (auto) lines.add("SEARCHING...");
            if (!auto && protocol != carProtocol) {
                lines.add(noBusReply(protocol));
                return lines;
            }
            active = carProtocol;
        }
        int before = lines.size();
        double t = time();
        for (int ecu = 0; ecu < (secondEcu ? 2 : 1); ecu++) {
            if (!addressed(ecu)) continue;
            List<int[]> messages = answer(ecu, req, t);
            if (messages != null) lines.addAll(format(ecu, messages));
        }
        if (lines.size() == before) lines.add("NO DATA");
        return lines;
    }

    /** What an ELM327 set to protocol p answers when no ECU speaks it. */
    private String noBusReply(int p) {
        if (p <= 2) return "NO DATA";
        if (p <= 5) return "BUS INIT: ...ERROR";
        return carProtocol >= 6 && CAN_KBAUD[p] == CAN_KBAUD[carProtocol] ? "NO DATA" : "CAN ERROR";
    }

    private static boolean is29Bit(int p) {
        return p == 7 || p == 9 || p == 10;
    }

    private static int address(int ecu) {
        return ecu == 0 ? 0x10 : 0x18;
    }

    /** Whether the header set by AT SH (if any) reaches this ECU: functional or its physical address. */
    private boolean addressed(int ecu) {
        if (header == null) return true;
        if (active >= 6 && !is29Bit(active)) {
            return header.equals("7DF") || header.equals(String.format("%03X", 0x7E0 + ecu));
        }
        String h = header.length() == 6 && active >= 6 ? "18" + header : header;
        if (active >= 6) return h.equals("18DB33F1") || h.equals(String.format("18DA%02XF1", address(ecu)));
        if (h.length() != 6) return false;
        String target = h.substring(2, 4);
        return target.equals("6A") || target.equals("33") || target.equals(String.format("%02X", address(ecu)));
    }

    /** The ECU's reply messages (one per message; on CAN one payload, split into frames later) or null. */
    private List<int[]> answer(int ecu, int[] req, double t) {
        boolean engine = ecu == 0;
        int mode = req[0];
        switch (mode) {
            case 0x01: {
                int[] data = req.length == 2 ? pid01(ecu, req[1], t) : null;
                return data == null ? null : List.of(concat(new int[]{0x41, req[1]}, data));
            }
            case 0x02: {
                if (!engine || req.length < 2 || req.length > 3 || req.length == 3 && req[2] != 0) return null;
                int[] data;
                if (req[1] == 0x00) {
                    Set<Integer> pids = new TreeSet<>(freezeFrame == null ? Set.of() : freezeFrame.keySet());
                    pids.add(0x02);
                    data = bitmap(pids, 0);
                } else if (req[1] == 0x02) {
                    data = new int[]{freezeDtc >> 8, freezeDtc & 0xFF};
                } else {
                    data = freezeFrame == null ? null : freezeFrame.get(req[1]);
                }
                return data == null ? null : List.of(concat(new int[]{0x42, req[1], 0x00}, data));
            }
            case 0x03:
                return dtcs(0x43, engine ? stored : List.of());
            case 0x07:
                return dtcs(0x47, engine ? pending : List.of());
            case 0x0A:
                return dtcs(0x4A, engine ? permanent : List.of());
            case 0x04:
                if (engine) clearCodes(t);
                return List.of(new int[]{0x44});
            case 0x14: // KWP/UDS ClearDiagnosticInformation
                if (engine) clearCodes(t);
                return List.of(active >= 6 ? new int[]{0x54} : concat(new int[]{0x54}, Arrays.copyOfRange(req, 1, req.length)));
            case 0x09:
                return engine && req.length == 2 ? mode09(req[1]) : null;
            case 0x05:
            case 0x06:
            case 0x08:
                return null;
            default:
                return List.of(new int[]{0x7F, mode, 0x11});
        }
    }

    private List<int[]> mode09(int pid) {
        boolean can = active >= 6;
        switch (pid) {
            case 0x00:
                return List.of(new int[]{0x49, 0x00, can ? 0x40 : 0xC0, 0, 0, 0});
            case 0x01:
                return can ? null : List.of(new int[]{0x49, 0x01, 0x05});
            case 0x02:
                int[] chars = VIN.chars().toArray();
                if (can) return List.of(concat(new int[]{0x49, 0x02, 0x01}, chars));
                int[] padded = concat(new int[3], chars);
                List<int[]> messages = new ArrayList<>();
                for (int i = 0; i < 5; i++) {
                    messages.add(concat(new int[]{0x49, 0x02, i + 1}, Arrays.copyOfRange(padded, 4 * i, 4 * i + 4)));
                }
                return messages;
            default:
                return null;
        }
    }

    /** CAN: one payload "sid count codes..."; other protocols: three codes per message, zero-padded. */
    private List<int[]> dtcs(int sid, List<String> codes) {
        int[] raw = codes.stream().flatMapToInt(c -> IntStream.of(encode(c) >> 8, encode(c) & 0xFF)).toArray();
        if (active >= 6) return List.of(concat(new int[]{sid, codes.size()}, raw));
        List<int[]> messages = new ArrayList<>();
        for (int i = 0; i < Math.max(raw.length, 1); i += 6) {
            messages.add(concat(new int[]{sid}, Arrays.copyOfRange(raw, i, i + 6)));
        }
        return messages;
    }

    private static int encode(String code) {
        int type = "PCBU".indexOf(Character.toUpperCase(code.charAt(0)));
        int value = Integer.parseInt(code.substring(1), 16);
        if (type < 0 || code.length() != 5 || value > 0x3FFF) throw new IllegalArgumentException(code);
        return type << 14 | value;
    }

    private void clearCodes(double t) {
        stored.clear();
        pending.clear();
        freezeFrame = null;
        freezeDtc = 0;
        clearedAt = t;
    }

    private void captureFreezeFrame(String code, double t) {
        freezeFrame = new TreeMap<>();
        for (int pid : FREEZE_PIDS) freezeFrame.put(pid, engineValue(pid, t));
        freezeDtc = encode(code);
    }

    // ---------------------------------------------------------------- reply formatting

    private List<String> format(int ecu, List<int[]> messages) {
        List<String> lines = new ArrayList<>();
        for (int[] m : messages) {
            if (active < 6) {
                int[] frame = concat(nonCanHeader(ecu, m.length), m);
                lines.add(join(headers ? concat(frame, new int[]{checksum(frame)}) : m, null));
                continue;
            }
            List<int[]> frames = isoTp(m);
            boolean multi = frames.size() > 1;
            if (!headers && multi) lines.add(String.format("%03X", m.length));
            for (int i = 0; i < frames.size(); i++) {
                int[] f = frames.get(i);
                if (headers) {
                    lines.add(join(f, is29Bit(active) ? String.format("18 DA F1 %02X", address(ecu))
                            : String.format("%03X", 0x7E8 + ecu)));
                } else {
                    int[] data = Arrays.copyOfRange(f, i == 0 && multi ? 2 : 1, f.length);
                    lines.add(join(data, multi ? Integer.toHexString(i & 0xF).toUpperCase() + ":" : null));
                }
            }
        }
        return lines;
    }

    /** ISO-TP frames with their PCI bytes: a single frame, or a first frame and 0-padded consecutive frames. */
    private static List<int[]> isoTp(int[] m) {
        if (m.length <= 7) return List.of(concat(new int[]{m.length}, m));
        List<int[]> frames = new ArrayList<>();
        frames.add(concat(new int[]{0x10 | (m.length >> 8) & 0x0F, m.length & 0xFF}, Arrays.copyOf(m, 6)));
        for (int off = 6, seq = 1; off < m.length; off += 7, seq++) {
            frames.add(concat(new int[]{0x20 | seq & 0x0F}, Arrays.copyOfRange(m, off, off + 7)));
        }
        return frames;
    }

    private int[] nonCanHeader(int ecu, int length) {
        if (active == 1) return new int[]{0x41, 0x6B, address(ecu)};
        if (active <= 3) return new int[]{0x48, 0x6B, address(ecu)};
        return new int[]{0x80 | length, 0xF1, address(ecu)};
    }

    /** J1850 (1, 2): CRC-8; ISO 9141 and KWP: the byte sum. */
    private int checksum(int[] bytes) {
        if (active > 2) return Arrays.stream(bytes).sum() & 0xFF;
        int crc = 0xFF;
        for (int b : bytes) {
            crc ^= b;
            for (int i = 0; i < 8; i++) crc = (crc & 0x80) != 0 ? (crc << 1 ^ 0x1D) & 0xFF : crc << 1 & 0xFF;
        }
        return crc ^ 0xFF;
    }

    private String join(int[] bytes, String prefix) {
        List<String> tokens = new ArrayList<>();
        if (prefix != null) tokens.add(spaces ? prefix : prefix.replace(" ", ""));
        for (int b : bytes) tokens.add(String.format("%02X", b));
        return String.join(spaces ? " " : "", tokens);
    }

    // ---------------------------------------------------------------- the simulated car

    private double time() {
        return fixedTime != null ? fixedTime : (System.nanoTime() - startNanos) / 1e9;
    }

    private static double speed(double t) {
        double p = t % 120;
        return p < 60 ? 70 * Math.sin(Math.PI * p / 60) : 0;
    }

    /** km/h per second */
    private static double accel(double t) {
        double p = t % 120;
        return p < 60 ? 70 * Math.PI / 60 * Math.cos(Math.PI * p / 60) : 0;
    }

    /** km driven since the engine start */
    private static double distance(double t) {
        double cycle = 70.0 / 3600 * 120 / Math.PI;
        double p = t % 120;
        double part = p < 60 ? 70.0 / 3600 * 60 / Math.PI * (1 - Math.cos(Math.PI * p / 60)) : cycle;
        return Math.floor(t / 120) * cycle + part;
    }

    private static double coolant(double t) {
        return AMBIENT + (90 - AMBIENT) * (1 - Math.exp(-t / 240));
    }

    /** Fuel system status: 1 open loop (cold), 4 open loop (deceleration fuel cut), 2 closed loop. */
    private static int fuelStatus(double t) {
        if (coolant(t) < 40) return 1;
        return accel(t) < -2.5 && speed(t) > 10 ? 4 : 2;
    }

    /** Mode 01 data bytes (A, B, ...) of the PID, or null when the ECU does not support it. */
    private int[] pid01(int ecu, int pid, double t) {
        Set<Integer> pids = ecu == 0 ? ENGINE_PIDS : TCM_PIDS;
        if (pid % 0x20 == 0) return has(pids, pid) ? bitmap(pids, pid) : null;
        if (!pids.contains(pid)) return null;
        if (ecu != 0 && pid == 0x01) return new int[4];
        return engineValue(pid, t);
    }

    private int[] engineValue(int pid, double t) {
        double v = speed(t);
        double a = accel(t);
        double rpm = v < 0.5 ? 780 + 15 * Math.sin(3 * t) : 900 + 27 * v + 60 * Math.max(0, a);
        double load = v < 0.5 ? 21 + Math.sin(2 * t) : clamp(20 + 0.35 * v + 6 * a, 8, 100);
        double throttle = clamp(14 + 0.75 * (load - 20), 10, 100);
        double ect = coolant(t);
        int status = fuelStatus(t);
        boolean closed = status == 2;
        double stft1 = closed ? 3 * Math.sin(1.3 * t) : 0;
        double stft2 = closed ? 2.5 * Math.sin(1.1 * t + 1) : 0;
        double lambda = status == 1 ? 0.92 : 1.0;
        double catalyst = AMBIENT + (420 + 3 * load - AMBIENT) * (1 - Math.exp(-t / 180));
        double egr = v > 20 && ect > 60 ? 12 + 0.1 * load : 0;
        switch (pid) {
            case 0x01: return monitorStatus(false, t);
            case 0x41: return monitorStatus(true, t);
            case 0x03: return new int[]{status, status};
            case 0x04: return b1(load * 2.55);
            case 0x05: return b1(ect + 40);
            case 0x06: return b1(128 + stft1 * 1.28);
            case 0x07: return b1(128 + 3.9 * 1.28);
            case 0x08: return b1(128 + stft2 * 1.28);
            case 0x09: return b1(128 - 1.6 * 1.28);
            case 0x0A: return b1(380 / 3.0);
            case 0x0B: return b1(clamp(25 + 0.75 * load, 20, 100));
            case 0x0C: return b2(rpm * 4);
            case 0x0D: return b1(v);
            case 0x0E: return b1((8 + rpm / 250 - load / 8 + 64) * 2);
            case 0x0F: return b1(AMBIENT + 6 + 4 * Math.exp(-v / 30) + 40);
            case 0x10: return b2(rpm * load * 0.00017 * 100);
            case 0x11: return b1(throttle * 2.55);
            case 0x12: return new int[]{ect < 40 ? 0x01 : 0x04};
            case 0x13: return new int[]{0x33};
            case 0x1D: return new int[]{0x0F};
            case 0x14: case 0x18: // upstream narrow-band sensors: switching voltage, trim
                return concat(b1((closed ? 0.45 + 0.4 * Math.sin(4 * t + pid) : 0.1) * 200),
                        b1(128 + (pid == 0x14 ? stft1 : stft2) * 1.28));
            case 0x15: case 0x19: // downstream: steady, not used for trim
                return new int[]{(int) Math.round(0.68 * 200), 0xFF};
            case 0x1C: return new int[]{0x01};
            case 0x1E: return new int[]{0x00};
            case 0x1F: return b2(t);
            case 0x21: return b2(stored.isEmpty() ? 0 : milBaseKm + distance(t) - distance(milOnAt));
            case 0x22: return b2((300 + 2 * load) / 0.079);
            case 0x23: return b2(400 + 10 * load);
            case 0x24: case 0x25: case 0x28: case 0x29: { // wide-band: lambda, voltage
                double l = lambda + 0.02 * Math.sin(2.3 * t + pid);
                return concat(b2(l * 32768), b2((2.7 + (l - 1) * 6) * 8192));
            }
            case 0x34: case 0x35: case 0x38: case 0x39: { // wide-band: lambda, current
                double l = lambda + 0.02 * Math.sin(2.3 * t + pid);
                return concat(b2(l * 32768), b2(((l - 1) * 30 + 128) * 256));
            }
            case 0x2C: return b1(egr * 2.55);
            case 0x2D: return b1(128 + (egr > 0 ? 2 * Math.sin(0.7 * t) : 0) * 1.28);
            case 0x2E: return b1((closed ? 25 + 10 * Math.sin(0.2 * t) : 0) * 2.55);
            case 0x2F: return b1(clamp(63 - 0.12 * distance(t), 5, 100) * 2.55);
            case 0x30: return new int[]{Double.isNaN(clearedAt) ? 12 : 0};
            case 0x31: return b2(Double.isNaN(clearedAt) ? 1234 + distance(t) : distance(t) - distance(clearedAt));
            case 0x32: { // signed, Pa * 4
                int raw = (int) Math.round((-250 + 60 * Math.sin(0.05 * t)) * 4) & 0xFFFF;
                return new int[]{raw >> 8, raw & 0xFF};
            }
            case 0x33: return new int[]{100};
            case 0x3C: return b2((catalyst + 40) * 10);
            case 0x3D: return b2((catalyst - 8 + 40) * 10);
            case 0x3E: return b2((AMBIENT + (catalyst - AMBIENT) * 0.85 + 40) * 10);
            case 0x3F: return b2((AMBIENT + (catalyst - 8 - AMBIENT) * 0.85 + 40) * 10);
            case 0x42: return b2(voltage * 1000);
            case 0x43: return b2(load * 0.85 * 2.55);
            case 0x44: return b2(lambda * 32768);
            case 0x45: return b1((throttle - 14) * 2.55);
            case 0x46: return b1(AMBIENT + 40);
            case 0x47: return b1(throttle * 0.98 * 2.55);
            case 0x49: return b1((15 + 0.9 * (throttle - 14)) * 2.55);
            case 0x4A: return b1((7.5 + 0.45 * (throttle - 14)) * 2.55);
            case 0x4C: return b1((throttle - 12) * 2.55);
            case 0x4D: return b2(stored.isEmpty() ? 0 : milBaseMin + (t - milOnAt) / 60);
            case 0x4E: return b2(Double.isNaN(clearedAt) ? 3300 + t / 60 : (t - clearedAt) / 60);
            case 0x51: return new int[]{diesel ? 4 : 1};
            case 0x5C: return b1(AMBIENT + (96 - AMBIENT) * (1 - Math.exp(-t / 360)) + 40);
            case 0x61: return b1(125 + 0.9 * load);
            case 0x62: return b1(125 + 0.85 * load);
            case 0x63: return b2(250);
            default: return null;
        }
    }

    /**
     * PID 01 (since codes were cleared) or 41 (this drive cycle): A = MIL and stored code count, B = continuous
     * monitors and ignition type, C = non-continuous monitors available, D = those not complete.
     */
    private int[] monitorStatus(boolean thisCycle, double t) {
        int b = diesel ? 0x0F : 0x07;
        int c = diesel ? 0xEB : 0xE5;
        int incomplete = diesel ? 0x40 : 0x04;
        if (thisCycle) return new int[]{0, b, c, t < 300 ? c : incomplete};
        boolean justCleared = !Double.isNaN(clearedAt) && t - clearedAt < 600;
        int a = (stored.isEmpty() ? 0 : 0x80) | Math.min(stored.size(), 0x7F);
        return new int[]{a, b, c, justCleared ? c : incomplete};
    }

    private static boolean has(Collection<Integer> pids, int pid) {
        return pids.contains(pid) || pid % 0x20 == 0 && pids.stream().anyMatch(p -> p > pid);
    }

    /** The supported-PID bitmap for PIDs base+1 .. base+0x20. */
    private static int[] bitmap(Collection<Integer> pids, int base) {
        int[] bytes = new int[4];
        for (int i = 1; i <= 32; i++) {
            if (has(pids, base + i)) bytes[(i - 1) / 8] |= 0x80 >> (i - 1) % 8;
        }
        return bytes;
    }

    // ---------------------------------------------------------------- settings for tests

    /** The car's protocol as the ELM327 numbers it: '1'..'9', 'A'..'C' (default '6', CAN 11-bit 500k). */
    public synchronized void setProtocol(char carProtocol) {
        int p = Character.digit(carProtocol, 16);
        if (p < 1 || p > 12) throw new IllegalArgumentException("protocol " + carProtocol);
        this.carProtocol = p;
        active = 0;
    }

    /** Adds (or removes) a second ECU, a transmission module (7E9 / 18DAF118 / 18) without codes. */
    public synchronized void setSecondEcu(boolean on) {
        secondEcu = on;
    }

    /** A diesel engine: compression-ignition monitors in 01 01 / 01 41, fuel type diesel. */
    public synchronized void setCompressionIgnition(boolean on) {
        diesel = on;
    }

    /** Replaces the stored codes (e.g. "P0133"); the first one gets a freeze frame; any code turns the MIL on. */
    public synchronized void setStoredCodes(String... codes) {
        for (String code : codes) encode(code);
        double t = time();
        if (stored.isEmpty() && codes.length > 0) {
            milOnAt = t;
            milBaseKm = 0;
            milBaseMin = 0;
        }
        stored = new ArrayList<>(List.of(codes));
        if (codes.length > 0) {
            captureFreezeFrame(codes[0], t);
        } else {
            freezeFrame = null;
            freezeDtc = 0;
        }
    }

    public synchronized List<String> getStoredCodes() {
        return new ArrayList<>(stored);
    }

    public synchronized List<String> getPendingCodes() {
        return new ArrayList<>(pending);
    }

    public synchronized List<String> getPermanentCodes() {
        return new ArrayList<>(permanent);
    }

    /** Fixes the car's clock at this many seconds since the engine start; null lets it run. */
    public synchronized void setTime(Double seconds) {
        fixedTime = seconds;
    }

    // ---------------------------------------------------------------- helpers

    private static Set<Integer> set(int... values) {
        Set<Integer> set = new TreeSet<>();
        for (int v : values) set.add(v);
        return set;
    }

    private static double clamp(double x, double min, double max) {
        return Math.max(min, Math.min(max, x));
    }

    private static int[] b1(double x) {
        return new int[]{(int) Math.round(clamp(x, 0, 255))};
    }

    private static int[] b2(double x) {
        int v = (int) Math.round(clamp(x, 0, 65535));
        return new int[]{v >> 8, v & 0xFF};
    }

    private static int[] concat(int[] a, int[] b) {
        int[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
