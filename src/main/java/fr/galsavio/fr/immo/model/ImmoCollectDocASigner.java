/*
 * Describes one document in a file that is to be signed or accepted, and lazily builds a
 * DocumentVAD view of the same data.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.DocumentVAD;

import java.io.Serializable;

public class ImmoCollectDocASigner implements Serializable
{

    @Expose
    public String idDocument;
    @Expose
    public String numeroDossier;
    @Expose
    public String libelle;
    @Expose
    public String code;
    @Expose
    public String cleDoc;
    @Expose
    public String referenceGed;
    @Expose
    public boolean estSigne;
    @Expose
    public boolean estAccepte;
    @Expose
    public boolean aSigner;
    @Expose
    public boolean aAccepter;
    @Expose
    public int ordre;
    @Expose
    private DocumentVAD documentVAD;

    /**
     * Builds the DocumentVAD only while the field is null, copying ids, key, label, reference and
     * two flags from this object; later calls return that same instance, so fields changed here
     * afterwards are not copied again.
     */
    public DocumentVAD getDocumentVAD()
    {

        if (documentVAD == null)
        {
            documentVAD = new DocumentVAD();
            documentVAD.numeroDossier = numeroDossier;
            documentVAD.idDocument = idDocument;
            documentVAD.cleDoc = cleDoc;
            documentVAD.libelle = libelle;
            documentVAD.referenceGed = referenceGed;
            documentVAD.aSigner = aAccepter;
            documentVAD.estSigne = estAccepte;
        }

        return documentVAD;
    }
}
