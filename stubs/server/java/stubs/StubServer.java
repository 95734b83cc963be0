package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in servers for the app's outside services, all on one HTTP server at 127.0.0.1:18080
 * (the app's URL strings and sys_settei.data_url point there). Each stand-in registers its own
 * path prefix; see README.md for the list.
 */
public final class StubServer {
    public static final int PORT = 18080;
    private static HttpServer server;

    private StubServer() {
    }

    /** Starts the stand-ins once per process; later calls return the running server. */
    public static synchronized HttpServer start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            SignInServerStub.register(server);
            DataServerStub.register(server);
            LogServerStub.register(server);
            NameCardServerStub.register(server);
            PaymentServerStub.register(server);
            OnePasServerStub.register(server);
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.start();
        }
        return server;
    }
}
