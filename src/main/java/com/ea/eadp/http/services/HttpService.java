package com.ea.eadp.http.services;

import java.io.IOException;

/**
 * Sends a request body to a URL and answers with the HTTP status code.
 */
public interface HttpService
{
	int post(String url, String contentType, String body) throws IOException;
}
