/*
 * Serves a JSON request/response protocol over Jetty websockets: each connection gets its own
 * ToolboxWebSocket, whose onMessage passes the text to parseRequest and sends the resulting JSON
 * back on the same connection. A request needs action, method and client. Only action GET is
 * handled, with method Jobs returning the job list plus system CPU load and method Msg returning
 * the unanswered messages for the given client. Every failure is answered as an object with an
 * error field.
 */
package ch.telrivik.tbx.idm.toolbox.restlet;

import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;

import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.websocket.server.ServerEndpoint;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketHandler;
import org.json.JSONArray;
import org.json.JSONObject;

@ServerEndpoint("/websocket")
public class ToolboxWebSocketHandler extends WebSocketHandler {

	@Override
	public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {
		return new ToolboxWebSocket();
	}

	private class ToolboxWebSocket implements WebSocket.OnTextMessage {

		/**
		 * Set in onOpen and used by onMessage; a new instance is made per connection, so each
		 * reply goes to the socket that asked.
		 */
		private WebSocket.Connection connection;

		@Override
		public void onOpen(WebSocket.Connection connection) {
			System.out.println("WSServer new connection: " + connection.getProtocol());
			this.connection = connection;
		}

		@Override
		public void onMessage(String data) {
			try {
				// The answer goes back to the socket that asked
				JSONObject parsedJobj = parseRequest(data);
				if (connection.isOpen()) {
					connection.sendMessage(parsedJobj.toString());
				} else {
					System.out.println("Error, closed connection");
				}
			} catch (IOException x) {
				System.out.println("OnMessage Exception: " + x.getMessage());
			}
		}

		@Override
		public void onClose(int closeCode, String message) {
			System.out.println("WSServer onClose connection: " + closeCode + " " + message);
		}

	}

	private JSONObject parseRequest(String message) {
		JSONObject rJObj = new JSONObject();
		try {
			String error = "";
			rJObj = new JSONObject(message);
			// Missing keys are collected, e.g. a request holding only action gets the error "No
			// method; No client; ".
			if (!rJObj.has("action")) { error += "No action; "; }
			if (!rJObj.has("method")) { error += "No method; "; }
			if (!rJObj.has("client")) { error += "No client; "; }
			if (error.length() > 0) {
				rJObj = new JSONObject().put("error", error);
			} else {
				// Compared case-insensitively, so get and GET both match.
				if (rJObj.getString("action").equalsIgnoreCase("GET")) {
					if (rJObj.getString("method").equalsIgnoreCase("Jobs")) {
						rJObj.put("response", ToolBox.getInstance().getJobsJson());
						rJObj.put("CPU", getCPULoad());
						
					} else if (rJObj.getString("method").equalsIgnoreCase("Msg")){
						String client = rJObj.getString("client");
						DataAccessObject dao = DataAccessObject.getInstance();
						Map<String, String> settings = dao.getSettings();
						JSONObject jo = new JSONObject(settings);
						boolean fun = false;
						try {
							// An absent or non-boolean FORTUNEMSG makes getBoolean throw, leaving
							// fun false.
							fun = jo.getBoolean("FORTUNEMSG");
						} catch(Exception e) {
							
						}
						
						// getMessages maps message id to client key; only entries for the
						// requesting client are loaded, and of those only the ones whose answer
						// property is missing or empty are returned.
						Map<Integer,String> nm = dao.getMessages();
						
						Iterator<Map.Entry<Integer, String>> it = nm.entrySet().iterator();
					    ArrayList<Properties> msgs = new ArrayList<Properties>();
					    	while (it.hasNext()) {
					    
					    		Map.Entry<Integer, String> entry = it.next();
					    		
					    		if(entry.getValue().equalsIgnoreCase(client)) {
					    		
					    			Properties p = dao.getMessage(entry.getKey());
					    		
					    			if(p.getProperty("answer", "").length() == 0) {
					    				// If no answer
					    				msgs.add(p);
					    			}
					    		}
					    	}

						JSONArray jsonArray = new JSONArray(msgs);
						rJObj.put("response", jsonArray);
						
						
					} else {
						rJObj = new JSONObject().put("error", "No such method defined");
					}
				} else {
					rJObj = new JSONObject().put("error", "No such action defined");
				}
			}
		} catch (Exception e) {
			// Invalid JSON text also lands here and is answered with the parser's message.
			System.out.println("Error parse Json: " + e.getMessage());
			rJObj = new JSONObject().put("error", e.getMessage());
		}
		return rJObj;
	}

	private double getCPULoad() {
		try {
			Thread.sleep(50);
			OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
			DecimalFormat df = new DecimalFormat("#.##");
			// Waits 50 ms first, then formats the system CPU load to at most two decimals.
			// DecimalFormat uses the default locale's separator, so 0.4567 becomes 0,46 under a
			// comma locale and the replace turns it into 0.46 before it is parsed back. Any
			// failure, such as the cast, yields -1.0.
			String cpuLoading = df.format(operatingSystemMXBean.getSystemCpuLoad()).replaceAll(",", ".");
			return Double.valueOf(cpuLoading);
		} catch (Exception e) {
			return -1.0;
		}
	}

}
