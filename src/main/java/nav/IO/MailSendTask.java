package nav.IO;

import gmb.ADR.ADR;

/**
 * Builds a binary mail message and hands it to WebRequest as the request data.
 */
public final class MailSendTask extends WebRequest implements Runnable {

	private byte[] accountId;
	private int flags;
	private int folderId;
	private int messageId;
	private byte[] text;
	private byte[] fromAddress;
	
	private int recipientCount;
	/**
	 * At most 8 entries each; addRecipient silently drops extra recipients.
	 */
	private byte[][] recipientAddresses = new byte[8][];
	
	private int ccCount;
	private byte[][] ccAddresses = new byte[8][];
	
	private int attachmentCount;
	private byte[][] attachmentNames = new byte[8][];
	private byte[][] attachmentBodies = new byte[8][];
	
	public MailSendTask(ADR recipient, String accountId, ProgressListener listener){
		this.listener = listener;
		// setFolderAndMessage ORs in bit 1, giving 3.
		this.flags = 2;
		
		this.addRecipient(recipient);
		this.setAccountId(accountId);
		this.setFromAddress(gmb.Core.userAddress);
	}
	
	private void addRecipient(ADR recipient){
		if( this.recipientCount >= this.recipientAddresses.length ) return;
		this.recipientAddresses[this.recipientCount++] = gmb.Utils.toBytes(recipient.getAddress());
	}
	
	private byte[] buildMessage(){
		// 256-byte header plus each piece and a zero separator. Attachment bodies get no
		// separator. Account 5, text 10, from 7 and one 9-byte recipient give 256+22+3+10=291.
		int len = 256 + (this.accountId.length + this.text.length
			+ this.fromAddress.length + 3);
		
		for(int i=0; i<this.recipientCount; i++){
			len += this.recipientAddresses[i].length + 1;
		}
		for(int i=0; i<this.ccCount; i++){
			len += this.ccAddresses[i].length + 1;
		}
		for(int i=0; i<this.attachmentCount; i++){
			len += this.attachmentNames[i].length
				+ this.attachmentBodies[i].length + 1;
		}
		
		// The new array is zero-filled, so separators and unused header bytes need no writes.
		byte[] buf = new byte[len];
		
		// Write fixed 256 byte header
		writeStringBytes(buf, 0, "GEOVMAIL", 8);
		writeShort(buf, 8, 256);
		writeInt(buf, 14, this.flags);
		writeInt(buf, 18, this.folderId);
		writeInt(buf, 22, this.messageId);
		
		// Multi-piece-count
		writeByte(buf, 26, this.recipientCount);
		writeByte(buf, 27, this.ccCount);
		writeByte(buf, 28, this.attachmentCount);
		
		// Size of single pieces
		writeShort(buf, 29, this.accountId.length);
		writeShort(buf, 31, this.text.length);
		writeShort(buf, 33, this.fromAddress.length);
		
		for(int i=0; i<this.recipientCount; i++){
			// Recipient lengths fill 35..50, cc 51..66 and attachment pairs 67..130. This fits the
			// 256-byte header only because counts are capped at 8.
			writeShort(buf, 35 + i * 2, this.recipientAddresses[i].length);
		}
		for(int i=0; i<this.ccCount; i++){
			writeShort(buf, 51 + i * 2, this.ccAddresses[i].length);
		}
		for(int i=0; i<this.attachmentCount; i++){
			writeInt(buf, 67 + i * 8, this.attachmentNames[i].length);
			writeInt(buf, 67 + i * 8 + 4, this.attachmentBodies[i].length);
		}
		
		// Pieces follow the header, each followed by a 0 byte
		copyRange(buf, 256, this.accountId, 0, this.accountId.length);
		int offset = 256 + (this.accountId.length + 1);
		copyRange(buf, offset, this.text, 0, this.text.length);
		offset += this.text.length + 1;
		copyRange(buf, offset, this.fromAddress, 0, this.fromAddress.length);
		offset += this.fromAddress.length + 1;
		
		for(int i=0; i<this.recipientCount; i++){
			copyRange(buf, offset, this.recipientAddresses[i],
				0, this.recipientAddresses[i].length);
			offset += this.recipientAddresses[i].length + 1;
		}
		for(int i=0; i<this.ccCount; i++){
			copyRange(buf, offset, this.ccAddresses[i],
				0, this.ccAddresses[i].length);
			offset += this.ccAddresses[i].length + 1;
		}
		for(int i=0; i<this.attachmentCount; i++){
			copyRange(buf, offset, this.attachmentNames[i],
				0, this.attachmentNames[i].length);
			offset += this.attachmentNames[i].length + 1;
			copyRange(buf, offset, this.attachmentBodies[i],
				0, this.attachmentBodies[i].length);
			offset += this.attachmentBodies[i].length;
		}
		
		System.out.println("C");
		return buf;
	}
	
	public final void run(){
		this.path = "/j2me/J2MESendMsg.asp";
		this.query = "cmd=3";
		this.textMode = true;
		// The data is built at run time, so the text must already be set by openConnection. Folder
		// and message set earlier are included.
		this.postBody = this.buildMessage();
		this.postOffset = 0;
		this.postLength = this.postBody.length;
		this.enableLongTimeout();
		
		super.run();
	}
	
	public final void openConnection(String text){
		this.text = gmb.Utils.toBytes(text);
	}
	
	private void setFromAddress(ADR fromAddress){
		this.fromAddress = gmb.Utils.toBytes(fromAddress.getAddress());
	}
	
	private void setAccountId(String accountId){
		this.accountId = gmb.Utils.toBytes(accountId);
	}
	
	public final void setFolderAndMessage(int folderId, int messageId){
		this.flags |= 1;
		this.folderId = folderId;
		this.messageId = messageId;
	}

}
