package fr.galsavio.fr.data.models.Flow;

import java.util.ArrayList;

/**
 * The flows space's state shared by its screens: the chosen subscription and its menus.
 */
public class FlowData {

	private static FlowData instance;

	public FlowSubscription mFlowSubscription;
	public ArrayList<FlowMenus> homeMenuList;
	public ArrayList<FlowMenus> transferMenuList;

	/**
	 * Created on the first call and then shared; its fields stay set until code replaces them.
	 */
	public static FlowData getInstance() {
		if (instance == null) {
			instance = new FlowData();
		}
		return instance;
	}
}
