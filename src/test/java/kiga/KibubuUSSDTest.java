/*
 * Runs the program's main class kiga.Kigam in a separate JVM, types one answer per prompt on its
 * standard input, and checks the printed text. It then reads the tables through the connection
 * that KigaConnections keeps, to check what was stored. The tables are emptied before every test,
 * so the single-row and count lookups see only the current test's rows.
 */
package kiga;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/* The jobs of the USSD menu, against the MariaDB server that .ci/run starts. */
class KibubuUSSDTest {

    @BeforeEach
    void emptyTables() throws SQLException {
        // value() reads only the first row, so rows left by an earlier test could be returned in
        // place of this test's rows.
        try (Statement st = KigaConnections.getConnection().createStatement()) {
            for (String table : new String[]{"directdp_users", "directdp_access", "directdp_fdRecords", "directdp_deposits"}) {
                st.executeUpdate("DELETE FROM " + table);
            }
        }
    }

    /* Starts the program as its users do and types these answers, one at each prompt. */
    static String dial(String answers) throws Exception {
        // The child runs on the same java binary and classpath as the tests, so it can load
        // kiga.Kigam and the database driver.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Merging stderr into stdout puts stack traces in the returned text, and leaves only one
        // pipe to drain, so a full, unread stderr pipe cannot stall the child.
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "kiga.Kigam").redirectErrorStream(true).start();
        p.getOutputStream().write(answers.getBytes());
        // Closing stdin marks the end of input after the last answer.
        p.getOutputStream().close();
        // Reading all output before waitFor keeps the child from blocking on a full output pipe;
        // the read returns once the child closes its output.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    static String value(String query) throws SQLException {
        try (Statement st = KigaConnections.getConnection().createStatement(); ResultSet rs = st.executeQuery(query)) {
            // Returns column one of the first row as text, or null when there is no row; any later
            // rows are ignored.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void dialShowsTheMenuOnlyForTheKibubuCode() throws Exception {
        String other = dial("*100#\n");
        assertTrue(other.contains("Muamala hautambuliwi."));
        assertFalse(other.contains("Fungua Kibubu"));
        assertTrue(dial("*150*45#\n4\n").contains("1.Fungua Kibubu."));
    }

    @Test
    void timeKibubuRegistersTheNewPhoneWithItsTerm() throws Exception {
        // Neither the phone 0700000000 nor the name Doe appears among the typed answers, so these
        // checks depend on values the program supplies itself.
        String out = dial("*150*45#\n1\n1\n5\n6\n5000\n1\n2\n1234\n");
        assertTrue(out.contains("Hazina account has been successfully created."));
        assertEquals("Doe", value("SELECT lastname FROM directdp_users WHERE phone_no = '0700000000'"));
        // The stored PIN is DL, not the typed 1234, and the balance test relies on this.
        assertEquals("DL", value("SELECT u_pin FROM directdp_access a JOIN directdp_users u ON u.unique_id = a.unique_id"));
        // Counts exactly one record whose term is 2 Months and whose balance is 5000, with an end
        // date exactly two months after the start.
        assertEquals("1", value("SELECT COUNT(*) FROM directdp_users u JOIN directdp_fdRecords f ON f.unique_id = u.unique_id"
                + " WHERE u.unique_id LIKE '%-Doe' AND f.fd_term = '2' AND f.fd_term_def = 'Months' AND f.fd_balance = 5000"
                + " AND f.fd_target = 'NA' AND f.fd_end_date = f.fd_start_date + INTERVAL 2 MONTH"));
    }

    @Test
    void targetKibubuStoresItsTarget() throws Exception {
        dial("*150*45#\n1\n2\n100000\n2000\n1\n3\n2\nREF1\n1234\n");
        assertEquals("100000 2000 Year", value("SELECT CONCAT_WS(' ', fd_target, fd_balance, fd_term_def) FROM directdp_fdRecords"));
    }

    @Test
    void depositIsRecordedAndRaisesTheBalance() throws Exception {
        dial("*150*45#\n1\n1\n1\n3000\n1\n1\n");
        // The first dial opened a record with 3000, so a deposit of 500 must bring fd_balance to
        // 3500.
        assertTrue(dial("*150*45#\n2\n500\n1\n1\n").contains("Deposit successfully processed..."));
        assertEquals("500 Salio", value("SELECT CONCAT_WS(' ', deposit_amount, deposit_medium) FROM directdp_deposits"));
        assertEquals("3500", value("SELECT fd_balance FROM directdp_fdRecords"));
        // A non-numeric amount, elfu, must not reach the success message.
        assertFalse(dial("*150*45#\n2\nelfu\n1\n1\n").contains("Deposit successfully processed..."));
    }

    @Test
    void balanceShowsTheStoredAmountOnlyForTheKeptPin() throws Exception {
        dial("*150*45#\n1\n1\n4\n3000\n1\n1\n");
        assertTrue(dial("*150*45#\n3\nDL\n").contains("Mpaka sasa umewekeza kiasi cha Tsh 3000"));
        assertFalse(dial("*150*45#\n3\n1234\n").contains("Mpaka sasa umewekeza"));
    }

    @Test
    void informationAndCustomerCareAnswer() throws Exception {
        assertTrue(dial("*150*45#\n4\n").contains("Kibubu akaunti. Wekeza pesa kwa malengo maalum na kwa muda maalum."));
        assertTrue(dial("*150*45#\n5\nSina\n").contains("Ahsante, Utapokea marejesho hivi punde."));
    }

    @Test
    void registeredPhoneIsAskedBeforeItsBalanceGrows() throws Exception {
        dial("*150*45#\n1\n1\n1\n3000\n1\n1\n");
        // A second opening from the same phone adds 200 to 3000; the next opening, with a target
        // of 5, is refused, so the balance stays at 3200.
        assertTrue(dial("*150*45#\n1\n1\n1\n200\n1\n1\n1\n").contains("Hazina account has been successfully updated."));
        // a one-digit target
        assertTrue(dial("*150*45#\n1\n2\n5\n700\n1\n1\n2\n").contains("Ombi limabatilishwa."));
        assertEquals("3200", value("SELECT fd_balance FROM directdp_fdRecords"));
    }

    @Test
    void cancelledOrUnknownChoicesAndUnregisteredPhonesStoreNothing() throws Exception {
        assertTrue(dial("*150*45#\n1\n1\n1\n3000\n2\n").contains("Muamala umebatilishwa"));
        assertFalse(dial("*150*45#\n1\n3\n").contains("Weka kiasi"));
        assertTrue(dial("*150*45#\n2\n500\n1\n1\n").contains("User account does not exist...Redirect to register."));
        // Summing the two counts shows in one value that none of the three dials wrote a user or a
        // deposit.
        assertEquals("0", value("SELECT (SELECT COUNT(*) FROM directdp_users) + (SELECT COUNT(*) FROM directdp_deposits)"));
    }
}
