/*
 * Part of the plain stand-in reader (not a real reader): reader settings and screens: LCD, clock, KSN, merchant records, modes, certificates and apps, files.
 */
package standin;

final class StandInSettings {
	private StandInSettings() {}

	static void install(StandInReader reader) {
	}
}
