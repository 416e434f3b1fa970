package fr.galsavio.fr.immo.model;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Piece of partner description content; iconBitmap is filled in locally after loading urlImg.
 */
public class ImmoPartnerDescriptionItem implements Serializable
{

    @Expose
    public String type;
    @Expose
    public String title;
    @Expose
    public String text;
    @Expose
    public String bgColor;
    @Expose
    public String urlImg;

    /**
     * An android Bitmap is not Serializable, so it is transient and skipped by Java serialization.
     */
    @Expose
    public transient Bitmap iconBitmap;

    /**
     * Has no Expose annotation, so it is skipped by Gson when Expose is required and must be set
     * in code.
     */
    public ArrayList<ImmoOffer> offers;

}
