/*
 * Posts a phone number, first name and last name as form fields to a fixed URL through
 * KigaConnections, prints the reply, and passes any exception message to Kigam's error log.
 */
package kiga;

import java.util.HashMap;
import java.util.Map;

public class KigaQueries {

	private static KigaConnections kcon = new KigaConnections();
	private static Kigam kmain = new Kigam();
	
	
	public static void test(){
		nidaFetch("0700000001","John","Smith");
	}
	
	public static String[] nidaFetch(String PhoneNo,String Firstname,String Lastname){
		
				String url = "http://service.example/test.php";
		
		Map<String, String> nidaArgs = new HashMap<>();
		nidaArgs.put("phone", PhoneNo);
		nidaArgs.put("firstname", Firstname);
		nidaArgs.put("lastname", Lastname);
		
		String res = null;
		
		try{
			res = kcon.sendPost(url,nidaArgs);
			
			System.out.println(res);	
		}catch (Exception e) {
			kmain.errorLog(e.getMessage());
		}
		
		// The reply is only printed, so callers get null whether the post succeeds or fails.
		return null;
	}
	
	
}
