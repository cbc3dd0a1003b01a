/*
 * Stand-in for the customer gateway that WebRequest posts to (Global.API_URL + CustomerProfile or
 * CustomerNote), which can't be reached from here. It reads the app's BeQuick XML requests and
 * answers from its own customer file, customers.csv beside it: CustomerProfile by telephoneNumber or
 * customerEsn, and NoteAdd for a known account, whose notes it keeps in memory.
 *
 * The app posts over HTTPS: this server is its proxy, answers the app's CONNECT and joins the
 * tunnel to its own HTTPS server, whose certificate (gateway.p12 beside it, password "gateway")
 * names the gateway hosts.
 *
 * Start: java stubs/gateway/GatewayStub.java [port] [customers.csv], then run the app with
 * -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<port> -Djavax.net.ssl.trustStore=stubs/gateway/gateway.p12
 * -Djavax.net.ssl.trustStorePassword=gateway so its requests reach this server.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class GatewayStub {

    private final HttpsServer server;
    private final ServerSocket proxy;
    /** Holds the stand-in's key and trusts its certificate, so a client may use it too. */
    public final SSLContext tls;
    private final List<String[]> customers = new ArrayList<>();
    /** Notes recorded for known accounts, as "account|code". */
    public final List<String> notes = Collections.synchronizedList(new ArrayList<>());

    public GatewayStub(int port, Path customerFile) throws IOException {
        for (String line : Files.readAllLines(customerFile, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("customerId,")) {
                customers.add(line.split(",", -1));
            }
        }
        try (InputStream in = Files.newInputStream(customerFile.resolveSibling("gateway.p12"))) {
            char[] password = "gateway".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex);
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "gateway-proxy");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The proxy's port, which the app's https.proxyPort names. */
    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    private void accept() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client), "gateway-tunnel").start();
            } catch (IOException ex) {
                return;
            }
        }
    }

    /**
     * Skips a client's CONNECT request up to its blank line and agrees to it; false if the client
     * left first.
     */
    public static boolean agreeToConnect(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        int matched = 0;
        while (matched < 4) {
            int b = in.read();
            if (b < 0) {
                return false;
            }
            matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
        }
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        return true;
    }

    /** Agrees to the CONNECT, then relays both ways. */
    private void tunnel(Socket client) {
        try (Socket from = client; Socket to = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            if (!agreeToConnect(from)) {
                return;
            }
            Thread back = new Thread(() -> relay(to, from), "gateway-tunnel");
            back.start();
            relay(from, to);
            back.join();
        } catch (IOException | InterruptedException ex) {
            // The client went away; nothing to answer.
        }
    }

    private static void relay(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ex) {
            // One side closed; the other ends with it.
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
            Element request = (Element) doc.getElementsByTagName("request").item(0);
            String type = request.getAttribute("type");
            if (type.equals("CustomerProfile")) {
                reply = profile(text(request, "telephoneNumber"), text(request, "customerEsn"));
            } else if (type.equals("NoteAdd")) {
                reply = note(text(request, "account"), text(request, "code"));
            } else {
                reply = error("Unknown request type " + type);
            }
        } catch (Exception ex) {
            reply = error("Malformed request: " + ex.getMessage());
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String profile(String telephoneNumber, String customerEsn) {
        boolean byNumber = telephoneNumber != null;
        String key = byNumber ? telephoneNumber : customerEsn;
        String[] customer = find(byNumber ? 2 : 3, key);
        if (customer == null) {
            return error("No customer found for " + (byNumber ? "telephone number " : "SIM serial ") + key);
        }
        return "<BeQuick><response><status>success</status><customer>"
                + "<customerId>" + escape(customer[0]) + "</customerId>"
                + "<firstName>" + escape(customer[1]) + "</firstName>"
                + "<telephones><telephone><telephoneNumber>" + escape(customer[2]) + "</telephoneNumber>"
                + "<billedThroughDate>" + escape(customer[4]) + "</billedThroughDate></telephone></telephones>"
                + "</customer></response></BeQuick>";
    }

    private String note(String account, String code) {
        if (find(0, account) == null) {
            return error("No customer found for account " + account);
        }
        notes.add(account + "|" + code);
        return "<BeQuick><response><status>success</status></response></BeQuick>";
    }

    private String[] find(int column, String value) {
        for (String[] customer : customers) {
            if (value != null && customer[column].equalsIgnoreCase(value.trim())) {
                return customer;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static String error(String message) {
        return "<BeQuick><response><status>failure</status><errors><error><message>" + escape(message)
                + "</message></error></errors></response></BeQuick>";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws IOException {
        GatewayStub stub = new GatewayStub(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                Paths.get(args.length > 1 ? args[1] : "stubs/gateway/customers.csv"));
        System.out.println("Gateway stand-in listening on 127.0.0.1:" + stub.port());
    }
}
