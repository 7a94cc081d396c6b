package com.e1c.fts;

import com.e1c.core.app.DefaultAppSettings;
import com.e1c.core.app.UserAppSettings;
import com.e1c.core.collection.LineList;
import com.e1c.fts.app.FtsApp;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The real server, started as FtsApp starts it, on a free port over a temporary root folder.
 */
public class FtsTestServer implements Closeable {

	public final File root;
	public final int port;
	public final String base;
	public final FtsApp app;
	public final Thread thread;
	public volatile int exitCode = -1;

	public FtsTestServer() throws Exception {
		this(Files.createTempDirectory("fts-test").toFile());
	}

	public FtsTestServer(File root) throws Exception {
		this(root, freePort());
	}

	/**
	 * The server on the given port.
	 */
	public FtsTestServer(File root, int port) throws Exception {
		this(root, port, null);
	}

	/**
	 * The server on the given port started with the config file cfg (null for the bundled one);
	 * with a config file the roots are those of the file, root still holds the logs.
	 */
	public FtsTestServer(File root, int port, String cfg) throws Exception {
		this.root = root;
		this.port = port;
		this.base = "http://127.0.0.1:" + port + "/sm-searcher";

		FtsApp.Args args = new FtsApp.Args();
		args.port = port;
		args.threads = -1;
		args.roots = cfg == null ? LineList.of(root.getAbsolutePath()) : new LineList<>();
		args.cfg = cfg;
		args.warnings = new LineList<>();
		DefaultAppSettings settings = new DefaultAppSettings(UserAppSettings.of()
			.mainClass(FtsApp.class)
			.logsFolder(new File(root, "logs").getAbsolutePath()));
		// The file is read here as FtsApp reads args.cfg: the settings of earlier tests, set
		// globally, would win over args.cfg.
		this.app = new FtsApp(args, settings, cfg == null ? null : FtsApp.loadConfig(cfg));
		this.thread = new Thread(() -> exitCode = app.start(), "fts-test-server");
		thread.start();
		for (int i = 0; i < 100 && status("GET", "/info/ping", null) != 200; i++) {
			Thread.sleep(100);
		}
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public int status(String method, String path, byte[] body) throws IOException {
		try {
			return call(method, path, body).status;
		} catch (IOException e) {
			return -1;
		}
	}

	public Answer get(String path) throws IOException {
		return call("GET", path, null);
	}

	public Answer post(String path, String body) throws IOException {
		return call("POST", path, body.getBytes(StandardCharsets.UTF_8));
	}

	public Answer call(String method, String path, byte[] body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(path.startsWith("http") ? path : base + path)
			.openConnection();
		con.setRequestMethod(method);
		con.setConnectTimeout(5000);
		con.setReadTimeout(30000);
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			try (OutputStream out = con.getOutputStream()) {
				out.write(body);
			}
		}
		Answer answer = new Answer();
		answer.status = con.getResponseCode();
		InputStream in = answer.status < 400 ? con.getInputStream() : con.getErrorStream();
		if (in != null) {
			try (InputStream is = in) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				is.transferTo(buf);
				answer.body = buf.toString(StandardCharsets.UTF_8);
			}
		}
		return answer;
	}

	@Override
	public void close() {
		app.close();
		try {
			thread.join(10000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static class Answer {
		public int status;
		public String body = "";

		@Override
		public String toString() {
			return status + " " + body;
		}
	}
}
