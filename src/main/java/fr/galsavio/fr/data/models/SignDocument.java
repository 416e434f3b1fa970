/*
 * Document reference whose fields map snake_case JSON keys onto camelCase names via
 * @SerializedName.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SignDocument {
    @Expose
    @SerializedName("cle_ipatb")
    public String cleIpatb;
    @Expose
    public String datecreation;
    @Expose
    @SerializedName("numero_document")
    public String numeroDocument;
    @Expose
    @SerializedName("type_document")
    public String typeDocument;
}
