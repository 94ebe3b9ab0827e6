// Stand-in for the vendor's update server, which can't be reached here: a small HTTP server on
// localhost that serves the files of FOLDER at their path under it and prints one line a request.
// Start: java stubs/UpdateServer.java FOLDER PORT
// The program reaches it through the JDK's proxy settings: -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UpdateServer {

    public static HttpServer start(final String folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                Path file = Paths.get(folder, path);
                boolean found = Files.isRegularFile(file);
                System.out.println(path + (found ? " 200" : " 404"));
                if (found) {
                    String type = Files.probeContentType(file);
                    ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
                    ex.sendResponseHeaders(200, Files.size(file));
                    OutputStream out = ex.getResponseBody();
                    Files.copy(file, out);
                    out.close();
                } else {
                    ex.sendResponseHeaders(404, -1);
                }
                ex.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args[0], Integer.parseInt(args[1]));
        System.out.println("Update server stand-in on localhost:" + args[1] + " serving " + args[0]);
    }
}
