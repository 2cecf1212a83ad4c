/*
 * Stand-in for the school's web server (www.school.example), not the real one: a small HTTP server
 * on 127.0.0.1 that serves the two plan files of one folder, as the app loads them. The app's URLs
 * stay as they are; the JVM's proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=<port>)
 * sends its requests here, and this server answers by path.
 *
 *   GET /modules/mod_delucks_events/data/schueler.csv   the folder's schueler.csv
 *   GET /modules/mod_delucks_events/data/lehrer.csv     the folder's lehrer.csv, only with
 *                                                       Basic auth lehrer:<password>, else 401
 *   anything else, or a file that is not there          404
 *
 * Last-Modified is the file's modification time.
 * Alone: java stubs/SchoolServer.java <port> <folder> <password>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SchoolServer {
	private static final String DATA_PATH = "/modules/mod_delucks_events/data/";
	private static final String AUTH_USER = "lehrer";

	// Startet den Server; Port 0 waehlt einen freien Port (getAddress().getPort())
	public static HttpServer start(int port, File folder, String teacherPW) throws IOException {
		String teacherAuth = "Basic " + Base64.getEncoder().encodeToString(
				(AUTH_USER + ":" + teacherPW).getBytes(StandardCharsets.ISO_8859_1));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			File file = null;
			int status = 404;
			if (path.equals(DATA_PATH + "schueler.csv")) {
				file = new File(folder, "schueler.csv");
			} else if (path.equals(DATA_PATH + "lehrer.csv")) {
				if (teacherAuth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
					file = new File(folder, "lehrer.csv");
				} else {
					status = 401;
				}
			}
			if (file != null && file.isFile()) {
				send(exchange, file);
			} else {
				exchange.sendResponseHeaders(status, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	private static void send(HttpExchange exchange, File file) throws IOException {
		byte[] body = Files.readAllBytes(file.toPath());
		SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
		exchange.getResponseHeaders().set("Last-Modified", httpDate.format(new Date(file.lastModified())));
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args[2]);
		System.out.println("SchoolServer on 127.0.0.1:" + server.getAddress().getPort() + ", serving " + args[1]);
	}
}
