/*
 * Stand-in for the HTTP DNS service (HttpDnsClient's baseUrl and HttpDnsInterceptor's backup
 * hosts): plain HTTP on 127.0.0.1:PORT. GET <any path>?host=NAME answers
 * {"host":NAME,"ips":[...]} with the addresses this machine's resolver gives for NAME
 * (none for a name it can't resolve).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.concurrent.Executors;

public final class HttpDnsService {
    public static final int PORT = 8053;
    private static HttpServer server;

    private HttpDnsService() {
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 16);
            server.createContext("/", HttpDnsService::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-httpdns");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        } catch (IOException e) {
            throw new IllegalStateException("stand-in HTTP DNS could not start", e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("host=")) {
                host = URLDecoder.decode(pair.substring(5), "UTF-8");
            }
        }
        StringBuilder ips = new StringBuilder();
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                ips.append(ips.length() == 0 ? "" : ",").append('"').append(address.getHostAddress()).append('"');
            }
        } catch (UnknownHostException e) {
            // an unknown name has no addresses
        }
        StandInHttps.json(exchange, "{\"host\":\"" + host + "\",\"ips\":[" + ips + "]}");
    }
}
