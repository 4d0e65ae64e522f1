package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's release server (update.example): it serves a folder's release files, named
 * {@code <flag>-<version>.<sub>.apk}, and answers {@code /wap/GetVersionAppH5/?...&flag=<flag>} with the newest
 * as {"apk": its URL, "version", "sub"}, 404 when it holds none.
 */
public class ReleaseServer {
	public static void main(String[] args) throws IOException {
		start(new File(args[0]), 80);
	}

	public static HttpServer start(File dir, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			File file = new File(dir, path);
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			Matcher flag = Pattern.compile("(?:^|&)flag=([^&]*)").matcher(String.valueOf(exchange.getRequestURI().getQuery()));
			if (path.startsWith("/wap/GetVersionAppH5/") && flag.find()) {
				String prefix = flag.group(1) + "-";
				String[] names = dir.list((d, name) -> name.startsWith(prefix) && name.endsWith(".apk"));
				body = Arrays.stream(names).map(name -> name.substring(prefix.length(), name.length() - 4))
						.max(Comparator.comparing((String v) -> Integer.valueOf(v.split("\\.")[0]))
								.thenComparing(v -> Integer.valueOf(v.split("\\.")[1])))
						.map(version -> String.format("{\"apk\": \"http://%s/%s%s.apk\", \"version\": \"%s\", \"sub\": \"%s\"}",
								exchange.getRequestHeaders().getFirst("Host"), prefix, version, version.split("\\.", 2)[0], version.split("\\.", 2)[1]).getBytes())
						.orElse(null);
			}
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return server;
	}
}
