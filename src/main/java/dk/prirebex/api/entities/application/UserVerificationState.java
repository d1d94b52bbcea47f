/*
 * Maps verification levels to integer codes and back; getInstance scans all constants and returns
 * ANONYMOUS for any unknown code, such as 5.
 */
package dk.prirebex.api.entities.application;

public enum UserVerificationState {
	ANONYMOUS(0),
	NON_VERIFIED(1),
	VERIFIED(2);
	
	private final int mValue;

	private UserVerificationState(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}

	public static UserVerificationState getInstance(int value) {
		for (UserVerificationState type : UserVerificationState.values()) {
			if (type.getValue() == value) {
				return type;
			}
		}
		return ANONYMOUS;
	}
}
