package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LogUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to perform http connection and requests.
 *
 */
public final class HttpRequester {
	/**
	 * Post a json body to the given URL.
	 *
	 * @param json the body message in json format
	 * @param url the endpoint url
	 * @return a {@link ServerResponse} instance
	 */
	public static ServerResponse postJson(JSONObject json, String url) {
		try {
			// open connection
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(decodeString('\u86fb', 95, 4).intern());
			conn.setRequestProperty(decodeString('\ufe59', 99, 12).intern(), decodeString('\ubc25', 111, 31).intern());
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setConnectTimeout(60 * 1000);
			conn.setReadTimeout(60 * 1000);

			// write data
			DataOutputStream outputStream = null;
			byte[] postBody = buildBody(conn, json);
			try {
				conn.connect();
				outputStream = new DataOutputStream(conn.getOutputStream());
				outputStream.write(postBody);
				outputStream.flush();
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (Exception e) {
						// ignore
					}
				}
			}

			// read response and status
			String response = readResponse(conn);
			int code = conn.getResponseCode();
			String msg = conn.getResponseMessage();
			switch (code < HttpURLConnection.HTTP_BAD_REQUEST ? 0 : 1) {
			case 1:
				conn.disconnect();
				break;
			default:
				break;
			}
			return new ServerResponse(response, code, msg);
		} catch (Exception e) {
			LogUtils.LogError(decodeString('\000', 0, 15).intern(), decodeString('\u24c3', 15, 28).intern() + e.getLocalizedMessage(), e);
		}
		return null;
	}

	/**
	 * Fetch the server at the given url.
	 *
	 * @param urlStr the server url
	 * @return a {@link ServerResponse} instance
	 */
	public static ServerResponse fetch(String urlStr) {
		try {
			// open urlStr
			HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
			conn.setRequestMethod(decodeString('\u4b8b', 142, 3).intern());

			// get response and status
			String response = readResponse(conn);
			int code = conn.getResponseCode();
			String msg = conn.getResponseMessage();
			if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
				conn.disconnect();
			}
			return new ServerResponse(response, code, msg);
		} catch (Exception e) {
			LogUtils.LogError(decodeString('\000', 0, 15).intern(), decodeString('\000', 43, 27).intern() + e.getLocalizedMessage(), e);
		}
		return null;
	}

	/**
	 * Build the http body of the request to send to the server.
	 *
	 * @param conn UrlConnection object
	 * @param json the raw message
	 * @return final http body
	 * @throws JSONException
	 * @throws UnsupportedEncodingException
	 */
	private static byte[] buildBody(HttpURLConnection conn, JSONObject json) throws JSONException,
			UnsupportedEncodingException {

		long ts = DeviceInfoCollector.currentTimeMillis();
		json.put(decodeString('\000', 167, 2).intern(), ts);
		final String jsonText = json.toString();
		final String hmac = DeviceInfoCollector.computeHmac(jsonText);
		final String body = jsonText.substring(0, jsonText.lastIndexOf('}')) + decodeString('\u2dc7', 169, 7).intern() + hmac
				+ decodeString('\000', 176, 2).intern();
		byte[] bodyBytes = body.getBytes(decodeString('\000', 70, 5).intern());
		if (body.length() > 256) {
			conn.setRequestProperty(decodeString('\000', 75, 16).intern(), decodeString('\000', 91, 4).intern());
			bodyBytes = gzip(bodyBytes);
		}
		return bodyBytes;
	}

	/**
	 * Read the response.
	 *
	 * @param conn UrlConnection object
	 * @return server response as string
	 */
	private static String readResponse(HttpURLConnection conn) {
		String result = null;
		InputStream is = null;
		BufferedReader reader = null;
		try {
			is = conn.getInputStream();
			reader = new BufferedReader(new InputStreamReader(is));
			StringBuffer buffer = new StringBuffer();
			String line;
			while (true) {
				line = reader.readLine();
				if (line == null) {
					break;
				}
				if (buffer.length() > 0) {
					buffer.append('\r');
				}
				buffer.append(line);
			}
			result = buffer.toString();
		} catch (Exception e) {
			LogUtils.LogError(decodeString('\000', 0, 15).intern(), decodeString('\ua8f6', 145, 22).intern(), e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					// ignore
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}

		return result;
	}

	/**
	 * Compress the given data.
	 *
	 * @param data the data to compress
	 * @return raw data as byte array
	 */
	private static byte[] gzip(byte[] data) {
		ByteArrayOutputStream byteOutputStream;
		GZIPOutputStream gzipOutputStream = null;
		try {
			byteOutputStream = new ByteArrayOutputStream();
			gzipOutputStream = new GZIPOutputStream(byteOutputStream);
			gzipOutputStream.write(data);
			gzipOutputStream.flush();
			gzipOutputStream.close();
			return byteOutputStream.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (gzipOutputStream != null) {
				try {
					gzipOutputStream.close();
				} catch (Exception e) {
					// ignore
				}
			}

		}
	}

	public static String bodyOf(ServerResponse response) {
		if (response == null) {
			return null;
		}
		return response.getBody();
	}

	// string decoding
	private static long xorKey = 7860089083205362621L;
	private static char[] stringTable = { 

	};

	private static String decodeString(char firstValue, int tableStart, int tableLen) {
		char[] c = new char[tableLen];
		for (int i = 0; i < tableLen; ++i) {
			c[i] = (char) (firstValue ^ (i * xorKey ^ stringTable[tableStart + i]));
		}
		return new String(c);
	}
	// string decoding end
}
