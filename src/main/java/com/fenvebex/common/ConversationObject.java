/*
 * Holds one row of a conversation list: either a conversation with its message and sender fields,
 * all plain nullable strings plus an attached customer profile, or a section header carrying only
 * a label and a section bucket. The type field tells the two apart, and the three-argument
 * constructor is the one that builds header rows.
 */
package com.fenvebex.common;

public class ConversationObject {
	/**
	 * Section buckets; each getInt() value equals the constant's declaration position, from 0 for
	 * NEW up to 4 for OLDER.
	 */
	public enum ConverationsSections {
		NEW(0), TODAY(1), YESTERDAY(2), THISWEEK(3), OLDER(4);
		
		private int value;
		
		private ConverationsSections(int pValue) {
			value=pValue;
		}
		
		public int getInt() {
			return value;
		}
	}
	
	public enum ConversationListTypes {
		CONVERSATION(0), SECTIONITEM(1);
	
		private int value;
	
		private ConversationListTypes(int pValue) {
			value=pValue;
		}
	
		public int getInt() {
			return value;
		}
	}
	
	// Object with different listtype
	public ConversationListTypes type=ConversationListTypes.CONVERSATION;
    public String id = null;
    public String identifier = null;
    public String payload = null;
    public String nickname = null;
    public String messagecount = null;
    public String newmessagecount = null;
    public String i_message = null; 
    public String sender_id = null;
    public String textPayload = null;
    public String local_image = null;
    public String local_audio = null;
    public String local_video = null;
    public String message_at = null;
    public String status = null;
    public String messagepayload = null;
    public String woizz_type_id = null;
    public String stampId = null;
    public String profileauthenticitylevel = null;
    public String geo_lat = null;
    public String geo_lng = null;
    public FenvebexCustomer profile = null;
    
    /**
     * Every object starts in the NEW bucket unless the header constructor sets another.
     */
    public ConverationsSections SectionSortOrder = ConverationsSections.NEW;
    public String SectionText=null;
    
    public ConversationObject() {
    	
    }
    
    public ConversationObject(ConversationListTypes listtype,String pText,ConverationsSections pSortOrder) {
    	this.type=listtype;
    	this.SectionText=pText;
    	this.SectionSortOrder=pSortOrder;
    }
}
