/*
 * Holds the login logic behind the screen. It uses an AccessClient for network calls and a
 * Configuration for stored credentials. prepopulateAccount fills the form from storage or, failing
 * that, from a background master-account lookup, then reports through AfterPrepopulate. login runs
 * ExecuteLogin off the main thread and delivers the outcome through LoginResult. The account is
 * saved only on success and only if the caller agrees.
 */
package it.ixdevex.cloud.activities.login;

import android.content.Context;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.activities.fsbrowser.SupportAsyncTask;
import it.ixdevex.cloud.domain.Account;
import it.ixdevex.cloud.domain.services.AccessClient;
import it.ixdevex.cloud.domain.services.CachedServiceClient;
import it.ixdevex.cloud.domain.services.Configuration;
import it.ixdevex.cloud.domain.services.LoginUser;
import it.ixdevex.cloud.domain.services.MasterAccount;
import it.ixdevex.cloud.services.CopyTaskQueue;

public class LoginService {
    private final AccessClient access;
    private final Configuration configuration;

    public LoginService(AccessClient access, Configuration configuration) {
        this.access = access;
        this.configuration = configuration;
    }

    ///////////////////////////////////////////////////////////////////////////
    // GetMasterAccount
    ///////////////////////////////////////////////////////////////////////////

    /*
         1. Legge username e password dalla configurazione;
         2. Se l'username e' disponibile
            a. popola i campi di username e password con i valori appena letti
            b. chiama afterPrepopulate
         3. Se l'username non e' disponibile
            a. chiama l'autologin della piattaforma;
            b. popola i campi di username e password con i valori ricevuti, se ha successo;
            c. chiama afterPrepopulate.
     */
    public void prepopulateAccount(UpdateUsernameAndPassword updateUsernameAndPassword, AfterPrepopulate afterPrepopulate, boolean secondRun) {
        Account account = configuration.getAccount();

        // A valid stored account is applied synchronously, with the save box checked and
        // auto-login allowed. Otherwise a background GetMasterAccount task is started and the
        // callback comes later.
        if (account.isValid()) {
            updateUsernameAndPassword.update(account.getUsername(), account.getPassword(), true);
            afterPrepopulate.afterPrepopulate(account, true, secondRun);
        } else {
            (new GetMasterAccount(updateUsernameAndPassword, afterPrepopulate)).execute();
        }
    }

    /**
     * Fetches the master account in doInBackground; onPostExecuteCompat then applies the result to
     * the form.
     */
    class GetMasterAccount extends SupportAsyncTask<Void, Void, MasterAccount> {
        private UpdateUsernameAndPassword updateUsernameAndPassword;
        private AfterPrepopulate afterPrepopulate;

        public GetMasterAccount(UpdateUsernameAndPassword updateUsernameAndPassword, AfterPrepopulate afterPrepopulate) {
            this.updateUsernameAndPassword = updateUsernameAndPassword;
            this.afterPrepopulate = afterPrepopulate;
        }

        @Override
        protected MasterAccount doInBackground(Void... params) {
            CloudLog.d(this, "doInBackground");
            return access.masterAccount();
        }

        @Override
        protected void onPostExecuteCompat(MasterAccount masterAccount) {
            CloudLog.d(this, "onPostExecuteCompat: status = " + masterAccount.getStatus());
            // The fields are filled only when the status is OK and the account is valid; the save
            // box is left unchecked for these credentials.
            if ((masterAccount.getStatus() == MasterAccount.Status.OK) && masterAccount.getAccount().isValid()) {
                updateUsernameAndPassword.update(masterAccount.getAccount().getUsername(), masterAccount.getAccount().getPassword(), false);
            }
            // Runs whatever the status is, with auto-login disabled, so the caller is always told
            // that the lookup has ended.
            afterPrepopulate.afterPrepopulate(masterAccount.getAccount(), false, false);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // ExecuteLogin
    ///////////////////////////////////////////////////////////////////////////


    /*
        Effettua il login sulla piattaforma:
           - se login KO notifica l'errore
           - altrimenti azzera la coda di copia e la cache, notifica il successo
             e salva i dati di accesso se "Ricorda dati di accesso" e' checked
     */
    class ExecuteLogin extends SupportAsyncTask<Account, Void, LoginUser> {

        /**
         * Set in doInBackground and read later in onPostExecuteCompat when saving.
         */
        private Account account;
        private LoginResult loginResult;
        private ShouldSaveConfiguration shouldSaveConfiguration;
        private Context context;

        public ExecuteLogin(LoginResult loginResult, ShouldSaveConfiguration shouldSaveConfiguration, Context context) {
            this.loginResult = loginResult;
            this.shouldSaveConfiguration = shouldSaveConfiguration;
            this.context = context;
        }

        @Override
        protected LoginUser doInBackground(Account... params) {
            account = params[0];
            // The access client gets the account before the login call is made.
            access.setAccount(account);
            return access.loginUser(account);
        }

        @Override
        protected void onCancelled(LoginUser loginUser) {
            // Only reports the cancellation; closing the dialog is left to the LoginResult
            // implementation.
            loginResult.loginCancel();
        }

        @Override
        protected void onPostExecuteCompat(LoginUser loginUser) {
            if (loginUser.isOk()) {
                // On success the copy queue and the service cache are cleared before the caller is
                // notified.
                CopyTaskQueue.resetAll(context);
                CachedServiceClient.cache().invalidate();
                loginResult.loginOk(loginUser);
                // Checked after loginOk has run, so the choice is read at completion time; a
                // failed login never saves.
                if (shouldSaveConfiguration.shouldSave()) {
                    configuration.save(account);
                }
            } else {
                loginResult.loginError(loginUser);
            }
        }
    }

    /**
     * Outcome callbacks used by ExecuteLogin, plus a hook that receives the action to run when the
     * user cancels.
     */
    public interface LoginResult {
        void loginOk(LoginUser loginUser);
        void loginError(LoginUser loginUser);
        void loginCancel();
        void setOnCancelListener(Runnable r);
    }

    public void login(GetAccount getAccount, ShouldSaveConfiguration shouldSaveConfiguration, LoginResult loginResult,final Context context) {
        Account account = getAccount.account();

        // An invalid account starts nothing and calls no LoginResult method.
        if (account.isValid()) {
            final ExecuteLogin executeLogin = new ExecuteLogin(loginResult, shouldSaveConfiguration,context);
            // Registered before execute, so a dialog cancel during the request reaches this task.
            loginResult.setOnCancelListener(new Runnable() {
                @Override
                public void run() {
                    executeLogin.cancel(null);
                }
            });
            executeLogin.execute(account);
        }
    }
}
