/*
 * Callback type that receives an APIRequest.ResponseData through its single method.
 */
package kr.peldezo.base.android.rest;

public interface APICallback {
	
	void onCallback(APIRequest.ResponseData responseData);
}
