package tools;

public final class KeyFlags {
	/**
	 * Bit set of held keys; unmapped codes leave it unchanged.
	 */
	private static int flags = 0;
	
	public static void setFlag(int keyCode) {
		flags |= keyFlag(keyCode);
	}

	public static void clearFlag(int keyCode) {
		flags &= ~keyFlag(keyCode);
	}

	// Maps the negative device key codes to single bits; other keys map to 0.
	private static int keyFlag(int keyCode) {
		switch (keyCode) {
		case -1:
			return 1;

		case -2:
			return 2;

		case -3:
			return 4;

		case -4:
			return 8;

		case -5:
			return 16;
		}
		return 0;
	}
}
