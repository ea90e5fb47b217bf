/*
 * Builds the child XML of an IQ packet that carries one message string: a group element in the
 * offline-message namespace, which wraps the message when it is non-empty and then any packet
 * extensions.
 */
package com.ibm.bmcc.moa.smack;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class OfflineMsg extends IQ {
	public String iq_Info = "<group xmlns=\"jabber:iq:shareGroup:offlineMsg\">";

	private String msgStr;

	@Override
	public CharSequence getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append(iq_Info);

		if (StringUtils.isNotEmpty(msgStr)) {
			buf.append(msgStr);
		}
		buf.append(getExtensionsXML());
		buf.append("</group>");
		System.out.print(buf.toString());
		return buf.toString();
	}

	public String getMsgStr() {
		return msgStr;
	}

	public void setMsgStr(String msgStr) {
		this.msgStr = msgStr;
	}
}
