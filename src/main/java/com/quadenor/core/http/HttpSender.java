/*
 * Sends one POST per call over HttpURLConnection and reads the reply through FileUtils, which
 * closes the stream. The redirect choice is fixed per instance and applied to every connection it
 * opens.
 */
package com.quadenor.core.http;

import com.quadenor.core.utils.FileUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpSender {

    private final boolean followRedirects;

    public HttpSender(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    /**
     * POSTs the body with the headers and returns the response body; a failed connection or an error status throws.
     */
    public String executePost(String url, String body, Map<String, String> headers) throws HttpTransportException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // This setting affects this connection only and leaves the JVM-wide redirect default
            // untouched.
            connection.setInstanceFollowRedirects(followRedirects);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            OutputStream out = connection.getOutputStream();
            // The body is sent as UTF-8 bytes whatever charset the given headers name.
            out.write(body.getBytes("UTF-8"));
            out.close();
            // getInputStream throws for an error status
            return FileUtils.getFileAsString(connection.getInputStream());
        } catch (IOException e) {
            // Failures to connect, to write or to read, including an error status, all surface as
            // this one checked exception with the IOException as its cause.
            throw new HttpTransportException(e);
        }
    }
}
