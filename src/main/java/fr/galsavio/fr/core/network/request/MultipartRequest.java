/*
 * Builds a Volley POST request whose body is a multipart form assembled once, in the constructor,
 * from a map of parameters. buildMultipartEntity turns each map value into a part according to its
 * runtime type. getBody later serialises that prebuilt entity into bytes, and the raw
 * NetworkResponse is passed straight to the listener. Because the entity is built during
 * construction, everything that shapes the parts has to be in the map beforehand.
 */
package fr.galsavio.fr.core.network.request;

import android.graphics.Bitmap;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import fr.galsavio.fr.ui.fragments.EpargneConnectee.DataPart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;

/**
 * Request to sending the request as multipart
 */
public class MultipartRequest extends Request<NetworkResponse> {

    /**
     * Fixed once per request from the millisecond clock, as "apiclient-" followed by that count,
     * and set on the builder so that every part in the body is separated by it.
     */
    private final String boundary = "apiclient-" + System.currentTimeMillis();

    private Response.Listener mListener;

    public HttpEntity mHttpEntity;
    /**
     * Field name for Bitmap parts. A File value with a non-empty name replaces it during building,
     * so whichever File the map iteration reaches before a Bitmap decides that Bitmap's part name.
     */
    private String fileName = "photo";

    public MultipartRequest(String url, Map<String, Object> params, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        mListener = listener;
        // The parts are fixed by this call, so setFileName calls made afterwards do not change
        // them.
        mHttpEntity = buildMultipartEntity(params);
    }

    public void setFileName(String filename) {
        fileName = filename;
    }

    private HttpEntity buildMultipartEntity(Map<String, Object> params) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // Parts follow the map's iteration order; values of any other type, null included, produce
        // no part.
        for (String key : params.keySet()) {
            Object value = params.get(key);
            if (value instanceof String) {
                // Strings are added as binary bodies holding their bytes in the platform default
                // charset, not as text fields.
                builder.addBinaryBody(key, ((String) value).getBytes());
            } else if (value instanceof File) {
                File f = (File) value;
                if(f.getName() != null && !f.getName().isEmpty()) fileName = f.getName();
                try {
                    builder.addPart(key, new FileBody(f));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (value instanceof Bitmap) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                ((Bitmap) value).compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] imageInByte = stream.toByteArray();
                try {
                    builder.addPart(fileName, new ByteArrayBody(imageInByte, "image/jpeg"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (value instanceof DataPart) {
                DataPart dataFile = ((DataPart) value);
                try
                {
                    // A DataPart with a file streams that file; only when file is null are its
                    // in-memory bytes sent, under its own fileName. Any exception, such as one for
                    // a blank type, drops just this part.
                    if(dataFile.file != null) {
                        builder.addPart(key, new FileBody(dataFile.file, ContentType.create(dataFile.type)));
                    }
                    else
                    {
                        builder.addPart(key, new ByteArrayBody(dataFile.content, ContentType.create(dataFile.type), dataFile.fileName));
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        builder.setBoundary(boundary);
        return builder.build();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return super.getHeaders();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Writes the whole entity into memory. On IOException only a log line is written, and
            // whatever bytes were written so far are returned.
            mHttpEntity.writeTo(bos);
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }

        return bos.toByteArray();
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The response is passed through unparsed, paired with this request's own cache entry
        // rather than one derived from the response headers.
        return Response.success(response, getCacheEntry());
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        // Runs the listener given at construction, which receives the raw status, headers and
        // data.
        mListener.onResponse(response);
    }
}
