/*
 * Builds and sends HTTP requests over HttpURLConnection: a GET whose body comes back as a string,
 * and a multipart POST that streams one file and hands the reply to an Android Handler. The
 * setters gather URL-encoded query parameters in a shared map and return this so calls chain. Each
 * request goes through connect(), which calls normalize() to move any query already on the URL
 * into that map and rebuild the URL from it. Call the setters before get or post, because connect
 * reads the fields at that moment.
 */
package cn.com.prinedor.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpRequest {

    /**
     * Holds values already URL-encoded. The setters or normalize create it on first use.
     */
    private Map<String, String> params;

    /**
     * normalize rewrites this, replacing its query part with one built from params.
     */
    private String url;

    private String proxyHost;

    /**
     * A wrapper type, so null means no proxy; a proxy is used only when both host and port are
     * set.
     */
    private Integer proxyPort;

    /**
     * Used by URLEncoder in the setters and sent as the Accept-Charset header.
     */
    private String encoding = "UTF-8";

    /**
     * Both timeouts are in milliseconds, ten minutes.
     */
    private int read_timeout = 10 * 60 * 1000;
    private int connection_timeout = 10 * 60 * 1000;
    /**
     * Upload copy buffer in bytes.
     */
    private int bufferSize = 5 * 1024;

    public HttpRequest(String url) {
        this.url = url;

    }

    public HttpRequest(String url, String proxyHost, int proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.url = url;
    }

    /**
     * A repeated key replaces the earlier value. If the charset is unsupported, the raw value is
     * stored instead.
     */
    public HttpRequest setParams(String key, String value) {
        if (params == null) {
            params = new HashMap<String, String>();
        }
        try {
            params.put(key, URLEncoder.encode(value, encoding));
        } catch (UnsupportedEncodingException e) {
            params.put(key, value);
        }
        return this;
    }

    /**
     * Only columns 0 and 1 of each row are read, as key and value; extra columns are ignored.
     */
    public HttpRequest setParams(String[][] params) {
        if (this.params == null) {
            this.params = new HashMap<String, String>();
        }
        for (int i = 0; i < params.length; i++) {
            try {
                this.params.put(params[i][0], URLEncoder.encode(params[i][1], encoding));
            } catch (UnsupportedEncodingException e) {
                this.params.put(params[i][0], params[i][1]);
            }
        }
        return this;
    }

    /**
     * Applies only to parameters added after this call; values already stored keep their earlier
     * encoding.
     */
    public HttpRequest setCharacterEncoding(String encoding) {
        this.encoding = encoding;
        return this;
    }

    /**
     * Zero or negative values are ignored, so the current timeout stays.
     */
    public HttpRequest setConnectionTimeout(int timeout) {
        if (timeout > 0) {
            this.connection_timeout = timeout;
        }
        return this;
    }

    public HttpRequest setReadTimeout(int timeout) {
        if (timeout > 0) {
            this.read_timeout = timeout;
        }
        return this;
    }

    /**
     * Sets the chunk size post uses to copy the upload stream; non-positive sizes are ignored.
     */
    public HttpRequest setBufferSize(int size) {
        if (size > 0) {
            this.bufferSize = size;
        }
        return this;
    }

    /**
     * Returns an opened but unconnected connection: the request is sent later, when a caller asks
     * for the output stream or the response code.
     */
    private HttpURLConnection connect() throws IOException {
        normalize();
        URL url = new URL(this.url);
        HttpURLConnection connection;
        if (proxyHost != null && proxyPort != null) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
            connection = (HttpURLConnection) url.openConnection(proxy);
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }
        connection.setReadTimeout(read_timeout);
        connection.setConnectTimeout(connection_timeout);
        connection.setRequestProperty("Accept-Charset", encoding);
        return connection;
    }

    /**
     * Blocks on network I/O. A null stream does nothing. On status 200 with a non-null handler,
     * the body is sent as a message with what 0 and the text in obj. Other status codes and
     * IOExceptions are only logged.
     */
    public void post(InputStream in, String fileName, String key, Handler handler) {
        if (in != null) {
            Log.d("HttpRequest", "post");
            OutputStream out = null;
            try {
                // The same boundary must appear in the Content-Type header, the opening delimiter
                // and the closing delimiter.
                String BOUNDARY = "---------8d5a6d158c9";
                HttpURLConnection conn = connect();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                out = conn.getOutputStream();
                // The closing delimiter is CRLF, two dashes, the boundary and two more dashes,
                // which ends the multipart body.
                byte[] endData = ("\r\n--" + BOUNDARY + "--\r\n").getBytes();
                StringBuilder sb = new StringBuilder();
                sb.append("Content-Disposition: form-data;");
                sb.append("name=\"").append(key).append("\";");
                sb.append("filename=\"" + fileName + "\"\r\n");
                sb.append("Content-Type:application/octet-stream\r\n\r\n");

                // The blank line that ends sb separates the part headers from the raw file bytes
                // that follow.
                out.write(("--" + BOUNDARY + "\r\n" + sb.toString()).getBytes());
                out.flush();
                byte[] bufferOut = new byte[bufferSize];
                int nRead;
                // Copies in chunks of bufferSize until read returns -1 at end of stream.
                while ((nRead = in.read(bufferOut)) != -1) {
                    out.write(bufferOut, 0, nRead);
                    out.flush();
                }
                in.close();

                out.write(endData);
                out.flush();
                out.close();

                // Blocks until the server replies, after the body has been fully written.
                int code = conn.getResponseCode();

                if (code == HttpURLConnection.HTTP_OK) {
                    if (handler != null) {
                        InputStream input = conn.getInputStream();
                        StringBuffer buff = new StringBuffer();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                        String line;
                        // readLine drops line terminators, so a body with several lines arrives
                        // joined into one string.
                        while ((line = reader.readLine()) != null) {
                            buff.append(line);
                        }
                        input.close();
                        reader.close();
                        Message msg = handler.obtainMessage();
                        msg.what = 0;
                        msg.obj = buff.toString();
                        msg.sendToTarget();
                    }
                } else {
                    Log.e("", "Response\u3000 Code: " + code);
                }

            } catch (IOException e) {
                Log.e("HttpRequest", "post", e);
            } finally {
                // Also runs after an exception in the middle of the copy, so both streams are
                // closed on every path; errors while closing are ignored.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns an empty string when the status is not 200 or an IOException occurs, and otherwise
     * the body with its line breaks removed.
     */
    public String get() {
        InputStream is = null;
        BufferedReader reader = null;
        StringBuffer buffer = new StringBuffer();
        try {
            HttpURLConnection connection = connect();
            int code = connection.getResponseCode();
            Log.d("HttpRequest", "code: " + code);
            if (code == HttpURLConnection.HTTP_OK) {
                is = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(is));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }
        return buffer.toString();
    }

    private boolean isEmpty(String s) {
        return (s == null || s.trim().length() == 0);
    }

    /**
     * Splits the item at the first '=': "a=b=c" gives key "a" and the encoded value "b=c". Items
     * with no '=' or an empty key are skipped. A key already in params is kept, so values set
     * through the setters override those in the URL.
     */
    private void parseKVPaire(String paire) {
        int idx2 = paire.indexOf("=");
        if (idx2 > 0) {
            String key = paire.substring(0, idx2);
            String value = paire.substring(idx2 + 1);
            if (!params.containsKey(key)) {
                try {
                    params.put(key, isEmpty(value) ? "" : URLEncoder.encode(value, encoding));
                } catch (UnsupportedEncodingException e) {
                    params.put(key, value);
                }
            }
        }
    }

    private void normalize() {
        if (params == null) {
            params = new HashMap<String, String>();
        }
        int idx = url.indexOf("?");
        if (idx > 0) {
            String queryString = url.substring(idx + 1);
            url = url.substring(0, idx);
            int idx1 = queryString.indexOf("&");
            while (idx1 > 0) {
                String item = queryString.substring(0, idx1);
                queryString = queryString.substring(idx1 + 1);
                parseKVPaire(item);
                idx1 = queryString.indexOf("&");
            }
            parseKVPaire(queryString);
        }
        // Pairs come out in HashMap order, not in the order they were set.
        if (params.size() > 0) {
            url += ("?" + createQueryString(false));
        }
    }

    /**
     * Keys are joined without encoding; values are already encoded. An empty map gives "".
     */
    private String createQueryString(boolean sortKeys) {
        List<String> keys = new ArrayList<String>(params.keySet());
        if (sortKeys)
            Collections.sort(keys);
        String prestr = "";
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String value = params.get(key);

            if (i == keys.size() - 1) {// 拼接时，不包括最后一个&字符
                prestr = prestr + key + "=" + value;
            } else {
                prestr = prestr + key + "=" + value + "&";
            }
        }

        return prestr;
    }
}
