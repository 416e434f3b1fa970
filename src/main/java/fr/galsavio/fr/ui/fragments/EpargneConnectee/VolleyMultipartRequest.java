/*
 * Builds a Volley request body in multipart/form-data by hand. getBody writes one part for each
 * entry of getParams, then one file part for each entry of getByteData, then the closing
 * delimiter. getBodyContentType announces the same boundary string so the server can split the
 * parts. The response goes to the listener unparsed, with cache headers taken from it.
 */
package fr.galsavio.fr.ui.fragments.EpargneConnectee;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * multipart/form-data request: the text fields of getParams() and the files of getByteData(),
 * which users override. The answer is handed over raw.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    /**
     * Set once per request from the creation time and shared by getBodyContentType and getBody,
     * which must agree on it. Part contents must not contain this string.
     */
    private final String boundary = "apiclient-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> mListener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    /**
     * By default no file parts are added. Subclasses return a map from form field name to
     * DataPart.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // getParams is Volley's hook for form fields; a null map simply adds no text parts.
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Writes one text part: the boundary line, a Content-Disposition header naming
                    // the field, a blank line, then the raw value encoded as UTF-8.
                    write(bos, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n" + entry.getValue() + "\r\n");
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    DataPart part = entry.getValue();
                    write(bos, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + part.fileName + "\"\r\n");
                    // The Content-Type header is written only when the part has a type. Otherwise
                    // the file part carries the disposition header alone.
                    if (part.type != null) write(bos, "Content-Type: " + part.type + "\r\n");
                    write(bos, "\r\n");
                    // Only the in-memory content bytes are written. The file field of DataPart is
                    // not read here.
                    bos.write(part.content);
                    write(bos, "\r\n");
                }
            }
            // The closing delimiter is the boundary followed by two dashes, which ends the body.
            write(bos, "--" + boundary + "--\r\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    private static void write(ByteArrayOutputStream bos, String text) throws IOException {
        bos.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The response is passed through as it is, with cache entries derived from its headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }
}
