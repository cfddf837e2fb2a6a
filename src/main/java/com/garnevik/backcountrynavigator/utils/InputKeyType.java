/*
 * Three distinct int codes, KEY_DD, KEY_DM and KEY_DMS, used as input key types.
 */
package com.garnevik.backcountrynavigator.utils;

public class InputKeyType {
    public final  static int KEY_DD = 3001;
    public final  static int KEY_DM = 3003;
    public final  static int KEY_DMS = 3005;
}
