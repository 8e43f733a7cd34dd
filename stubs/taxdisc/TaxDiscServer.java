/*
 * Stand-in for the retired DVLA tax-disc site (https://www.taxdisc.direct.gov.uk):
 * a small working replacement of its vehicle enquiry, written from what
 * CarTaxGBfree sends and parses, with a register of made-up vehicles read
 * from a CSV file (vrm, make, the ten result fields, the 6- and 12-month rates).
 * Start: java -cp target/classes taxdisc.TaxDiscServer <port> <registerFile>
 */
package taxdisc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class TaxDiscServer {
	static final String[] LABELS = { "Date of Liability",
			"Date of First Registration", "Year of Manufacture",
			"Cylinder Capacity (cc)", "CO2 Emissions", "Fuel Type",
			"Export Marker", "Vehicle Status", "Vehicle Colour",
			"Vehicle Type Approval" };

	final Map<String, String[]> register = new HashMap<String, String[]>();
	final Set<String> tokens = new HashSet<String>();

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Tax disc stand-in on http://localhost:"
				+ server.getAddress().getPort());
	}

	/** Starts the stand-in on the port (0: any free one) and returns it running. */
	public static HttpServer start(int port, String registerFile) throws IOException {
		final TaxDiscServer site = new TaxDiscServer();
		for (String line : Files.readAllLines(Paths.get(registerFile), StandardCharsets.UTF_8)) {
			String[] record = line.split(",", -1);
			if (record.length == 14)
				site.register.put(normalise(record[0]), record);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/EvlPortalApp/app/", site::handle);
		server.start();
		return server;
	}

	static String normalise(String vrm) {
		return vrm.replace(" ", "").toUpperCase();
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String method = exchange.getRequestMethod();
		if ("GET".equals(method)
				&& (path.endsWith("/home/beginvehicleenquiry") || path.endsWith("/enquiry")
						&& "execution=e1s1&_eventId=next".equals(query)))
			send(exchange, 200, tokenPage());
		else if ("POST".equals(method) && path.endsWith("/enquiry")
				&& "execution=e1s2".equals(query))
			send(exchange, 200, enquiry(form(new String(exchange
					.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1))));
		else
			send(exchange, 404, "<html><body>Page not found</body></html>");
	}

	String tokenPage() {
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		return "<html><body><form method=\"post\">\n"
				+ "<input type=\"hidden\" id=\"csrfToken\" name=\"csrfToken\" value=\""
				+ token + "\"/>\n</form></body></html>\n";
	}

	String enquiry(Map<String, String> form) {
		if (!tokens.contains(form.get("csrfToken")))
			return "<html><body>Your session has timed out.</body></html>\n";
		String[] record = register.get(normalise(String.valueOf(form.get("vrm"))));
		if (record == null || !record[1].equalsIgnoreCase(form.get("otherMake")))
			return "<html><body>Vehicle details could not be found.</body></html>\n";
		StringBuilder page = new StringBuilder("<html><body><table>\n");
		for (int i = 0; i < LABELS.length; i++)
			page.append("<tr><th>" + LABELS[i] + "</th>\n<td><span>"
					+ record[i + 2] + "</span></td></tr>\n");
		page.append("<tr><th>6 Months</th>\n<td>&pound;" + record[12] + "</td></tr>\n");
		page.append("<tr><th>12 Months</th>\n<td>&pound;" + record[13] + "</td></tr>\n");
		return page.append("</table></body></html>\n").toString();
	}

	static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2)
				form.put(URLDecoder.decode(nameValue[0], StandardCharsets.ISO_8859_1),
						URLDecoder.decode(nameValue[1], StandardCharsets.ISO_8859_1));
		}
		return form;
	}

	static void send(HttpExchange exchange, int status, String page) throws IOException {
		byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream body = exchange.getResponseBody();
		body.write(bytes);
		body.close();
	}
}
