/*
 * Builds a multipart/form-data POST whose whole body is assembled in memory by getBody. Non-null
 * text fields go first, then each non-null file, then the closing boundary, and the progress
 * listener receives the running byte count and a percentage as each file is copied.
 * parseNetworkResponse decodes the reply as a string, and deliverResponse passes it to the
 * listener. Because every file is held in the byte array, memory use grows with the total file
 * size.
 */
package garsavo.scpinas.web;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * POSTs text fields and files as multipart/form-data. Progress is reported as the files are read
 * into the body: bytes so far and a percentage 0-100.
 */
public class MultipartRequest extends Request<String> {

    private static final String LINE_END = "\r\n";

    /**
     * The same value must appear in the content type and in every part separator, which is why it
     * is fixed once per request; the time suffix makes it unlikely to occur inside field values or
     * file bytes.
     */
    private final String boundary = "SCPinasBoundary" + System.currentTimeMillis();
    private final Map<String, File> files;
    private final Map<String, String> params;
    private final Response.Listener<String> listener;
    private final IMultipartProgressListener progressListener;

    public MultipartRequest(String url, Map<String, File> files, Map<String, String> params,
                            Response.Listener<String> listener, Response.ErrorListener errorListener,
                            IMultipartProgressListener progressListener) {
        super(Method.POST, url, errorListener);
        this.files = files;
        this.params = params;
        this.listener = listener;
        this.progressListener = progressListener;
        setShouldCache(false);
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // A null value drops the whole part rather than sending an empty field.
                    if (entry.getValue() == null) continue;
                    write(bos, "--" + boundary + LINE_END);
                    write(bos, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
                    write(bos, "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END);
                    write(bos, entry.getValue() + LINE_END);
                }
            }

            // All file sizes are summed before copying, so the percentage has a fixed denominator.
            // For example, with files of 3000 and 1000 bytes the total is 4000; the first file
            // read in one chunk reports 3000 and 75, and the second reports 4000 and 100.
            long total = 0;
            if (files != null) {
                for (File file : files.values()) {
                    if (file != null) total += file.length();
                }
            }
            long written = 0;
            if (files != null) {
                for (Map.Entry<String, File> entry : files.entrySet()) {
                    File file = entry.getValue();
                    if (file == null) continue;
                    write(bos, "--" + boundary + LINE_END);
                    write(bos, "Content-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + file.getName() + "\"" + LINE_END);
                    write(bos, "Content-Type: application/octet-stream" + LINE_END + LINE_END);
                    InputStream in = new FileInputStream(file);
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = in.read(buffer)) > 0) {
                        bos.write(buffer, 0, length);
                        written += length;
                        // The product is computed as a long before the int cast, so large files do
                        // not overflow the percentage.
                        if (progressListener != null)
                            progressListener.transferred(written, (int) (written * 100 / total));
                    }
                    in.close();
                    // Each file part ends with CRLF before the next boundary line.
                    write(bos, LINE_END);
                }
            }
            write(bos, "--" + boundary + "--" + LINE_END);
            // When there are no file bytes, the in-loop callback never ran, so one call with 0 and
            // 100 reports completion.
            if (progressListener != null && total == 0) progressListener.transferred(0, 100);
        } catch (IOException e) {
            // An I/O error is logged, and whatever part of the body was already written is still
            // returned.
            Log.e("MultipartRequest", "getBody: " + e.getMessage());
        }
        return bos.toByteArray();
    }

    private void write(ByteArrayOutputStream bos, String text) throws IOException {
        bos.write(text.getBytes("UTF-8"));
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String body;
        try {
            // Uses the charset from the Content-Type header, with UTF-8 when none is given; an
            // unsupported charset falls back to the platform default.
            body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            body = new String(response.data);
        }
        return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        if (listener != null) listener.onResponse(response);
    }
}
