/*
 * Holds five URL strings, which the field names give as tutorials, conditions and a video.
 */
package fr.galsavio.fr.data.models.EpargneConnectee;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ECConfig implements Serializable {

	@Expose public String tutoCagnotteUrl;
	@Expose public String tutoLivretUrl;
	@Expose public String cgLivretCagnotteUrl;
	@Expose public String cgSMoneyUrl;
	@Expose public String videoUrl;
}
