// Stand-in for the web platform that the service pushes messages to over HTTP:
// it only prints what it gets. Run: java stubs/WebPlatform.java [port]   (default 8099)
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

public class WebPlatform {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ("POST".equals(ex.getRequestMethod())) {
                System.out.println(LocalDateTime.now() + " " + ex.getRequestURI().getPath() + " " + body.replace('\n', ' '));
                System.out.flush();
            }
            byte[] out = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        System.out.println("web platform stand-in on 127.0.0.1:" + port);
        System.out.flush();
    }
}
