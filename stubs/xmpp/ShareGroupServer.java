// Stand-in for the XMPP server with the share-group extension, which can't be had here:
// plain TCP, SASL PLAIN accepting anyone, share groups and offline messages kept in memory.
package xmpp;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class ShareGroupServer extends Thread {
	private final ServerSocket server;
	private final Map<String, Map<String, String>> groups = new LinkedHashMap<String, Map<String, String>>();
	private final Map<String, Set<String>> members = new HashMap<String, Set<String>>();
	private final Map<String, List<String>> offline = new HashMap<String, List<String>>();

	public ShareGroupServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		start();
	}

	public static void main(String[] args) throws IOException {
		new ShareGroupServer(Integer.parseInt(args[0]));
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				Thread client = new Thread() {
					public void run() {
						serve(socket);
					}
				};
				client.setDaemon(true);
				client.start();
			} catch (IOException e) {
			}
		}
	}

	private void serve(Socket socket) {
		String user = null, domain = null;
		boolean present = false;
		try {
			Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			XmlPullParser p = PacketParserUtils.newXmppParser();
			p.setInput(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
				if (e != XmlPullParser.START_TAG) {
					continue;
				}
				String name = p.getName();
				if (name.equals("stream")) {
					domain = p.getAttributeValue("", "to");
					out.write("<?xml version='1.0'?><stream:stream xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" id=\""
							+ StringUtils.randomString(8) + "\" from=\"" + domain + "\" version=\"1.0\"><stream:features>"
							+ (user == null ? "<mechanisms xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><mechanism>PLAIN</mechanism></mechanisms>"
									: "<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"/><session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>")
							+ "</stream:features>");
				} else if (name.equals("auth")) {
					user = new String(StringUtils.decodeBase64(p.nextText()), "UTF-8").split("\0")[1];
					out.write("<success xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"/>");
				} else if (name.equals("iq")) {
					out.write(answer(p, user + "@" + domain));
				} else if (name.equals("presence") && !present) {
					present = true;
					synchronized (offline) {
						List<String> messages = offline.remove(user + "@" + domain);
						for (int i = 0; messages != null && i < messages.size(); i++) {
							out.write(messages.get(i));
						}
					}
				}
				out.flush();
			}
		} catch (Exception e) {
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private String answer(XmlPullParser p, String jid) throws Exception {
		String id = p.getAttributeValue("", "id"), ns = null;
		Map<String, String> fields = new LinkedHashMap<String, String>();
		Set<String> sent = new LinkedHashSet<String>();
		Message message = null;
		while (p.next() != XmlPullParser.END_TAG || !p.getName().equals("iq")) {
			if (p.getEventType() != XmlPullParser.START_TAG) {
				continue;
			} else if (ns == null) {
				ns = p.getNamespace();
			} else if (p.getName().equals("message")) {
				message = PacketParserUtils.parseMessage(p);
			} else if (p.getName().equals("member")) {
				sent.add(p.nextText());
			} else if (!p.getName().equals("members")) {
				fields.put(p.getName(), p.nextText());
			}
		}
		String result = "";
		if ("urn:ietf:params:xml:ns:xmpp-bind".equals(ns)) {
			// An absent resource puts the text null into the bound JID, whereas under RFC 6120 the
			// server generates a resource when the client gives none.
			result = "<bind xmlns=\"" + ns + "\"><jid>" + jid + "/" + fields.get("resource") + "</jid></bind>";
		} else if ("jabber:iq:shareGroup:offlineMsg".equals(ns)) {
			if (message == null || message.getTo() == null) {
				return error(id, "bad-request");
			}
			synchronized (offline) {
				String to = StringUtils.parseBareAddress(message.getTo());
				if (!offline.containsKey(to)) {
					offline.put(to, new ArrayList<String>());
				}
				offline.get(to).add(message.toXML().toString());
			}
		} else if (ns != null && ns.startsWith("jabber:iq:shareGroup")) {
			String op = ns.substring("jabber:iq:shareGroup".length());
			String groupName = fields.get("groupName");
			synchronized (groups) {
				Map<String, String> group = groups.get(groupName);
				if (op.equals("")) {
					if (groupName == null) {
						return error(id, "bad-request");
					} else if (group != null) {
						return error(id, "conflict");
					}
					groups.put(groupName, fields);
					members.put(groupName, sent);
				} else if (op.equals(":list")) {
					result = "<group xmlns=\"" + ns + "\"><x xmlns=\"jabber:x:data\" type=\"result\">";
					String userName = fields.get("userName");
					for (String name : groups.keySet()) {
						if (members.get(name).contains(userName) || userName != null && userName.equals(groups.get(name).get("userName"))) {
							result += "<item>" + form(name) + "</item>";
						}
					}
					result += "</x></group>";
				} else if (group == null) {
					return error(id, "item-not-found");
				} else if (op.equals(":update")) {
					group.putAll(fields);
				} else if (op.equals(":delete")) {
					groups.remove(groupName);
					members.remove(groupName);
				} else if (op.equals(":memberAdd")) {
					members.get(groupName).addAll(sent);
				} else if (op.equals(":memberDelete")) {
					members.get(groupName).removeAll(sent);
				} else if (op.equals(":get")) {
					result = "<group xmlns=\"" + ns + "\"><x xmlns=\"jabber:x:data\" type=\"result\">" + form(groupName) + "</x></group>";
				}
			}
		}
		// An iq whose child namespace matches no branch still gets an empty result here, whereas
		// RFC 6120 has a server answer an unsupported namespace with a service-unavailable error.
		return "<iq type=\"result\" id=\"" + id + "\">" + result + "</iq>";
	}

	private String form(String groupName) {
		StringBuilder buf = new StringBuilder();
		for (Map.Entry<String, String> field : groups.get(groupName).entrySet()) {
			buf.append("<field var=\"").append(field.getKey()).append("\"><value>");
			buf.append(StringUtils.escapeForXML(field.getValue())).append("</value></field>");
		}
		buf.append("<field var=\"member\">");
		for (String member : members.get(groupName)) {
			buf.append("<value>").append(StringUtils.escapeForXML(member)).append("</value>");
		}
		return buf.append("</field>").toString();
	}

	private String error(String id, String condition) {
		return "<iq type=\"error\" id=\"" + id + "\"><error type=\"cancel\"><" + condition
				+ " xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>";
	}
}
