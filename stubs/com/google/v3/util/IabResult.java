// Stand-in for the in-app billing helper's IabResult (com.google.v3.util): the response code of
// a billing call (0 is success) and a message.
package com.google.v3.util;

public class IabResult {

    int mResponse;
    private final String message;

    public IabResult(int response, String message) {
        mResponse = response;
        this.message = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + mResponse + ")";
    }
}
