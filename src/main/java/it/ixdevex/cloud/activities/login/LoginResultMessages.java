/*
 * Turns a login outcome into UI effects. On success it creates a session and finishes the
 * activity; on error it picks a message from the result code and shows it in a long Toast; on
 * cancel it only closes the progress dialog. It also forwards the cancel runnable to the dialog's
 * cancel listener.
 */
package it.ixdevex.cloud.activities.login;

import android.app.Activity;
import android.widget.Toast;

import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.domain.services.LoginUser;

public class LoginResultMessages implements LoginService.LoginResult {

    private Login.LoginCancelListener onCancelListener;
    private Activity activity;
    private DismissDialog progressDialog;

    public LoginResultMessages(DismissDialog progressDialog,Activity context,Login.LoginCancelListener onCancelListener){
        this.onCancelListener = onCancelListener;
        this.activity = context;
        this.progressDialog = progressDialog;
    }


        @Override
        public void loginOk(LoginUser loginUser) {
            // The session is created before the dialog is closed and the activity finishes.
            CloudSession.createSession(loginUser, activity);
            progressDialog.dismiss();
            activity.finish();
        }

        @Override
        public void loginError(LoginUser loginUser) {
            progressDialog.dismiss();
            LoginUser.Result result = loginUser.getResult();
            // Fallback text for any result not matched below; Dismissed and PremiumDismissed share
            // one message.
            String msg = "Impossibile collegarsi al momento";

            if (result.equals(LoginUser.Result.Wait)) {
                msg = "Impossibile collegarsi al momento.\nVerifica le impostazioni della rete mobile e riprova.";
            } else if (result.equals(LoginUser.Result.Dismissed)) {
                msg = "Il periodo utile per recuperare i tuoi dati da TI Cloud e' terminato";
            } else if (result.equals(LoginUser.Result.PremiumDismissed)) {
                msg = "Il periodo utile per recuperare i tuoi dati da TI Cloud e' terminato";
            } else if (result.equals(LoginUser.Result.UnknownUser)) {
                msg = "Impossibile collegarsi\nLa mail alice o la password non sono corrette";
            }

            Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
            toast.show();
        }

        @Override
        public void loginCancel() {
            progressDialog.dismiss();
        }

        @Override
        public void setOnCancelListener(Runnable r) {
            // Lets LoginService bind dialog cancellation to its task without seeing the dialog.
            onCancelListener.setRunnable(r);
        }


    public interface DismissDialog  {
        void dismiss();
    }

}
