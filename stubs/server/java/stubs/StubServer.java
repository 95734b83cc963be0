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

    /**
     * Binds the port; while another test run on this machine holds it, waits for that run to end
     * (its process frees the port when it exits), up to 15 minutes.
     */
    private static HttpServer bind() throws IOException {
        long end = System.currentTimeMillis() + 15 * 60 * 1000;
        while (true) {
            try {
                return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
    }

    /** Starts the stand-ins once per process; later calls return the running server. */
    public static synchronized HttpServer start() throws IOException {
        if (server == null) {
            server = bind();
            SignInServerStub.register(server);
            DataServerStub.register(server);
            LogServerStub.register(server);
            NameCardServerStub.register(server);
            PaymentServerStub.register(server);
            OnePasServerStub.register(server);
            WebIdServerStub.register(server);
            SiteServerStub.register(server);
            ThumbnailServerStub.register(server);
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.start();
        }
        return server;
    }
}
