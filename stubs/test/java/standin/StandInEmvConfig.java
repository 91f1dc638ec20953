/*
 * Part of the plain stand-in reader (not a real reader): EMV contact and contactless configuration: AIDs, terminal data, CAPKs, revocation and exception lists, contactless groups, kernel information.
 */
package standin;

final class StandInEmvConfig {
	private StandInEmvConfig() {}

	static void install(StandInReader reader) {
	}
}
