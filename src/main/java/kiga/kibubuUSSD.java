/*
 * Runs a console savings menu driven by USSD-style numeric choices read from standard input, and
 * records the outcome in database tables for users, access PINs, fixed-deposit records and
 * deposits. init walks the caller through nested menus and packs each answer into one
 * '*'-separated string of tagged tokens, where the first character of each token names the field
 * (a amount, c confirmation, L payment method, % PIN, & phone, b bank, e reference, o operator, t
 * term, i and h menu choices). The packed string goes to processUssdStringMuda,
 * processUssdStringKiwango or processUssdStringWeka, which split it back into fields and then call
 * checkIfUserExists, registration, manageFD or fdDeposit. Those helpers share the static
 * connection holders and the single static Scanner. Any new user must pass through registration
 * before manageFD "CREATE", because manageFD resolves the record owner through getUniqueID by
 * phone number.
 */
package kiga;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Scanner;
import java.util.UUID;

/**
 * Every member is static, so all menu flows in one process share the same Scanner and connection
 * helpers, and a flow usually ends the whole process with System.exit(0) rather than returning.
 */
public class kibubuUSSD {

    /**
     * Used for parameterised SELECTs through runQuerySelect; inserts and updates instead go
     * through the static KigaConnections.runQueryOther.
     */
    private static KigaConnections kcon = new KigaConnections();
    /**
     * Supplies the customer detail array that registration consumes when a phone number has no
     * user row yet.
     */
    private static KigaMNO kmno = new KigaMNO();
    private static Kigam kmain = new Kigam();
    /**
     * One Scanner over System.in serves init and the top-up prompts inside the processors; next()
     * returns one whitespace-delimited token, so each menu answer must be a single word.
     */
    private static Scanner scanner = new Scanner(System.in);

    /**
     * Reads the dial code, shows the main menu and builds the tagged request string for the chosen
     * branch, handing it to a processor only after every prompt of that branch is answered; a
     * choice outside a branch's listed options ends the switch and the method returns without
     * processing.
     */
    public static void init() {
        String ussdCode = scanner.next();
        String comp_ussd = "*150*45#";

        // The first token must match the dial code exactly, character for character; anything else
        // prints a rejection message and terminates the process before any menu is shown.
        if (!ussdCode.equals(comp_ussd)) {
            ps("Muamala hautambuliwi.");
            System.exit(0);
        }

        // Every request string ends with this number inside an '&' token, and the processors use
        // it to look up or register the user.
        String phoneNumber = "0700000000";
        String ussdString = null;
        String ussdRes = null;

        // Menu answers are compared as strings, so "01" or " 1" would not match "1".
        String comp_1 = "1";
        String comp_2 = "2";
        String comp_3 = "3";
        String comp_5 = "5";

        // Fetched once and reused both as a menu label for mobile payment and as the value of the
        // 'o' token.
        String operatorTag = KigaMNO.getNetworkOperator();

        ps("1.Fungua Kibubu."
                + "\n2.Weka fedha."
                + "\n3.Salio la kibubu."
                + "\n4.Maelezo."
                + "\n5.Huduma kwa wateja");

        // The switch both stores the answer in ussdRes and dispatches on it, so the "i" token
        // below carries the same top-level choice.
        switch (ussdRes = scanner.next()) {
            case "1":
                // The 'i' token becomes rid in processUssdStringMuda, which only proceeds when it
                // is "1".
                ussdString = "i" + ussdRes;
                ps("1." + "Kibubu cha muda."
                        + "\n 2." + "Kibubu cha kiwango.");

                String ussdRes1 = scanner.next();
                // The 'h' token records the savings type chosen (1 time-based, 2 amount-based) and
                // is parsed as sid by processUssdStringMuda.
                ussdString += "*" + "h" + ussdRes1;

                switch (ussdRes1) {
                    case "1":
                        ps("Chagua muda."
                                + "\n1. wiki 1" + "\n2. wiki 2" + "\n3. wiki 3" + "\n4. mwezi 1" + "\n5. Zaidi");
                        String ussdRes2 = scanner.next();

                        // Choosing 5 shows the second page of terms and the new answer replaces
                        // the old one, so "5" never reaches the string and valid terms are 1-4 and
                        // 6-10.
                        if (ussdRes2.equals(comp_5)) {
                            ps("6. miezi 2" + "\n7. miezi 4 " + "\n8. miezi 6 " + "\n9. miezi 9 " + "\n10. mwaka 1");
                            ussdRes2 = scanner.next();
                        }

                        // The phrase is only echoed in the confirmation prompt; the 't' token
                        // keeps the raw menu number, which processUssdStringMuda maps to a term
                        // length on its own.
                        String ussdRes2def = null;

                        switch (ussdRes2) {
                            case "1":
                                ussdRes2def = "wiki 1";
                                break;
                            case "2":
                                ussdRes2def = "wiki mbili";
                                break;
                            case "3":
                                ussdRes2def = "wiki tatu";
                                break;
                            case "4":
                                ussdRes2def = "mwezi mmoja";
                                break;
                            case "6":
                                ussdRes2def = "miezi miwili";
                                break;
                            case "7":
                                ussdRes2def = "miezi minne";
                                break;
                            case "8":
                                ussdRes2def = "miezi sita";
                                break;
                            case "9":
                                ussdRes2def = "miezi tisa";
                                break;
                            case "10":
                                ussdRes2def = "mwaka mmoja";
                                break;
                            default:
                                break;
                        }

                        // Example trace: choices 1, 1, 3 and a starting amount of 5000 give
                        // "i1*h1*t3*a5000" after the next append.
                        ussdString += "*" + "t" + ussdRes2;
                        ps("Weka kiwango cha kuanzia");
                        String kiwangoMudaStart = scanner.next();
                        ussdString += "*" + "a" + kiwangoMudaStart;

                        ps("Umechaguwa kuanzisha kibubu cha " + ussdRes2def + " na kuanza na mchango wa Tsh " + kiwangoMudaStart + " Bonyeza "
                                + "\n 1. Kudhibitisha "
                                + "\n 2. Kubatilisha.");
                        String userConfirm_m1 = scanner.next();

                        // Only "2" cancels; any other answer is treated as consent and stored in
                        // the 'c' token.
                        if (userConfirm_m1.equals(comp_2)) {
                            ussdString += "*" + userConfirm_m1;
                            ps("Muamala umebatilishwa");
                            System.exit(0);
                        }
                        ussdString += "*" + "c" + userConfirm_m1;

                        ps("Weka mchango wa kwanza na " + "\n1. Salio" + "\n2. " + operatorTag + "\n" + "3. Account ya benki ");
                        String payMethod_m1 = scanner.next();
                        ussdString += "*" + "L" + payMethod_m1;

                        // Marker tokens such as "PBB", "PBMNO" and "PBBank" start with 'P', which
                        // no processor switch matches, so they are skipped when the string is
                        // parsed back.
                        if (payMethod_m1.equals(comp_1)) {//LNIPA =salio

                            ussdString += "*" + "PBB";
                            ussdString += "*" + "&" + phoneNumber;
                            ps("Ombi lako linashugulikiwa");
                            processUssdStringMuda(ussdString);
                            System.exit(0);
                        }
                        if (payMethod_m1.equals(comp_2)) { //LNIPA Mobile
                            ussdString += "*" + "PBMNO";
                            ps("Ingiza namba ya siri");
                            String pin = scanner.next();
                            // PIN and operator become two separate tokens, e.g. "%1234" and "o"
                            // plus the operator tag, because '*' is the field separator.
                            ussdString += "*" + "%" + pin + "*" + "o" + operatorTag;

                            ussdString += "*" + "&" + phoneNumber;
                            ps("Ombi lako linashugulikuwa");
                            processUssdStringMuda(ussdString);
                            System.exit(0);
                        }

                        if (payMethod_m1.equals(comp_3)) {    //LNIPA Bank Account
                            ussdString += "*" + "PBBank";
                            ps("Chagua benki yako "
                                    + "\n1. TIB"
                                    + "\n2. NMB"
                                    + "\n3. TPB");

                            String bankNameNo = scanner.next();
                            String bankName = null;

                            // An unlisted choice leaves bankName null, and concatenation then
                            // appends the text "bnull" as the bank token.
                            switch (bankNameNo) {
                                case "1":
                                    bankName = "TIB";
                                    break;
                                case "2":
                                    bankName = "NMB";
                                    break;
                                case "3":
                                    bankName = "TPB";
                                    break;
                                default:
                                    break;
                            }

                            ussdString += "*" + "b" + bankName;

                            ps("Ingiza namba ya kumbukumbu");
                            String refNoBank = scanner.next();
                            ussdString += "*" + "e" + refNoBank;

                            ps("Ingiza namba ya siri ya simbanking");
                            String bankPin = scanner.next();
                            ussdString += "*" + "%" + bankPin;

                            ussdString += "*" + "&" + phoneNumber;
                            ps("Ombi lako linashugulikiwa");
                            processUssdStringMuda(ussdString);
                            System.exit(0);
                        }
                        // Reached when the payment method is not 1, 2 or 3; nothing is processed
                        // and init returns.
                        break;

                    // The raw target amount replaces the whole string, dropping the earlier "i"
                    // and "h" tokens, so it becomes an untagged first token that
                    // processUssdStringKiwango reads as fd_target by position.
                    case "2":
                        ps("Weka kiwango");
                        String kiwango = scanner.next();
                        ussdString = kiwango;

                        ps("Weka kiwango cha kuanzia");
                        String kiwangoStart = scanner.next();
                        // Example trace: target 100000 and start 5000 give "100000*a5000" here,
                        // later extended to "100000*a5000*c1*L1*PBB*&0700000000" for the balance
                        // path.
                        ussdString += "*" + "a" + kiwangoStart;

                        ps("Umechaguwa kuanzisha kibubu cha kiwango cha " + kiwango + " na kuanza na mchango wa Tsh " + kiwangoStart + " Bonyeza "
                                + "\n 1. Kudhibitisha "
                                + "\n 2. Kubatilisha.");
                        String ccConfirm = scanner.next();
                        if (ccConfirm.equals(comp_2)) {
                            ussdString += "*" + ccConfirm;
                            ps("Muamala umebatilishwa");
                            System.exit(0);
                        }

                        ussdString += "*" + "c" + ccConfirm;

                        // Only confirmation "1" leads to the payment menu; any other non-cancel
                        // answer is stored as a 'c' token but no processor is called.
                        switch (ccConfirm) {
                            case "1":
                                ps("Lipa mchango wa kwanza na "
                                        + "\n1. Salio "
                                        + "\n2. " + operatorTag
                                        + "\n" + "3. Account ya benki ");

                                String payMethod = scanner.next();
                                ussdString += "*" + "L" + payMethod;

                                if (payMethod.equals(comp_1)) {//LNIPA =salio
                                    ussdString += "*" + "PBB";
                                    ussdString += "*" + "&" + phoneNumber;
                                    ps("Ombi lako linashugulikiwa");
                                    processUssdStringKiwango(ussdString);
                                    System.exit(0);
                                }

                                if (payMethod.equals(comp_2)) { //LNIPA Mobile
                                    ussdString += "*" + "PBMNO";
                                    ps("Ingiza namba ya siri");
                                    String pin = scanner.next();
                                    ussdString += "*" + "%" + pin + "*" + "o" + operatorTag;

                                    ussdString += "*" + "&" + phoneNumber;
                                    ps("Ombi lako linashugulikuwa");
                                    processUssdStringKiwango(ussdString);
                                    System.exit(0);
                                }

                                if (payMethod.equals(comp_3)) {    //LNIPA Bank Account
                                    ussdString += "*" + "PBBank";
                                    ps("Chagua benki yako "
                                            + "\n1. TIB "
                                            + "\n2. NMB "
                                            + "\n3. TPB");

                                    String bankNameNo = scanner.next();
                                    String bankName = null;

                                    switch (bankNameNo) {
                                        case "1":
                                            bankName = "TIB";
                                            break;
                                        case "2":
                                            bankName = "NMB";
                                            break;
                                        case "3":
                                            bankName = "TPB";
                                            break;
                                        default:
                                            break;
                                    }

                                    ussdString += "*" + "b" + bankName;

                                    ps("Ingiza namba ya kumbukumbu");
                                    String refNoBank = scanner.next();
                                    ussdString += "*" + "e" + refNoBank;

                                    ps("Ingiza namba ya siri ya simbanking");
                                    String bankPin = scanner.next();
                                    ussdString += "*" + "%" + bankPin;

                                    ussdString += "*" + "&" + phoneNumber;
                                    ps("Ombi lako linashugulikiwa");
                                    processUssdStringKiwango(ussdString);
                                    System.exit(0);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Deposit flow: the amount is the first token, tagged 'a', so processUssdStringWeka
            // parses from the first element onward.
            case "2":
                ps("Weka kiasi");
                String chKiasi = scanner.next();
                ussdString ="a" + chKiasi;

                ps("Changia kwa "
                        + "\n1. Salio "
                        + "\n2. " + operatorTag
                        + "\n" + "3. Account ya benki ");

                String payMethod = scanner.next();
                ussdString += "*" + "L" + payMethod;

                // Unlike the account-opening flows, confirmation is asked after the payment
                // details, so the 'c' token is appended last, e.g. "a2000*L1*PBB*&0700000000*c1".
                if (payMethod.equals(comp_1)) {//LNIPA =salio
                    ussdString += "*" + "PBB";
                    ussdString += "*" + "&" + phoneNumber;
                    ps("Umechaguwa kuchangia kiwango cha " + chKiasi + " kwenye hazina account yako. Bonyeza "
                            + "\n 1. Kudhibitisha "
                            + "\n 2. Kubatilisha.");
                    String kiwangoConfirm = scanner.next();
                    if (kiwangoConfirm.equals(comp_2)) {
                        ussdString += "*" + kiwangoConfirm;
                        ps("Muamala umebatilishwa");
                        System.exit(0);
                    }

                    ussdString += "*" + "c" + kiwangoConfirm;

                    ps("Ombi lako linashugulikiwa");
                    processUssdStringWeka(ussdString);
                    System.exit(0);
                }

                if (payMethod.equals(comp_2)) { //LNIPA Mobile
                    ussdString += "*" + "PBMNO";
                    ps("Ingiza namba ya siri");
                    String pin = scanner.next();
                    ussdString += "*" + "%" + pin + "*" + "o" + operatorTag;

                    ussdString += "*" + "&" + phoneNumber;
                    ps("Umechaguwa kuchangia kiwango cha " + chKiasi + " kwenye hazina account yako. Bonyeza "
                            + "\n 1. Kudhibitisha "
                            + "\n 2. Kubatilisha.");
                    String kiwangoConfirm = scanner.next();
                    if (kiwangoConfirm.equals(comp_2)) {
                        ussdString += "*" + kiwangoConfirm;
                        ps("Muamala umebatilishwa");
                        System.exit(0);
                    }

                    ussdString += "*" + "c" + kiwangoConfirm;

                    ps("Ombi lako linashugulikuwa");
                    processUssdStringWeka(ussdString);
                    System.exit(0);
                }

                // The bank list for deposits offers a different bank as option 1 than the
                // account-opening menus do, so the same number maps to a different name here.
                if (payMethod.equals(comp_3)) {    //LNIPA Bank Account
                    ussdString += "*" + "PBBank";
                    ps("Chagua benki yako "
                            + "\n1. CRDB "
                            + "\n2. NMB "
                            + "\n3. TPB");

                    String bankNameNo = scanner.next();
                    String bankName = null;

                    switch (bankNameNo) {
                        case "1":
                            bankName = "CRDB";
                            break;
                        case "2":
                            bankName = "NMB";
                            break;
                        case "3":
                            bankName = "TPB";
                            break;
                        default:
                            break;
                    }

                    ussdString += "*" + "b" + bankName;

                    ps("Ingiza namba ya kumbukumbu");
                    String refNoBank = scanner.next();
                    ussdString += "*" + "e" + refNoBank;

                    ps("Ingiza namba ya siri ya simbanking");
                    String bankPin = scanner.next();
                    ussdString += "*" + "%" + bankPin;

                    ussdString += "*" + "&" + phoneNumber;
                    ps("Umechaguwa kuchangia kiwango cha " + chKiasi + " kwenye hazina account yako. Bonyeza "
                            + "\n 1. Kudhibitisha "
                            + "\n 2. Kubatilisha.");
                    String kiwangoConfirm = scanner.next();
                    if (kiwangoConfirm.equals(comp_2)) {
                        ussdString += "*" + kiwangoConfirm;
                        ps("Muamala umebatilishwa");
                        System.exit(0);
                    }

                    ussdString += "*" + "c" + kiwangoConfirm;

                    ps("Ombi lako linashugulikiwa");
                    processUssdStringWeka(ussdString);
                    System.exit(0);
                }
                break;
            // Balance enquiry packs only the PIN and phone as "pin*phone", the positional layout
            // processSalio expects.
            case "3":
                ps("Ingiza namba ya siri");
                String pin = scanner.next();

                String salioString = pin + "*" + phoneNumber;
                ps("Ombi lako linashugulikiwa");
                processSalio(salioString);
                break;
            // Informational branch only; nothing is stored or processed.
            case "4":
                ps("Kibubu akaunti. Wekeza pesa kwa malengo maalum na kwa muda maalum.");
                break;
            case "5":
                ps("Tuambie tatizo lako kwa sentensi fupi");
                // next() captures only the first word of the statement, and the packed string
                // built from it is not passed on.
                String customerStatement = scanner.next();
                String ussdString1 = customerStatement + "*" + phoneNumber;
                ps("Ahsante, Utapokea marejesho hivi punde.");
                break;
            default:
                break;
        }
    }

    /**
     * Splits "pin*phone", checks the PIN against the user found by phone number, then reads and
     * prints the stored fixed-deposit balance; a wrong PIN or any query failure ends the process.
     */
    public static void processSalio(String salioString) {
        String salio = null;
        String[] ussdArray = salioString.split("\\*");
        String userPin = ussdArray[0];
        String phoneNo = ussdArray[1];

        // The PIN check needs the unique id, so the user lookup by phone must come first; an
        // unknown phone yields a null id here.
        String unique_id = getUniqueID(phoneNo);
        if (!Kigam.processPin(unique_id, userPin)) {
            ps("Namba ya siri si sahihi.");
            System.exit(0);
        }

        ps("Grabbing unique id....\n");

        try {
            String Query = "SELECT fd_balance FROM nangaien_users.directdp_fdRecords where unique_id = ? limit 1";
            String[] params = {unique_id};

            ResultSet rs = kcon.runQuerySelect(Query, params);
            ps("Getting balance...\n");
            // With limit 1 at most one row is returned; if none is found salio stays null and the
            // message prints the text "null".
            while (rs.next()) {
                salio = rs.getString("fd_balance");
            }
            ps("Mpaka sasa umewekeza kiasi cha Tsh " + salio);
        } catch (Exception e) {
            kmain.errorLog(e.getMessage());
            System.exit(0);
        }
    }

    /**
     * Counts user rows with the given phone number and reports whether the count is positive; any
     * failure, including a missing or non-numeric count, is logged and terminates the process.
     */
    public static boolean checkIfUserExists(String phoneNo) {
        try {
            String Query = "SELECT COUNT(*) as count FROM nangaien_users.directdp_users where phone_no = ?";
            String[] params = {phoneNo};
            ResultSet rs = kcon.runQuerySelect(Query, params);
            String rsCount = null;
            while (rs.next()) {
                rsCount = rs.getString("count");
            }
            System.out.println("Result is" + rsCount);
            // COUNT(*) always returns exactly one row, so rsCount is set; e.g. "0" makes the
            // method return false and send the caller down the registration path.
            int result = Integer.parseInt(rsCount);

            if (result > 0) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            Kigam.errorLog(e.getMessage());
            System.exit(0);
        }
        return false;
    }

    /**
     * Handles the amount-based savings request: the untagged first token is the target, later
     * tokens are decoded by their first character, then the user is registered and given a
     * one-year record, or offered a top-up if the phone number is already registered.
     */
    public static String processUssdStringKiwango(String ussdString) {
        String[] ussdArray = ussdString.split("\\*");

        String fd_target = ussdArray[0];
        String rid = null;
        String sid = null;
        String time = null;
        String userConfirm = null;
        String payMethod = null;
        String userPin = null;
        String bankName = null;
        String bankPin = null;
        String bankAccountNo = null;
        String MNOOperator = null;
        String phoneNo = null;
        String fd_balance = null;

        // The loop starts at 1 because element 0 is the untagged target and carries no tag
        // character.
        for (int i = 1; i < ussdArray.length; i++) {
            String firstC = ussdArray[i].substring(0, 1);
            // For c, L and % tokens only the single character after the tag is kept, e.g. "L2"
            // yields payMethod "2"; the other tags keep the whole remainder of the token.
            String secondC = ussdArray[i].substring(1, 2);
            switch (firstC) {
                case "&":
                    phoneNo = ussdArray[i].substring(1, ussdArray[i].length());
                    break;
                case "a":
                    fd_balance = ussdArray[i].substring(1, ussdArray[i].length());
                    break;
                case "e":
                    bankAccountNo = ussdArray[i].substring(1, ussdArray[i].length());
                    break;
                case "c":
                    userConfirm = secondC;
                    break;
                case "L":
                    payMethod = secondC;
                    break;
                case "%":
                    userPin = secondC;
                    break;
                case "b":
                    bankName = ussdArray[i].substring(1, ussdArray[i].length());
                    break;
                case "o":
                    MNOOperator = ussdArray[i].substring(1, ussdArray[i].length());
                    break;
                default:
                    break;
            }

        }
        String comp_1 = "1";
        System.out.println("Starting operation...");

        System.out.println("Checking user registration...");
        // phoneNo comes from the '&' token; without it the lookup is made with null.
        boolean userExists = checkIfUserExists(phoneNo);

        if (!userExists) {
            System.out.println("Gathering new user data...");
            //get User data
            String[] userDataMNO = kmno.getUserDataMNO(phoneNo);

            System.out.println("Starting registration...");
            boolean regt = false;
            try {
                // registration declares SQLException but also catches exceptions internally,
                // returning false, so regt stays false on most failures and no record is created.
                regt = registration(userDataMNO);
            } catch (SQLException e) {
                kmain.errorLog(e.getMessage());
            }

            if (regt) {
                System.out.println("User registration successful...");
                System.out.println("Gathering hazina information...");

                String fd_id = null;
                String fd_term_def = null;
                String fd_term = null;
                String fd_end_date = null;

                //write to table fdRecords
                fd_term_def = "Year";
                fd_term = "1";

                // Amount-based records always get a fixed one-year term, with dates written as
                // year/month/day and 24-hour time.
                DateTimeFormatter endDate = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
                LocalDateTime endTime = LocalDateTime.now().plusYears(1);
                fd_end_date = endDate.format(endTime);
                String purpose = "Fixed Savings Amount";

                DateTimeFormatter startDate = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
                LocalDateTime StartTime = LocalDateTime.now();
                String fd_start_date = startDate.format(StartTime);

                // Ten elements in the order manageFD "CREATE" reads them: phone, balance, id,
                // term, term label, purpose, start, end, balance again, target; the tenth element
                // is what makes manageFD keep the target instead of "NA".
                String[] createData = {
                    phoneNo,
                    fd_balance,
                    fd_id,
                    fd_term,
                    fd_term_def,
                    purpose,
                    fd_start_date,
                    fd_end_date,
                    fd_balance,
                    fd_target
                };

                boolean createHazina = manageFD("CREATE", createData);
                if (createHazina) {
                    ps("Hazina account has been successfully created.");
                }
            }
        }
        else {
            ps("User already has an account... \n");
            ps("Samahani, tayari umefungua akaunti ya hazina. Je unataka kuchangia kiasi cha " + fd_balance + " kwenye uliyonayo? \n "
                    + "1. Ndio \n "
                    + "2. Hapana");
            // Reads the top-up answer from the shared Scanner, so this prompt waits for console
            // input in the middle of processing.
            String topUpAnswer = scanner.next();
            if (topUpAnswer.equals(comp_1)) {
                ps("Ombi lako linashugulikiwa");

                // Only slots 0 (phone) and 1 (amount) are filled; manageFD "UPDATE" reads just
                // those two.
                String[] updateData = new String[9];
                updateData[0] = phoneNo;
                updateData[1] = fd_balance;

                boolean updateHazina = manageFD("UPDATE", updateData);
                if (updateHazina) {
                    ps("Hazina account has been successfully updated.");
                }

            } else {
                ps("Ombi limabatilishwa.");
            }
        }

        // Returns the input string unchanged; callers in init ignore it and exit.
        return ussdString;
    }

    /**
     * Creates a user row and a matching access row from the customer array: elements 0-3 are first
     * name, last name, phone and registration location, and element 4 is the PIN; true only if
     * both inserts report affected rows.
     */
    public static boolean registration(String[] arr) throws SQLException {
        try {
            // The key is a random UUID joined with the last name, e.g. a UUID followed by "-" and
            // the last name, so it is unique even when names repeat.
            String uniqueID = UUID.randomUUID().toString() + "-" + arr[1];

            String Query = "INSERT INTO directdp_users(unique_id,firstname,lastname,phone_no,registration_location) VALUES (?,?,?,?,?)";
            String[] params = {uniqueID, arr[0], arr[1], arr[2], arr[3]};
            int regReturn = (int) KigaConnections.runQueryOther(Query, params);
            if (regReturn > 0) {
                // Runs only after the user row insert succeeded, so an access row always refers to
                // an inserted user id.
                String u_pin = getUserPin(arr[4]);

                Query = "INSERT INTO directdp_access (unique_id,u_pin) VALUES (?,?)";
                String[] params1 = {uniqueID, u_pin};
                int regReturn_1 = (int) KigaConnections.runQueryOther(Query, params1);
                if (regReturn_1 > 0) {
                    return true;
                }
            }

        } catch (Exception e) {
            Kigam.errorLog(e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * Handles a deposit into an existing fixed-deposit record: decodes the tagged tokens, requires
     * the phone number to be registered, maps the payment method to a medium label and records the
     * deposit through fdDeposit.
     */
    public static String processUssdStringWeka(String ussdString) {
        String[] ussdArray = ussdString.split("\\*");

        String rid = null;
        String sid = null;
        String time = null;
        String userConfirm = null;
        String payMethod = null;
        String userPin = null;
        String bankName = null;
        String bankPin = null;
        String bankAccountNo = null;
        String MNOOperator = null;
        String phoneNo = null;
        String fd_contribution = null;

        // Starts at 0 because the deposit string's first token is already tagged with 'a'.
        for (int i = 0; i < ussdArray.length; i++) {
            String firstC = ussdArray[i].substring(0, 1);
            String secondC = ussdArray[i].substring(1, 2);
            switch (firstC) {
                case "&":
                    phoneNo = ussdArray[i].substring(1, ussdArray[i].length());
                    break;
                case "a":
                    fd_contribution = ussdArray[i].substring(1, ussdArray[i].length());
                    break;
                case "e":
                    bankAccountNo = ussdArray[i].substring(1, ussdArray[i].length());
                    break;
                case "c":
                    userConfirm = secondC;
                    break;
                case "L":
                    payMethod = secondC;
                    break;
                case "%":
                    userPin = secondC;
                    break;
                case "b":
                    bankName = ussdArray[i].substring(1, ussdArray[i].length());
                    break;
                case "o":
                    MNOOperator = ussdArray[i].substring(1, ussdArray[i].length());
                    break;
                default:
                    break;
            }
        }
        String comp_1 = "1";
        System.out.println("Starting operation...");

        System.out.println("Checking user registration...");
        boolean userExists = checkIfUserExists(phoneNo);

        // A deposit needs an existing user; an unknown phone number prints a message and ends the
        // process without writing anything.
        if (!userExists) {
            System.out.println("User account does not exist...Redirect to register.");
            System.exit(0);
        } //update Deposits
        else {
            ps("Updating user account...\n");

            String fd_medium = null;
            // If no 'L' token was parsed, payMethod is null and switching on a null String throws
            // NullPointerException; a value other than 1-3 leaves fd_medium null.
            switch (payMethod) {
                case "1":
                    fd_medium = "Salio";
                    //lipia kwa salio
                    break;
                case "2":
                    fd_medium = "Mobile account tranfer";
                    break;
                case "3":
                    fd_medium = "Bank";
                    break;
            }
            // The deposit always targets record id "1", matching the id getfdID gives every
            // created record.
            String fd_id = "1";
            String unique_id = getUniqueID(phoneNo);

            String[] updateData = {fd_contribution, fd_medium, fd_id};
            // A failed deposit exits the process, so the success message below is printed only
            // when fdDeposit returned true.
            if (!fdDeposit(unique_id, updateData)) {
                ps("Deposit failed...\n");
                System.exit(0);
            }
        }

        ps("Deposit successfully processed...\n");

        return ussdString;
    }

    /**
     * Handles the time-based savings request: decodes all tagged tokens including i, h and t, and
     * when the top-level choice was 1 either registers the user and creates a record whose end
     * date follows the chosen term, or offers a top-up to an existing user.
     */
    public static String processUssdStringMuda(String ussdString) {
        String[] ussdArray = ussdString.split("\\*");

        String rid = null;
        String sid = null;
        String time = null;
        String userConfirm = null;
        String payMethod = null;
        String userPin = null;
        String bankName = null;
        String bankPin = null;
        String bankAccountNo = null;
        String MNOOperator = null;
        String phoneNo = null;
        String fd_balance = null;

        // Parsing starts at 0 because this string begins with the tagged "i" token.
        for (int i = 0; i < ussdArray.length; i++) {
            String firstC = ussdArray[i].substring(0, 1);
            String secondC = ussdArray[i].substring(1, 2);
            switch (firstC) {
                case "i":
                    rid = secondC;
                    break;
                case "h":
                    sid = secondC;
                    break;
                case "t":
                    time = ussdArray[i].substring(1, ussdArray[i].length());
                    break;
                case "a":
                    fd_balance = ussdArray[i].substring(1, ussdArray[i].length());
                    break;
                case "&":
                    phoneNo = ussdArray[i].substring(1, ussdArray[i].length());
                    break;
                case "e":
                    bankAccountNo = ussdArray[i].substring(1, ussdArray[i].length());
                    break;
                case "c":
                    userConfirm = secondC;
                    break;
                case "L":
                    payMethod = secondC;
                    break;
                case "%":
                    userPin = secondC;
                    break;
                case "b":
                    bankName = ussdArray[i].substring(1, ussdArray[i].length());
                    break;
                case "o":
                    MNOOperator = ussdArray[i].substring(1, ussdArray[i].length());
                    break;
                default:
                    break;
            }

        }
        String comp_1 = "1";
        System.out.println("Starting operation...");

        // rid comes from the "i" token; only "1" (open an account) does any work, otherwise the
        // method just returns the string.
        if (rid.equals(comp_1)) {
            System.out.println("Checking user registration...");
            boolean userExists = checkIfUserExists(phoneNo);

            if (!userExists) {
                System.out.println("Gathering new user data...");
                //get User data
                String[] userDataMNO = kmno.getUserDataMNO(phoneNo);

                System.out.println("Checking for registration...");
                boolean regt = false;
                try {
                    regt = registration(userDataMNO);
                } catch (SQLException e) {
                    kmain.errorLog(e.getMessage());
                }

                if (regt) {
                    System.out.println("User registration successful...");
                    System.out.println("Gathering hazina information...");

                    String fd_id = null;
                    String fd_term_def = null;
                    String fd_term = null;
                    String fd_end_date = null;

                    // Maps the raw term number to a count, a unit label and an end date; e.g. "3"
                    // gives term "3", label "Weeks" and an end three weeks from now, while "10"
                    // gives one year. An unlisted number leaves all three null.
                    switch (time) {
                        case "1":
                            fd_term_def = "Week";
                            fd_term = "1";
                            DateTimeFormatter endDate_1 = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

                            LocalDateTime endTime_1 = LocalDateTime.now().plusWeeks(1);
                            fd_end_date = endDate_1.format(endTime_1);

                            break;
                        case "2":
                            // Plural labels are used for counts above one, so "1" and "4" use the
                            // singular "Week" and "Month".
                            fd_term_def = "Weeks";
                            fd_term = "2";
                            DateTimeFormatter endDate_2 = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

                            LocalDateTime endTime_2 = LocalDateTime.now().plusWeeks(2);
                            fd_end_date = endDate_2.format(endTime_2);

                            break;
                        case "3":
                            fd_term_def = "Weeks";
                            fd_term = "3";
                            DateTimeFormatter endDate_3 = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

                            LocalDateTime endTime_3 = LocalDateTime.now().plusWeeks(3);
                            fd_end_date = endDate_3.format(endTime_3);

                            break;
                        case "4":
                            fd_term_def = "Month";
                            fd_term = "1";
                            DateTimeFormatter endDate_4 = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

                            LocalDateTime endTime_4 = LocalDateTime.now().plusMonths(1);
                            fd_end_date = endDate_4.format(endTime_4);

                            break;
                        case "6":
                            fd_term_def = "Months";
                            fd_term = "2";
                            DateTimeFormatter endDate_5 = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

                            LocalDateTime endTime_5 = LocalDateTime.now().plusMonths(2);
                            fd_end_date = endDate_5.format(endTime_5);
                            break;
                        case "7":
                            fd_term_def = "Months";
                            fd_term = "4";
                            DateTimeFormatter endDate_6 = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

                            LocalDateTime endTime_6 = LocalDateTime.now().plusMonths(4);
                            fd_end_date = endDate_6.format(endTime_6);
                            break;
                        case "8":
                            fd_term_def = "Months";
                            fd_term = "6";
                            DateTimeFormatter endDate_7 = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

                            LocalDateTime endTime_7 = LocalDateTime.now().plusMonths(6);
                            fd_end_date = endDate_7.format(endTime_7);
                            break;
                        case "9":
                            fd_term_def = "Months";
                            fd_term = "9";
                            DateTimeFormatter endDate_8 = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

                            LocalDateTime endTime_8 = LocalDateTime.now().plusMonths(9);
                            fd_end_date = endDate_8.format(endTime_8);
                            break;
                        case "10":
                            fd_term_def = "Year";
                            fd_term = "1";
                            DateTimeFormatter endDate_9 = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

                            LocalDateTime endTime_9 = LocalDateTime.now().plusYears(1);
                            fd_end_date = endDate_9.format(endTime_9);
                            break;
                        default:
                            break;
                    }

                    //write to table fdRecords
                    String purpose = "Fixed Savings";
                    DateTimeFormatter startDate = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
                    LocalDateTime StartTime = LocalDateTime.now();
                    String fd_start_date = startDate.format(StartTime);

                    // Nine elements, so manageFD stores "NA" as the target for time-based records.
                    String[] createData = {
                        phoneNo,
                        fd_balance,
                        fd_id,
                        fd_term,
                        fd_term_def,
                        purpose,
                        fd_start_date,
                        fd_end_date,
                        fd_balance
                    };

                    boolean createHazina = manageFD("CREATE", createData);
                    if (createHazina) {
                        ps("Hazina account has been successfully created.");
                    }
                }
            }
            else {
                ps("User already has an account... \n");
                ps("Samahani, tayari umefungua akaunti ya hazina. Je unataka kuchangia kiasi cha " + fd_balance + " kwenye uliyonayo? \n "
                        + "1. Ndio \n "
                        + "2. Hapana");
                String topUpAnswer = scanner.next();
                if (topUpAnswer.equals(comp_1)) {
                    ps("Ombi lako linashugulikiwa");

                    // As in the amount-based flow, only the phone and the new amount are set for
                    // the update.
                    String[] updateData = new String[9];
                    updateData[0] = phoneNo;
                    updateData[1] = fd_balance;

                    boolean updateHazina = manageFD("UPDATE", updateData);
                    if (updateHazina) {
                        ps("Hazina account has been successfully updated.");
                    }

                } else {
                    ps("Ombi limabatilishwa.");
                }
            }
        }
        return ussdString;
    }

    /**
     * Returns the unique id of the first user row with this phone number, or null when there is
     * none; a database failure logs and ends the process.
     */
    public static String getUniqueID(String phoneNo) {
        String unique_id = null;
        try {
            String query = "SELECT unique_id FROM nangaien_users.directdp_users where phone_no = ? limit 1";
            // Prepares its own statement on the shared connection instead of going through
            // runQuerySelect, and closes the statement once the id is read.
            Connection con = KigaConnections.getConnection();
            PreparedStatement stmt = con.prepareStatement(query);
            stmt.setString(1, phoneNo);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                unique_id = rs.getString("unique_id");
            }
            stmt.close();
            return unique_id;

        } catch (Exception e) {
            kmain.errorLog(e.getMessage());
            System.exit(0);
        }
        return unique_id;
    }

    /**
     * Records one deposit and adds its amount to the stored balance; the array holds amount,
     * medium and record id in that order, and true requires both the insert and the balance update
     * to report exactly one affected row.
     */
    public static boolean fdDeposit(String UniqueID, String[] arr) {
        String dpAmount = arr[0];
        String dpMedium = arr[1];
        String fdID = arr[2];

        try {
            String Query = "INSERT INTO directdp_deposits(unique_id,fd_id,deposit_amount,deposit_medium) VALUES (?,?,?,?)";
            String[] params = {UniqueID, fdID, dpAmount, dpMedium};

            int dpReturn = (int) KigaConnections.runQueryOther(Query, params);
            if (dpReturn == 1) {
                Query = "Select fd_balance from directdp_fdRecords WHERE unique_id = ?";
                String[] params1 = {UniqueID};

                String fd_balance = null;

                ResultSet rs = kcon.runQuerySelect(Query, params1);
                while (rs.next()) {
                    fd_balance = rs.getString("fd_balance");
                }

                // Balances are stored as text and added as int, e.g. stored "5000" plus deposit
                // "2000" is written back as "7000"; a null or non-numeric value throws
                // NumberFormatException, which the catch turns into false.
                int newBalance = Integer.parseInt(fd_balance) + Integer.parseInt(dpAmount);

                Query = "UPDATE directdp_fdRecords set fd_balance = ? WHERE unique_id = ?";
                String[] params2 = {Integer.toString(newBalance), UniqueID};
                int upReturn = (int) KigaConnections.runQueryOther(Query, params2);
                if (upReturn == 1) {
                    return true;
                }
            }
        } catch (Exception e) {
            kmain.errorLog(e.getMessage());
            return false;
        }

        return false;
    }

    /**
     * Creates or updates a fixed-deposit record depending on id; arr[0] is always the phone
     * number, resolved to a unique id first, so the user must already exist. Any other id falls
     * through and returns false.
     */
    public static boolean manageFD(String id, String[] arr) {
        String UniqueID = getUniqueID(arr[0]);
        String fd_balance = null;
        String fd_target = null;

        switch (id) {
            case "CREATE":
                // The record id comes from getfdID, so arr[2] is never read.
                String fd_id = getfdID(arr[0]);
                String fd_term = arr[3];
                String fd_term_def = arr[4];
                String fd_purpose = arr[5];
                String fd_start_date = arr[6];
                String fd_end_date = arr[7];
                fd_balance = arr[8];

                //handle fd_target
                if (arr.length == 10) {
                    fd_target = arr[9];
                } else {
                    fd_target = "NA";
                }

                try {
                    String Query = "INSERT INTO directdp_fdRecords(unique_id,fd_id,fd_term,fd_term_def,fd_purpose,fd_start_date,fd_end_date,fd_balance,fd_target) VALUES (?,?,?,?,?,?,?,?,?)";
                    String[] params = {UniqueID, fd_id, fd_term, fd_term_def, fd_purpose, fd_start_date, fd_end_date, fd_balance, fd_target};

                    int manReturn = (int) KigaConnections.runQueryOther(Query, params);
                    if (manReturn > 0) {
                        return true;
                    }
                } catch (Exception e) {
                    kmain.errorLog(e.getMessage());
                    return false;
                }
                break;
            case "UPDATE":
                fd_balance = arr[1];

                try {
                    String Query = "Select fd_balance from directdp_fdRecords WHERE unique_id = ?";
                    String[] params = {UniqueID};

                    ResultSet rs = kcon.runQuerySelect(Query, params);
                    String oldBalance = null;
                    while (rs.next()) {
                        oldBalance = rs.getString("fd_balance");
                    }

                    int result = Integer.parseInt(oldBalance);

                    // The contribution is added only when the old balance is positive; otherwise
                    // it replaces the balance, e.g. old "-500" and contribution "3000" store
                    // "3000", not "2500".
                    if (result > 0) {
                        int contribution = Integer.parseInt(fd_balance);
                        int newBalance = contribution + result;
                        fd_balance = String.valueOf(newBalance);
                    }

                    Query = "UPDATE directdp_fdRecords SET fd_balance = ? WHERE unique_id = ?";
                    String[] params1 = {fd_balance, UniqueID};

                    int manReturn = (int) KigaConnections.runQueryOther(Query, params1);
                    // Any nonzero affected-row count counts as success, unlike fdDeposit, which
                    // requires exactly one.
                    if (manReturn != 0) {
                        return true;
                    }
                } catch (Exception e) {
                    kmain.errorLog(e.getMessage());
                    return false;
                }
                break;
        }
        return false;
    }

    /**
     * Returns its argument unchanged, so the PIN stored by registration is the one in the customer
     * array.
     */
    public static String getUserPin(String u_pin) throws Exception {
        return u_pin;
    }

    /**
     * Single output helper used for every menu prompt and status message.
     */
    public static void ps(String st) {
        System.out.println(st);
    }

    /**
     * Ignores the phone number and always returns "1", so every created record and every deposit
     * uses record id "1".
     */
    public static String getfdID(String phone_no) {
        return "1";
    }

}
