/*
 * Supplies an Account built from whatever source the implementer holds.
 */
package it.ixdevex.cloud.activities.login;

import it.ixdevex.cloud.domain.Account;

public interface GetAccount {
    Account account();
}
