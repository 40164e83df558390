package bacnet;

/**
 * BACnet object types and properties, with BACnet's own numbers.
 */
public class bac {

	public enum type {
		ANALOG_INPUT (0),
		ANALOG_OUTPUT (1),
		ANALOG_VALUE (2),
		BINARY_INPUT (3),
		BINARY_OUTPUT (4),
		UNKNOWN (-1);		// any other type code

		private final int code;
		type (int code) { this.code = code; }

		public static type getType (int code) {
			for (type t : values ()) {
				if (t.code == code) return t;
			}
			return UNKNOWN;
		}
	}

	public enum prop {
		DESCRIPTION (28),
		OBJECT_IDENTIFIER (75),
		OBJECT_NAME (77),
		OBJECT_TYPE (79),
		PRESENT_VALUE (85);

		private final int code;
		prop (int code) { this.code = code; }

		public int getEnum () { return code; }
	}
}
