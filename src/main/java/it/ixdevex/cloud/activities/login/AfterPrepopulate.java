/*
 * Callback run after prefilling the login form, with auto-login flags.
 */
package it.ixdevex.cloud.activities.login;

import it.ixdevex.cloud.domain.Account;

public interface AfterPrepopulate {
    void afterPrepopulate(Account account, boolean shouldAutoLogin, boolean secondRun);
}
