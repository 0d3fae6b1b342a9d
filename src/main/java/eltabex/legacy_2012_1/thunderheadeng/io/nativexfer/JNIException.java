/*
 * Unchecked exception that the native dispatch method of NativeManager declares it may throw.
 */
package eltabex.legacy_2012_1.thunderheadeng.io.nativexfer;

public class JNIException extends RuntimeException
{
	
	private static final long serialVersionUID = 4344843231178214491L;

	public JNIException () { }
	
	public JNIException (String desc)
	{
		super (desc);
	}
}
