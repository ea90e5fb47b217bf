/*
 * Serializes a shared-group request as the child element of an IQ, with its namespace picked by
 * the operation code given at construction. The caller supplies a map of element names to String
 * values, plus an optional Set of members under the member key. getChildElementXML writes each
 * entry as an element with escaped text, then the members inside a members wrapper, then the
 * extensions. Elements follow the map's iteration order.
 */
package com.ibm.bmcc.moa.smack;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public	class ShareGroup extends IQ{
		public String iq_Info="<group xmlns=\"jabber:iq:shareGroup\">";
		
		public static String GROUP_USERNAME = "userName";
		public static String GROUP_NAME = "groupName";
		public static String GRPUP_DISPLAY_NAME = "displayName";
		public static String SHOW_IN_ROSTER = "showInRoster";
		public static String GRPUP_MEMBER = "member";
		
		private Map attributes;
		
		public static String GROUP_CREATE = "1";
		public static String GROUP_UPDATE = "2";
		public static String GROUP_DELETE = "3";
		public static String GROUP_ADD_MEMBER = "4";
		public static String GROUP_DEL_MEMBER = "5";
		public static String GROUP_GET = "6";
		public static String GROUP_LIST = "7";

		ShareGroup(){
			this(GROUP_CREATE);
		}
		
		/**
		 * Codes outside 2 to 7, including 1, keep the default namespace. A null code throws
		 * NullPointerException from equals.
		 */
		ShareGroup(String operate){
			if (operate.equals(GROUP_CREATE)){
			}else if (operate.equals(GROUP_UPDATE)){
				iq_Info="<group xmlns=\"jabber:iq:shareGroup:update\">";
			}else if (operate.equals(GROUP_DELETE)){
				iq_Info="<group xmlns=\"jabber:iq:shareGroup:delete\">";
			}else if (operate.equals(GROUP_ADD_MEMBER)){
				iq_Info="<group xmlns=\"jabber:iq:shareGroup:memberAdd\">";
			}else if (operate.equals(GROUP_DEL_MEMBER)){
				iq_Info="<group xmlns=\"jabber:iq:shareGroup:memberDelete\">";
			}else if (operate.equals(GROUP_GET)){
				iq_Info="<group xmlns=\"jabber:iq:shareGroup:get\">";
			}else if (operate.equals(GROUP_LIST)){
				iq_Info="<group xmlns=\"jabber:iq:shareGroup:list\">";
			}
		}
		
		public String getChildElementXML() {
			StringBuilder buf = new StringBuilder();
			buf.append(iq_Info);
			if(attributes != null && attributes.size() > 0 ){
				// handle group member list
				Set members = (Set)attributes.get("member");
				attributes.remove("member");
				
				for(Iterator it = attributes.keySet().iterator(); it.hasNext();){
					String name = (String) it.next();
					if(!name.equals("member")){
						// Each remaining value must be a String or the cast fails. For example,
						// groupName mapped to g1 writes <groupName>g1</groupName>.
						String value = (String) attributes.get(name);
						buf.append("<").append(name).append(">");
						buf.append(StringUtils.escapeForXML(value));
					}
					buf.append("</").append(name).append(">");
				}

				// Members come after all other elements, so {a, b} becomes
				// <members><member>a</member><member>b</member></members>. An absent or empty set
				// writes nothing.
				if(members != null && members.size() > 0){
					buf.append("<members>");
					for (Iterator it = members.iterator(); it.hasNext();) {
						buf.append("<member>").append(StringUtils.escapeForXML((String) it.next())).append("</member>");
					}
					buf.append("</members>");
				}
				
			}
			buf.append(getExtensionsXML());
			buf.append("</group>");
			System.out.print(buf.toString());
			return buf.toString();
		}

		public Map getAttributes() {
			return attributes;
		}

		public void setAttributes(Map attributes) {
			this.attributes = attributes;
		}
		
		
	}
