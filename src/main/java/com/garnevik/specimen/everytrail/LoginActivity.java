/*
 * Collects a username and password, checks them locally, then logs in against the EveryTrail
 * service on a background task. A click on the login button rejects an empty username or a
 * password under six characters. Otherwise it starts LoginTask and shows a modal progress dialog.
 * LoginTask reads the fields again and calls EveryTrailAPI.userLogin. On success it stores the
 * username, password and user id through Utilities, then either opens MyTripsActivity or, when the
 * launching intent asked to return to the caller, sets a result code and finishes.
 */
package com.garnevik.specimen.everytrail;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;
import com.garnevik.os.AsyncTask;
import com.garnevik.specimen.everytrail.util.EveryTrailAPI;
import com.garnevik.specimen.everytrail.util.Utilities;

public class LoginActivity extends AppCompatActivity {
	EditText mUsernameET = null;
	EditText mPasswordET = null;
	Button mLoginB = null;
	Button mCreateB = null;
	Toast message = null;
	Context mContext = this;
	/**
	 * Read from the launching intent; when true, a successful login finishes with a result code
	 * instead of opening the trips screen.
	 */
	boolean mShouldReturnToCaller=false;
	int mUserID=0;
	private ProgressDialog mProgressDialog=null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The theme is applied before super.onCreate so the views created afterwards use it.
    	ThemeHelper.getInstance().setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.specimen_login);
        
		mShouldReturnToCaller = getIntent().getBooleanExtra("shouldReturnToCaller",false);

        mUsernameET = (EditText) findViewById(R.id.usernameET);
        mPasswordET = (EditText) findViewById(R.id.passwordET);
        mPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());

        mLoginB = (Button)findViewById(R.id.loginB);
        mLoginB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // A fresh Toast is kept in the shared field so LoginTask can set its text and show
                // it once the server has answered.
                message = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
				String username = mUsernameET.getText() + "";
				String password = mPasswordET.getText() + "";

                // An empty password shows its message but does not return here; it then fails the
                // length check below (0 < 6), so a second message follows and no login is started.
                if (username.equalsIgnoreCase("")) {

                    Toast.makeText(mContext, R.string.empty_username,
                            Toast.LENGTH_SHORT).show();
                    return;
                } else if (password.equalsIgnoreCase("")) {

                    Toast.makeText(
                            mContext,
                            R.string.empty_password,
                            Toast.LENGTH_SHORT).show();
                }

                if (!isPasswordValid(password)){
                    Toast.makeText(mContext, getString(R.string.PASSWORD_6_CHARS_TXT), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog is created right after the task is started; onPostExecute dismisses
                // it when the task ends.
                new LoginTask().execute();
                mProgressDialog=ProgressDialog.show(LoginActivity.this, "", 
                        "Logging in please wait...", true);
			}
        	
        });
        
        mCreateB = (Button)findViewById(R.id.createB);
        mCreateB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, NewAccountActivity.class);
				startActivity(intent);
			}
        	
        });
        
    }
    class LoginTask extends AsyncTask<String, Integer, Void> {

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			setProgressBarIndeterminateVisibility(false);
			if (mProgressDialog!=null) mProgressDialog.dismiss();
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// The fields are read again here rather than passed in, so the values sent are
				// whatever the fields hold when the task runs.
				String username = mUsernameET.getText() + "";
				String password = mPasswordET.getText() + "";
				int returnCode = EveryTrailAPI.userLogin(mContext, username, password);
				Log.e("return Code", "" + returnCode);
				// codes above 999 are user ids, lower ones are error codes
				if (returnCode > 999) {
                    message.setText(R.string.logged_in);
					message.show();
					Utilities.setUsername(mContext, username);
					Utilities.setPassword(mContext, password);
					Utilities.setUserID(mContext, returnCode);
					
					if (!mShouldReturnToCaller){

						Intent intent = new Intent(mContext, MyTripsActivity.class);
						intent.putExtra("id", returnCode);
						startActivity(intent);
					}
					else{
						// With shouldReturnToCaller set, the caller learns of the success only
						// through this result code; no intent data is attached.
						setResult(EveryTrailAPI.EVERYTRAIL_LOGIN_SUCCESS_CODE);
					}
					
					finish();
				} else {
                    message.setText(getString(R.string.ERROR)+EveryTrailAPI.getErrorDescription(returnCode));
					message.show();
					
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// On an exception the dialog is dismissed here too, and no message is shown to the
				// user.
				if (mProgressDialog!=null) mProgressDialog.dismiss();
			}
			return null;
		}
	}
    /**
     * Only the length is checked: six characters or more pass.
     */
    private boolean isPasswordValid(String password) {
        return password.length() >= 6;
    }
}
