/*
 * Lazily created singleton that tests file names against, or strips from them, a fixed set of
 * punctuation characters such as ".", "/", "|" and ":".
 */
package com.garnevik.backcountrynavigator.utils;

import android.util.Log;

public class CharacterChecker {
    private static final String[] invalidCharacters = {".", ":", "'",
            "\"", ",", "/", "*", "\\", "[", "]", "|", "<", ">", "(", ")", "#", ";", "~" };
    private static CharacterChecker INSTANCE;

    public static CharacterChecker getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new CharacterChecker();
        }
        return INSTANCE;
    }

    private CharacterChecker() {

    }

    public boolean isValidFileName(String filename) {
        // Logs the name and each character it checks, then returns false at the first character
        // found.
        Log.i(CharacterChecker.class.getSimpleName(), "File Name :" + filename);
        for (String character : invalidCharacters) {
            Log.i(CharacterChecker.class.getSimpleName(), "Character : " + character);
            if (filename.contains(character))
                return false;
        }
        return true;
    }

    public String removeInvalidCharacter(String filename) {
        String tempName = filename;
        for (String character : invalidCharacters) {
            if (tempName.contains(character)) {
                // Removes every occurrence, so "my.trail:v2" becomes "mytrailv2"; a name made only
                // of these characters comes back empty.
                tempName = tempName.replace(character, "");
            }
        }
        return tempName;
    }
}
