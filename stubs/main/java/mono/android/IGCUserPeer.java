/*
 * Stand-in for the .NET Android runtime's IGCUserPeer (not the real runtime): the interface a
 * Java peer implements so the runtime's garbage-collection bridge can keep objects alive.
 */
package mono.android;

public interface IGCUserPeer {
	void monodroidAddReference (Object obj);

	void monodroidClearReferences ();
}
