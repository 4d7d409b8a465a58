/*
 * MailStub: a small stand-in for the e-mail upload server that ComposeView posts to
 * (http://mail.example/upload/eml_text.php and .../emlLTR_text.php), which cannot be had here.
 * It receives each multipart upload, reads its two address fields s and t, keeps its text part,
 * and answers as ComposeView reads the reply: '#' for a text it has not had before (sent), '*' for
 * a text it already has (already sent). An upload without both fields is refused with status 400,
 * as the server can send nothing without them. The app reaches it through the JVM's
 * http.proxyHost/http.proxyPort set to this machine.
 *
 * Run: java stubs/MailStub.java [port] [folder]   (port 0 takes a free one; default 8025)
 * It prints "port N" once it listens, and one line per upload, naming the two fields. With a
 * folder, each new text is also written there as upload-N.txt.
 */

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MailStub {
    private static final List<String> texts = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8025;
        File folder = args.length > 1 ? new File(args[1]) : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/upload/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String s = field(body, contentType, "s");
            String t = field(body, contentType, "t");
            if (s == null || t == null) {
                System.out.println(exchange.getRequestURI().getPath() + " refused: no field s or t");
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            String text = textPart(body, contentType);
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
            System.out.println(exchange.getRequestURI().getPath() + " s=" + s + " t=" + t + " " + text.length() + " bytes: " + answer);
            exchange.sendResponseHeaders(200, 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("port " + server.getAddress().getPort());
    }

    // A form field: the value of the part whose Content-Disposition header names it, or null.
    static String field(String body, String contentType, String name) {
        String boundary = contentType == null ? "" : contentType.replaceAll(".*boundary=", "");
        Pattern disposition = Pattern.compile("Content-Disposition: form-data; name=\"([^\"\r\n]*)\"");
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int blank = part.indexOf("\r\n\r\n");
            if (blank < 0) continue;
            Matcher m = disposition.matcher(part.substring(0, blank));
            if (m.find() && m.group(1).equals(name)) {
                return part.substring(blank + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            }
        }
        return null;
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
