/*
 * Posts a UTF-8 body to a URL in one blocking exchange and answers with the response status. The
 * connection is configured, written, read for its status and then disconnected, even when a step
 * throws.
 */
package com.ea.eadp.http.services;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HttpService over the platform's HttpURLConnection.
 */
public class AndroidHttpService implements HttpService
{
	/**
	 * Used for both connecting and reading, so a silent server makes post throw an IOException
	 * instead of hanging.
	 */
	private static final int TIMEOUT_MILLIS = 10000;

	@Override
	public int post(String url, String contentType, String body) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", contentType);
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			// The body's stream is already closed here; error statuses come back as numbers, not
			// exceptions.
			return connection.getResponseCode();
		}
		finally
		{
			connection.disconnect();
		}
	}
}
