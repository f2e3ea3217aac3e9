/*
 * Stand-in for the game's online backup server, which is not rebuilt: a small working server for
 * this machine. It reads its port, paths and credentials from the app's own network.ini (section
 * OnlineBackup: ID, AN, AP, UL, DL), so the two cannot disagree.
 *   java stubs/OnlineBackupServer.java [src/main/assets/network.ini] [storage folder]
 * Upload: a multipart POST on UL with the parts a1 (app id), u1 (user id), v1 (version) and f1 (the
 * zip); the file is kept per app and user and the answer holds "(OK)". Download: a GET on DL with
 * [appid], [userid] and [version] filled, answered with the stored file, or 404. Both ask for Basic
 * authentication with AN / AP.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class OnlineBackupServer {
	static Map<String, String> ini = new HashMap<>();
	static Path storage;

	public static void main(String[] args) throws Exception {
		String section = "";
		for (String line : Files.readAllLines(Paths.get(args.length > 0 ? args[0] : "src/main/assets/network.ini"))) {
			line = line.replaceAll(";.*", "").trim();
			if (line.startsWith("[")) section = line;
			else if (section.equals("[OnlineBackup]") && line.contains("=")) ini.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
		}
		storage = args.length > 1 ? Paths.get(args[1]) : Files.createTempDirectory("online-backup");
		URI upload = URI.create(ini.get("UL"));
		String download = URI.create(ini.get("DL").replaceAll("\\[(\\w+)\\]", "$1")).getPath();
		download = download.substring(0, download.indexOf("appid"));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", upload.getPort()), 0);
		server.createContext(upload.getPath(), OnlineBackupServer::upload);
		server.createContext(download, exchange -> download(exchange, exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length())));
		server.start();
		System.out.println("online backup stand-in on port " + upload.getPort() + ", files in " + storage);
	}

	static boolean authorized(HttpExchange exchange) throws IOException {
		String expected = "Basic " + Base64.getEncoder().encodeToString((ini.get("AN") + ":" + ini.get("AP")).getBytes(StandardCharsets.UTF_8));
		if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) return true;
		exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"OnlineBackup\"");
		answer(exchange, 401, "Unauthorized".getBytes());
		return false;
	}

	static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** One file per app and user; only letters, digits, '-' and '_' reach a file name. */
	static Path file(String appid, String userid) {
		return storage.resolve(appid.replaceAll("[^\\w-]", "_") + "-" + userid.replaceAll("[^\\w-]", "_") + ".zip");
	}

	static void upload(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (!"POST".equals(exchange.getRequestMethod()) || !authorized(exchange)) {
			if (!exchange.getResponseHeaders().containsKey("WWW-Authenticate")) answer(exchange, 405, new byte[0]);
			return;
		}
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Map<String, byte[]> parts = parts(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
		if (!parts.containsKey("a1") || !parts.containsKey("u1") || !parts.containsKey("v1") || !parts.containsKey("f1")
				|| !ini.get("ID").equals(new String(parts.get("a1"), StandardCharsets.UTF_8))) {
			answer(exchange, 400, "(NG) a1, u1, v1 and f1 are needed".getBytes());
			return;
		}
		Files.write(file(new String(parts.get("a1"), StandardCharsets.UTF_8), new String(parts.get("u1"), StandardCharsets.UTF_8)), parts.get("f1"));
		answer(exchange, 200, ("(OK) " + parts.get("f1").length + " bytes").getBytes());
	}

	/** The parts of a multipart/form-data body by name. */
	static Map<String, byte[]> parts(byte[] body, String boundary) {
		Map<String, byte[]> parts = new HashMap<>();
		byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, marker, 0);
		while (start >= 0) {
			int headersStart = start + marker.length + 2;
			int next = indexOf(body, marker, headersStart);
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(), headersStart);
			if (next < 0 || headersEnd < 0 || headersEnd > next) break;
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
			String name = headers.replaceAll("(?s).*?name=\"([^\"]*)\".*", "$1");
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			content.write(body, headersEnd + 4, next - 2 - (headersEnd + 4));
			parts.put(name, content.toByteArray());
			start = next;
		}
		return parts;
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** path: appid/userid/version, as DL names them */
	static void download(HttpExchange exchange, String path) throws IOException {
		exchange.getRequestBody().readAllBytes();
		if (!authorized(exchange)) return;
		String[] names = path.split("/");
		Path file = names.length >= 2 ? file(names[0], names[1]) : null;
		if (file == null || !Files.exists(file)) {
			answer(exchange, 404, "(NG) no data".getBytes());
			return;
		}
		answer(exchange, 200, Files.readAllBytes(file));
	}
}
