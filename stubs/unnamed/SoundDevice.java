// Stand-in for the sound device: the game has no sound files or audio output, so this plain
// stand-in only says on standard output what the device would play.
package unnamed;

public final class SoundDevice {
	public static void sound(int id) {
		say("sound " + id);
	}

	public static void music(int id) {
		say("music " + id);
	}

	static void say(String what) {
		System.out.println("sound device: would play " + what);
	}
}
