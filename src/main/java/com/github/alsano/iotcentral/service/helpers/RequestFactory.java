/*
 * Sends GET, POST and PUT requests over HttpURLConnection with a bearer token and returns the
 * response body as one string. Each call opens a new connection into the shared connection field
 * and applies the headers. POST and PUT then write a UTF-8 body. Every call runs handleError
 * before handleSuccess: handleError turns any status other than 200 or 201 into a DataException
 * carrying the mapped code and the error body, so handleSuccess only reads the success stream.
 * Because the connection lives in a field, calls on one instance must not overlap.
 */
package com.github.alsano.iotcentral.service.helpers;

import com.github.alsano.iotcentral.service.exceptions.DataException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class RequestFactory {

    private String accessToken;
    /**
     * Replaced on every request; handleError and handleSuccess read the status and streams from
     * whichever connection was opened last.
     */
    private HttpURLConnection connection;
    /**
     * Optional extra headers, applied after the authorization header; null means none.
     */
    private HashMap<String, String> headers;

    public RequestFactory(String token)
    {
        this.accessToken = token;
    }

    public String get(String path) throws DataException {
        try {
            URL url = new URL(path);

            this.connection = (HttpURLConnection) url.openConnection();
            this.connection.setRequestMethod("GET");
            this.applyHeaders();
            // getResponseCode inside handleError sends the request and waits for the reply, so
            // failures surface as a DataException with their status rather than as the
            // IllegalAccessError in handleSuccess.
            this.handleError();
            return this.handleSuccess();

        } catch (IOException ex) {
            // A malformed URL also lands here, since MalformedURLException is an IOException.
            throw new DataException("I/O exception occured", DataException.IOTCENTRAL_DATA_EXCEPTION_CODES.IOEXCEPTION);
        }
    }

    public String post(String path, String data) throws DataException {
        try {
            URL url = new URL(path);
            // Encoded before the connection is opened so Content-Length counts bytes, not
            // characters: "é" is one char but two UTF-8 bytes.
            byte[] body = data.getBytes("UTF-8");

            this.connection = (HttpURLConnection) url.openConnection();
            this.connection.setRequestMethod("POST");
            this.applyHeaders();
            this.connection.setDoOutput(true);
            this.connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            // The body must be fully written before the response code is read, because reading it
            // ends the request phase.
            OutputStream outStream = this.connection.getOutputStream();
            outStream.write(body);
            outStream.flush();
            outStream.close();
            
            this.handleError();
            return this.handleSuccess();

        } catch (IOException ex) {
            throw new DataException("I/O exception occured", DataException.IOTCENTRAL_DATA_EXCEPTION_CODES.IOEXCEPTION);
        }
    }
    public String put(String path, String data) throws DataException {
        try {
            URL url = new URL(path);
            byte[] body = data.getBytes("UTF-8");

            this.connection = (HttpURLConnection) url.openConnection();
            this.connection.setRequestMethod("PUT");
            this.applyHeaders();
            this.connection.setDoOutput(true);
            this.connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            OutputStream outStream = this.connection.getOutputStream();
            outStream.write(body);
            outStream.flush();
            outStream.close();
            
            this.handleError();
            return this.handleSuccess();

        } catch (IOException ex) {
            throw new DataException("I/O exception occured", DataException.IOTCENTRAL_DATA_EXCEPTION_CODES.IOEXCEPTION);
        }
    }

    private void applyHeaders()
    {
        // Set first, so a caller header under the same name replaces this value.
        this.connection.setRequestProperty("authorization", "Bearer " + this.accessToken);
        if(this.headers != null)
        {
            for (String key: this.headers.keySet())
            {
                this.connection.setRequestProperty(key, this.headers.get(key));
            }
        }
    }

    /**
     * Kept by reference and read on each later request, so changes to the map after this call
     * affect later requests too.
     */
    public void setHeaders(HashMap<String, String> headers)
    {
        this.headers = headers;
    }

    private void handleError() throws DataException {
        BufferedReader br = null;
        try {
            final Integer statusCode = this.connection.getResponseCode();
            // Only 200 and 201 count as success; any other status, including 202 and 204, ends in
            // a DataException.
            if (!(statusCode.equals(HttpURLConnection.HTTP_CREATED) || statusCode.equals(HttpURLConnection.HTTP_OK))) {
                // A reply with no body, such as a 204, has no error stream.
                if (this.connection.getErrorStream() == null) {
                    // The message is empty and the code is whatever the enum maps the status to.
                    throw new DataException("", statusCode);
                }
                br = new BufferedReader(new InputStreamReader(this.connection.getErrorStream()));

                final StringBuilder stringBuilder = new StringBuilder();
                String bufferedStrChunk = null;

                // Lines are joined without separators, so an error body "a\nb" becomes "ab".
                while ((bufferedStrChunk = br.readLine()) != null) {
                    stringBuilder.append(bufferedStrChunk);
                }

                throw new DataException(stringBuilder.toString(), statusCode);
            }

        } catch (IOException ex) {
            // Also reached when the status itself cannot be read.
            throw new DataException("I/O exception occured", DataException.IOTCENTRAL_DATA_EXCEPTION_CODES.IOEXCEPTION);
        }
    }

    private String handleSuccess() throws IOException {
        BufferedReader br = null;
        final Integer statusCode = this.connection.getResponseCode();
        if (statusCode.equals(HttpURLConnection.HTTP_CREATED) || statusCode.equals(HttpURLConnection.HTTP_OK)) {
            br = new BufferedReader(new InputStreamReader(this.connection.getInputStream()));
        } else {
            // Reachable only if this runs without handleError first, since handleError already
            // rejects every other status.
            throw new IllegalAccessError("Request wasn't successfull");
        }
        final StringBuilder stringBuilder = new StringBuilder();
        String bufferedStrChunk = null;

        while ((bufferedStrChunk = br.readLine()) != null) {
            stringBuilder.append(bufferedStrChunk);
        }

        return stringBuilder.toString();
    }

}
