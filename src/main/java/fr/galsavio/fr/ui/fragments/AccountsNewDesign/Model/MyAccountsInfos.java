/*
 * Per-bank info for the accounts screen: identity and status strings, bank flags, a global balance
 * kept as a String, aggregator ids, mixed items and situation recaps. No field carries @Expose.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model;

import fr.galsavio.fr.data.models.SituationRecap;

import java.io.Serializable;
import java.util.ArrayList;

public class MyAccountsInfos implements Serializable {

    /**
     * Values for type; an unset type reads 0, which is TYPE_ALL_BANK.
     */
    public static final int TYPE_ALL_BANK = 0;
    public static final int TYPE_BRED = 1;
    public static final int TYPE_OTHER_BANK = 2;
    public static final int TYPE_ADD_BANK = 3;

    public String bankName;
    public String fid;
    public String id;
    public String bankId;
    public String status;
    public String lastSuccess;
    public String migrationId;
    public boolean isLinxo;
    public boolean isBred;
    public String global;
    public ArrayList<String> AgregatorListId;
    /**
     * Typed as Object, so one list can hold entries of different kinds.
     */
    public ArrayList<Object> items;
    public ArrayList<SituationRecap> situation;
    public boolean isSelected = false;
    public int type;
    public boolean isFavorite;


}
