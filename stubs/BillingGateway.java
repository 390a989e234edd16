/*
 * Stand-in for the operator's billing service behind the gateway proxy: not the real
 * service. It listens on loopback only and answers the order request that OrderService
 * posts (POST /bizcontrol/OrderSingleGame, the real host in X-Online-Host) with a body
 * "hRet=...\r\nstatus=...\r\n". The status is 115 (not ordered: unpaid); only a test's own
 * call to answer(...) makes it answer a paid code.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class BillingGateway implements HttpHandler {
    private static volatile String status = "115";

    private final HttpServer server;

    public BillingGateway(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/bizcontrol/OrderSingleGame", this);
        server.start();
    }

    /** For tests only: the status that the next orders are answered with. */
    static void answer(String code) {
        status = code;
    }

    /** host:port, the value of the game's billing.gateway setting. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = ("hRet=0\r\nstatus=" + status + "\r\n").getBytes("US-ASCII");
        int code = 200;
        if (!"POST".equals(exchange.getRequestMethod())) {
            code = 405;
        } else if (exchange.getRequestHeaders().getFirst("X-Online-Host") == null) {
            code = 400;
        }
        exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
        if (code == 200) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }

    /** Usage: BillingGateway PORT */
    public static void main(String[] args) throws IOException {
        System.out.println("billing stand-in at " + new BillingGateway(Integer.parseInt(args[0])).address());
    }
}
