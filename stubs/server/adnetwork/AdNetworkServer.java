/*
 * Stand-in for the ad-network servers that the SDK calls (time check, uuid store, af id, recommend,
 * action, point commit, analytics), which are not rebuilt here. It listens on 127.0.0.1:80, :443
 * (https, with the certificate that the build makes) and :8001; stubs/hosts points the code's host
 * names here. It keeps its books in memory, from stubs/adnetwork.properties, and records what it
 * received. Started once per JVM by the tests and the start.
 */
package adnetwork;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdNetworkServer implements HttpHandler {
	private static final String ROOT = "stubs/";
	private static AdNetworkServer instance;
	private static volatile CountDownLatch hold = new CountDownLatch(0);

	private final Properties data = new Properties();
	private final List<Map<String, String>> received = new ArrayList<Map<String, String>>();
	private final Map<String, String> uuids = new HashMap<String, String>();
	private final Map<String, String> afIds = new HashMap<String, String>();
	private final List<String> actions = new ArrayList<String>();
	private final List<String> transactions = new ArrayList<String>();

	/** Starts the stand-in once; later calls find it running. */
	public static synchronized void start() throws Exception {
		if (instance != null) {
			return;
		}
		AdNetworkServer server = new AdNetworkServer();
		InputStream in = new FileInputStream(ROOT + "adnetwork.properties");
		server.data.load(in);
		in.close();
		for (int port : new int[] {80, 8001}) {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			http.createContext("/", server);
			http.start();
		}
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/", server);
		https.start();
		instance = server;
	}

	/** The parameters of each request to a path that ends with the given text, oldest first. */
	public static synchronized List<Map<String, String>> received(String path) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> request : instance.received) {
			if (request.get("path").endsWith(path)) {
				list.add(request);
			}
		}
		return list;
	}

	/** Until release(), each request waits unanswered, as on a slow server. */
	public static void hold() {
		hold = new CountDownLatch(1);
	}

	public static void release() {
		hold.countDown();
	}

	/** Forgets what was received and stored, as a new server would. */
	public static synchronized void reset() {
		release();
		instance.received.clear();
		instance.uuids.clear();
		instance.afIds.clear();
		instance.actions.clear();
		instance.transactions.clear();
	}

	// The key pair that the build made into the test JVM's trust store serves https, through the
	// default provider: under Robolectric that is Conscrypt, beside which SunJSSE fails to start.
	private static SSLContext sslContext() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"));
		store.load(in, password);
		in.close();
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
		keys.init(store, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	@Override
	public void handle(HttpExchange exchange) {
		try {
			hold.await();
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = new LinkedHashMap<String, String>();
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null) {
				for (String pair : query.split("&")) {
					int eq = pair.indexOf('=');
					params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
							eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			String body;
			synchronized (AdNetworkServer.class) {
				Map<String, String> request = new LinkedHashMap<String, String>(params);
				request.put("path", path);
				request.put("transport", exchange instanceof HttpsExchange ? "https" : "http");
				received.add(request);
				body = answer(path, params);
			}
			int status = 200;
			if (body == null) {
				File file = new File(ROOT + "www" + path);
				status = file.isFile() ? 200 : 404;
				body = file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "not found";
			}
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	// The body for an API path, or null for a file under stubs/www.
	private String answer(String path, Map<String, String> p) throws Exception {
		if (path.endsWith("/time_check.html")) {
			return "OK";
		}
		if (path.endsWith("/ApiUidPut.php")) {
			uuids.put(uuidKey(p), p.get("uuid") + "," + p.get("date"));
			return "OK";
		}
		if (path.endsWith("/ApiUidGet.php")) {
			String uuid = uuids.get(uuidKey(p));
			return uuid == null ? "" : uuid;
		}
		if (path.endsWith("/ApiGetId2.php")) {
			String expected = sha512(apiKey(p.get("m_id")) + ":" + p.get("user_id") + ":" + p.get("m_id") + ":" + p.get("c_id"));
			String af = "";
			if (expected.equals(p.get("key"))) {
				String key = p.get("user_id") + "/" + p.get("m_id") + "/" + p.get("c_id");
				if (!afIds.containsKey(key)) {
					afIds.put(key, String.valueOf(100001 + afIds.size()));
				}
				af = afIds.get(key);
			}
			return "({'id':'" + af + "'})";
		}
		if (path.endsWith("/ApiRecommend.php")) {
			String apiKey = apiKey(p.get("m_id"));
			if (apiKey == null) {
				return "[ERR] unknown media";
			}
			if (!apiKey.equals(p.get("api_key"))) {
				return "[ERR] invalid api_key";
			}
			StringBuilder schemes = new StringBuilder();
			StringBuilder cids = new StringBuilder();
			for (String campaign : data.getProperty("media." + p.get("m_id") + ".campaigns").split(",")) {
				int colon = campaign.indexOf(':');
				schemes.append(schemes.length() > 0 ? "," : "").append(campaign.substring(colon + 1));
				cids.append(cids.length() > 0 ? "," : "").append(campaign.substring(0, colon));
			}
			return schemes + "|" + cids;
		}
		if (path.endsWith("/action.php")) {
			if (isEmpty(p.get("cid")) || isEmpty(p.get("uid"))) {
				return "ERROR: cid and uid are required";
			}
			if (p.containsKey("nosdk") && isEmpty(p.get("af"))) {
				return "ERROR: af is required";
			}
			String action = p.get("cid") + "/" + p.get("uid");
			if (actions.contains(action)) {
				return "ERROR: action is registered";
			}
			actions.add(action);
			return "OK";
		}
		if (path.startsWith("/upm/") && path.endsWith("/commit_transaction/")) {
			String transaction = path.split("/")[2] + "/" + path.split("/")[3];
			if (transactions.contains(transaction)) {
				return "\"ERROR: transaction is committed\"";
			}
			transactions.add(transaction);
			return "\"OK\"";
		}
		if (path.endsWith("/analytics.php")) {
			return "OK";
		}
		return null;
	}

	private String apiKey(String mid) {
		return data.getProperty("media." + mid + ".api_key");
	}

	private static String uuidKey(Map<String, String> p) {
		return p.get("platform_id") + "/" + p.get("m_owner_id") + "/" + p.get("m_user_id") + "/" + p.get("os");
	}

	private static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	private static String sha512(String value) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-512").digest(value.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
