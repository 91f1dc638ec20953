/*
 * Part of the plain stand-in reader (not a real reader): contact and contactless cards, the keypad and PIN entry, FeliCa.
 */
package standin;

final class StandInCards {
	private StandInCards() {}

	static void install(StandInReader reader) {
	}
}
