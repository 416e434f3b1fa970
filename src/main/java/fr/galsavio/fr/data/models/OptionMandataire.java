/*
 * Groups one OptionResponse under optionsTiers with a list of OptionResponse entries under
 * optionsPM.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class OptionMandataire {

    @Expose public OptionResponse optionsTiers;
    @Expose public ArrayList<OptionResponse> optionsPM;

}
