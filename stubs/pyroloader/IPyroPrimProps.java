// Stand-in for the outside viewer's loader API (not available): the display properties of a
// primitive, handed to the viewer as an opaque handle and given back to the data store.
package pyroloader;

public interface IPyroPrimProps
{
}
