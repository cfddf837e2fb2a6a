/*
 * Collects a username, password, password confirmation and email for a new account. The click
 * handler first checks that the password has at least six characters and then that both password
 * entries match, showing a toast and stopping at the first failure. Only when both checks pass
 * does it start a background task that submits the account through EveryTrailAPI.createNewUser and
 * then opens a progress dialog. The task reports the outcome through the shared toast, closes the
 * activity on success, and dismisses the progress dialog when it ends.
 */
package com.garnevik.specimen.everytrail;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;
import com.garnevik.os.AsyncTask;
import com.garnevik.specimen.everytrail.util.EveryTrailAPI;

public class NewAccountActivity extends AppCompatActivity {

	EditText mUsernamET = null;
	EditText mPasswordET = null;
	EditText mPasswordAgainET = null;
	EditText mEmailET = null;
	Button mCreateAccountB = null;
	/**
	 * The activity itself, used as the context for toasts and for the API call.
	 */
	Context mContext = this;
	/**
	 * Recreated with empty text on every valid or invalid click; the background task sets its text
	 * and shows it, so it must exist before the task is started.
	 */
	Toast displayMessage = null;
	private ProgressDialog mProgressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ThemeHelper.getInstance().setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.specimen_newaccount);

		mUsernamET =  findViewById(R.id.usernameET);
		mPasswordET =  findViewById(R.id.passwordET);
		mPasswordAgainET =  findViewById(R.id.passwordAgainET);
		mEmailET =  findViewById(R.id.emailET);
		mCreateAccountB =  findViewById(R.id.createAccountB);

		mPasswordET
				.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mPasswordAgainET
				.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mCreateAccountB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Appending an empty string turns each Editable into a String, so the checks below
				// never see null.
				String username = mUsernamET.getText() + "";
				String password = mPasswordET.getText() + "";
				String passwordAgain = mPasswordAgainET.getText() + "";
				String email = mEmailET.getText() + "";

				displayMessage = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);

				//verify password is at least 6 characters long.
				if (!isPasswordValid(password)) {
					Toast.makeText(
							mContext,
							getString(R.string.PASSWORD_6_CHARS_TXT),
							Toast.LENGTH_SHORT).show();
					return;
				}

				//verify that the two passwords match
				if (!isConfirmPassword(password,passwordAgain)) {
					Toast.makeText(
							mContext,
							getString(R.string.PASSWORD_DONT_MATCH_TXT),
							Toast.LENGTH_SHORT).show();
					return;
				}

				//create a new thread and create the account
				new NewAccountActivityTask().execute();
				mProgressDialog = ProgressDialog.show(NewAccountActivity.this, "", "Creating new account please wait...", true);

			}
		});

	}

	/**
	 * Inclusive bound: a six-character password such as "abcdef" passes, "abcde" fails, and an
	 * empty field fails.
	 */
	private boolean isPasswordValid(String password) {
		if (password.length() >= 6){
			return true;
		}
		return false;
	}

	/**
	 * Exact, case-sensitive comparison, so "Pass1" and "pass1" are rejected as a mismatch.
	 */
	private boolean isConfirmPassword(String password,String confirm_password) {
		if(password.equals(confirm_password)){
			return true;
		}
		return false;

	}

	/**
	 * Takes no parameters from execute(); it reads the EditText fields again itself.
	 */
	class NewAccountActivityTask extends AsyncTask<String,Integer,Void> {

		protected Void doInBackground(String... value) {
			try {
				String username = mUsernamET.getText() + "";
				String password = mPasswordET.getText() + "";
				String passwordAgain = mPasswordAgainET.getText() + "";
				String email = mEmailET.getText() + "";
				//call createNewUser to create a new account in everytrail. if successfully created, return to calling activity 
				int statusCode = EveryTrailAPI.createNewUser(mContext, username, passwordAgain, email);
				// Any status above 999 is treated as a created account: the toast shows success
				// and finish() returns to the calling activity. Any other value is appended,
				// through getErrorDescription, to the ERROR string and shown.
				if (statusCode > 999) {
					displayMessage.setText(R.string.user_created_successfully);
					displayMessage.show();
					finish();
				} else {
					displayMessage.setText(getString(R.string.ERROR) + EveryTrailAPI.getErrorDescription(statusCode));
					displayMessage.show();
				}

			} catch (Exception e) {
				// Any exception from the call or the toast only prints its trace; no message
				// reaches the user, and the dialog is closed if it has been assigned.
				e.printStackTrace();
				//close the progress bar dialog
				if(mProgressDialog != null){
					mProgressDialog.dismiss();
				}

			}
			return null;
		}

		/**
		 * Runs after doInBackground returns, including after a caught exception. The null check
		 * covers a dialog that was never assigned.
		 */
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			//close the progress bar dialog
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
			}
		}
	}

}
