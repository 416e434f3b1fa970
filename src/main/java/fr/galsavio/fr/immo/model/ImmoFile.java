/*
 * Pairs an Android Uri with a file name, both given to the constructor.
 */
package fr.galsavio.fr.immo.model;

import android.net.Uri;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ImmoFile implements Serializable {

    @Expose
    public String fileName;
    @Expose
    public Uri uri;

    public ImmoFile(Uri uri, String fileName)
    {
        this.uri = uri;
        this.fileName = fileName;
    }

}
