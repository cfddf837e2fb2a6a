/* Part of the small firebase-database replacement (see FirebaseDatabase); the local tree raises none. */
package com.google.firebase.database;

public class DatabaseError {
}
