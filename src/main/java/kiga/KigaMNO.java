/*
 * Supplies fixed subscriber details held in static fields, with no lookup.
 */
package kiga;

public class KigaMNO {

	private static String phoneNumber = "0700000000";
	
	private static String mno = "M-Pesa";
	private static String fname = "Jane";
	private static String lname = "Doe";
	private static String location = "Sampletown";
	
	public static String getNetworkOperator()
	{
		return mno;
	}
	
	public static String[] getUserDataMNO(String phoneNo)
	{
		// Order: first name, last name, given number, location, constant DL.
		String[] userData = {fname,lname,phoneNo,location,"DL"};
		
		return userData;
	}
}
