/*
 * Console check that prints the result of SimpleEnker2 decrypting a fixed hex string, then prints
 * a second fixed string decoded from hex by CommonUtil.
 */
import com.renmeno.SimpleEnker2;
import com.renmeno.sso.common.CommonUtil;

public class SimpleEnker {
	public static void main(String[] args) throws Exception {
		SimpleEnker2 s = new SimpleEnker2();
		System.out.println(s.decrypt("2D35D0EDE46DBC7D144BF279414FE0491BE2043C3133B7A9810A9C3C29DB1078FD40652FB5846F64D8D48F4A84F7B041F4"));
		System.out.println(CommonUtil.decodeFromHex("687474703a2f2f3139322e3136382e35362e313a383038312f73736f6167656e742f74686972642e6a73703f677562756e3d31"));
	}

}
