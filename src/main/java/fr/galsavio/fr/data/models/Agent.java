/*
 * Describes an agent through contact details, role labels, an office number and label, and an
 * absence flag, all mapped by Gson. A BankOffice is attached in code afterwards.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Agent implements Serializable {

	@Expose
	public boolean comptePro;

	@Expose
	public String libelleComplet;

	@Expose
	public String telFixe;

	@Expose
	public String identifiantFonctionnel;

	@Expose
	public String email;

	@Expose
	public String intitule;

	@Expose
	public String libelleMetier;

	@Expose
	private String numeroPEO;

	@Expose
	public String libellePEO;

	@Expose
	public boolean agentAbsent;

	private BankOffice bankOffice;

	public String getIdentifiantFonctionnel() {
		return identifiantFonctionnel;
	}

	public String getIntitule() {
		return intitule;
	}

	public String getNumeroPEO() {
		return numeroPEO;
	}

	public String getLibellePEO() {
		return libellePEO;
	}

	public BankOffice getBankOffice() {
		return bankOffice;
	}

	public void setBankOffice(BankOffice agent) {
		this.bankOffice = agent;
	}

	/**
	 * Copies seven exposed fields and shares the same BankOffice reference. comptePro,
	 * libelleComplet and telFixe keep their default values.
	 */
	public Agent(Agent agent){
		this.identifiantFonctionnel = agent.identifiantFonctionnel;
		this.email = agent.email;
		this.intitule = agent.intitule;
		this.libelleMetier = agent.libelleMetier;
		this.numeroPEO = agent.numeroPEO;
		this.libellePEO = agent.libellePEO;
		this.agentAbsent = agent.agentAbsent;
		this.bankOffice = agent.bankOffice;
	}

}
