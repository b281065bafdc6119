/*
 * Exposes a database over HTTP under /api/db/. GET runs a table select or a stored procedure, PUT
 * inserts, DELETE deletes and POST updates, and a servlet init parameter switches each one on or
 * off. Every handler passes an Operation to responseFactory. That method opens a GenericDBHelper
 * from the DBConnectionString init parameter, puts the helper and the table name taken from the
 * path into the operation's params, runs it, and wraps the result or any exception in one JSON
 * envelope with code, message and response fields.
 */
package SolroRen.DB.Servlet;

import SolroRen.DB.Config;
import SolroRen.DB.DBHelper.GenericDBHelper;
import SolroRen.DB.DBHelper.Model.CommandTypeInfo;
import SolroRen.DB.DBHelper.Model.Operation;
import SolroRen.DB.Utility;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.json.JSONArray;
import org.json.JSONObject;

@WebServlet(name = "GenericDBServlet", urlPatterns = { "/api/db/*" })
public class GenericDBServlet extends HttpServlet {

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {

		// Selects stay on unless enableSelect holds text other than true, and a disabled method
		// still answers with the 500 error envelope.
		if (!enableSelect()) {
			buildErrorResponse(resp, new Exception("Invalid method"));
			return;
		}

		responseFactory(req, resp, new Operation<String>() {
			@Override
			public String call() throws Exception {
				// responseFactory fills params just before call runs: index 0 is the helper and
				// index 1 the table name. The this. prefix is needed because a local named params
				// shadows the field below.
				GenericDBHelper dbHelper = (GenericDBHelper) this.params[0];
				String tableName = (String) this.params[1];

				// A slash after the first character marks a procedure call, and the name becomes
				// the segment after the first slash: sp/getUser becomes getUser, while users stays
				// a table name.
				boolean isSP = tableName.indexOf("/") > 0;
				if (isSP) {
					tableName = tableName.split("/")[1];
				}

				// Query-string parameters become procedure arguments by name; for tables only q is
				// read, as a JSON filter, and its key matches in any case.
				CaseInsensitiveMap params = readParameters(req);
				JSONObject response = null;

				if (isSP) {
					// execute SP
					params.forEach((k, v) -> {
						dbHelper.addParameter(k.toString(), v);
					});
					response = dbHelper.executeToJson(tableName, CommandTypeInfo.StoredProcedure);
				}
				else {
					// execute DbTable select statement with filters
					JSONObject selectQuery = new JSONObject();
					if (params.containsKey("q")) {
						selectQuery = new JSONObject(params.get("q").toString());
					}
					response = dbHelper.selectToJson(tableName, selectQuery);
				}

				if (response != null) {
					// The helper wraps data and page in arrays, and only their first element is
					// kept, so {"data":[[rows]]} becomes {"data":[rows]}.
					if (response.has("data")) {
						JSONArray data = (JSONArray) response.getJSONArray("data").get(0);
						response.put("data", data);
					}
					if (response.has("page")) {
						JSONObject page = (JSONObject) response.getJSONArray("page").get(0);
						response.put("page", page);
					}
					return response.toString();
				}

				return null;
			}
		});
	}

	@Override
	protected void doPut(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {

		if (!enableInsert()) {
			buildErrorResponse(resp, new Exception("Invalid method"));
			return;
		}

		responseFactory(req, resp, new Operation<String>() {
			@Override
			public String call() throws Exception {
				GenericDBHelper dbHelper = (GenericDBHelper) params[0];
				String tableName = (String) params[1];

				// The whole body is read with its lines joined again, and it must parse as a JSON
				// array of rows to insert.
				String payLoad = req.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
				JSONArray content = new JSONArray(payLoad);
				List<Object> response = dbHelper.insert(tableName, content);
				return Utility.toJson(response);
			}
		});
	}

	@Override
	protected void doDelete(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {

		if (!enableDelete()) {
			buildErrorResponse(resp, new Exception("Invalid method"));
			return;
		}

		responseFactory(req, resp, new Operation<String>() {
			@Override
			public String call() throws Exception {
				GenericDBHelper dbHelper = (GenericDBHelper) this.params[0];
				String tableName = (String) this.params[1];

				CaseInsensitiveMap params = readParameters(req);

				JSONObject selectQuery = new JSONObject();
				if (params.containsKey("q")) {
					selectQuery = new JSONObject(params.get("q").toString());
				}
				// Without q an empty filter object goes to delete, and the integer result is sent
				// back as the response text.
				Integer response = dbHelper.delete(tableName, selectQuery);

				return response.toString();
			}
		});
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {

		if (!enableUpdate()) {
			buildErrorResponse(resp, new Exception("Invalid method"));
			return;
		}
		
		responseFactory(req, resp, new Operation<String>() {
			@Override
			public String call() throws Exception {
				GenericDBHelper dbHelper = (GenericDBHelper) this.params[0];
				String tableName = (String) this.params[1];

				String payLoad = req.getReader().lines().collect(Collectors.joining(System.lineSeparator()));

				// The body must be a single JSON object, and update's integer result is returned
				// as text.
				JSONObject content = new JSONObject(payLoad);
				Integer response = dbHelper.update(tableName, content);
				return response.toString();
			}
		});
	}

	// utility
	private void responseFactory(HttpServletRequest req, HttpServletResponse resp, Operation<String> operation) throws IOException {

		String dbString = getDBConnectionString();
		// try-with-resources closes the helper when call returns or throws, so all database work
		// has to finish inside call.
		try (GenericDBHelper dbHelper = new GenericDBHelper(dbString)) {

			String tableName = getTableName(req);
			operation.params = new Object[] { dbHelper, tableName };

			// Any exception from call is caught below, so the client receives a 500 envelope with
			// its message instead of a servlet error page.
			buildSuccessResponse(resp, operation.call());

		}
		catch (Exception ex) {
			buildErrorResponse(resp, ex);
		}
	}

	private void buildSuccessResponse(HttpServletResponse resp, String response) throws IOException {
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.setContentType("application/json");
		resp.setCharacterEncoding(Config.DefaultEncoding);
		resp.setHeader("x-solroren-db-api", Config.Version);
		PrintWriter out = resp.getWriter();
		// response is inserted as raw JSON without quotes, so it must already be valid JSON text,
		// or null.
		out.print(generateJson(HttpServletResponse.SC_OK, "success", response));
	}

	private void buildErrorResponse(HttpServletResponse resp, Exception ex) throws IOException {
		resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR /* 500 */);
		resp.setContentType("application/json");
		resp.setCharacterEncoding(Config.DefaultEncoding);
		resp.setHeader("x-solroren-db-api", Config.Version);
		PrintWriter out = resp.getWriter();
		// The exception message is quoted for JSON, and the response field is written as null.
		out.print(generateJson(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Utility.JsonQuote(ex.getMessage()), null));
	}

	private String generateJson(int statusCode, String message, String response) {
		if (response == null) {
			response = "null";
		}
		return String.format("{\"code\":%s,\"message\":\"%s\",\"response\":%s}", statusCode, message, response);
	}

	private String getTableName(HttpServletRequest request) {
		String requestURI = request.getRequestURI();
		// With context /app and servlet path /api/db the prefix is /app/api/db/, so the URI
		// /app/api/db/users yields users.
		String contextPath = request.getContextPath().concat(request.getServletPath()) + "/";
		return requestURI.substring(contextPath.length());
	}

	private CaseInsensitiveMap readParameters(HttpServletRequest request) {
		final Enumeration<String> list = request.getParameterNames();
		CaseInsensitiveMap passedParameters = new CaseInsensitiveMap();
		while (list.hasMoreElements()) {
			final String key = list.nextElement();
			// getParameter returns only the first value of a repeated parameter.
			passedParameters.put(key, request.getParameter(key));
		}
		return passedParameters;
	}

	private String getDBConnectionString() {
		return getServletConfig().getInitParameter("DBConnectionString");
	}
	
	private boolean enableSelect() {
		return readBool("enableSelect", true);
	}

	private boolean enableDelete() {
		return readBool("enableDelete", false);
	}

	private boolean enableUpdate() {
		return readBool("enableUpdate", false);
	}

	private boolean enableInsert() {
		return readBool("enableInsert", false);
	}

	// An absent init parameter gives the default. Otherwise only true, in any case, enables the
	// method, and any other text disables it even when the default is true.
	private boolean readBool(String key, boolean defaultValue) {
		String enable = getServletConfig().getInitParameter(key);
		
		if(enable == null) {
			return defaultValue;
		}
		
		try {
			return Boolean.parseBoolean(enable);
		}
		catch(Throwable t) {
			return defaultValue;
		}
	}
}
