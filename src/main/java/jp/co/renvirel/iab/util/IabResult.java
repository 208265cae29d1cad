/*
 * Holds one billing step's code and label; success means code 0 exactly, so a user cancel (1) and
 * the helper's -1 both count as failures.
 */
package jp.co.renvirel.iab.util;

/* A billing step's result: the service's response code (0 OK, 1 user canceled, ...; negative for the helper's own failures) */
public class IabResult {
	private final int		mResponse;
	private final String	mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
