/*
 * Turns shared-group and offline-message operations into single request and reply exchanges over a
 * Smack connection, reached through one lazily created shared instance. Each public method builds
 * an OfflineMsg, or a ShareGroup with the matching operation code. A helper then attaches the
 * data, registers a collector filtered on that packet's ID and IQ type, sends the packet, and
 * waits up to Smack's default reply timeout. Write operations return 1 for a RESULT reply and 0
 * for any other reply type, a timeout, or a null connection. Read operations return reply XML as a
 * string, or null in those cases.
 */
package com.ibm.bmcc.moa.smack;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;

public class ShareGroupManager {
	/**
	 * The holder class defers building the instance until getInstance first touches it, and class
	 * initialization runs that step once.
	 */
	public static final class ShareGroupManagerContainer {
		private static final ShareGroupManager instance = new ShareGroupManager();
	}

	public static ShareGroupManager getInstance() {
		return ShareGroupManagerContainer.instance;
	}

	/**
	 * The no-argument ShareGroup uses the create code and so keeps the default namespace. The
	 * caller's map is attached as it is, and serialization removes its member entry.
	 */
	public int createShareGroup(XMPPConnection connect, Map attributes) {
		return sendShareGroupPacket(connect, attributes, new ShareGroup());
	}

	public int updateShareGroup(XMPPConnection connect, Map attributes) {
		return sendShareGroupPacket(connect, attributes,
				new ShareGroup(ShareGroup.GROUP_UPDATE));
	}

	public int deleteShareGroup(XMPPConnection connect, Map attributes) {
		return sendShareGroupPacket(connect, attributes,
				new ShareGroup(ShareGroup.GROUP_DELETE));
	}

	public int addShareGroupMember(XMPPConnection connect, Map attributes) {
		return sendShareGroupPacket(connect, attributes,
				new ShareGroup(ShareGroup.GROUP_ADD_MEMBER));
	}

	public int deleteShareGroupMember(XMPPConnection connect, Map attributes) {
		return sendShareGroupPacket(connect, attributes,
				new ShareGroup(ShareGroup.GROUP_DEL_MEMBER));
	}

	/**
	 * OfflineMsg appends the message unescaped, so the string is sent as raw XML content.
	 */
	public int storeOfflineMsg(XMPPConnection connect, String message) {
		return storeOfflineMsg(connect, message, new OfflineMsg());
	}

	/**
	 * Only the group-name key is sent. getShareGroupInfoById builds the same request and rewrites
	 * the reply the same way.
	 */
	public String getShareGroupById(XMPPConnection connect, String groupId) {
		Map map = new HashMap();
		map.put(ShareGroup.GROUP_NAME, groupId);

		return getShareGroupPacket(connect, map, new ShareGroup(ShareGroup.GROUP_GET));
	}
	
	public String getShareGroupInfoById(XMPPConnection connect, String groupId) {
		Map map = new HashMap();
		map.put(ShareGroup.GROUP_NAME, groupId);

		return getShareGroupInfoPacket(connect, map, new ShareGroup(ShareGroup.GROUP_GET));
	}

	/**
	 * Unlike the get methods, this returns the reply's child XML untouched, with no declaration or
	 * renaming.
	 */
	public String getShareGroupListByUserId(XMPPConnection connect,
			String userId) {
		Map map = new HashMap();
		map.put(ShareGroup.GROUP_USERNAME, userId);

		ShareGroup groupPacket = new ShareGroup(ShareGroup.GROUP_LIST);
		if (connect != null) {
			groupPacket.setAttributes(map);
			PacketFilter filter = new AndFilter(new PacketFilter[] {
					new PacketIDFilter(groupPacket.getPacketID()),
					new PacketTypeFilter(IQ.class) });
			// The collector is registered before the send so that a fast reply is still captured.
			PacketCollector response = connect.createPacketCollector(filter);

			try {
				connect.sendPacket(groupPacket);
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}

			IQ result = (IQ) response.nextResult(SmackConfiguration
					.getDefaultPacketReplyTimeout());
			// Cancelling removes the collector from the connection whether or not a reply arrived.
			response.cancel();
			if (result != null && result.getType().equals(IQ.Type.RESULT)) {
				return (String) result.getChildElementXML();
			}
		}
		return null;
	}

	private int sendShareGroupPacket(XMPPConnection connect, Map attributes,
			ShareGroup groupPacket) {
		if (connect != null) {
			groupPacket.setAttributes(attributes);
			PacketFilter filter = new AndFilter(new PacketFilter[] {
					new PacketIDFilter(groupPacket.getPacketID()),
					new PacketTypeFilter(IQ.class) });
			PacketCollector response = connect.createPacketCollector(filter);

			try {
				connect.sendPacket(groupPacket);
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}

			// nextResult returns null when the timeout elapses, which leads to 0.
			IQ result = (IQ) response.nextResult(SmackConfiguration.getDefaultPacketReplyTimeout());
			response.cancel();
			// An ERROR reply and a timeout both give 0, so callers cannot tell them apart.
			if (result != null && result.getType() != null)
				if (result != null && result.getType().equals(IQ.Type.RESULT)) {
					return 1;
				} else {
					return 0;
				}
			else
				return 0;
		} else
			return 0;
	}

	/**
	 * Follows the same register, send, wait and cancel sequence as sendShareGroupPacket, with the
	 * same 1 or 0 result.
	 */
	private int storeOfflineMsg(XMPPConnection connect, String message,
			OfflineMsg msgPacket) {
		if (connect != null) {
			msgPacket.setMsgStr(message);
			PacketFilter filter = new AndFilter(new PacketFilter[] {
					new PacketIDFilter(msgPacket.getPacketID()),
					new PacketTypeFilter(IQ.class) });
			PacketCollector response = connect.createPacketCollector(filter);

			try {
				connect.sendPacket(msgPacket);
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}

			IQ result = (IQ) response.nextResult(SmackConfiguration.getDefaultPacketReplyTimeout());
			response.cancel();
			if (result != null && result.getType() != null)
				if (result != null && result.getType().equals(IQ.Type.RESULT)) {
					return 1;
				} else {
					return 0;
				}
			else
				return 0;
		} else
			return 0;
	}

	private String getShareGroupPacket(XMPPConnection connect, Map attributes,
			ShareGroup groupPacket) {

		if (connect != null) {
			groupPacket.setAttributes(attributes);
			PacketFilter filter = new AndFilter(new PacketFilter[] {
					new PacketIDFilter(groupPacket.getPacketID()),
					new PacketTypeFilter(IQ.class) });
			PacketCollector response = connect.createPacketCollector(filter);

			try {
				connect.sendPacket(groupPacket);
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}

			IQ result = (IQ) response.nextResult(SmackConfiguration.getDefaultPacketReplyTimeout());
			response.cancel();
			// A RESULT reply becomes a standalone document: an XML declaration is prefixed and the
			// data-form wrapper is renamed. For example, <x xmlns='jabber:x:data'
			// type='result'><field/></x> becomes <group><field/></group>.
			if (result != null && result.getType().equals(IQ.Type.RESULT)) {
				String s = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
				s += result.getChildElementXML();
				s = s.replace("<x xmlns='jabber:x:data' type='result'>",
						"<group>");
				// replace swaps every </x> in the string, including the closing tag of any nested
				// element named x.
				s = s.replace("</x>", "</group>");
				return s;
			}
		}
		return null;
	}
	
	/**
	 * Sends the same GET request as getShareGroupPacket.
	 */
	private String getShareGroupInfoPacket(XMPPConnection connect, Map attributes,
			ShareGroup groupPacket) {

		if (connect != null) {
			groupPacket.setAttributes(attributes);
			PacketFilter filter = new AndFilter(new PacketFilter[] {
					new PacketIDFilter(groupPacket.getPacketID()),
					new PacketTypeFilter(IQ.class) });
			PacketCollector response = connect.createPacketCollector(filter);

			try {
				connect.sendPacket(groupPacket);
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
			IQ result = (IQ) response.nextResult(SmackConfiguration.getDefaultPacketReplyTimeout());
			
			response.cancel();
			// The rewriting matches getShareGroupPacket, so the returned string also begins with
			// the XML declaration.
			if (result != null && result.getType().equals(IQ.Type.RESULT)) {
				String s = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
				s += result.getChildElementXML();
				s = s.replace("<x xmlns='jabber:x:data' type='result'>",
						"<group>");
				s = s.replace("</x>", "</group>");
				return s;
			}
		}
		return null;
	}
}
