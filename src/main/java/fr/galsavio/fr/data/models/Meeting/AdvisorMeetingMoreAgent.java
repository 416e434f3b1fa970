/*
 * An agent known by identifiant and intitule. agentList nests further agents of the same type, so
 * entries can form a tree.
 */
package fr.galsavio.fr.data.models.Meeting;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class AdvisorMeetingMoreAgent implements Serializable {

	@Expose public String identifiant;
	@Expose public ArrayList<AdvisorMeetingMoreAgent> agentList;
	@Expose public String intitule;
}
