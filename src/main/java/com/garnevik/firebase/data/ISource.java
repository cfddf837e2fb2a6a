/*
 * Lets callers tell folder entries from plain source entries through isFolder.
 */
package com.garnevik.firebase.data;

public interface ISource {
    boolean isFolder();
}
