package com.nordanix.plugins.ainapppurchase.googlev3;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed with the private key of the app's store public key.
 */
public class Security {

	/**
	 * @param base64PublicKey the store's X.509 RSA public key, Base64
	 * @param signedData the purchase JSON
	 * @param signature its SHA1withRSA signature, Base64
	 * @return true only when the signature verifies
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// Empty input is a failed verification, not an exception.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The bytes checked are the UTF-8 of the JSON exactly as received. Re-serialising it
			// would change them.
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException | UnsupportedEncodingException e) {
			return false;
		}
	}
}
