package com.cyrevik.bestadhan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Asks a Shoutcast server for its status page, 7.html beside the stream's address, and hands the
 * listener what it reads. A failure goes to onError with the stream's URL and a negative code;
 * onInfo then still gets ShoutcastMetadata.empty().
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastMetadata> {
	public interface Listener {
		void onInfo(ShoutcastMetadata metadata);

		void onError(String url, int code);
	}

	static final int ERROR_CONNECTION = -1;
	private static final int ERROR_HTTP_STATUS = -2;
	static final int ERROR_PARSE = -3;
	private static final int ERROR_BAD_URL = -4;
	// The servers send the page only to browsers; other clients get the stream itself.
	private static final String USER_AGENT = "Mozilla/5.0 (compatible)";
	private static final int TIMEOUT_MILLIS = 10000;

	private final Listener listener;
	private String url;
	private int errorCode;

	public ShoutcastInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastMetadata doInBackground(String... urls) {
		url = urls[0];
		try {
			URL stream = new URL(url);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection)page.openConnection();
			try {
				connection.setRequestProperty("User-Agent", USER_AGENT);
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = ERROR_HTTP_STATUS;
					return ShoutcastMetadata.empty();
				}
				ShoutcastMetadata metadata = parse(read(connection.getInputStream()));
				if(metadata == null) {
					errorCode = ERROR_PARSE;
					return ShoutcastMetadata.empty();
				}
				return metadata;
			} finally {
				connection.disconnect();
			}
		} catch(MalformedURLException e) {
			errorCode = ERROR_BAD_URL;
		} catch(IOException e) {
			errorCode = ERROR_CONNECTION;
		}
		return ShoutcastMetadata.empty();
	}

	@Override
	protected void onPostExecute(ShoutcastMetadata metadata) {
		if(errorCode != 0)
			listener.onError(url, errorCode);
		listener.onInfo(metadata);
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * The body holds "current listeners,status,peak,max,unique listeners,bitrate,song title"; the
	 * title may itself hold commas. Null when the page is not of that form.
	 */
	static ShoutcastMetadata parse(String page) {
		int start = page.indexOf("<body>");
		int end = page.indexOf("</body>", start);
		if(start < 0 || end < 0)
			return null;
		String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
		if(values.length < 7)
			return null;
		try {
			return new ShoutcastMetadata(Integer.parseInt(values[0]), Integer.parseInt(values[1]),
					Integer.parseInt(values[2]), Integer.parseInt(values[3]),
					Integer.parseInt(values[4]), Integer.parseInt(values[5]), values[6]);
		} catch(NumberFormatException e) {
			return null;
		}
	}
}
