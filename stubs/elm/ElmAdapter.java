package elm;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for an ELM327 OBD-II adapter with a car behind it. It answers the app's commands (ATZ,
 * ATE0, 0100, 0101, 01 + PID, 0904, 03, 04, 21 + register, 31 + routine) from a small vehicle file
 * (vehicle.properties beside this file), as ELM327 text: the echo while it is on, bytes in hex
 * with spaces, then "\r\r>". It talks over any pair of streams, and main serves it over TCP on a
 * local port for the WiFi link:
 * java -cp target/classes elm.ElmAdapter [port] [vehicle file]
 */
public class ElmAdapter {
    private final Properties vehicle = new Properties();
    private final List<String> faults = new ArrayList<>();
    private boolean echo = true;

    public ElmAdapter(String vehicleFile) throws IOException {
        try (InputStream in = new FileInputStream(vehicleFile)) {
            vehicle.load(in);
        }
        faults.addAll(Arrays.asList(vehicle.getProperty("faults", "").trim().split("\\s+")));
        faults.remove("");
    }

    /** Answers each command that in brings, on out, until in ends. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        StringBuilder command = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c != '\r') {
                if (c != '\n' && c != ' ') command.append((char) c);
                continue;
            }
            if (command.length() == 0) continue;
            out.write(answer(command.toString().toUpperCase()).getBytes(StandardCharsets.US_ASCII));
            out.flush();
            command.setLength(0);
        }
    }

    /** The whole reply to one command, echo and prompt included. */
    public synchronized String answer(String command) {
        String body;
        if (command.startsWith("AT")) {
            body = "OK";
            if (command.equals("ATZ")) {
                echo = true;
                body = vehicle.getProperty("version");
            } else if (command.startsWith("ATE")) {
                echo = command.equals("ATE1");
            }
        } else if (command.equals("0100")) {
            // Bit 31 stands for PID 01, bit 0 for PID 20
            long pids = 1L << 31;
            for (String key : vehicle.stringPropertyNames()) {
                if (key.startsWith("pid.")) pids |= 1L << (32 - Integer.parseInt(key.substring(4), 16));
            }
            body = "41 00 " + hex((int) (pids >> 24), (int) (pids >> 16), (int) (pids >> 8), (int) pids);
        } else if (command.equals("0101")) {
            // A: the count of stored codes; bit 3 of B: compression ignition
            body = "41 01 " + hex(faults.size(), Boolean.parseBoolean(vehicle.getProperty("diesel")) ? 0x08 : 0x00, 0, 0);
        } else if (command.startsWith("01") && vehicle.containsKey("pid." + command.substring(2))) {
            body = "41 " + command.substring(2) + " " + vehicle.getProperty("pid." + command.substring(2));
        } else if (command.equals("0904")) {
            // A count byte, then the calibration id in ASCII, padded with 00 to 16 bytes
            byte[] id = Arrays.copyOf(vehicle.getProperty("calibration").getBytes(StandardCharsets.US_ASCII), 16);
            StringBuilder text = new StringBuilder("49 04 01");
            for (byte b : id) text.append(' ').append(hex(b));
            body = text.toString();
        } else if (command.equals("03")) {
            // Two bytes a code: bits 15-14 the letter (P, C, B, U), the rest its four digits;
            // padded with 00 00 to a multiple of three codes
            StringBuilder text = new StringBuilder("43");
            for (String code : faults) {
                int value = "PCBU".indexOf(code.charAt(0)) << 14 | Integer.parseInt(code.substring(1), 16);
                text.append(' ').append(hex(value >> 8, value));
            }
            for (int i = faults.size(); i == 0 || i % 3 != 0; i++) text.append(" 00 00");
            body = text.toString();
        } else if (command.equals("04")) {
            faults.clear();
            body = "44";
        } else if (command.startsWith("21") && vehicle.containsKey("reg." + command.substring(2))) {
            body = "61 " + command.substring(2) + " " + vehicle.getProperty("reg." + command.substring(2));
        } else if (command.matches("310[1-4]")) {
            body = "71 " + command.substring(2);
        } else if (command.startsWith("31")) {
            // Negative answer: request out of range
            body = "7F 31 31";
        } else if (command.matches("[0-9A-F]+")) {
            body = "NO DATA";
        } else {
            body = "?";
        }
        return (echo ? command + "\r" : "") + body + "\r\r>";
    }

    private static String hex(int... bytes) {
        StringBuilder text = new StringBuilder();
        for (int b : bytes) text.append(text.length() > 0 ? " " : "").append(String.format("%02X", b & 0xFF));
        return text.toString();
    }

    /** Serves each client that connects to port on this machine, one thread a client. */
    public ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    Thread session = new Thread(() -> {
                        try (Socket s = client) {
                            serve(s.getInputStream(), s.getOutputStream());
                        } catch (IOException ignored) {}
                    });
                    session.setDaemon(true);
                    session.start();
                }
            } catch (IOException closed) {}
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 35000;
        ElmAdapter adapter = new ElmAdapter(args.length > 1 ? args[1] : "stubs/elm/vehicle.properties");
        System.out.println("ELM327 stand-in on 127.0.0.1:" + adapter.listen(port).getLocalPort());
        Thread.currentThread().join();
    }
}
