/**
 * Stand-in for SQLCipher for Android (net.sqlcipher.database), whose native library does not load
 * on a JVM. It does not encrypt: passphrases are accepted and ignored, and every call is handed on
 * to android.database.sqlite. Only the classes and members that the app calls are here.
 */
package net.sqlcipher.database;
