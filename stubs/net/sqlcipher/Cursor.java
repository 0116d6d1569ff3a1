// Stand-in for SQLCipher's net.sqlcipher.Cursor (the real library needs native code that cannot load on this
// JVM). A stand-in: it is the platform cursor under SQLCipher's name.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
