// Stand-in for the NIDA identity service that KigaQueries.nidaFetch posts to (not the real service).
// Run from the project root: java stubs/NidaService.java <port>
// Answers POST /test.php by looking the form's phone, firstname and lastname up in stubs/nida-registry.csv.

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NidaService {

	public static void main(String[] args) throws Exception {
		List<String> registry = Files.readAllLines(Path.of("stubs", "nida-registry.csv"));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/test.php", exchange -> {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			String answer = "{\"status\":\"not found\"}";
			for (String row : registry.subList(1, registry.size())) {
				String[] r = row.split(",");
				if (r[0].equals(form.get("phone")) && r[1].equalsIgnoreCase(form.get("firstname")) && r[2].equalsIgnoreCase(form.get("lastname"))) {
					answer = "{\"status\":\"found\",\"phone\":\"" + r[0] + "\",\"firstname\":\"" + r[1] + "\",\"lastname\":\"" + r[2] + "\",\"nida\":\"" + r[3] + "\"}";
				}
			}
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("NIDA stand-in listening on port " + args[0]);
	}
}
