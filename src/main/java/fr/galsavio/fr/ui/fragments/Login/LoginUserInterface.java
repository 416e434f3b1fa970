/*
 * Callbacks the login fragments use to pass account choices, credentials and reload requests to
 * their host.
 */
package fr.galsavio.fr.ui.fragments.Login;

import fr.galsavio.fr.data.models.User;

public interface LoginUserInterface {

    public void addUser();
    public void setLogging(String identifier, String password);
    public void reload();
    public void setLoggingDemo();
    public void setUserSelected(User selectedUser);

}
