/*
 * Runs ShareGroupManager against an in-memory ShareGroupServer over a real TCP connection. Before
 * each test a new server starts and alice logs in. After each test she disconnects and the server
 * closes, so no group or queued message carries over to the next test. Most tests build a request
 * with group, call one manager method and read the outcome back with getShareGroupById, checking
 * the XML by substring. Together they fix the manager's return convention: 1 for a result answer,
 * and 0 or null for an error answer or a null connection.
 */
package com.ibm.bmcc.moa.smack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import xmpp.ShareGroupServer;

public class ShareGroupManagerTest {
	private final ShareGroupManager manager = ShareGroupManager.getInstance();
	private ShareGroupServer server;
	private XMPPConnection alice;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the operating system pick a free port, which connect reads back through
		// getPort.
		server = new ShareGroupServer(0);
		alice = connect();
		// The server takes the user name from the PLAIN message without checking the password and
		// joins it with the stream's to domain, so alice becomes alice@localhost.
		alice.login("alice", "secret");
	}

	@After
	public void tearDown() throws Exception {
		alice.disconnect();
		server.close();
	}

	/**
	 * Connects without logging in, so a test can register a packet collector before login, as the
	 * offline-message test needs.
	 */
	private XMPPConnection connect() throws Exception {
		XMPPConnection connection = new XMPPTCPConnection(new ConnectionConfiguration("localhost", server.getPort()));
		connection.connect();
		return connection;
	}

	private Map group(String name, String... members) {
		Map attributes = new HashMap();
		attributes.put(ShareGroup.GROUP_NAME, name);
		attributes.put(ShareGroup.GRPUP_MEMBER, new HashSet<String>(Arrays.asList(members)));
		return attributes;
	}

	@Test
	public void createStoresGroupWithMembers() {
		assertEquals(1, manager.createShareGroup(alice, group("team", "bob@localhost", "carol@localhost")));
		String team = manager.getShareGroupById(alice, "team");
		assertTrue(team.contains("<value>bob@localhost</value>") && team.contains("<value>carol@localhost</value>"));
	}

	@Test
	public void updateReplacesDisplayName() {
		manager.createShareGroup(alice, group("team"));
		Map update = group("team");
		update.put(ShareGroup.GRPUP_DISPLAY_NAME, "The team");
		assertEquals(1, manager.updateShareGroup(alice, update));
		assertTrue(manager.getShareGroupById(alice, "team").contains("<value>The team</value>"));
	}

	@Test
	public void deleteRemovesGroup() {
		manager.createShareGroup(alice, group("team"));
		assertEquals(1, manager.deleteShareGroup(alice, group("team")));
		// After deletion the server answers get with item-not-found, which the manager reports as
		// null.
		assertNull(manager.getShareGroupById(alice, "team"));
	}

	@Test
	public void addMemberJoinsGroup() {
		manager.createShareGroup(alice, group("team", "bob@localhost"));
		assertEquals(1, manager.addShareGroupMember(alice, group("team", "dave@localhost")));
		assertTrue(manager.getShareGroupById(alice, "team").contains("<value>dave@localhost</value>"));
	}

	@Test
	public void deleteMemberLeavesGroup() {
		manager.createShareGroup(alice, group("team", "bob@localhost", "carol@localhost"));
		assertEquals(1, manager.deleteShareGroupMember(alice, group("team", "carol@localhost")));
		// Searches the whole document, so carol must not appear anywhere after removal.
		assertFalse(manager.getShareGroupById(alice, "team").contains("carol@localhost"));
	}

	@Test
	public void getAndInfoGiveGroupDocument() throws Exception {
		Map team = group("team", "bob@localhost");
		team.put(ShareGroup.GROUP_USERNAME, "alice@localhost");
		manager.createShareGroup(alice, team);
		// Both answers must parse as well-formed XML with a group root whose text holds the name,
		// the owner set through GROUP_USERNAME and the member.
		for (String xml : new String[] { manager.getShareGroupById(alice, "team"), manager.getShareGroupInfoById(alice, "team") }) {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			assertEquals("group", root.getTagName());
			assertTrue(root.getTextContent().contains("team") && root.getTextContent().contains("alice@localhost")
					&& root.getTextContent().contains("bob@localhost"));
		}
	}

	@Test
	public void listGivesEachGroupOfUser() {
		manager.createShareGroup(alice, group("team", "bob@localhost"));
		manager.createShareGroup(alice, group("friends", "bob@localhost", "carol@localhost"));
		manager.createShareGroup(alice, group("family", "carol@localhost"));
		String list = manager.getShareGroupListByUserId(alice, "bob@localhost");
		// Splitting on <item> gives one more piece than there are items: two groups give three
		// pieces, so 2. family is left out because bob is neither its member nor its owner.
		assertEquals(2, list.split("<item>").length - 1);
		assertTrue(list.contains("<value>team</value>") && list.contains("<value>friends</value>"));
	}

	@Test
	public void offlineMsgReachesRecipientAtLogin() throws Exception {
		assertEquals(1, manager.storeOfflineMsg(alice, "<message to=\"bob@localhost\"><body>Hello Bob</body></message>"));
		XMPPConnection bob = connect();
		PacketCollector messages = bob.createPacketCollector(new PacketTypeFilter(Message.class));
		// Smack's login sends initial presence by default, and the server answers the first
		// presence by writing the queued message, so the collector must exist before this call.
		bob.login("bob", "secret");
		// nextResult waits up to 5000 ms and gives null on timeout; bob disconnects before the
		// assertion either way.
		Message message = (Message) messages.nextResult(5000);
		bob.disconnect();
		assertEquals("Hello Bob", message.getBody());
	}

	@Test
	public void errorAnswerGivesZeroOrNull() {
		// A repeated name gets a conflict error, an unknown name item-not-found, and a message
		// without a to address bad-request; each maps to 0 or null.
		assertEquals(1, manager.createShareGroup(alice, group("team")));
		assertEquals(0, manager.createShareGroup(alice, group("team")));
		assertNull(manager.getShareGroupById(alice, "unknown"));
		assertNull(manager.getShareGroupInfoById(alice, "unknown"));
		assertEquals(0, manager.deleteShareGroup(alice, group("unknown")));
		assertEquals(0, manager.storeOfflineMsg(alice, "<message><body>Hello</body></message>"));
	}

	@Test
	public void nullConnectionGivesZeroOrNull() {
		// With no connection the manager returns 0 or null instead of throwing.
		assertEquals(0, manager.createShareGroup(null, group("team")));
		assertEquals(0, manager.storeOfflineMsg(null, "<message to=\"bob@localhost\"/>"));
		assertNull(manager.getShareGroupById(null, "team"));
		assertNull(manager.getShareGroupInfoById(null, "team"));
		assertNull(manager.getShareGroupListByUserId(null, "bob@localhost"));
	}
}
