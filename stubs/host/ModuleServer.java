/*
 * Stand-in for the module server, a small HTTP server on localhost. Whatever the method and the
 * folders of the path, it answers a file name in its content folder with that file, and
 * module_<id>.bin with a package it builds on each request from the folder module_<id>/, in the
 * format Unpacker reads: a header listing each file and its size, then the files' bytes back to
 * back. Anything else is 404. Arguments: the port and the content folder.
 */
package host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

public final class ModuleServer {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	public static HttpServer start(int port, final File content) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			File file = new File(content, name);
			byte[] body = null;
			if (name.startsWith("module_") && name.endsWith(".bin")) {
				body = pack(new File(content, name.substring(0, name.length() - 4)));
			} else if (file.isFile()) {
				body = Files.readAllBytes(file.toPath());
			}
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	/** The package of a module's folder, or null when there is no such folder. */
	static byte[] pack(File folder) throws IOException {
		File[] files = folder.listFiles();
		if (files == null) {
			return null;
		}
		Arrays.sort(files);
		StringBuilder header = new StringBuilder("PhotoMate binary package | <-File information follows-> | ");
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (File file : files) {
			byte[] bytes = Files.readAllBytes(file.toPath());
			header.append("Filename: ").append(file.getName()).append(", Size: ").append(bytes.length).append(" | ");
			data.write(bytes);
		}
		header.append("<-Binary data follows-> | ");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header.toString().getBytes("US-ASCII"));
		data.writeTo(out);
		return out.toByteArray();
	}
}
