package kiga;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

public class Kigam {
	private static String[] res;
	private static Object userDataMNO;
	private static String[] arrays;
	private static KigaConnections kcon = new KigaConnections();
	private static kibubuUSSD kbubu = new kibubuUSSD();
	private static KigaMNO kmno = new KigaMNO();
		
	private static KigaQueries kq = new KigaQueries();
	

	/*
    Main Method
    Starts the USSD handler
	*/
    public static void main(String[] args) throws SQLException {
    	kbubu.init();
    }

	/*
    ProcessPin
    Tells whether the PIN is the one kept for the user
	*/
	public static boolean processPin(String uniqueID, String pinCode) {
		try {
			return kcon.runQuerySelect("SELECT u_pin FROM directdp_access WHERE unique_id = ? AND u_pin = ?", new String[]{uniqueID, pinCode}).next();
		} catch (SQLException e) {
			errorLog(e.getMessage());
		}
		return false;
	}
    
    /*
    GetCurrentTimeStamp
    Returns the current time, or null on failure
     */
    private static Timestamp getCurrentTimeStamp() {
        try {
            return new Timestamp(new Date().getTime());

        } catch (Exception e) {

        	errorLog(e.getMessage());
        }

        return null;
    }

    /*
    ErrorLog(String)
    Prints the error message to standard output
     */
    public static void errorLog(String errorMsg){
    	
    	System.out.println(errorMsg);
    }


}
