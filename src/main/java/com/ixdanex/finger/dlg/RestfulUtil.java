/*
 * Builds and runs blocking HTTP GET and POST requests through AndroidHttpClient and hands back the
 * open response for the caller to read. RestfulBuilder collects the URL, query pairs, headers and
 * one kind of body. doGet or doPost turns these into a request and both pass it to execute, where
 * any status other than 200 becomes an exception. A successful call returns an HttpResult that
 * owns the still-open client and body stream; its read methods (toUTF8, toObject, toMap, save)
 * drain the stream and close the client. The first body setter called fixes the body kind, and
 * assertions stop later calls from mixing kinds.
 */
package com.ixdanex.finger.dlg;

import android.net.http.AndroidHttpClient;

import com.ixdanex.finger.error.UserNotOnServerException;
import com.ixdanex.finger.util.Logger;
import com.ixdanex.finger.util.StreamUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class RestfulUtil {
	static final Logger logger = Logger.getLogger(RestfulUtil.class);

	public static class RestfulBuilder {
		private String url;
		private List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
		private Map<String, String> headers = new HashMap<String, String>();
		private Map<String, String> params = new HashMap<String, String>();
		private Map<String, File> files = new HashMap<String, File>();
		private String content;

		/**
		 * Body kind is -1 until a body setter runs, then one of the three constants below; doPost
		 * picks the entity type from it.
		 */
		private int post_type = -1;
		final int POST_TYPE_JSON = 1;
		final int POST_TYPE_TEXT = 2;
		final int POST_TYPE_MULTIPART_FORM_DATA = 3;

		private RestfulBuilder() {
		}

		public static RestfulBuilder create(String url) {
			RestfulBuilder builder = new RestfulBuilder();
			builder.url = url;
			return builder;
		}

		public RestfulBuilder appendUrlParams(String name, String value) {
			urlParams.add(new BasicNameValuePair(name, value));
			return this;
		}

		public RestfulBuilder setHeader(String name, String value) {
			headers.put(name, value);
			return this;
		}

		/**
		 * Files and named text fields share the multipart kind, so both setters may be called
		 * repeatedly and mixed, and a repeated name replaces the earlier entry. Calling either one
		 * after putContent fails the assertion.
		 */
		public RestfulBuilder setFile(String name, File file) {
			Assert.assertTrue("", post_type == -1
					|| post_type == POST_TYPE_MULTIPART_FORM_DATA);
			files.put(name, file);
			post_type = POST_TYPE_MULTIPART_FORM_DATA;
			return this;
		}

		public RestfulBuilder setContent(String name, String value) {
			Assert.assertTrue("", post_type == -1
					|| post_type == POST_TYPE_MULTIPART_FORM_DATA);
			params.put(name, value);
			post_type = POST_TYPE_MULTIPART_FORM_DATA;
			return this;
		}

		/**
		 * Sets a raw text body. It is allowed only once and only before any other body setter, so
		 * setContent followed by putContent fails an assertion.
		 */
		public RestfulBuilder putContent(String content) {
			Assert.assertTrue("", this.content == null);
			Assert.assertTrue("", post_type == -1);
			this.content = content;
			post_type = POST_TYPE_TEXT;
			return this;
		}

		/**
		 * Serialises obj with Jackson into the same content field as the text overload, but marks
		 * it as JSON, which changes the Content-Type that doPost sends.
		 */
		public <T> RestfulBuilder putContent(T obj)
				throws JsonGenerationException, JsonMappingException,
				IOException {
			Assert.assertTrue("", content == null);
			Assert.assertTrue("", post_type == -1);
			ObjectMapper mapper = new ObjectMapper();
			content = mapper.writeValueAsString(obj);
			post_type = POST_TYPE_JSON;
			return this;
		}

		/**
		 * Form-encodes the query pairs in insertion order, so base with (a, "1 2") and (b, "x")
		 * yields base?a=1+2&b=x. With no pairs the URL is returned unchanged.
		 */
		public String getFormatedUrl() {
			return urlParams.isEmpty() ? url
					: (url + "?" + URLEncodedUtils.format(urlParams, "UTF-8"));
		}

		/**
		 * Only 200 passes; every other code throws, including other 2xx codes such as 204. A 404
		 * body is read to tell a missing user apart from a missing resource, and a failed read
		 * falls back to the plain not-found case.
		 */
		private void errorResponseCodeHandler(HttpResponse response)
				throws FileNotFoundException, IOException,
				AuthenticationException {
			switch (response.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_OK:
				return;
			case HttpStatus.SC_NOT_FOUND:
				String sResponseTip;
				try {
					sResponseTip = StreamUtil
							.readToEnd(response.getEntity().getContent())
							.toString("utf-8");
				} catch (Exception e) {
					sResponseTip = "";
					logger.e(e, "read content failed");
				}
				if (sResponseTip.contains("user not exists")) {
					throw new UserNotOnServerException(sResponseTip);
				} else {
					throw new FileNotFoundException(response.getStatusLine()
							.getReasonPhrase());
				}

			case HttpStatus.SC_UNAUTHORIZED:
				throw new AuthenticationException(response.getStatusLine()
						.getReasonPhrase());
			default:
				throw new RuntimeException(response.getStatusLine()
						.getReasonPhrase());
			}
		}

		/**
		 * A new client is created for each request. On success it is not closed here but handed to
		 * the HttpResult together with the body stream. On any failure, including a status
		 * rejected by errorResponseCodeHandler, it is closed before the exception is rethrown.
		 */
		private HttpResult execute(HttpRequestBase request)
				throws ClientProtocolException, IOException,
				AuthenticationException {
			logger.i(request.getURI().toString());
			AndroidHttpClient client = AndroidHttpClient.newInstance("");
			try {
				client.enableCurlLogging("curl", 6);
				// Builder headers are added with addHeader after doPost has set Content-Type, so a
				// builder Content-Type header is sent alongside it rather than replacing it.
				for (Map.Entry<String, String> header : headers.entrySet()) {
					request.addHeader(header.getKey(), header.getValue());
				}
				HttpResponse response = client.execute(request);
				errorResponseCodeHandler(response);
				InputStream input = response.getEntity().getContent();
				return new HttpResult(client, input);
			} catch (Exception ex) {
				client.close();
				throw ex;
			}
		}

		/**
		 * Only the URL and query pairs are used; any body set on the builder is ignored.
		 */
		public HttpResult doGet() throws IOException, AuthenticationException {
			HttpGet request = new HttpGet(getFormatedUrl());
			return execute(request);
		}

		public HttpResult doPost() throws AuthenticationException,
				ClientProtocolException, IOException {
			HttpPost request = new HttpPost(getFormatedUrl());
			HttpEntity entity = null;
			switch (post_type) {
			case POST_TYPE_JSON:
				request.setHeader("Content-Type",
						"application/json;charset=UTF-8");
				entity = new StringEntity(content, "UTF-8");
				break;
			case POST_TYPE_TEXT:
				request.setHeader("Content-Type", "text/plain;charset=UTF-8");
				entity = new StringEntity(content, "UTF-8");
				break;
			case POST_TYPE_MULTIPART_FORM_DATA:
				// Text fields are added before files. Within each group the order follows HashMap
				// iteration, not the order of the calls.
				MultipartEntityBuilder builder = MultipartEntityBuilder
						.create();
				for (Map.Entry<String, String> entry : params.entrySet()) {
					builder.addTextBody(entry.getKey(), entry.getValue());
				}
				for (Map.Entry<String, File> entry : files.entrySet()) {
					builder.addBinaryBody(entry.getKey(), entry.getValue());
				}
				entity = builder.build();
				break;
			default:
				Assert.assertEquals("", false);
				break;
			}
			request.setEntity(entity);
			return execute(request);
		}

	}

	/**
	 * Holds an open client and its response stream. Every read method closes the client in a
	 * finally block whether or not reading succeeded, so a second read runs after the client is
	 * already closed.
	 */
	public static class HttpResult {
		private AndroidHttpClient _client;
		private InputStream _input;

		public HttpResult(AndroidHttpClient client, InputStream input) {
			_client = client;
			_input = input;
		}

		/**
		 * Throws so that string concatenation or logging cannot stand in for reading the body;
		 * toUTF8 is the explicit way to get text.
		 */
		@Deprecated
		@Override
		public String toString() {
			throw new UnsupportedOperationException();
		}

		public String toUTF8() throws IOException {
			try {
				return StreamUtil.readToEnd(_input).toString("utf-8");
			} finally {
				_client.close();
			}
		}

		/**
		 * Reads the whole body into memory before Jackson maps it to clazz.
		 */
		public <T> T toObject(Class<T> clazz) throws JsonParseException,
				JsonMappingException, IOException {
			try {
				ObjectMapper mapper = new ObjectMapper();
				return mapper.readValue(StreamUtil.readToEnd(_input)
						.toByteArray(), clazz);
			} finally {
				_client.close();
			}
		}

		public Map<?, ?> toMap() throws JsonParseException,
				JsonMappingException, IOException {
			// Maps the JSON body through the raw Map class, so keys and values come back untyped.
			return this.<Map> toObject(Map.class);
		}

		/**
		 * The client is closed even if copying fails. The output stream is closed here after a
		 * successful copy and flush; save(File) closes its file stream on failure too.
		 */
		private void save(OutputStream out) throws IOException {
			try {
				StreamUtil.streamCopy(_input, out);
				out.flush();
				out.close();
			} finally {
				_client.close();
			}
		}

		/**
		 * FileOutputStream creates or truncates the file before the copy starts, so a failed
		 * download leaves a partial or empty file behind.
		 */
		public void save(File file) throws IOException {
			OutputStream out = new FileOutputStream(file);
			try {
				save(out);
			} finally {
				out.close();
			}
		}
	}
}
