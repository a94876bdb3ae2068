/*
 * Console round-trip check for TmaxSSOToken: builds a token with placeholder field values, encodes
 * it to bytes, decodes those bytes back and prints the client IP read from the decoded token.
 */
import com.renmeno.sso.exception.SSOException;
import com.renmeno.sso.token.TmaxSSOToken;

import java.io.UnsupportedEncodingException;

public class TmaxSSOTokenTest {
	public static void main(String args[]){
		
		TmaxSSOToken token = new TmaxSSOToken("serviceAgent", "id", "password", null, null, "common", "etcInformation", "clientip");
		byte[] encodedToken = null;
		try {
			encodedToken = TmaxSSOToken.encode(token);
		} catch (SSOException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		TmaxSSOToken decodedToken = TmaxSSOToken.decode(encodedToken);
		System.out.println(decodedToken.getClientIP());
	}

}
