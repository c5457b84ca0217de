/*
 * Stand-in for the gallery's upload server, which can't be had here. It listens on 127.0.0.1 and
 * takes POST /upload.php as multipart/form-data: the image part is stored as a PNG file and the
 * text fields beside it as a .txt of name=value lines, and the answer is one line naming what was
 * stored. A post without an image part gets status 400 and no line.
 * Start: java gallery.UploadServer [port, default 8080] [folder, default uploads]
 */
package gallery;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UploadServer {
  static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
  static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

  public static void main(String[] args) throws IOException {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
        new File(args.length > 1 ? args[1] : "uploads"));
    System.out.println("Upload stand-in on 127.0.0.1:" + server.getAddress().getPort());
  }

  /** Port 0 takes a free port; the server's address tells which. */
  public static HttpServer start(int port, File folder) throws IOException {
    folder.mkdirs();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/upload.php", exchange -> {
      try {
        upload(exchange, folder);
      } finally {
        exchange.close();
      }
    });
    server.start();
    return server;
  }

  static void upload(HttpExchange exchange, File folder) throws IOException {
    Matcher boundary = BOUNDARY.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
    if (!exchange.getRequestMethod().equals("POST") || !boundary.find()) {
      exchange.sendResponseHeaders(400, -1);
      return;
    }
    // Latin-1 maps each byte to one char and back, so the image part's bytes come out unchanged.
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    String delimiter = "--" + boundary.group(1);
    StringBuilder fields = new StringBuilder();
    byte[] image = null;
    int start = body.indexOf(delimiter);
    while (start >= 0) {
      int from = start + delimiter.length();
      int end = body.indexOf(delimiter, from);
      if (end < 0) {
        break; // what follows the closing delimiter is no part
      }
      // A part is "\r\n" headers "\r\n\r\n" content "\r\n"; one without headers is empty.
      int headersEnd = body.indexOf("\r\n\r\n", from);
      if (headersEnd >= 0 && headersEnd < end) {
        String headers = body.substring(from, headersEnd);
        byte[] content = body.substring(headersEnd + 4, Math.max(headersEnd + 4, end - 2)).getBytes(StandardCharsets.ISO_8859_1);
        Matcher name = NAME.matcher(headers);
        if (headers.contains("filename=")) {
          image = content;
        } else if (name.find()) {
          fields.append(name.group(1)).append('=').append(new String(content, StandardCharsets.UTF_8)).append('\n');
        }
      }
      start = end;
    }
    if (image == null) {
      exchange.sendResponseHeaders(400, -1);
      return;
    }
    File png = File.createTempFile("upload-", ".png", folder);
    Files.write(png.toPath(), image);
    Files.write(new File(folder, png.getName().replace(".png", ".txt")).toPath(), fields.toString().getBytes(StandardCharsets.UTF_8));
    byte[] answer = ("stored " + png.getName() + "\n").getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, answer.length);
    exchange.getResponseBody().write(answer);
  }
}
