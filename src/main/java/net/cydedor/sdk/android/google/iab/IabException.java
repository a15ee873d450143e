package net.cydedor.sdk.android.google.iab;

/**
 * Thrown by the synchronous billing calls; carries the failed IabResult.
 */
public class IabException extends Exception {
	IabResult mResult;

	public IabException(IabResult result) {
		super(result.getMessage());
		mResult = result;
	}

	public IabResult getResult() {
		return mResult;
	}
}
