/*
 * Connects and logs in from command-line arguments, then calls each ShareGroupManager operation
 * once on a group named team and prints what each call returns. The calls run in an order that
 * keeps the group in place for every step that needs it. The group is created first, then a member
 * is added and one removed, the display name is updated, and the group, its info and bob's group
 * list are fetched. An offline message is stored for bob, and only then is the group deleted and
 * the connection closed.
 */
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

import com.ibm.bmcc.moa.smack.ShareGroup;
import com.ibm.bmcc.moa.smack.ShareGroupManager;

public class ShareGroupExample {
	public static void main(String[] args) throws Exception {
		String host = args[0];
		// Arguments are host, port, user name and password; a non-numeric port throws
		// NumberFormatException before any connection is attempted.
		XMPPConnection connection = new XMPPTCPConnection(new ConnectionConfiguration(host, Integer.parseInt(args[1])));
		connection.connect();
		connection.login(args[2], args[3]);
		ShareGroupManager manager = ShareGroupManager.getInstance();

		Set<String> members = new HashSet<String>();
		members.add("bob@" + host);
		members.add("carol@" + host);
		Map group = new HashMap();
		group.put(ShareGroup.GROUP_NAME, "team");
		group.put(ShareGroup.GRPUP_DISPLAY_NAME, "The team");
		// The owner is the logged-in user's bare JID, built with the same host as its domain.
		group.put(ShareGroup.GROUP_USERNAME, args[2] + "@" + host);
		group.put(ShareGroup.SHOW_IN_ROSTER, "true");
		group.put(ShareGroup.GRPUP_MEMBER, members);
		System.out.println("create: " + manager.createShareGroup(connection, group));

		Map member = new HashMap();
		member.put(ShareGroup.GROUP_NAME, "team");
		member.put(ShareGroup.GRPUP_MEMBER, Collections.singleton("dave@" + host));
		System.out.println("add member: " + manager.addShareGroupMember(connection, member));
		// The same map is reused: the group name stays and the member set is replaced, so this
		// request names only carol.
		member.put(ShareGroup.GRPUP_MEMBER, Collections.singleton("carol@" + host));
		System.out.println("remove member: " + manager.deleteShareGroupMember(connection, member));

		Map update = new HashMap();
		update.put(ShareGroup.GROUP_NAME, "team");
		update.put(ShareGroup.GRPUP_DISPLAY_NAME, "The new team");
		System.out.println("update: " + manager.updateShareGroup(connection, update));

		System.out.println("get: " + manager.getShareGroupById(connection, "team"));
		System.out.println("info: " + manager.getShareGroupInfoById(connection, "team"));
		System.out.println("list: " + manager.getShareGroupListByUserId(connection, "bob@" + host));
		System.out.println("offline message: " + manager.storeOfflineMsg(connection,
				"<message to=\"bob@" + host + "\"><body>Hello Bob</body></message>"));

		Map delete = new HashMap();
		delete.put(ShareGroup.GROUP_NAME, "team");
		System.out.println("delete: " + manager.deleteShareGroup(connection, delete));
		connection.disconnect();
	}
}
