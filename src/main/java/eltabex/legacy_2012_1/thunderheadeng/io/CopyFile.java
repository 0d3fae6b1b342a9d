/*
 * Makes the inherited CopyFile available under this package, adding no members.
 */
package eltabex.legacy_2012_1.thunderheadeng.io;

public class CopyFile extends thunderheadeng.io.CopyFile {
}
