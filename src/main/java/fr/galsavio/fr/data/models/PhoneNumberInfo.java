/*
 * Display entry for a phone contact with a title, subtitle, icon name and an int type meant to be
 * one of the TYPE_ constants below.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class PhoneNumberInfo implements Serializable {
	@Expose	public String	title;
	@Expose	public String	subtitle;
	@Expose	public String	icon;
	@Expose	public int		type;
	
	/**
	 * Seven types, numbered 0 to 6; since type is a plain int, the constructor accepts any number
	 * without checking it against them.
	 */
	public static final int	TYPE_OPPOSITION		= 0;
	public static final int	TYPE_SINISTRE		= 1;
	public static final int	TYPE_ADVISOR		= 2;
	public static final int	TYPE_HELP			= 3;
	public static final int	TYPE_RECLAMATION	= 4;
	public static final int	TYPE_AGENCE			= 5;
	public static final int	TYPE_TUTO			= 6;
	
	public PhoneNumberInfo(String title, String subtitle, String icon, int type) {
		this.title = title;
		this.subtitle = subtitle;
		this.icon = icon;
		this.type = type;
	}
}
