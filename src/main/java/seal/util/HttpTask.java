/*
 * Runs one HTTP request on the thread that calls run, then passes the outcome to the main thread,
 * where the listener gets either the response text or a negative error code. run picks the request
 * kind from mode: a GET or a raw-body POST through a new Apache HttpClient, or a form-encoded POST
 * through HttpURLConnection. Each request method maps the status or exception to a Result, posts
 * it through the shared static handler, and returns; run then reports the task to TaskThrottle.
 * The only public constructor builds mode 1 (POST) tasks.
 */
package seal.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import com.selravel.util.TaskThrottle;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpTask implements Runnable {

	private static final String logTag = HttpTask.class.getName();
	// byte order mark (U+FEFF) some servers put in front of the text
	private static long utf8Bom = 0x0000feff;

	/**
	 * Bound to the main Looper; listener callbacks run there, not on the worker.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			// GET results arrive as what 2; both POST kinds arrive as what 3; both branches
			// dispatch the same way. A null callback drops the result silently.
			switch (msg.what) {
				case 2:
					Result result = (Result) msg.obj;
					if (result.callback != null) {
						int code = result.code;
						String text = result.text;
						if (code == 0) {
							result.callback.onMessage(text);
						} else {
							result.callback.onCode(code);
						}
					}
					break;
				case 3:
					Result resultForm = (Result) msg.obj;
					if (resultForm.callback != null) {
						int code = resultForm.code;
						String text = resultForm.text;
						if (code == 0) {
							resultForm.callback.onMessage(text);
						} else {
							resultForm.callback.onCode(code);
						}
					}
					break;
			}
		}
	};

	private Context context = null;

	private String url = "";

	/**
	 * 0 is GET, 1 is a POST of body, 2 is a form POST of params; any other value makes run send
	 * nothing.
	 */
	private int mode = 0;

	private String body = "";

	/**
	 * Read only by the form POST; when it is null, buildQuery catches the failure and returns an
	 * empty query.
	 */
	private Map<String,String> params = null;

	private String encoding = "utf-8";

	private ResultListener callback = null;

	/**
	 * Replaced on every GET or POST, and its connection manager is shut down when that call ends.
	 */
	private HttpClient client = null;

	/**
	 * Milliseconds; the same value is used for the pool wait, the connect and each socket read.
	 */
	private int timeout = 20000;


	// code: 0 ok, -2 network error, -3 server error, -4 client error, -5 other error, -6 malformed url
	private class Result{

		/**
		 * One of the values listed above the class; 0 means success even when text is empty, as
		 * after a 204.
		 */
		Integer code;

		String text;

		/**
		 * Copied from the task because the static handler has no reference back to it.
		 */
		ResultListener callback;

	}

	private HttpTask() {

	}

	/**
	 * A POST of body (mode 1), answered to callback on the handler's thread.
	 */
	public HttpTask(Context context, String url, String body, ResultListener callback) {
		this.context = context;
		this.url = url;
		this.mode = 1;
		this.body = body;
		this.callback = callback;
	}

	/**
	 * Reads to end of stream into memory, 1024 bytes at a time.
	 */
	private static String readStream(InputStream inputStream) throws IOException {
		// A read error is thrown on, so no partial text is returned.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len = 0;
		try {
			while ((len = inputStream.read(buf)) != -1) {
				bout.write(buf, 0, len);
			}
		} catch (IOException ioEx) {
			ioEx.printStackTrace();
			throw ioEx;
		}
		// Decodes with the platform default charset, not the task's encoding.
		return new String(bout.toByteArray());
	}

	/**
	 * Joins entries as key=value pairs with '&'; only values are URL-encoded, so {a:"x y", b:"1"}
	 * gives "a=x+y&b=1" in map order.
	 */
	public static StringBuffer buildQuery(Map<String, String> params, String encoding) {
		StringBuffer buffer = new StringBuffer();
		try {
			for (Map.Entry<String, String> para : params.entrySet()) {
				buffer.append(para.getKey()).append("=").append(URLEncoder.encode(para.getValue(), encoding)).append("&");
			}
			// Drops the trailing '&'; on an empty map this index is -1, the exception is caught
			// below and an empty buffer is returned.
			buffer.deleteCharAt(buffer.length() - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buffer;
	}

	private void doGet() {
		// Starts at -2 so the network-failure catches below, which do not set code, report a
		// network error.
		int code = -2;
		String text = "";
		this.client = this.createClient();

		BufferedReader in = null;
		HttpResponse res = null;
		try {
			HttpGet get = new HttpGet(url);
			res = client.execute(get);
			int statusCode = res.getStatusLine().getStatusCode();
			Log.d(logTag, "[GET] status code: " + statusCode);
			if (HttpStatus.SC_OK == statusCode) {
				StringBuffer sb = new StringBuffer("");
				in = new BufferedReader(
					new InputStreamReader(
						res.getEntity()
						   .getContent()
					)
				);
				String line = "";
				// readLine strips line breaks, so a multi-line body arrives joined into one line.
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
				in.close();

				text = sb.toString();
				// Only the GET strips a leading byte order mark.
				if (text.length() > 0 && text.charAt(0) == utf8Bom) {
					text = text.substring(1);
				}
				code = 0;
			} else if(HttpStatus.SC_NO_CONTENT == statusCode) {
				code = 0;
			} else {
				// Any other status is mapped by range, e.g. 503 gives -3, 404 gives -4, and 201 or
				// 302 give -5.
				if (isServerError(statusCode)) {
					code = -3;
				} else if (isClientError(statusCode)) {
					code = -4;
				} else {
					code = -5;
				}
			}
		} catch (HttpHostConnectException hostEx) {
			Log.e(logTag, hostEx.toString());
		} catch (ConnectionPoolTimeoutException poolEx) {
			Log.e(logTag, poolEx.toString());
		} catch (ConnectTimeoutException connEx) {
			Log.e(logTag, connEx.toString());
		} catch (SocketTimeoutException socketEx) {
			Log.e(logTag, socketEx.toString());
		} catch (ClientProtocolException cpEx) {
			Log.e(logTag, cpEx.toString());
		} catch (Exception e) {
			Log.e(logTag, e.toString());
			// Anything not matched above, such as an invalid URL rejected by HttpGet, is reported
			// as -5.
			code = -5;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					Log.e(logTag, e.toString());
				}
			}
			// Runs on success and on failure, closing every connection this call's client opened.
			client.getConnectionManager().shutdown();
		}

		Result result = new Result();
		result.code = code;
		result.text = text;
		result.callback = this.callback;
		// The message is queued to the main thread; the listener runs after this method and run
		// have returned.
		Message msg = handler.obtainMessage(2, result);
		handler.sendMessage(msg);
	}

	private static boolean isServerError(int statusCode) {
		return statusCode >= 500;
	}

	private void doPost() {
		int code = -2;
		String text = "";
		BufferedReader in = null;
		this.client = this.createClient();
		try {
			HttpPost post = new HttpPost(url);
			// The header is set explicitly as JSON while the entity carries its own text/plain
			// content type.
			post.addHeader("Content-Type", "application/json");
			// The body is encoded as UTF-8 regardless of the encoding field.
			StringEntity entity = new StringEntity(body, HTTP.UTF_8);
			entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "text/plain"));
			post.setEntity(entity);
			HttpResponse res = client.execute(post);
			int statusCode = res.getStatusLine().getStatusCode();
			Log.d(logTag, "[POST] status code: " + statusCode);
			if (HttpStatus.SC_OK == statusCode) {
				StringBuffer sb = new StringBuffer("");
				in = new BufferedReader(
					new InputStreamReader(
						res.getEntity()
						   .getContent()
					)
				);
				String line = "";
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
				in.close();

				// No byte order mark check here, unlike the GET.
				text = sb.toString();
				code = 0;
			} else if (HttpStatus.SC_NO_CONTENT == statusCode) {
				code = 0;
			} else {
				if (isServerError(statusCode)) {
					code = -3;
				} else if (isClientError(statusCode)) {
					code = -4;
				} else {
					code = -5;
				}
			}
		} catch (HttpHostConnectException hostEx) {
			Log.e(logTag, hostEx.toString());
		} catch (ConnectionPoolTimeoutException poolEx) {
			Log.e(logTag, poolEx.toString());
		} catch (ConnectTimeoutException connEx) {
			Log.e(logTag, connEx.toString());
		} catch (SocketTimeoutException socketEx) {
			Log.e(logTag, socketEx.toString());
		} catch (ClientProtocolException cpEx) {
			Log.e(logTag, cpEx.toString());
		} catch (Exception e) {
			Log.e(logTag, e.toString());
			code = -5;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					Log.e(logTag, e.toString());
				}
			}
			client.getConnectionManager().shutdown();
		}

		Result result = new Result();
		result.code = code;
		result.text = text;
		result.callback = this.callback;
		// Uses the same what value as the form POST, so the handler treats both POST kinds alike.
		Message msg = handler.obtainMessage(3, result);
		handler.sendMessage(msg);
	}

	private static boolean isClientError(int statusCode) {
		// Covers 400 to 499 inclusive; 500 and above is caught first by isServerError.
		return statusCode >= 400 && statusCode < 500;
	}

	private void doFormPost() {
		int code = -2;
		String text = "";
		OutputStream out = null;
		HttpURLConnection conn = null;
		try {
			URL httpUrl = new URL(this.url);
			// Encoded with the task's encoding, utf-8 unless changed.
			StringBuffer params = buildQuery(this.params, this.encoding);
			byte[] bytes = params.toString().getBytes();

			conn = (HttpURLConnection) httpUrl.openConnection();
			conn.setConnectTimeout(this.timeout);
			conn.setReadTimeout(this.timeout);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Length is taken from the bytes actually written, not the character count.
			conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));

			out = conn.getOutputStream();
			out.write(bytes);

			// Reading the response code completes the request, so the body must be written before
			// this call.
			int statusCode = conn.getResponseCode();
			if (HttpStatus.SC_OK == statusCode) {
				text = readStream(conn.getInputStream());
				code = 0;
			} else if (HttpStatus.SC_NO_CONTENT == statusCode) {
				code = 0;
			} else {
				if (isServerError(statusCode)) {
					code = -3;
				} else if (isClientError(statusCode)) {
					code = -4;
				} else {
					code = -5;
				}
			}
		} catch (MalformedURLException urlEx) {
			Log.e(logTag, urlEx.toString());
			// Only this path produces -6; the GET and POST report a bad URL as -5.
			code = -6;
		}catch (HttpHostConnectException hostEx) {
			Log.e(logTag, hostEx.toString());
		} catch (ConnectionPoolTimeoutException poolEx) {
			Log.e(logTag, poolEx.toString());
		} catch (ConnectTimeoutException connEx) {
			Log.e(logTag, connEx.toString());
		} catch (SocketTimeoutException socketEx) {
			Log.e(logTag, socketEx.toString());
		} catch (ClientProtocolException cpEx) {
			Log.e(logTag, cpEx.toString());
		} catch (Exception e) {
			Log.e(logTag, e.toString());
			// Under HttpURLConnection, connection failures other than a timeout land here and
			// become -5 rather than -2.
			code = -5;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				// Releases the connection even when the request failed.
				conn.disconnect();
			}
		}

		Result result = new Result();
		result.code = code;
		result.text = text;
		result.callback = this.callback;
		Message msg = handler.obtainMessage(3, result);
		handler.sendMessage(msg);
	}

	/**
	 * A new client and connection manager is built for every GET or POST call, and shut down
	 * when the call ends.
	 */
	private HttpClient createClient() {
		final HttpParams httpParams = new BasicHttpParams();

		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		// Default charset for entity content that names none; the POST body names UTF-8
		// explicitly.
		HttpProtocolParams.setContentCharset(httpParams, "ISO-8859-1");
		// Asks the server to answer 100 Continue before the request body is sent.
		HttpProtocolParams.setUseExpectContinue(httpParams, true);
		HttpProtocolParams.setUserAgent(
				httpParams,
				"Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1"
		);

		// Time allowed to wait for a free connection from the manager's pool.
		ConnManagerParams.setTimeout(httpParams, this.timeout);
		HttpConnectionParams.setConnectionTimeout(
				httpParams,
				this.timeout
		);
		HttpConnectionParams.setSoTimeout(
				httpParams,
				this.timeout
		);

		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// Each call gets its own thread-safe manager with both schemes, torn down in the caller's
		// finally block.
		final ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		return new DefaultHttpClient(cm, httpParams);
	}

	@Override
	public void run() {
		// Each branch posts its own result before returning.
		switch (this.mode) {
			case 0:
				this.doGet();
				break;
			case 1:
				this.doPost();
				break;
			case 2:
				this.doFormPost();
				break;
		}
		// Called after every run, whatever the mode and whether or not the request succeeded.
		TaskThrottle.getInstance().onTaskFinished(this);
	}

}
