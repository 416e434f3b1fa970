/*
 * Holds a nullable Integer totalFactures and a list of detailFrais entries; a copy constructor is
 * its only constructor.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Frais implements Serializable {

    private static final long serialVersionUID = 1L;

    @Expose
    public Integer totalFactures = null;
    @Expose
    public List<Object> detailFrais = new ArrayList<>();

    /**
     * A null old keeps the defaults, a null total and an empty list. Otherwise the list is copied
     * into a new ArrayList whose elements are shared with old.
     */
    public Frais(Frais old) {
        if (old == null) return;
        this.totalFactures = old.totalFactures;
        this.detailFrais = new ArrayList<>(old.detailFrais);
    }
}
