/*
 * MailStub: a small stand-in for the e-mail upload server that ComposeView posts to
 * (http://mail.example/upload/eml_text.php and .../emlLTR_text.php), which cannot be had here.
 * It receives each multipart upload, keeps its text part, and answers as ComposeView reads the
 * reply: '#' for a text it has not had before (sent), '*' for a text it already has (already
 * sent). The app reaches it through the JVM's http.proxyHost/http.proxyPort set to this machine.
 *
 * Run: java stubs/MailStub.java [port] [folder]   (port 0 takes a free one; default 8025)
 * It prints "port N" once it listens, and one line per upload. With a folder, each new text is
 * also written there as upload-N.txt.
 */

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class MailStub {
    private static final List<String> texts = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8025;
        File folder = args.length > 1 ? new File(args[1]) : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/upload/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String text = textPart(body, exchange.getRequestHeaders().getFirst("Content-Type"));
            char answer;
            synchronized (texts) {
                answer = texts.contains(text) ? '*' : '#';
                if (answer == '#') {
                    texts.add(text);
                    if (folder != null) {
                        folder.mkdirs();
                        Files.write(new File(folder, "upload-" + texts.size() + ".txt").toPath(),
                                text.getBytes(StandardCharsets.ISO_8859_1));
                    }
                }
            }
            System.out.println(exchange.getRequestURI().getPath() + " " + text.length() + " bytes: " + answer);
            exchange.sendResponseHeaders(200, 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("port " + server.getAddress().getPort());
    }

    // The file part: from the blank line after its filename header to the closing delimiter.
    static String textPart(String body, String contentType) {
        String boundary = contentType == null ? "" : contentType.replaceAll(".*boundary=", "");
        int name = body.indexOf("filename=");
        int start = name < 0 ? 0 : body.indexOf("\r\n\r\n", name) + 4;
        int end = body.lastIndexOf("\r\n--" + boundary);
        return end >= start ? body.substring(start, end) : body.substring(start);
    }
}
