/*
 * Binds native encrypt, decrypt and RSA methods to a JNI library that is loaded once when the
 * class is first initialized.
 */
package com.taltetro.utils;

import android.content.Context;

public class LibUtil {
	
	public native int Test();
	public native String Encrypt(String msg);
	public native String Decrypt(String msg);
	public native String RsaEncrypt(String pem);

	private Context mContext = null;

	public LibUtil(Context ctx) {
		mContext = ctx;
	}
	
	static {
		// A load failure is only logged, so calls to the native methods would then throw
		// UnsatisfiedLinkError.
		try {
			System.loadLibrary("JniAcquiringMoney");
			DLog.e("information", "Load NDK library");
		} catch (UnsatisfiedLinkError ex) {
			ex.printStackTrace();
		}
	}	
}
