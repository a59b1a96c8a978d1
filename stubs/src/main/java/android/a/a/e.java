// Stand-in for the Google in-app billing helper (billing service): an operation's result; code 0 is success.
package android.a.a;

public class e {
	private final int code;
	private final String message;

	public e(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int a() {
		return code;
	}

	public String b() {
		return message;
	}

	public boolean c() {
		return code == 0;
	}

	public boolean d() {
		return !c();
	}

	@Override
	public String toString() {
		return message + " (response: " + code + ")";
	}
}
