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
 * Stand-in for the app's release server (update.example, port 80). It serves the release files held in a folder,
 * named {@code <flag>-<version>.<sub>.apk}, and answers {@code /wap/GetVersionAppH5/?...&flag=<flag>&...} with the
 * newest one for that flag as {"apk": its URL here, "version", "sub"}; 404 when it holds none.
 * Run: {@code java stubs/ReleaseServer.java DIR}
 */
public class ReleaseServer {
	public static void main(String[] args) throws IOException {
		start(new File(args[0]), 80);
	}

	public static HttpServer start(File dir, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = null;
			if (path.startsWith("/wap/GetVersionAppH5/")) {
				Matcher flag = Pattern.compile("(?:^|&)flag=([^&]*)").matcher(String.valueOf(exchange.getRequestURI().getQuery()));
				String prefix = (flag.find() ? flag.group(1) : "") + "-";
				String[] names = dir.list((d, name) -> name.startsWith(prefix) && name.endsWith(".apk"));
				String newest = names == null ? null : Arrays.stream(names)
						.max(Comparator.comparingDouble(name -> Double.parseDouble(version(prefix, name)))).orElse(null);
				if (newest != null) {
					String[] version = version(prefix, newest).split("\\.", 2);
					body = String.format("{\"apk\": \"http://%s/%s\", \"version\": \"%s\", \"sub\": \"%s\"}",
							exchange.getRequestHeaders().getFirst("Host"), newest, version[0], version[1]).getBytes();
				}
			} else {
				File file = new File(dir, path.substring(1));
				if (file.isFile()) {
					body = Files.readAllBytes(file.toPath());
				}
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

	private static String version(String prefix, String name) {
		return name.substring(prefix.length(), name.length() - ".apk".length());
	}
}
