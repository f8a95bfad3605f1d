package kiga;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.stream.Collectors;

public class KigaConnections {

	private static String dbUrl = "jdbc:mariadb://localhost:3306/nangaien_users";
	private static String dbUser = "kiga";
	private static String dbPassword = "kiga";

	private static Connection con;

	/*
    GetConnection
    Opens the connection to the database on first use and keeps it
	*/
	public static Connection getConnection() throws SQLException {
		if (con == null || con.isClosed()) {
			con = DriverManager.getConnection(dbUrl, dbUser, dbPassword);
		}
		return con;
	}

	private static PreparedStatement prepare(String query, String[] params) throws SQLException {
		PreparedStatement stmt = getConnection().prepareStatement(query);
		for (int i = 0; i < params.length; i++) {
			stmt.setString(i + 1, params[i]);
		}
		return stmt;
	}

	public ResultSet runQuerySelect(String query, String[] params) throws SQLException {
		return prepare(query, params).executeQuery();
	}

	/*
    RunQueryOther
    Runs an INSERT or UPDATE and returns the number of rows it changed
	*/
	public static Object runQueryOther(String query, String[] params) throws SQLException {
		try (PreparedStatement stmt = prepare(query, params)) {
			return stmt.executeUpdate();
		}
	}

	/*
    SendPost
    Posts the args as a form to the url and returns the body of the answer
	*/
	public String sendPost(String url, Map<String, String> args) throws Exception {
		String form = args.entrySet().stream()
				.map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
				.collect(Collectors.joining("&"));
		HttpRequest request = HttpRequest.newBuilder(URI.create(url))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form))
				.build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
	}
}
