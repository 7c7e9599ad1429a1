/*
 * Performs one request for a URL and reports the outcome through an Xhr callback that takes an
 * error result and a response result, one of them null. Callers configure it with the chained
 * setters and then call start, which either runs the request on the calling thread with delivery
 * deferred through the Timer, or runs it on a new thread. run sends URLs starting with http
 * through HttpURLConnection and treats anything else as a local file path. Both paths fill the
 * single shared XhrResult and classify the content as text, image or binary from its MIME type.
 */
package com.ibm.vida.rave.core.internal.nativeImpl.xhr;

import com.ibm.vida.rave.core.context.RaveOperationalMode;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.timer.Timer;
import com.ibm.vida.rave.core.nativeImpl.timer.TimerEvent;
import com.ibm.vida.rave.core.nativeImpl.xhr.Xhr;
import com.ibm.vida.rave.core.nativeImpl.xhr.XhrResult;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.FileNameMap;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class XhrRunnable implements Runnable {
    /**
     * Set only by start when the request runs on its own thread.
     */
    private Thread thread;
    private final String url;
    /**
     * Starts as an empty map so the header loop in processHttpRequest works when no headers were
     * given; headers() replaces it rather than merging.
     */
    private OMap<String, String> headers = new OMap<>();
    private String mimeType;
    private String responseType;
    private String method = "GET";
    private String data;
    /**
     * Receives (result, null) on failure or (null, result) on success; start may replace it with a
     * wrapper that defers delivery.
     */
    private Xhr.Callback<XhrResult> callback;

    @Override
    public void run() {
        try {
            // The check is a case-insensitive prefix test, so http and https URLs, and any string
            // beginning with those letters, take the network path.
            if( url.toLowerCase().startsWith("http")) {
                processHttpRequest();
            } else {
                // A local read has no response code, so success is assumed up front; the status
                // check after the try then passes unless an exception was thrown.
                result.status = 200;
                processLocalRequest();
            }
        } catch (Exception e) {
            // Any exception, such as a missing file or a failed connection, is reported as an
            // error with its message copied into both message and statusText, and the status check
            // below is skipped.
            result.message = result.statusText = e.getMessage();
            callback.callback( result, null);
            return;
        }
        // 2xx and 304 count as success; e.g. a 404 recorded by processInput goes to the error
        // argument, with message equal to the status text.
        if( result.status >=200 && result.status < 300 || result.status==304) {
            callback.callback( null, result);
        } else {
            callback.callback( result, null);
        }
    }

    public XhrRunnable(String url, Xhr.Callback<XhrResult> respondCallback) {
        this.url = url;
        this.callback = respondCallback;
    }
    /**
     * The map must not be null, because processHttpRequest iterates over its keys.
     */
    public XhrRunnable headers(OMap<String, String> headers) {
        this.headers = headers;
        return this;
    }

    /**
     * Sent as the Accept header; it is set after the caller's headers, so it replaces any Accept
     * entry among them.
     */
    public XhrRunnable mimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public XhrRunnable method(String method) {
        this.method = method;
        return this;
    }

    /**
     * processInput overwrites this field with the server's Content-Type, so after an HTTP request
     * the getter returns that value instead of the one set here.
     */
    public XhrRunnable responseType(String responseType) {
        this.responseType = responseType;
        return this;
    }

    public String responseType() {
        return this.responseType;
    }


    /**
     * When non-null, this is sent as a UTF-8 request body; local requests ignore it.
     */
    public XhrRunnable data(String data) {
        this.data = data;
        return this;
    }

    public void start () {
        // When MODE is 1 there is no worker thread, and run executes right here on the caller's
        // thread.
        if( RaveOperationalMode.MODE==1) {
            // deliver the result through the timer instead of calling back directly
            final Xhr.Callback<XhrResult> originalCallback = callback;
            callback = new Xhr.Callback<XhrResult>() {
                @Override
                public void callback(final XhrResult error, final XhrResult response) {
                    // The error and response are captured as finals so the timer event can pass
                    // them unchanged to the original callback.
                    Timer.INSTANCE.addEvent(new TimerEvent() {
                        @Override
                        public boolean run(double elapsed) {
                            originalCallback.callback(error, response);
                            return true;
                        }
                    });

                }
            };
            // The callback must be wrapped before run, because run reads the field when it
            // finishes.
            run();
        } else {
            // Otherwise both the request and the callback run on the new thread, not the caller's.
            thread = new Thread(this);
            thread.start();
        }
    }

    public void abort() {
        //Todo: How do we stop an HttpUrlConnection
    }




    private void processHttpRequest() throws Exception{

        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();

        //add request header
        con.setRequestMethod(method);
        // The default User-Agent is set before the caller's headers, so a User-Agent entry in
        // headers replaces it.
        con.setRequestProperty("User-Agent", DEFAULT_USER_AGENT);
        for( String key: headers.keySet() ) {
            con.setRequestProperty(key, headers.get(key));
        }
        if( mimeType!=null) {
            con.setRequestProperty("Accept", mimeType);
        }

        // Send request body
        if( data!=null) {
            // setDoOutput must come before getOutputStream, or HttpURLConnection refuses to open
            // an output stream.
            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.write(data.getBytes(StandardCharsets.UTF_8));
            wr.flush();
            wr.close();
        }
        processInput(con);


    }
    private void processInput(HttpURLConnection con) throws Exception{
        // getResponseCode waits for the response headers; the status text and Content-Type are
        // read from the same response.
        result.status = con.getResponseCode();
        result.statusText = con.getResponseMessage();
        // responseType is overwritten here with the server's Content-Type, which may be null.
        responseType = result.contentType = con.getContentType();
        // Null types and types mentioning text, html, xml or json stay TEXT, e.g.
        // application/json; any type containing image becomes IMAGE, even image/svg+xml; anything
        // else, e.g. application/octet-stream, is BINARY.
        int type = TEXT;
        if( result.contentType != null ) {
            if (result.contentType.contains("image")) {
                type = IMAGE;
            } else if (!result.contentType.contains("text") &&
                    !result.contentType.contains("html") &&
                    !result.contentType.contains("xml") &&
                    !result.contentType.contains("json") ) {
                type = BINARY;
            }
        }
        // The body is read only for success statuses, since getInputStream throws for 4xx and 5xx
        // responses; other statuses keep their status text as the message.
        if( result.status >=200 && result.status < 300 || result.status==304) {
            if (type == IMAGE) {
                BufferedInputStream in = new BufferedInputStream(con.getInputStream());
                // ImageIO.read returns null when no installed reader recognises the data, so
                // binary can be null for an image response.
                result.binary = ImageIO.read(in);
                in.close();
            } else if (type == BINARY) {
                int c;
                BufferedInputStream in = new BufferedInputStream(con.getInputStream());
                ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
                // The body is copied one byte at a time; the buffered stream spares each of these
                // reads a separate call to the underlying stream.
                while ((c = in.read()) != -1) {
                    byteArrayOut.write(c);
                }
                result.binary = byteArrayOut.toByteArray();
                in.close();
            } else {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuilder inBuffer = new StringBuilder();
                // The text is decoded with the platform default charset, and readLine drops each
                // line terminator before a newline is appended, so CRLF bodies come back with LF
                // endings and non-empty text always ends in a newline.
                while ((inputLine = in.readLine()) != null) {
                    inBuffer.append( inputLine + "\n" );
                }
                if( type==TEXT ) {
                    result.responseText = inBuffer.toString();
                }
                in.close();
            }
        } else {
            result.message = result.statusText;
        }
    }

    private  void processLocalRequest() throws Exception{
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String modifiedURL = url;
        if( modifiedURL.toLowerCase().startsWith("file://")) {
            modifiedURL = url.substring(7);
        }
        // The MIME type is guessed from the file name alone, then mapped to TEXT, IMAGE or BINARY
        // by the same rules as processInput.
        result.contentType = fileNameMap.getContentTypeFor(modifiedURL);
        int type = TEXT;
        if( result.contentType != null ) {
            if (result.contentType.contains("image")) {
                type = IMAGE;
            } else if (!result.contentType.contains("text") &&
                    !result.contentType.contains("html") &&
                    !result.contentType.contains("xml") &&
                    !result.contentType.contains("json")) {
                type = BINARY;
            }
        }
        File file = new File( modifiedURL );

        //TODO: Add error handling
        FileInputStream fis = new FileInputStream(file);

        if (type == IMAGE) {
            BufferedInputStream in = new BufferedInputStream(fis);
            result.binary = ImageIO.read(in);
            in.close();
        } else if (type == BINARY) {
            int c;
            BufferedInputStream in = new BufferedInputStream(fis);
            ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
            while ((c = in.read()) != -1) {
                byteArrayOut.write(c);
            }
            result.binary = byteArrayOut.toByteArray();
            in.close();
        } else {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(fis));
            String inputLine;
            StringBuilder inBuffer = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                inBuffer.append( inputLine + "\n" );
            }
            result.responseText = inBuffer.toString();
            in.close();
        }

    }


    /**
     * The single result object that whichever request path ran fills in; it is passed to the
     * callback as either the error or the response.
     */
    private final XhrResult result = new XhrResult();
    /**
     * Content classes chosen from the MIME type; each one sets how the body is read and where it
     * is stored.
     */
    private static final int TEXT = 0;
    private static final int IMAGE = 1;
    private static final int BINARY = 2;
    private static final String DEFAULT_USER_AGENT = "Mozilla/5.0";
}
