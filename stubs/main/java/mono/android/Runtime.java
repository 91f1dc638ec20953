/*
 * Stand-in for the .NET Android runtime's Runtime (not the real runtime). register() checks the
 * method table the way a runtime binding natives would: every "name:signature:connector" line must
 * name a native method that the class declares with exactly that JNI signature.
 */
package mono.android;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Runtime {
	static final Map<String, Class<?>> registered = new ConcurrentHashMap<> ();

	private Runtime () {}

	public static void register (String managedType, Class<?> type, String methods) {
		for (String line : methods.split ("\n")) {
			if (line.isEmpty ())
				continue;
			String[] parts = line.split (":");
			if (parts.length < 2 || !declaresNative (type, parts[0], parts[1]))
				throw new LinkageError ("no native " + parts[0] + parts[1] + " in " + type.getName ());
		}
		registered.put (managedType, type);
	}

	private static boolean declaresNative (Class<?> type, String name, String signature) {
		for (Method m : type.getDeclaredMethods ()) {
			if (m.getName ().equals (name) && Modifier.isNative (m.getModifiers ()) && signature.equals (signatureOf (m)))
				return true;
		}
		return false;
	}

	static String signatureOf (Method m) {
		StringBuilder sb = new StringBuilder ("(");
		for (Class<?> p : m.getParameterTypes ())
			sb.append (descriptor (p));
		return sb.append (')').append (descriptor (m.getReturnType ())).toString ();
	}

	private static String descriptor (Class<?> c) {
		if (c.isArray ())
			return "[" + descriptor (c.getComponentType ());
		if (c == void.class) return "V";
		if (c == boolean.class) return "Z";
		if (c == byte.class) return "B";
		if (c == char.class) return "C";
		if (c == short.class) return "S";
		if (c == int.class) return "I";
		if (c == long.class) return "J";
		if (c == float.class) return "F";
		if (c == double.class) return "D";
		return "L" + c.getName ().replace ('.', '/') + ";";
	}
}
