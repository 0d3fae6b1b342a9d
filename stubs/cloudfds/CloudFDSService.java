// Stand-in for the CFD FEA cloud service (not available: it runs FDS on its own machines), the
// HTTP API that CloudFDSUtil calls. A plain service on this machine that runs no simulation: it
// checks the "api-key" header against the account's key (401 otherwise), hands out upload and
// download URLs, keeps the uploaded files in its storage folder and the simulations it was asked
// to create (RUNNING until stopped, then STOPPED), and answers status and list requests from them.
// Start: java -cp target/classes cloudfds.CloudFDSService <port> <api key> <storage folder>
// and start the program with -Deltabex.cloudFDSURL=http://localhost:<port>.
package cloudfds;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CloudFDSService {
	/** Status codes of a simulation as the program reads them (CloudFDSUtil.FDS_FEA_STATUS). */
	static final int RUNNING = 30, STOPPED = 50;

	static class Simulation {
		final long id;
		final String folder, cpu, ram, script, source;
		int status = RUNNING;
		String signal;

		Simulation(long id, String body) {
			this.id = id;
			folder = field(body, "folder");
			cpu = field(body, "cpu");
			ram = field(body, "ram");
			script = field(body, "script");
			source = field(body, "source");
		}

		String json() {
			return String.format("{\"id\":%d,\"folder\":%s,\"status\":%d,\"cpu\":%s,\"ram\":%s,\"script\":%s,\"source\":%s,\"signal\":%s}",
					id, str(folder), status, str(cpu), str(ram), str(script), str(source), str(signal));
		}
	}

	private final HttpServer server;
	private final String apiKey;
	private final File storage;
	private final List<Simulation> sims = new ArrayList<>();
	/** Stored files by id, and the ids by the token of their upload/download URL. */
	private final List<File> files = new ArrayList<>();
	private final Map<String, Integer> tokens = new HashMap<>();

	/** Starts the service on the port (0: any free port); requests are served one at a time. */
	public CloudFDSService(int port, String apiKey, File storage) throws IOException {
		this.apiKey = apiKey;
		this.storage = storage;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); }

	private String base() { return "http://localhost:" + getPort(); }

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
		byte[] data = ex.getRequestBody().readAllBytes();
		String body = new String(data, StandardCharsets.UTF_8);
		try {
			if (path.startsWith("/files/")) {
				// Upload and download URLs: the token in the URL grants access, as a signed URL does.
				Integer id = tokens.get(path.substring(7));
				if (id == null) {
					reply(ex, 403, error(403, "Invalid or expired URL"));
				} else if (method.equals("PUT")) {
					Files.write(files.get(id).toPath(), data);
					reply(ex, 200, new byte[0], "text/plain");
				} else if (files.get(id).isFile()) {
					reply(ex, 200, Files.readAllBytes(files.get(id).toPath()), "application/octet-stream");
				} else {
					reply(ex, 404, error(404, "No such file"));
				}
				return;
			}
			if (!apiKey.equals(ex.getRequestHeaders().getFirst("api-key"))) {
				reply(ex, 401, error(401, "Invalid API key"));
				return;
			}
			Matcher sim = Pattern.compile("/api/v1/simulation/(\\d+)(/stop)?").matcher(path);
			Matcher download = Pattern.compile("/api/v1/storage/(\\d+)/download/url").matcher(path);
			if (path.equals("/api/v1/storage/upload/url") && method.equals("POST")) {
				String dir = field(body, "dirname"), name = field(body, "basename");
				if (!plainName(dir) || !plainName(name)) {
					reply(ex, 400, error(400, "Invalid dirname or basename"));
					return;
				}
				new File(storage, dir).mkdirs();
				reply(ex, 200, "{\"url\":" + str(fileURL(new File(new File(storage, dir), name))) + "}");
			} else if (path.equals("/api/v1/storage/view") && method.equals("POST")) {
				// The path names a file as folder\name.
				String[] parts = String.valueOf(field(body, "path")).split("\\\\", 2);
				int id = parts.length == 2 && plainName(parts[0]) && plainName(parts[1])
						? files.indexOf(new File(new File(storage, parts[0]), parts[1])) : -1;
				reply(ex, 200, id >= 0 && files.get(id).isFile() ? "{\"id\":" + id + "}"
						: error(404, "No such file: " + field(body, "path")));
			} else if (download.matches() && method.equals("GET") && Long.parseLong(download.group(1)) < files.size()) {
				reply(ex, 200, "{\"url\":" + str(fileURL(files.get(Integer.parseInt(download.group(1))))) + "}");
			} else if (path.equals("/api/v1/simulation") && method.equals("POST")) {
				Simulation s = new Simulation(sims.size() + 1, body);
				File[] inputs = plainName(s.folder) ? new File(storage, s.folder).listFiles((d, n) -> n.endsWith(".fds")) : null;
				if (inputs == null || inputs.length == 0) {
					reply(ex, 400, error(400, "No FDS input file in folder " + s.folder));
					return;
				}
				sims.add(s);
				reply(ex, 200, String.valueOf(s.id).getBytes(StandardCharsets.UTF_8), "text/plain");
			} else if (path.equals("/api/v1/simulation") && method.equals("GET")) {
				List<String> list = new ArrayList<>();
				for (Simulation s : sims)
					list.add(s.json());
				reply(ex, 200, "[" + String.join(",", list) + "]");
			} else if (sim.matches() && Long.parseLong(sim.group(1)) <= sims.size()) {
				Simulation s = sims.get(Integer.parseInt(sim.group(1)) - 1);
				if (sim.group(2) == null && method.equals("GET")) {
					reply(ex, 200, s.json());
				} else if (sim.group(2) != null && method.equals("PUT")) {
					String signal = field(body, "signal");
					if (!"SIGINT".equals(signal) && !"SIGTSTP".equals(signal)) {
						reply(ex, 400, error(400, "Unknown signal " + signal));
					} else if (s.status != RUNNING) {
						reply(ex, 409, error(409, "Simulation " + s.id + " is not running"));
					} else {
						// No run behind it, so either signal stops the simulation at once.
						s.status = STOPPED;
						s.signal = signal;
						reply(ex, 200, s.json());
					}
				} else {
					reply(ex, 405, error(405, "Method not allowed"));
				}
			} else {
				reply(ex, 404, error(404, "Not found: " + method + " " + path));
			}
		} catch (RuntimeException e) {
			reply(ex, 500, error(500, e.toString()));
		}
	}

	/** A URL for PUT and GET of the file, with a new token. */
	private String fileURL(File file) {
		if (!files.contains(file))
			files.add(file);
		String token = UUID.randomUUID().toString();
		tokens.put(token, files.indexOf(file));
		return base() + "/files/" + token;
	}

	private static boolean plainName(String name) {
		return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
				&& !name.contains("/") && !name.contains("\\");
	}

	private static void reply(HttpExchange ex, int code, String json) throws IOException {
		reply(ex, code, json.getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
	}

	private static void reply(HttpExchange ex, int code, byte[] bytes, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String error(int code, String message) {
		return "{\"error\":{\"code\":" + code + ",\"message\":" + str(message) + "}}";
	}

	/** The string value of a field of a flat JSON request (null if missing). */
	static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
	}

	static String str(String s) {
		return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static void main(String[] args) throws IOException {
		CloudFDSService service = new CloudFDSService(Integer.parseInt(args[0]), args[1], new File(args[2]));
		System.out.println("Cloud FDS stand-in on " + service.base() + ", storage " + new File(args[2]).getAbsolutePath());
	}
}
