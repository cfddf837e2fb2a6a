package com.garnevik.backcountrynavigator;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.library.R;

/**
 * Contacting the help desk: opens the user's mail app with a message to the help desk, its
 * subject and the app and device details already filled in, then closes.
 */
public class HelpDeskAutoMailActivity extends AppCompatActivity {

    static final String HELPDESK_MAIL = "support@mapapp.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("HelpDeskAutoMail", e.getMessage());
        }

        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + HELPDESK_MAIL));
        mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.helpdesk_mail_subject));
        mail.putExtra(Intent.EXTRA_TEXT, getString(R.string.helpdesk_mail_body, version,
                Build.VERSION.RELEASE, Build.MANUFACTURER + " " + Build.MODEL));
        startActivity(Intent.createChooser(mail, getString(R.string.m_help)));
        finish();
    }
}
