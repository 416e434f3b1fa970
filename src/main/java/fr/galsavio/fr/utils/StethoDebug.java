/*
 * Builds Volley request queues and offers an initializeWithDefaults entry point that contains no
 * statements. Both queue builders use App.context() rather than the context argument.
 */
package fr.galsavio.fr.utils;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.Volley;

public class StethoDebug {

    public static RequestQueue newRequestQueue(Context context){
        return Volley.newRequestQueue(App.context());
    }

    public static RequestQueue newRequestQueue(Context context, BaseHttpStack baseHttpStack){
        return Volley.newRequestQueue(App.context(), baseHttpStack);
    }

    public static void initializeWithDefaults(Context context) {
    }
}
