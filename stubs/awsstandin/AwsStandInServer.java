package awsstandin;

/*
 * Local stand-in for the two AWS services MigrationActivity talks to through the AWS Android SDK:
 *  - Amazon Cognito Identity (POST / with X-Amz-Target AWSCognitoIdentityService.GetId and
 *    GetCredentialsForIdentity): hands out an identity id and temporary credentials; no sign-in check.
 *  - Amazon S3 (PUT / GET of an object, virtual-hosted "<bucket>.s3.amazonaws.com/<key>" or
 *    path-style "s3.amazonaws.com/<bucket>/<key>"): keeps the objects' bytes in memory. Signatures
 *    are not checked.
 * Tests only: the JVM must resolve the AWS host names to 127.0.0.1 (-Djdk.net.hosts.file) and trust
 * this server's certificate (-Djavax.net.ssl.trustStore). The server's own key pair is loaded from
 * the key store named by the system property "awsstandin.keyStore" (default target/standin.jks,
 * password "awsstandin.keyStorePassword", default "changeit"), not from javax.net.ssl.keyStore.
 */

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AwsStandInServer {

	private static class StoredObject {
		byte[] data;
		String etag;
		Date lastModified;
		String contentType;
	}

	private final Map<String, StoredObject> objects = new ConcurrentHashMap<String, StoredObject>();
	private ServerSocket serverSocket;
	private Thread acceptThread;

	public synchronized void start(int port) throws Exception {
		String path = System.getProperty("awsstandin.keyStore", "target/standin.jks");
		char[] password = System.getProperty("awsstandin.keyStorePassword", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		InputStream in = new FileInputStream(path);
		try {
			ks.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);

		serverSocket = ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		final ServerSocket ss = serverSocket;
		acceptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!ss.isClosed()) {
					final Socket s;
					try {
						s = ss.accept();
					} catch (IOException e) {
						break;
					}
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							handleConnection(s);
						}
					}, "AwsStandIn-conn");
					t.setDaemon(true);
					t.start();
				}
			}
		}, "AwsStandIn-accept");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	public synchronized void stop() {
		if (serverSocket == null) return;
		try {
			serverSocket.close();
		} catch (IOException e) {
			// ignore
		}
		try {
			acceptThread.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		serverSocket = null;
		acceptThread = null;
	}

	/** The stored bytes of bucket/key, or null when absent. */
	public byte[] getObject(String bucket, String key) {
		StoredObject o = objects.get(bucket + "/" + key);
		return o == null ? null : o.data.clone();
	}

	/** Stores bytes as if PUT by a client (Last-Modified = now). */
	public void putObject(String bucket, String key, byte[] data) {
		store(bucket, key, data.clone(), "binary/octet-stream");
	}

	private StoredObject store(String bucket, String key, byte[] data, String contentType) {
		StoredObject o = new StoredObject();
		o.data = data;
		o.etag = "\"" + hex(md5(data)) + "\"";
		o.lastModified = new Date((System.currentTimeMillis() / 1000) * 1000);
		o.contentType = contentType;
		objects.put(bucket + "/" + key, o);
		return o;
	}

	// ---- HTTP ----

	private void handleConnection(Socket s) {
		try {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			String requestLine = readLine(in);
			if (requestLine == null || requestLine.isEmpty()) return;
			String[] parts = requestLine.split(" ");
			String method = parts[0];
			String target = parts.length > 1 ? parts[1] : "/";
			Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			String line;
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				int c = line.indexOf(':');
				if (c > 0) headers.put(line.substring(0, c).trim(), line.substring(c + 1).trim());
			}
			byte[] body = new byte[0];
			String cl = headers.get("Content-Length");
			if (cl != null && Integer.parseInt(cl) > 0) {
				if ("100-continue".equalsIgnoreCase(headers.get("Expect"))) {
					out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
				}
				body = readFully(in, Integer.parseInt(cl));
			}

			String host = headers.get("Host");
			if (host == null) host = "";
			int colon = host.indexOf(':');
			if (colon >= 0) host = host.substring(0, colon);
			host = host.toLowerCase(Locale.US);

			if (host.startsWith("cognito-identity.") || headers.containsKey("X-Amz-Target")) {
				handleCognito(headers, body, out);
			} else {
				handleS3(method, host, target, headers, body, out);
			}
		} catch (Exception e) {
			// client went away or malformed request
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	private void handleCognito(Map<String, String> headers, byte[] body, OutputStream out) throws IOException {
		String target = headers.get("X-Amz-Target");
		String json = new String(body, StandardCharsets.UTF_8);
		String resp;
		if ("AWSCognitoIdentityService.GetId".equals(target)) {
			String pool = jsonString(json, "IdentityPoolId");
			String region = pool != null && pool.indexOf(':') > 0 ? pool.substring(0, pool.indexOf(':')) : "us-east-1";
			resp = "{\"IdentityId\":\"" + region + ":" + UUID.randomUUID() + "\"}";
		} else if ("AWSCognitoIdentityService.GetCredentialsForIdentity".equals(target)) {
			String identityId = jsonString(json, "IdentityId");
			long expiration = System.currentTimeMillis() / 1000 + 3600;
			resp = "{\"IdentityId\":\"" + identityId + "\",\"Credentials\":{"
					+ "\"AccessKeyId\":\"ASIASTANDIN" + randomToken(9).toUpperCase(Locale.US) + "\","
					+ "\"SecretKey\":\"" + randomToken(40) + "\","
					+ "\"SessionToken\":\"" + randomToken(64) + "\","
					+ "\"Expiration\":" + expiration + "}}";
		} else {
			byte[] err = ("{\"__type\":\"UnknownOperationException\",\"message\":\"" + target + "\"}")
					.getBytes(StandardCharsets.UTF_8);
			Map<String, String> h = new LinkedHashMap<String, String>();
			h.put("Content-Type", "application/x-amz-json-1.1");
			writeResponse(out, 400, "Bad Request", h, err);
			return;
		}
		Map<String, String> h = new LinkedHashMap<String, String>();
		h.put("Content-Type", "application/x-amz-json-1.1");
		h.put("x-amzn-RequestId", UUID.randomUUID().toString());
		writeResponse(out, 200, "OK", h, resp.getBytes(StandardCharsets.UTF_8));
	}

	private void handleS3(String method, String host, String target, Map<String, String> headers, byte[] body,
			OutputStream out) throws IOException {
		String path = target;
		int q = path.indexOf('?');
		if (q >= 0) path = path.substring(0, q);
		path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
		String bucket;
		String key;
		if (host.endsWith(".s3.amazonaws.com")) {
			bucket = host.substring(0, host.length() - ".s3.amazonaws.com".length());
			key = path.startsWith("/") ? path.substring(1) : path;
		} else {
			String p = path.startsWith("/") ? path.substring(1) : path;
			int slash = p.indexOf('/');
			bucket = slash < 0 ? p : p.substring(0, slash);
			key = slash < 0 ? "" : p.substring(slash + 1);
		}
		String resource = "/" + bucket + "/" + key;

		if ("PUT".equals(method) && !key.isEmpty()) {
			String md5 = headers.get("Content-MD5");
			if (md5 != null && !md5.equals(Base64.getEncoder().encodeToString(md5(body)))) {
				s3Error(out, 400, "Bad Request", "BadDigest",
						"The Content-MD5 you specified did not match what we received.", resource);
				return;
			}
			String ct = headers.get("Content-Type");
			StoredObject o = store(bucket, key, body, ct != null ? ct : "binary/octet-stream");
			Map<String, String> h = new LinkedHashMap<String, String>();
			h.put("x-amz-request-id", requestId());
			h.put("Date", httpDate(new Date()));
			h.put("ETag", o.etag);
			writeResponse(out, 200, "OK", h, new byte[0]);
		} else if ("GET".equals(method) && !key.isEmpty()) {
			StoredObject o = objects.get(bucket + "/" + key);
			if (o == null) {
				s3Error(out, 404, "Not Found", "NoSuchKey", "The specified key does not exist.", resource);
				return;
			}
			Map<String, String> h = new LinkedHashMap<String, String>();
			h.put("x-amz-request-id", requestId());
			h.put("Date", httpDate(new Date()));
			h.put("Last-Modified", httpDate(o.lastModified));
			h.put("ETag", o.etag);
			h.put("Accept-Ranges", "bytes");
			h.put("Content-Type", o.contentType);
			writeResponse(out, 200, "OK", h, o.data);
		} else {
			s3Error(out, 501, "Not Implemented", "NotImplemented",
					"A header you provided implies functionality that is not implemented", resource);
		}
	}

	private void s3Error(OutputStream out, int status, String reason, String code, String message, String resource)
			throws IOException {
		String rid = requestId();
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
				+ "</Message><Resource>" + xmlEscape(resource) + "</Resource><RequestId>" + rid
				+ "</RequestId><HostId>standin</HostId></Error>";
		byte[] b = xml.getBytes(StandardCharsets.UTF_8);
		Map<String, String> h = new LinkedHashMap<String, String>();
		h.put("x-amz-request-id", rid);
		h.put("Content-Type", "application/xml");
		writeResponse(out, status, reason, h, b);
	}

	/** Writes the response with the header names exactly as given, then closes the connection. */
	private static void writeResponse(OutputStream out, int status, String reason, Map<String, String> headers,
			byte[] body) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
		for (Map.Entry<String, String> e : headers.entrySet()) {
			sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		}
		sb.append("Content-Length: ").append(body.length).append("\r\n");
		sb.append("Connection: close\r\n");
		sb.append("Server: AwsStandIn\r\n\r\n");
		out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	// ---- helpers ----

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') break;
			if (c != '\r') b.write(c);
		}
		if (c == -1 && b.size() == 0) return null;
		return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	private static byte[] readFully(InputStream in, int len) throws IOException {
		byte[] b = new byte[len];
		int off = 0;
		while (off < len) {
			int n = in.read(b, off, len - off);
			if (n < 0) throw new IOException("body truncated");
			off += n;
		}
		return b;
	}

	private static String jsonString(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	private static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	private static String httpDate(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(d);
	}

	private static String requestId() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(Locale.US);
	}

	private static String randomToken(int len) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < len) sb.append(UUID.randomUUID().toString().replace("-", ""));
		return sb.substring(0, len);
	}

	private static String xmlEscape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
