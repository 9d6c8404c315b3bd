/*
 * Receives credentials to display plus the initial save-credentials choice.
 */
package it.ixdevex.cloud.activities.login;

public interface UpdateUsernameAndPassword {
    void update(String username, String password, boolean saveUsernameAndPassword);
}
