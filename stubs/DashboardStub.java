// Stand-in (not the real dashboard): sends dashboard commands to the SDK and prints what it sends back.
package stubs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stands in for the live dashboard, which commands the SDK over a WebSocket. Listens on 127.0.0.1 on the port it is
 * given (0: a free one). When an SDK connects it sends, in order, the commands of the file it is given (one JSON
 * command a line) that it has not sent yet: the file is read anew on each connection, so lines added later go to the
 * next one. It prints each frame the SDK sends back and keeps it.
 *
 * Run: java -cp JAVA_WEBSOCKET_JAR:SLF4J_API_JAR stubs/DashboardStub.java PORT COMMANDS_FILE
 */
public final class DashboardStub extends WebSocketServer {
    private final Path commands;
    private final List<String> received = new CopyOnWriteArrayList<String>();
    private final CountDownLatch started = new CountDownLatch(1);
    private int sent = 0;

    private DashboardStub(int port, Path commands) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.commands = commands;
        setReuseAddr(true);
    }

    public static DashboardStub start(int port, Path commands) throws InterruptedException {
        DashboardStub stub = new DashboardStub(port, commands);
        stub.start();
        stub.started.await();
        return stub;
    }

    /** The address to give the SDK as its dashboard. */
    public String url() {
        return "ws://127.0.0.1:" + getPort() + "/";
    }

    /** The frames the SDK sent, oldest first. */
    public List<String> received() {
        return received;
    }

    public void close() throws InterruptedException {
        stop(1000);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public synchronized void onOpen(WebSocket socket, ClientHandshake handshake) {
        System.out.println("SDK connected");
        try {
            List<String> lines = Files.readAllLines(commands, StandardCharsets.UTF_8);
            for (; sent < lines.size(); sent++) {
                if (!lines.get(sent).trim().isEmpty()) {
                    socket.send(lines.get(sent).trim());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        received.add(message);
        System.out.println("SDK sent: " + message);
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        System.out.println("SDK disconnected: " + code + " " + reason);
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        System.out.println("Error: " + e);
    }

    public static void main(String[] args) throws InterruptedException {
        DashboardStub stub = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Dashboard stand-in at " + stub.url());
    }
}
