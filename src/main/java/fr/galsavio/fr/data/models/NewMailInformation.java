/*
 * Holds two Gson-exposed lists, one of agents and one of accounts, each started as an empty
 * ArrayList.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.Account.Account;

import java.util.ArrayList;
import java.util.List;

public class NewMailInformation {

	@Expose public List<Agent> mesAgents = new ArrayList<Agent>();
	@Expose public List<Account> mesComptes = new ArrayList<Account>();

}
