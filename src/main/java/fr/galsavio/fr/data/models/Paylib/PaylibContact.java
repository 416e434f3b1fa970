/*
 * One contact, with its name, number and the flags enrolled and eligible. contacts nests further
 * entries of the same type.
 */
package fr.galsavio.fr.data.models.Paylib;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class PaylibContact implements Serializable {

	@Expose public String name;
	@Expose public String number;
	@Expose public List<PaylibContact> contacts;
	@Expose public boolean enrolled;
	@Expose public String type;
	@Expose public boolean eligible;
	@Expose public String identifier;
}
