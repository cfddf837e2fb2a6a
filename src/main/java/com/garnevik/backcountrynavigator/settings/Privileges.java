/*
 * Decides whether premium map sources may be shown. It uses marker files under
 * BCNSettings.FileBase and "privileges" SharedPreferences keys formed from the MD5 of a privilege
 * name plus the device ANDROID_ID. readFromPreferences sets each flag from the preferences. Each
 * canShow method re-checks its marker file while its flag is false and keeps a true result.
 * canUseMapSource sends a map source name to the matching check.
 */
package com.garnevik.backcountrynavigator.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicBoolean;

//Controls access to premium map sources and features
@SuppressWarnings("restriction")
public class Privileges {

    public final static String accuterraPrivilege = "accuterra";
    public final static String digitalGlobePrivilege = "digitalglobe";
    public final static String caltopoPrivilege = "caltopo";

    public final static String  thunderForestWorldWidePrivileage = "thunderforest";

    /**
     * Public, unlike the other flags, so code outside this class can set it.
     */
    public static AtomicBoolean showThunderForestWorldWide = new AtomicBoolean(false);
	static AtomicBoolean showCaltopo = new AtomicBoolean(false);
	static AtomicBoolean showDigitalGlobe = new AtomicBoolean(false);
	static AtomicBoolean showAccuterra = new AtomicBoolean(false);
	/**
	 * Null means not checked yet. It is checked against its file once and the result is kept, even
	 * when false, and readFromPreferences never touches it.
	 */
	static AtomicBoolean showGroundGuidance = null;

	synchronized public static boolean canShowAccuterra()
	{
		if( ! showAccuterra.get() )
		{
			// Accuterra and DigitalGlobe check the same marker file name, so one file grants both.
			File file1 = new File(BCNSettings.FileBase + "/dcbdfb0e-55dd-4e1d-81f6-292442cbc96b.txt");
			if ( file1.exists()) {
				showAccuterra.set( true );
			} else {
				showAccuterra.set( false );
			}
		}
		return showAccuterra.get();
	}


	/**
	 * Private, so it is reached only through canUseMapSource.
	 */
	synchronized private static boolean canShowDigitalGlobe() {
		if( !showDigitalGlobe.get() )
		{
			File file = new File(BCNSettings.FileBase + "/dcbdfb0e-55dd-4e1d-81f6-292442cbc96b.txt");
			if ( file.exists()) {
				showDigitalGlobe.set(true);
			} else {
				showDigitalGlobe.set(false);
			}
		}
		return showDigitalGlobe.get();
	}

	synchronized public static boolean canShowGroundGuidance() {

		if( showGroundGuidance == null )
		{
			File file = new File(BCNSettings.FileBase + "/76eacc50-01c4-4caa-9a1f-eb2fec62193a.txt");
			if ( file.exists()) {
				showGroundGuidance = new AtomicBoolean(true);
			} else {
				showGroundGuidance = new AtomicBoolean(false);
			}
		}
		return showGroundGuidance.get();
	}

    synchronized public static boolean canShowCaltopo() {

        if( ! showCaltopo.get() )
        {
            // Caltopo and ThunderForest share this marker file name.
            File file = new File(BCNSettings.FileBase + "/dcbdfb0e-55dd-4e1d-81f6-292442cbc96c.txt");
            if ( file.exists()) {
                showCaltopo.set( true );
            } else {
                showCaltopo.set( false );
            }
        }
        return showCaltopo.get();
    }


    synchronized public static boolean canShowThunderForestWorldwide() {

        if( ! showThunderForestWorldWide.get() )
        {
            File file = new File(BCNSettings.FileBase + "/dcbdfb0e-55dd-4e1d-81f6-292442cbc96c.txt");
            if ( file.exists()) {
                showThunderForestWorldWide.set( true );
            } else {
                showThunderForestWorldWide.set( false );
            }
        }
        return showThunderForestWorldWide.get();
    }





	/**
	 * Returns lower-case hex without leading zeros, because BigInteger.toString(16) drops them; a
	 * digest starting with byte 0x0a gives 31 characters. The length passed is the character
	 * count, so with multi-byte characters only that many bytes are hashed. It returns "" if MD5
	 * is unavailable.
	 */
	public static String MD5(String md5) {
	   try {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        md.update(md5.getBytes(), 0, md5.length());
	        return (new BigInteger(1, md.digest())).toString(16);
	    } catch (NoSuchAlgorithmException e) {
	    	Log.e("Privy", "algo", e);
	    }
	    return "";
	}

	/**
	 * Each reader sets its flag to false when its key is absent. This clears earlier file-based
	 * grants until the next canShow call finds the file again.
	 */
	public static void readFromPreferences( Context context ) {
		SharedPreferences myPrefs = context.getSharedPreferences("privileges", Context.MODE_PRIVATE);
		readAccuterraFromPreferences( context, myPrefs );
		readDigitalGlobeFromPreferences( context, myPrefs );
		readCaltopoFromPreferences( context, myPrefs );
		readThunderForestPreferences( context, myPrefs );
	}

	/**
	 * Two keys can grant Accuterra. The second check only sets true, so either key is enough.
	 */
	private static void readAccuterraFromPreferences( Context context, SharedPreferences myPrefs ) {
		if (myPrefs.contains(Privileges.MD5(accuterraPrivilege + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)))) {
			showAccuterra.set( true );
		} else {
			showAccuterra.set( false );
		}
		if (myPrefs.contains(Privileges.MD5("bcn_p_mapsrc_accuterra_unlimited" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)))) {
			showAccuterra.set( true );
		}
	}

	private static void readDigitalGlobeFromPreferences( Context context, SharedPreferences myPrefs ) {
		if (myPrefs.contains(Privileges.MD5(digitalGlobePrivilege + Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID)))) {
			showDigitalGlobe.set( true );
		} else {
			showDigitalGlobe.set( false );
		}
	}

	private static void readCaltopoFromPreferences( Context context, SharedPreferences myPrefs ) {
		if (myPrefs.contains(Privileges.MD5(caltopoPrivilege + Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID)))) {
			showCaltopo.set( true );
		} else {
			showCaltopo.set( false );
		}
	}

	private static void readThunderForestPreferences( Context context, SharedPreferences myPrefs ) {
		if (myPrefs.contains( MD5(thunderForestWorldWidePrivileage + Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID ) ) ) ) {
			showThunderForestWorldWide.set( true );
		} else {
			showThunderForestWorldWide.set( false );
		}
	}

	/**
	 * Matching is by case-sensitive substring, in this order. A name containing both "accuterra"
	 * and "caltopo" is decided by the Accuterra check, "CalTopo" gets false, and any unmatched
	 * name gets false.
	 */
	public static boolean canUseMapSource(String name) {
		if (name.contains("accuterra"))
			return canShowAccuterra();
		if (name.contains("digitalglobe"))
			return canShowDigitalGlobe();
		if (name.contains("caltopo"))
			return canShowCaltopo();
		if (name.contains("thunderforest"))
			return canShowThunderForestWorldwide();
		return false;
	}


}
