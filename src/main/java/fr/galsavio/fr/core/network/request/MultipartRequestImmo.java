/*
 * Builds a Volley multipart POST whose body is prebuilt in the constructor from a list of file
 * parts and a parameter map. Files are added first, each under the field name "file", followed by
 * the map's entries in iteration order. Map values that are hash maps are serialised to JSON and
 * sent as "message" parts. getBodyContentType advertises the same boundary the entity was built
 * with, getBody writes the entity to bytes, and the raw NetworkResponse goes straight to the
 * listener.
 */
package fr.galsavio.fr.core.network.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.google.gson.Gson;

import fr.galsavio.fr.ui.fragments.EpargneConnectee.DataPart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;

public class MultipartRequestImmo extends Request<NetworkResponse> {

    /**
     * Used by both setBoundary and getBodyContentType; if the two differed, the receiver could not
     * split the body into its parts.
     */
    private final String boundary = "apiclient-" + System.currentTimeMillis();

    /**
     * File name given to the JSON message parts; a null or empty constructor argument keeps
     * "blob".
     */
    private String mFilenameDefault = "blob";
    private Response.Listener mListener;

    public HttpEntity mHttpEntity;

    public MultipartRequestImmo(String url, Map<String, Object> params, ArrayList<DataPart> files, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener, String filenameDefault) {
        super(Method.POST, url, errorListener);
        mListener = listener;
        // Must be set before buildMultipartEntity runs, because message parts read it while the
        // entity is being built.
        mFilenameDefault = (filenameDefault == null || filenameDefault.isEmpty())? "blob" : filenameDefault;
        mHttpEntity = buildMultipartEntity(params, files);
    }

    private HttpEntity buildMultipartEntity(Map<String, Object> params, ArrayList<DataPart> files) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        // file param
        if(files != null) {
            // Every file shares the field name "file", so repeated fields are sent. In-memory
            // content wins over file when both are set, and an entry with neither adds nothing.
            for (DataPart file : files) {
                // An exception, for example from a blank type, drops only the current file, and
                // the loop carries on.
                try {
                    if(file.content != null) {
                        builder.addPart("file", new ByteArrayBody(file.content, ContentType.create(file.type), file.fileName));
                    }
                    else if(file.file != null)
                    {
                        builder.addPart("file", new FileBody(file.file, ContentType.create(file.type)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // other params
        for (String key : params.keySet()) {
            Object value = params.get(key);
            if (value instanceof String) {
                // Sent as binary bodies holding the string's bytes in the platform default
                // charset.
                builder.addBinaryBody(key, ((String) value).getBytes());
            } else if (value instanceof DataPart) {
                DataPart dataFile = ((DataPart) value);
                try
                {
                    // The same content-first order as the file list applies, under the map key
                    // instead of "file".
                    if(dataFile.content != null) {
                        builder.addPart(key, new ByteArrayBody(dataFile.content, ContentType.create(dataFile.type), dataFile.fileName));
                    }
                    else if(dataFile.file != null)
                    {
                        builder.addPart(key, new FileBody(dataFile.file, ContentType.create(dataFile.type)));
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (value instanceof HashMap) {
                // The map key is ignored: each HashMap becomes a part named "message", so two
                // HashMap values give two such parts. The cast checks nothing at runtime, and Gson
                // serialises whatever values the map actually holds.
                HashMap<String, String> hashmap = (HashMap<String, String>)value;
                Gson gson = new Gson();
                String message = gson.toJson(hashmap);

                // For example, a map holding a→1 is sent as {"a":"1"} with type application/json,
                // field name "message" and mFilenameDefault as its file name.
                builder.addPart("message", new ByteArrayBody(
                        message.getBytes(), ContentType.create("application/json"), mFilenameDefault));
            }
        }
        builder.setBoundary(boundary);
        return builder.build();
    }

    @Override
    public String getBodyContentType() {
        // For example, "multipart/form-data;boundary=apiclient-" followed by the millisecond count
        // taken at construction.
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return super.getHeaders();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Serialises the prebuilt entity; on IOException it logs and returns whatever was
            // written so far.
            mHttpEntity.writeTo(bos);
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }

        return bos.toByteArray();
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // Passes the response through unparsed, with this request's own cache entry.
        return Response.success(response, getCacheEntry());
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }
}
