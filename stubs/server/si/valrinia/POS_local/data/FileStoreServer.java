// Stand-in for the data file-store server (http://production.example/api/data/ and
// http://development.example/api/data/) that BiroboxDataAccessor talks to. Test code only.
//
// It keeps files per account (the API key, "taxNumber_password") in memory and serves the calls the
// client makes; every key is "apiKey/path":
//   GET  search?key=apiKey/dir/filter  JSON array of the paths under dir (all depths), relative to the
//                                      account, whose file name contains filter (case ignored)
//   GET  get?key=                      the file, Base64      GET getbin?key=   the file, Base64
//   GET  get/touchscreen?key=          the file as text      GET delete?key=   removes the file
//   POST post?key=                     body is Base64; stores the decoded bytes, overwriting
//   POST post/hrvoslog?key=            the same, but refuses to overwrite; answers "Success"
// An account that was never created answers "The root directory of this key does not exist", a missing
// file "Could not find file '<path>'", both in the body, as the client expects.
// It is the licence server too (LicenceCheck downloads license.txt): as a stand-in it never serves a licence.
//
// Use:  FileStoreServer server = FileStoreServer.start();   // listens on 127.0.0.1:80
//       server.createAccount("12345678_geslo");  server.put(key, "Artikli_1_1.json", bytes);
//       byte[] b = server.get(key, "Backups/x.bak");  List<String> all = server.files(key);
//       server.stop();
// The test JVM resolves both host names to 127.0.0.1 (tools/hosts).
package si.valrinia.POS_local.data;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class FileStoreServer
{
	static final String NO_ROOT = "The root directory of this key does not exist";

	private final Map<String, TreeMap<String, byte[]>> accounts = new HashMap<>();
	private final HttpServer http;

	private FileStoreServer(int port) throws IOException
	{
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/api/data/", this::handle);
		http.start();
	}

	/** Listens on 127.0.0.1:80, the port the client's URLs name; waits up to 30 s while another test holds it. */
	public static FileStoreServer start() throws IOException
	{
		for (int attempt = 1; ; attempt++)
		{
			try
			{
				return new FileStoreServer(80);
			}
			catch (java.net.BindException busy)
			{
				if (attempt == 300) throw busy;
				try { Thread.sleep(100); } catch (InterruptedException e) { throw busy; }
			}
		}
	}

	public void stop()
	{
		http.stop(0);
	}

	public synchronized void createAccount(String apiKey)
	{
		accounts.computeIfAbsent(apiKey, k -> new TreeMap<>());
	}

	/** Stores a file in an account, creating the account. */
	public synchronized void put(String apiKey, String path, byte[] content)
	{
		createAccount(apiKey);
		accounts.get(apiKey).put(normalise(path), content);
	}

	/** The stored bytes, or null. */
	public synchronized byte[] get(String apiKey, String path)
	{
		TreeMap<String, byte[]> files = accounts.get(apiKey);
		return files == null ? null : files.get(normalise(path));
	}

	/** Every path stored in the account, in order. */
	public synchronized List<String> files(String apiKey)
	{
		TreeMap<String, byte[]> files = accounts.get(apiKey);
		return files == null ? new ArrayList<>() : new ArrayList<>(files.keySet());
	}

	private static String normalise(String path)
	{
		StringBuilder out = new StringBuilder();
		for (String part : path.replace('\\', '/').split("/"))
		{
			if (part.isEmpty()) continue;
			if (out.length() > 0) out.append('/');
			out.append(part);
		}
		return out.toString();
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String call = exchange.getRequestURI().getPath().substring("/api/data/".length());
		String key = "";
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null && query.startsWith("key="))
			key = URLDecoder.decode(query.substring(4), "UTF-8");
		byte[] body = readAll(exchange.getRequestBody());

		int slash = key.indexOf('/');
		String apiKey = slash < 0 ? key : key.substring(0, slash);
		String path = slash < 0 ? "" : key.substring(slash + 1);

		String answer;
		synchronized (this)
		{
			TreeMap<String, byte[]> files = accounts.get(apiKey);
			answer = files == null ? NO_ROOT : answer(call, files, path, body);
		}
		if (answer == null)
		{
			reply(exchange, 404, "Unknown call " + call);
			return;
		}
		reply(exchange, 200, answer);
	}

	private static String answer(String call, TreeMap<String, byte[]> files, String path, byte[] body)
	{
		String file = normalise(path);
		byte[] stored = files.get(file);
		String missing = "Could not find file '" + file + "'";
		if (file.equalsIgnoreCase("license.txt") && !call.equals("delete")) return missing;
		switch (call)
		{
			case "search":
				return search(files, path);
			case "get":
			case "getbin":
				return stored == null ? missing : Base64.getEncoder().encodeToString(stored);
			case "get/touchscreen":
				return stored == null ? missing : new String(stored, StandardCharsets.UTF_8);
			case "delete":
				return files.remove(file) == null ? missing : "Success";
			case "post":
				files.put(file, Base64.getMimeDecoder().decode(body));
				return "Success";
			case "post/hrvoslog":
				if (stored != null) return "File already exists: " + file;
				files.put(file, Base64.getMimeDecoder().decode(body));
				return "Success";
			default:
				return null;
		}
	}

	/** The part after the last slash filters the file names; the part before it is the folder. */
	private static String search(TreeMap<String, byte[]> files, String path)
	{
		int slash = path.lastIndexOf('/');
		String folder = normalise(slash < 0 ? "" : path.substring(0, slash));
		String filter = path.substring(slash + 1).toLowerCase(Locale.ROOT);
		StringBuilder json = new StringBuilder("[");
		for (String name : files.keySet())
		{
			if (!folder.isEmpty() && !name.startsWith(folder + "/")) continue;
			String bare = name.substring(name.lastIndexOf('/') + 1);
			if (!bare.toLowerCase(Locale.ROOT).contains(filter)) continue;
			if (json.length() > 1) json.append(',');
			json.append('"').append(name.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
		return json.append(']').toString();
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
