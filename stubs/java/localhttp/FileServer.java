/*
 * Stand-in for the public servers the app reads (the video playlist feed and the status
 * document): a small HTTP server on this machine that serves the files of one folder, so that a
 * run or a test can point the app's addresses at it.
 * Run alone: java localhttp.FileServer FOLDER PORT
 */
package localhttp;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class FileServer {

	private FileServer() {
	}

	/** Serves pFolder on 127.0.0.1 at pPort (0 picks a free port); the address is getAddress(). */
	public static HttpServer start(final File pFolder, int pPort) throws IOException {
		HttpServer lServer = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 0);
		lServer.createContext("/", lExchange -> {
			File lFile = new File(pFolder, lExchange.getRequestURI().getPath()).getCanonicalFile();
			boolean lFound = lFile.isFile() && lFile.getPath().startsWith(pFolder.getCanonicalPath());
			byte[] lBody = lFound ? Files.readAllBytes(lFile.toPath()) : new byte[0];
			lExchange.sendResponseHeaders(lFound ? 200 : 404, lFound ? lBody.length : -1);
			try (OutputStream lOut = lExchange.getResponseBody()) {
				lOut.write(lBody);
			}
		});
		lServer.start();
		return lServer;
	}

	public static void main(String[] pArgs) throws IOException {
		HttpServer lServer = start(new File(pArgs[0]), Integer.parseInt(pArgs[1]));
		System.out.println("Serving " + pArgs[0] + " at http://127.0.0.1:" + lServer.getAddress().getPort() + "/");
	}
}
