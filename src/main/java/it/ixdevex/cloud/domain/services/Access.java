/*
 * Declares the login, master-account lookup and logout operations, each returning its own result
 * type.
 */
package it.ixdevex.cloud.domain.services;

import it.ixdevex.cloud.domain.Account;

public interface Access {
	LoginUser loginUser(Account account);
	
	MasterAccount masterAccount();
	
	LogoutUser logout();
}
