/*
 * Stand-in for the .NET Android runtime's TypeManager (not the real runtime). Activate() binds a
 * Java peer to its managed type; the type must have been registered with Runtime.register first.
 */
package mono.android;

import java.util.Map;
import java.util.WeakHashMap;

public final class TypeManager {
	private static final Map<Object, String> peers = new WeakHashMap<> ();

	private TypeManager () {}

	public static void Activate (String typeName, String sig, Object instance, Object[] parameterList) {
		Class<?> type = Runtime.registered.get (typeName);
		if (type == null || !type.isInstance (instance))
			throw new IllegalStateException ("managed type not registered: " + typeName);
		synchronized (peers) {
			peers.put (instance, typeName);
		}
	}

	/** The managed type a Java peer was activated as, or null. */
	public static String managedTypeOf (Object instance) {
		synchronized (peers) {
			return peers.get (instance);
		}
	}
}
