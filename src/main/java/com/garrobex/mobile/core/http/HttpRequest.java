package com.garrobex.mobile.core.http;

import android.graphics.BitmapFactory;

import com.garrobex.mobile.core.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This class implements HTTP protocol
 */
public final class HttpRequest {
	// Statics

	private static String sUserAgent;

	/**
	 * Matches a whole type/subtype string such as "application/vnd.api+json", with an optional
	 * "x-" prefix.
	 */
	private static final Pattern CONTENT_TYPE_PATTERN = Pattern
			.compile("^((?:[xX]-)?[a-zA-Z\\*]+/[\\w\\+\\*-]+[\\.[\\w\\+-]+]*)$");

	/**
	 * Sets user-agent for all subsequent calls
	 * 
	 * @param userAgent
	 *            - user agent string to set
	 */
	public static void setUserAgent(String userAgent) {
		// Static, so the value is shared by every request that sets headers after this call.
		sUserAgent = userAgent;
	}

	/**
	 * Gets current user agent
	 */
	public static String getUserAgent() {
		return sUserAgent;
	}

	private boolean mCanBeCanceled = false;
	private HttpClient mHttpClient = null;
	private HttpRequestBase mHttpMethod = null;

	// Actions

	/**
	 * Executes HTTP GET request
	 * 
	 * @param url
	 *            - request URL
	 */
	public static HttpResponse get(String url) {
		return execute("GET", url, null, null);
	}

	/**
	 * Executes HTTP GET request
	 * 
	 * @param url
	 *            - request URL
	 * @param headers
	 *            - custom request headers
	 */
	public static HttpResponse get(String url, HttpHeaders headers) {
		return execute("GET", url, headers, null);
	}

	/**
	 * Executes HTTP POST request
	 * 
	 * @param url
	 *            - request URL
	 * @param request
	 *            - custom request data
	 */
	public static HttpResponse post(String url, byte[] request) {
		return execute("POST", url, null, request);
	}

	/**
	 * Executes HTTP POST request
	 * 
	 * @param url
	 *            - request URL
	 * @param request
	 *            - custom request data
	 */
	public static HttpResponse post(String url, HttpHeaders headers,
			byte[] request) {
		return execute("POST", url, headers, request);
	}

	/**
	 * Timeout is the connection timeout in milliseconds. A value of 0 or less uses the client
	 * defaults. Errors never propagate; they come back as status 0 with the exception text.
	 */
	public static HttpResponse execute(String method, String url,
			HttpHeaders headers, byte[] request, int timeout) {
		HttpClient httpClient = null;

		HttpResponse response = new HttpResponse();

		try {
			HttpRequestBase httpMethod = null;
			try {
				if (timeout > 0) {
					HttpParams httpParams = new BasicHttpParams();
					HttpConnectionParams
							.setConnectionTimeout(httpParams, timeout);

					httpClient = new DefaultHttpClient(httpParams);
				} else
					httpClient = new DefaultHttpClient();

				httpMethod = createHttpMethod(method, url, request);
				setHeaders(method, httpMethod, headers);

				org.apache.http.HttpResponse httpResponse = httpClient
						.execute(httpMethod);
				processHttpResponse(url, httpResponse, response);
			} catch (Exception ex) {
				// Abort connection
				if (httpMethod != null)
					httpMethod.abort();

				response.status = 0;
				response.statusText = ex.toString();
			}
		} finally {
			// The body is fully buffered in processHttpResponse, so shutting down the per-call
			// client does not lose response data.
			httpClient.getConnectionManager().shutdown();
		}

		return response;
	}

	/**
	 * Cancels the current request if it can be canceled
	 */
	public void cancelRequest() {
		// Does nothing unless the last instance execute was started with canBeCancelled true.
		if (mCanBeCanceled) {
			// Abort connection
			if (mHttpMethod != null) {
				mHttpMethod.abort();
				mHttpMethod = null;
			}

			if (mHttpClient != null
					&& mHttpClient.getConnectionManager() != null) {
				mHttpClient.getConnectionManager().shutdown();
				mHttpClient = null;
			}
		}
	}

	/**
	 * Keeps the client and method in fields so that cancelRequest can abort this call. Failures
	 * are returned as status 0, with the exception text in statusText.
	 */
	public HttpResponse execute(String method, String url,
			HttpHeaders headers, byte[] request, int timeout,
			boolean canBeCancelled) {
		HttpResponse response = new HttpResponse();

		// Clean up previous call
		mCanBeCanceled = canBeCancelled;
		// This runs after the new flag is set, so a previous call's client and method are only
		// released when this call is cancellable.
		cancelRequest();

		try {

			if (timeout > 0) {
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams
						.setConnectionTimeout(httpParams, timeout);

				mHttpClient = new DefaultHttpClient(httpParams);
			} else
				mHttpClient = new DefaultHttpClient();

			mHttpMethod = createHttpMethod(method, url, request);
			setHeaders(method, mHttpMethod, headers);

			org.apache.http.HttpResponse httpResponse = mHttpClient
					.execute(mHttpMethod);
			processHttpResponse(url, httpResponse, response);
		} catch (Exception ex) {
			// Abort connection
			if (mHttpMethod != null) {
				mHttpMethod.abort();
			}

			response.status = 0;
			response.statusText = ex.toString();
		}

		finally {
			// cancelRequest may have shut the client down and cleared the field already.
			if (mHttpClient != null) {
				mHttpClient.getConnectionManager().shutdown();
			}
		}

		return response;
	}

	/**
	 * Executes HTTP request
	 * 
	 * @param method
	 *            - HTTP request verb
	 * @param url
	 *            - request address
	 * @param request
	 *            - custom request
	 */
	public static HttpResponse execute(String method, String url,
			HttpHeaders headers, byte[] request) {

		// A timeout of 0 sets no explicit connection timeout.
		return execute(method, url, headers, request, 0);
	}

	/**
	 * Processes HTTP response
	 * 
	 * @param url
	 *            - request URL
	 * @param httpResponse
	 *            - Apache HTTP response
	 * @param respObj
	 *            - HttpResponse object to fill
	 */
	private static void processHttpResponse(String url,
			org.apache.http.HttpResponse httpResponse, HttpResponse respObj)
			throws IOException {
		// A null response leaves respObj unchanged.
		if (httpResponse == null) {
			return;
		}

		// read http status
		respObj.status = httpResponse.getStatusLine().getStatusCode();
		respObj.statusText = httpResponse.getStatusLine().getReasonPhrase();

		// create headers
		respObj.headers = HttpHeaders.parseHeaders(url,
				httpResponse.getAllHeaders());

		// parse content type
		parseContentType(respObj);

		// process other headers
		if (respObj.headers != null) {
			respObj.expiresString = respObj.headers.getHeaderValue("Expires");
			try {
				// An Expires value that cannot be parsed gives expires 0.
				if (respObj.expiresString != null) {
					respObj.expires = HttpDateTime
							.parse(respObj.expiresString);
				}
			} catch (IllegalArgumentException iae) {
				// problem parsing the date
				respObj.expires = 0;
			}
		}
		// record receipt time
		respObj.received = System.currentTimeMillis();

		HttpEntity responseEntity = httpResponse.getEntity();
		// A HEAD request or a response without body has no entity, so there is nothing to read.
		if (responseEntity == null) {
			return;
		}
		// This starts as the header length (-1 when unknown) and is replaced below by the size
		// actually read or decoded.
		respObj.contentLength = responseEntity.getContentLength();

		// Unzip response
		Header ceheader = responseEntity.getContentEncoding();
		if (ceheader != null) {
			HeaderElement[] codecs = ceheader.getElements();
			for (int i = 0; i < codecs.length; i++) {
				// Only gzip is unwrapped. GzipDecompressingEntity reports length -1.
				if (codecs[i].getName().equalsIgnoreCase("gzip")) {
					responseEntity = new GzipDecompressingEntity(httpResponse
							.getEntity());
					break;
				}
			}
		}

		// Read body

		if (responseEntity != null) {
			// BufferedHttpEntity holds the body in memory, so it stays readable after the
			// connection manager is shut down.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
					responseEntity);
			InputStream is = bufHttpEntity.getContent();

			// Workaround to calculate content length for images.
			// In most cases it should satisfy
			if (!StringUtil.isNullOrEmpty(respObj.mimeType)
					&& respObj.mimeType.startsWith("image/")) {
				respObj.bitmap = BitmapFactory.decodeStream(is);
				// The length is the decoded bitmap's memory size. Example: 100x50 pixels at 400
				// row bytes gives 400*50 = 20000.
				if (respObj.bitmap != null)
					respObj.contentLength = respObj.bitmap.getRowBytes()
							* respObj.bitmap.getHeight();
			}

			// If it's not a bitmap read all of a stream into byte array
			if (respObj.bitmap == null) {
				// A failed decode has consumed the stream, so the buffered body is read anew.
				respObj.data = readResponseStream(bufHttpEntity.getContent());
				respObj.contentLength = respObj.data.length;
			}
		}
	}

	/**
	 * Parses the content-type header and fills HttpResponse object
	 * 
	 * @param respObj
	 *            - HttpResponse object to fill
	 */
	private static void parseContentType(HttpResponse respObj) {
		// Example: "text/html; charset=UTF-8" gives mimeType "text/html", encoding "utf-8" and
		// transferEncoding "". For "text/html; charset=utf-8; x", transferEncoding is "x". With no
		// header, all three stay "".
		if ((respObj == null) || (respObj.headers == null)) {
			return;
		}

		String mimeType = "", encoding = "", transferEncoding = "";

		String contentType = respObj.headers.getHeaderValue("content-type");
		if (!StringUtil.isNullOrEmpty(contentType)) {
			int idx = contentType.indexOf(';');
			if (idx >= 0) {
				mimeType = contentType.substring(0, idx);
				// Without an '=', the text after the ';' becomes both the encoding and the
				// transferEncoding. For example, "text/plain; foo" gives "foo" for both.
				int eidx = contentType.indexOf('=', idx);
				if (eidx > 0) {
					idx = contentType.indexOf(';', eidx);
					if (idx < eidx)
						idx = contentType.length();
					encoding = contentType.substring(eidx + 1, idx);
				} else
					encoding = contentType.substring(idx + 1);

				encoding = encoding.trim().toLowerCase();

				if (idx < contentType.length() - 1) {
					transferEncoding = contentType.substring(idx + 1).trim()
							.toLowerCase();
				}
			} else
				mimeType = contentType;

			mimeType = mimeType.trim().toLowerCase();

			try {
				Matcher m = CONTENT_TYPE_PATTERN.matcher(mimeType);
				// A type that does not match the pattern as a whole is replaced by "text/plain".
				if (m.find())
					mimeType = m.group(1);
				else
					mimeType = "text/plain";
			} catch (IllegalStateException ise) {
			}
		}

		respObj.mimeType = mimeType;
		respObj.encoding = encoding;
		respObj.transferEncoding = transferEncoding;
	}

	/**
	 * Reads response stream
	 * 
	 * @param is
	 *            - input stream
	 * @return array of bytes read from the stream
	 * @throws IOException
	 *             if problem occurs during I/O operation
	 */
	private static byte[] readResponseStream(InputStream is) throws IOException {
		// Reads in 1 KB chunks until read() returns 0 or less. An empty stream yields an empty
		// array.
		ByteArrayOutputStream bos = null;
		try {
			int bufsize = 1024;
			byte[] buffer = new byte[bufsize];
			int i;
			bos = new ByteArrayOutputStream();
			while ((i = is.read(buffer, 0, bufsize)) > 0)
				bos.write(buffer, 0, i);
		} finally {
			if (bos != null) {
				bos.flush();
				bos.toByteArray();
				bos.close();
			}
		}

		return bos != null ? bos.toByteArray() : null;
	}

	/**
	 * Creates Apache HttpMethod
	 * 
	 * @param method
	 *            - HTTP request verb
	 * @param url
	 *            - request URL
	 * @param request
	 *            - custom request data
	 * @return HTTP method instance
	 * @throws Exception
	 */
	private static HttpRequestBase createHttpMethod(String method, String url,
			byte[] request) throws Exception {
		HttpRequestBase httpRequest;

		// Set http verb
		if ("GET".equalsIgnoreCase(method)) {
			httpRequest = new HttpGet(url);
		} else if ("POST".equalsIgnoreCase(method)) {
			httpRequest = new HttpPost(url);
			// A POST with a null body is sent without an entity.
			if (request != null)
				((HttpPost) httpRequest).setEntity(new ByteArrayEntity(request));
		} else if ("HEAD".equalsIgnoreCase(method))
			httpRequest = new HttpHead(url);
		else {
			throw new Exception("Method " + method + " not supported");
		}

		return httpRequest;
	}

	/**
	 * Sets all the request headers
	 * 
	 * @param method
	 *            - HTTP request verb
	 * @param request
	 *            - request message to set headers on
	 * @param headers
	 *            - HttpHeaders to set
	 * @throws IOException
	 *             if problem occurs during I/O operation
	 */
	private static void setHeaders(String method, AbstractHttpMessage request,
			HttpHeaders headers) throws IOException {
		// Default headers
		// Set user agent
		if (sUserAgent != null)
			request.setHeader("User-Agent", sUserAgent);

		// Defaults are set first, so caller headers set below with setHeader replace them.
		request.setHeader("Content-Language", "en-US");
		request.setHeader("Cache-Control", "no-store,no-cache");
		request.setHeader("Accept", "*/*");

		// enable gzip
		if (!request.containsHeader("Accept-Encoding")) {
			request.addHeader("Accept-Encoding", "gzip");
		}

		// set Content-Type for POST method
		if (method.equals("POST")) {
			if (headers == null
					|| !headers.containsHeader("Content-Type")) {
				request.setHeader("Content-Type",
						"application/x-www-form-urlencoded");
			}
		}

		if (headers == null) {
			return;
		}

		// set other headers
		HttpHeader[] httpHeaders = headers.getHeaders();
		for (HttpHeader header : httpHeaders) {
			// Headers with an empty name or value are skipped.
			if (StringUtil.isNullOrEmpty(header.name)
					|| StringUtil.isNullOrEmpty(header.value)) {
				continue;
			}

			request.setHeader(header.name, header.value);
		}

		StringBuilder cookieString = new StringBuilder(256);
		HttpCookie[] cookies = headers.getCookies();
		for (HttpCookie cookie : cookies) {
			if (StringUtil.isNullOrEmpty(cookie.name)) {
				continue;
			}
			if (cookieString.length() > 0) {
				cookieString.append(';').append(' ');
			}
			// Example: cookies a=1 and b with a null value give "a=1; b". Cookies with an empty
			// name are left out.
			cookieString.append(cookie.name);
			if (cookie.value != null) {
				cookieString.append('=').append((cookie.value));
			}
		}

		if (cookieString.length() > 0) {
			// This replaces any Cookie header passed among the custom headers.
			request.setHeader("Cookie",
					cookieString.toString());
		}
	}

	// Inner classes

	/**
	 * Helper class to decompress already compressed Entities on the fly
	 */
	@SuppressWarnings("deprecation")
	static class GzipDecompressingEntity extends HttpEntityWrapper {

		/**
		 * Constructor.
		 * 
		 * @param entity
		 *            - entity to wrap
		 */
		public GzipDecompressingEntity(final HttpEntity entity) {
			super(entity);
		}

		@Override
		public InputStream getContent() throws IOException,
				IllegalStateException {
			// the wrapped entity's getContent() decides about repeatability
			InputStream wrappedin = wrappedEntity.getContent();
			// Each call wraps a fresh stream from the wrapped entity.
			return new GZIPInputStream(wrappedin);
		}

		/**
		 * The decompressed size is not known in advance.
		 */
		@Override
		public long getContentLength() {
			// length of ungzipped content is not known
			return -1;
		}

	}
}
