/*
 * Defines hand-written protobuf nano messages for an RTC signalling exchange: requests are built
 * as RTCRequest and turned into bytes through marshal, and replies are decoded into RTCReply
 * through unmarshal. RTCRequest carries a nested SessionInfo, and RTCReply carries nested Error,
 * Participant and RoomInfo messages. Each message follows the same cycle: clear resets every field
 * to its default, writeTo emits only non-default fields in field-number order,
 * computeSerializedSize applies the same conditions to predict the byte count, and mergeFrom loops
 * over wire tags until the input ends. writeTo and computeSerializedSize must stay in step,
 * because MessageNano.toByteArray sizes its buffer from the computed size before writing.
 */
package com.netease.ngrtc.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import com.netease.ngrtc.base.ProtoClient;

/**
 * 定义相关的protobuf结构
 */
public interface NGRTCProto {

	public static final class Participant extends
			MessageNano {
		/**
		 * Shared by every caller of emptyArray. It is volatile so that a thread reading it outside
		 * the lock sees a fully published array reference.
		 */
		private static volatile Participant[] _emptyArray;

		/**
		 * Returns one shared zero-length array, created on first use with double-checked locking.
		 * Sharing it costs nothing, since a zero-length array has no elements to change.
		 */
		public static Participant[] emptyArray() {
			// Lazily initializes the empty array
			if (_emptyArray == null) {
				synchronized (InternalNano.LAZY_INIT_LOCK) {
					// Checked again inside the lock because another thread may have created the
					// array between the first check and acquiring the lock.
					if (_emptyArray == null) {
						_emptyArray = new Participant[0];
					}
				}
			}
			return _emptyArray;
		}

		// optional string uid = 1;
		public String uid;

		// optional string name = 2;
		public String name;

		// optional bool muted = 3;
		public boolean muted;

		// optional bool online = 4;
		public boolean online;
		
		//optional int64
		public long atime;


		/**
		 * Calling clear here means string fields start as "" rather than null. writeTo and
		 * computeSerializedSize call equals on them, so callers must not set a string field to
		 * null.
		 */
		public Participant() {
			clear();
		}

		/**
		 * Restores every field to its wire default and sets cachedSize to -1. This marks any
		 * previously computed size as stale, so the next size request recomputes it. Returns this
		 * for chaining.
		 */
		public Participant clear() {
			uid = "";
			name = "";
			muted = false;
			online = false;
			atime = 0;
			cachedSize = -1;
			return this;
		}

		@Override
		public void writeTo(
				CodedOutputByteBufferNano output)
				throws java.io.IOException {
			// Fields equal to their default are not written, so they cost no bytes. A reader
			// treats an absent field as the default, which means "", false and 0 still round-trip.
			if (!this.uid.equals("")) {
				output.writeString(1, this.uid);
			}
			if (!this.name.equals("")) {
				output.writeString(2, this.name);
			}
			if (this.muted != false) {
				output.writeBool(3, this.muted);
			}
			if (this.online != false) {
				output.writeBool(4, this.online);
			}
			// Written as a varint under field 5. A negative value always takes 10 bytes on the
			// wire.
			if(this.atime!=0) {
				output.writeInt64(5, this.atime);
			}
			super.writeTo(output);
		}

		@Override
		protected int computeSerializedSize() {
			// Each branch below must use exactly the same condition as writeTo. For example, uid
			// "ab" adds 1 tag byte, 1 length byte and 2 data bytes, for 4 in total.
			int size = super.computeSerializedSize();
			if (!this.uid.equals("")) {
				size += CodedOutputByteBufferNano
						.computeStringSize(1, this.uid);
			}
			if (!this.name.equals("")) {
				size += CodedOutputByteBufferNano.computeStringSize(2,
						this.name);
			}
			if (this.muted != false) {
				// A true bool adds 2 bytes: 1 for the tag and 1 for the value.
				size += CodedOutputByteBufferNano.computeBoolSize(3, this.muted);
			}
			if (this.online != false) {
				size += CodedOutputByteBufferNano
						.computeBoolSize(4, this.online);
			}
			if (this.atime != 0) {
				size += CodedOutputByteBufferNano
						.computeInt64Size(5, this.atime);
			}
			
			return size;
		}

		@Override
		public Participant mergeFrom(
				CodedInputByteBufferNano input) throws java.io.IOException {
			// Reads one tag per pass, where the tag is the field number shifted left by 3, ORed
			// with the wire type.
			while (true) {
				int tag = input.readTag();
				switch (tag) {
				// readTag returns 0 once the input is exhausted, which ends the message.
				case 0:
					return this;
				default: {
					// Skips fields this class does not know, so newer senders can add fields. It
					// returns false on an end-group tag, and parsing then stops.
					if (!WireFormatNano.parseUnknownField(input, tag)) {
						return this;
					}
					break;
				}
				// 10 = field 1 << 3 | wire type 2 (length-delimited). If the field appears more
				// than once, the last value wins.
				case 10: {
					this.uid = input.readString();
					break;
				}
				case 18: {
					this.name = input.readString();
					break;
				}
				// 24 = field 3 << 3 | wire type 0 (varint).
				case 24: {
					this.muted = input.readBool();
					break;
				}
				case 32: {
					this.online = input.readBool();
					break;
				}
				// 40 = field 5 << 3 | wire type 0, read as a 64-bit varint.
				case 40: {
					this.atime = input.readInt64();
					break;
				}
				}
			}
		}

		/**
		 * Decodes a complete byte array into a fresh instance. Malformed or truncated data raises
		 * InvalidProtocolBufferNanoException.
		 */
		public static Participant parseFrom(byte[] data)
				throws InvalidProtocolBufferNanoException {
			return MessageNano.mergeFrom(new Participant(),
					data);
		}

		/**
		 * Reads from the current stream position until the input ends or an end-group tag is
		 * reached.
		 */
		public static Participant parseFrom(
				CodedInputByteBufferNano input) throws java.io.IOException {
			return new Participant().mergeFrom(input);
		}

	}

	/**
	 * Holds the uid and session id pair that RTCRequest embeds as its field 2.
	 */
	public static final class SessionInfo extends
			MessageNano {
		private static volatile SessionInfo[] _emptyArray;

		public static SessionInfo[] emptyArray() {
			// Lazily initializes the empty array
			if (_emptyArray == null) {
				synchronized (InternalNano.LAZY_INIT_LOCK) {
					if (_emptyArray == null) {
						_emptyArray = new SessionInfo[0];
					}
				}
			}
			return _emptyArray;
		}

		// optional string uid = 1;
		public String uid;

		// optional string sessionid = 2;
		public String sessionid;

		/**
		 * Starts with both strings set to "", so the equals checks in writeTo never see null.
		 */
		public SessionInfo() {
			clear();
		}

		public SessionInfo clear() {
			uid = "";
			sessionid = "";
			cachedSize = -1;
			return this;
		}

		@Override
		public void writeTo(
				CodedOutputByteBufferNano output)
				throws java.io.IOException {
			// Empty strings are omitted, so a cleared SessionInfo serializes to zero bytes.
			if (!this.uid.equals("")) {
				output.writeString(1, this.uid);
			}
			if (!this.sessionid.equals("")) {
				output.writeString(2, this.sessionid);
			}
			super.writeTo(output);
		}

		@Override
		protected int computeSerializedSize() {
			int size = super.computeSerializedSize();
			if (!this.uid.equals("")) {
				size += CodedOutputByteBufferNano
						.computeStringSize(1, this.uid);
			}
			if (!this.sessionid.equals("")) {
				size += CodedOutputByteBufferNano.computeStringSize(2,
						this.sessionid);
			}
			return size;
		}

		@Override
		public SessionInfo mergeFrom(
				CodedInputByteBufferNano input) throws java.io.IOException {
			while (true) {
				int tag = input.readTag();
				switch (tag) {
				case 0:
					return this;
				default: {
					if (!WireFormatNano.parseUnknownField(input, tag)) {
						return this;
					}
					break;
				}
				case 10: {
					this.uid = input.readString();
					break;
				}
				// 18 = field 2 << 3 | wire type 2.
				case 18: {
					this.sessionid = input.readString();
					break;
				}
				}
			}
		}

		public static SessionInfo parseFrom(byte[] data)
				throws InvalidProtocolBufferNanoException {
			return MessageNano.mergeFrom(new SessionInfo(),
					data);
		}

		public static SessionInfo parseFrom(
				CodedInputByteBufferNano input) throws java.io.IOException {
			return new SessionInfo().mergeFrom(input);
		}

	}

	/**
	 * Carries a numeric code and a reason text, and is embedded in RTCReply as field 3.
	 */
	public static final class Error extends MessageNano {
		private static volatile Error[] _emptyArray;

		public static Error[] emptyArray() {
			// Lazily initializes the empty array
			if (_emptyArray == null) {
				synchronized (InternalNano.LAZY_INIT_LOCK) {
					if (_emptyArray == null) {
						_emptyArray = new Error[0];
					}
				}
			}
			return _emptyArray;
		}

		// optional int32 code = 1;
		public int code;

		// optional string reason = 2;
		public String reason;

		public Error() {
			clear();
		}

		public Error clear() {
			code = 0;
			reason = "";
			cachedSize = -1;
			return this;
		}

		@Override
		public void writeTo(
				CodedOutputByteBufferNano output)
				throws java.io.IOException {
			// A code of 0 is not written, so a reader cannot tell an explicit 0 from an absent
			// code. writeInt32 sign-extends negative codes to 10 bytes.
			if (this.code != 0) {
				output.writeInt32(1, this.code);
			}
			if (!this.reason.equals("")) {
				output.writeString(2, this.reason);
			}
			super.writeTo(output);
		}

		@Override
		protected int computeSerializedSize() {
			int size = super.computeSerializedSize();
			if (this.code != 0) {
				size += CodedOutputByteBufferNano
						.computeInt32Size(1, this.code);
			}
			if (!this.reason.equals("")) {
				size += CodedOutputByteBufferNano.computeStringSize(2,
						this.reason);
			}
			return size;
		}

		@Override
		public Error mergeFrom(
				CodedInputByteBufferNano input) throws java.io.IOException {
			while (true) {
				int tag = input.readTag();
				switch (tag) {
				case 0:
					return this;
				default: {
					if (!WireFormatNano.parseUnknownField(input, tag)) {
						return this;
					}
					break;
				}
				// 8 = field 1 << 3 | wire type 0 (varint).
				case 8: {
					this.code = input.readInt32();
					break;
				}
				case 18: {
					this.reason = input.readString();
					break;
				}
				}
			}
		}

		public static Error parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
			return MessageNano.mergeFrom(new Error(),  data);
		}

		public static Error parseFrom(
                CodedInputByteBufferNano input) throws java.io.IOException {
			return new Error().mergeFrom(input);
		}
		
	}
	
	/**
	 * The outgoing message. marshal, from ProtoClient.DataMarshal, turns it into bytes.
	 */
	public static final class RTCRequest extends
			MessageNano implements ProtoClient.DataMarshal {
		private static volatile RTCRequest[] _emptyArray;

		public static RTCRequest[] emptyArray() {
			// Lazily initializes the empty array
			if (_emptyArray == null) {
				synchronized (InternalNano.LAZY_INIT_LOCK) {
					if (_emptyArray == null) {
						_emptyArray = new RTCRequest[0];
					}
				}
			}
			return _emptyArray;
		}

		// optional int32 version = 1;
		public int version;

		// optional SessionInfo sessionInfo = 2;
		public SessionInfo sessionInfo;

		// optional string type = 3;
		public String type;

		// optional string roomid = 4;
		public String roomid;

		// optional string sdp = 5;
		public String sdp;

		// optional string candidate = 6;
		public String candidate;

		// optional bool mute = 7;
		public boolean mute;

		// optional int32 quality = 8;
		public int quality;

		// optional string keyAES = 9;
		public String keyAES;

		// optional int32 offset = 10;
		public int offset;

		/**
		 * clear leaves sessionInfo null, which means the nested message is absent and is not
		 * written.
		 */
		public RTCRequest() {
			clear();
		}

		public RTCRequest clear() {
			version = 0;
			sessionInfo = null;
			type = "";
			roomid = "";
			sdp = "";
			candidate = "";
			mute = false;
			quality = 0;
			keyAES = "";
			offset = 0;
			cachedSize = -1;
			return this;
		}

		@Override
		public void writeTo(
				CodedOutputByteBufferNano output)
				throws java.io.IOException {
			if (this.version != 0) {
				output.writeInt32(1, this.version);
			}
			// Written length-delimited. computeMessageSize counts the tag, the length prefix and
			// the nested message's own serialized size.
			if (this.sessionInfo != null) {
				output.writeMessage(2, this.sessionInfo);
			}
			if (!this.type.equals("")) {
				output.writeString(3, this.type);
			}
			if (!this.roomid.equals("")) {
				output.writeString(4, this.roomid);
			}
			if (!this.sdp.equals("")) {
				output.writeString(5, this.sdp);
			}
			if (!this.candidate.equals("")) {
				output.writeString(6, this.candidate);
			}
			if (this.mute != false) {
				output.writeBool(7, this.mute);
			}
			if (this.quality != 0) {
				output.writeInt32(8, this.quality);
			}
			if (!this.keyAES.equals("")) {
				output.writeString(9, this.keyAES);
			}
			// With every field at its default, including an offset of 0, the request encodes to an
			// empty byte array.
			if (this.offset != 0) {
				output.writeInt32(10, this.offset);
			}
			super.writeTo(output);
		}

		@Override
		protected int computeSerializedSize() {
			int size = super.computeSerializedSize();
			if (this.version != 0) {
				size += CodedOutputByteBufferNano
						.computeInt32Size(1, this.version);
			}
			if (this.sessionInfo != null) {
				size += CodedOutputByteBufferNano.computeMessageSize(2,
						this.sessionInfo);
			}
			if (!this.type.equals("")) {
				size += CodedOutputByteBufferNano
						.computeStringSize(3, this.type);
			}
			if (!this.roomid.equals("")) {
				size += CodedOutputByteBufferNano.computeStringSize(4,
						this.roomid);
			}
			if (!this.sdp.equals("")) {
				size += CodedOutputByteBufferNano.computeStringSize(5, this.sdp);
			}
			if (!this.candidate.equals("")) {
				size += CodedOutputByteBufferNano.computeStringSize(6,
						this.candidate);
			}
			if (this.mute != false) {
				size += CodedOutputByteBufferNano.computeBoolSize(7, this.mute);
			}
			if (this.quality != 0) {
				size += CodedOutputByteBufferNano
						.computeInt32Size(8, this.quality);
			}
			if (!this.keyAES.equals("")) {
				size += CodedOutputByteBufferNano.computeStringSize(9,
						this.keyAES);
			}
			if (this.offset != 0) {
				size += CodedOutputByteBufferNano
						.computeInt32Size(10, this.offset);
			}
			return size;
		}

		@Override
		public RTCRequest mergeFrom(
				CodedInputByteBufferNano input) throws java.io.IOException {
			while (true) {
				int tag = input.readTag();
				switch (tag) {
				case 0:
					return this;
				default: {
					if (!WireFormatNano.parseUnknownField(input, tag)) {
						return this;
					}
					break;
				}
				// 8 = field 1 << 3 | wire type 0.
				case 8: {
					this.version = input.readInt32();
					break;
				}
				case 18: {
					// Reuses an existing SessionInfo rather than replacing it. If the field
					// appears twice, the second occurrence merges into the first field by field,
					// following protobuf merge rules.
					if (this.sessionInfo == null) {
						this.sessionInfo = new SessionInfo();
					}
					input.readMessage(this.sessionInfo);
					break;
				}
				case 26: {
					this.type = input.readString();
					break;
				}
				case 34: {
					this.roomid = input.readString();
					break;
				}
				case 42: {
					this.sdp = input.readString();
					break;
				}
				case 50: {
					this.candidate = input.readString();
					break;
				}
				case 56: {
					this.mute = input.readBool();
					break;
				}
				case 64: {
					this.quality = input.readInt32();
					break;
				}
				// 74 = field 9 << 3 | wire type 2.
				case 74: {
					this.keyAES = input.readString();
					break;
				}
				// 80 = field 10 << 3 | wire type 0.
				case 80: {
					this.offset = input.readInt32();
					break;
				}
				}
			}
		}

		public static RTCRequest parseFrom(byte[] data)
				throws InvalidProtocolBufferNanoException {
			return MessageNano.mergeFrom(new RTCRequest(),
					data);
		}

		public static RTCRequest parseFrom(
				CodedInputByteBufferNano input) throws java.io.IOException {
			return new RTCRequest().mergeFrom(input);
		}

		/**
		 * toByteArray computes the serialized size, allocates an array of exactly that length and
		 * writes into it. Each call returns a new array.
		 */
		@Override
		public byte[] marshal() {
			return MessageNano.toByteArray(this);
		}
	}

	/**
	 * One room entry, carried in RTCReply.roomhistory as repeated field 8. numonline is written as
	 * field 4 and jointime as field 5.
	 */
	public static final class RoomInfo extends MessageNano {
		private static volatile RoomInfo[] _emptyArray;

		public static RoomInfo[] emptyArray() {
			// Lazily initializes the empty array
			if (_emptyArray == null) {
				synchronized (InternalNano.LAZY_INIT_LOCK) {
					if (_emptyArray == null) {
						_emptyArray = new RoomInfo[0];
					}
				}
			}
			return _emptyArray;
		}

		// optional string id = 1;
		public String id;

		// optional string name = 2;
		public String name;

		//optional int32 num = 3;
		public int num;

		//optional int32 numonline
		public int numonline;
		
		//optional int64 jointime
		public long jointime;

		public RoomInfo() {
			clear();
		}

		public RoomInfo clear() {
			id = "";
			name = "";
			num = 0;
			numonline = 0;
			jointime = 0;
			cachedSize = -1;
			return this;
		}

		@Override
		public void writeTo(
				CodedOutputByteBufferNano output)
				throws java.io.IOException {
			if (!this.id.equals("")) {
				output.writeString(1, this.id);
			}
			if (!this.name.equals("")) {
				output.writeString(2, this.name);
			}
			if (this.num != 0) {
				output.writeInt32(3, this.num);
			}
			// numonline goes under field 4 and jointime under field 5. mergeFrom reads them back
			// as tags 32 and 40.
			if (this.numonline != 0)  {
				output.writeInt32(4, this.numonline);
			}
			if (this.jointime != 0 ) {
				output.writeInt64(5, this.jointime);
			}
			super.writeTo(output);
		}

		@Override
		protected int computeSerializedSize() {
			int size = super.computeSerializedSize();
			if (!this.id.equals("")) {
				size += CodedOutputByteBufferNano.computeStringSize(1, this.id);
			}
			if (!this.name.equals("")) {
				size += CodedOutputByteBufferNano.computeStringSize(2,
						this.name);
			}
			if (this.num != 0) {
				size += CodedOutputByteBufferNano
						.computeInt32Size(3, this.num);
			}
			if (this.numonline!=0) {
				size += CodedOutputByteBufferNano.computeInt32Size(4, this.numonline);
			}
			if (this.jointime != 0) {
				size += CodedOutputByteBufferNano.computeInt64Size(5, this.jointime);
			}
			
			return size;
		}

		@Override
		public RoomInfo mergeFrom(
				CodedInputByteBufferNano input) throws java.io.IOException {
			while (true) {
				int tag = input.readTag();
				switch (tag) {
				case 0:
					return this;
				default: {
					if (!WireFormatNano.parseUnknownField(input, tag)) {
						return this;
					}
					break;
				}
				case 10: {
					this.id = input.readString();
					break;
				}
				case 18: {
					this.name = input.readString();
					break;
				}
				case 24: {
					this.num = input.readInt32();
					break;
				}
				// 32 = field 4 << 3 | wire type 0.
				case 32: {
					this.numonline = input.readInt32();
					break;
				}
				// 40 = field 5 << 3 | wire type 0, read as a 64-bit varint.
				case 40: {
					this.jointime = input.readInt64();
					break;
				}
				}
			}
		}

		public static RoomInfo parseFrom(byte[] data)
				throws InvalidProtocolBufferNanoException {
			return MessageNano.mergeFrom(new RoomInfo(),
					data);
		}

		public static RoomInfo parseFrom(
				CodedInputByteBufferNano input) throws java.io.IOException {
			return new RoomInfo().mergeFrom(input);
		}

	}
	
	/**
	 * The incoming message, decoded in place through unmarshal from ProtoClient.DataUnmarshal. It
	 * holds the nested Error and Participant messages and two repeated lists.
	 */
	public static final class RTCReply extends
			MessageNano implements ProtoClient.DataUnmarshal {
		private static volatile RTCReply[] _emptyArray;

		public static RTCReply[] emptyArray() {
			// Lazily initializes the empty array
			if (_emptyArray == null) {
				synchronized (InternalNano.LAZY_INIT_LOCK) {
					if (_emptyArray == null) {
						_emptyArray = new RTCReply[0];
					}
				}
			}
			return _emptyArray;
		}

		// optional string type = 1;
		public String type;

		// optional string uid = 2;
		public String uid;

		// optional Error error = 3;
		public Error error;

		// optional string sdp = 4;
		public String sdp;

		// optional bool media = 5;
		public boolean media;

		// optional Participant participant = 6;
		public Participant participant;

		// repeated Participant participants = 7;
		public Participant[] participants;

		// repeated RoomInfo roomhistory = 8
		public RoomInfo[] roomhistory;

		// optional int32 totalmember = 9
		public int totalmember;

		// optional int32 offset = 10
		public int offset;

		// optional int32 offsetnext = 11
		public int offsetnext;

		//optional string speaker = 12
		public String speaker;
		public RTCReply() {
			clear();
		}

		/**
		 * Resets both repeated fields to the shared empty arrays rather than null, so a cleared
		 * reply reports zero elements.
		 */
		public RTCReply clear() {
			type = "";
			uid = "";
			error = null;
			sdp = "";
			media = false;
			participant = null;
			participants = Participant
					.emptyArray();
			roomhistory = RoomInfo
					.emptyArray();
			totalmember = 0;
			offset = 0;
			offsetnext = 0;
			speaker = "";
			cachedSize = -1;
			return this;
		}

		@Override
		public void writeTo(
				CodedOutputByteBufferNano output)
				throws java.io.IOException {
			if (!this.type.equals("")) {
				output.writeString(1, this.type);
			}
			if (!this.uid.equals("")) {
				output.writeString(2, this.uid);
			}
			if (this.error != null) {
				output.writeMessage(3, this.error);
			}
			if (!this.sdp.equals("")) {
				output.writeString(4, this.sdp);
			}
			if (this.media != false) {
				output.writeBool(5, this.media);
			}
			if (this.participant != null) {
				output.writeMessage(6, this.participant);
			}
			// Each non-null element becomes its own field-7 record. Null slots are skipped, so
			// after a round trip the array can be shorter than it was before writing.
			if (this.participants != null && this.participants.length > 0) {
				for (int i = 0; i < this.participants.length; i++) {
					Participant element = this.participants[i];
					if (element != null) {
						output.writeMessage(7, element);
					}
				}
			}
			// Uses the same scheme as participants, but under field 8.
			if (this.roomhistory!=null&&this.roomhistory.length>0) {
				for(int i=0;i<this.roomhistory.length;i++) {
					RoomInfo info = this.roomhistory[i];
					if (info!=null) {
						output.writeMessage(8, info);
					}
				}
			}
			if (this.totalmember!=0) {
				output.writeInt32(9, this.totalmember);
			}
			if (this.offset!=0) {
				output.writeInt32(10, this.offset);
			}
			if (this.offsetnext!=0) {
				output.writeInt32(11, this.offsetnext);
			}
			if (!this.speaker.equals("")) {
				output.writeString(12, this.speaker);
			}
			super.writeTo(output);
		}

		@Override
		protected int computeSerializedSize() {
			int size = super.computeSerializedSize();
			if (!this.type.equals("")) {
				size += CodedOutputByteBufferNano
						.computeStringSize(1, this.type);
			}
			if (!this.uid.equals("")) {
				size += CodedOutputByteBufferNano.computeStringSize(2, this.uid);
			}
			if (this.error != null) {
				size += CodedOutputByteBufferNano.computeMessageSize(3,
						this.error);
			}
			if (!this.sdp.equals("")) {
				size += CodedOutputByteBufferNano.computeStringSize(4, this.sdp);
			}
			if (this.media != false) {
				size += CodedOutputByteBufferNano.computeBoolSize(5, this.media);
			}
			if (this.participant != null) {
				size += CodedOutputByteBufferNano.computeMessageSize(6,
						this.participant);
			}
			// Skips null elements exactly as writeTo does, so the computed size matches the bytes
			// written.
			if (this.participants != null && this.participants.length > 0) {
				for (int i = 0; i < this.participants.length; i++) {
					Participant element = this.participants[i];
					if (element != null) {
						size += CodedOutputByteBufferNano.computeMessageSize(7,
								element);
					}
				}
			}
			if (this.roomhistory!=null && this.roomhistory.length>0) {
				for (int i=0;i<this.roomhistory.length;i++) {
					RoomInfo element = this.roomhistory[i];
					if (element!=null) {
						size += CodedOutputByteBufferNano.computeMessageSize(8, element);
					}
				}
			}
			if (this.totalmember!=0) {
				size += CodedOutputByteBufferNano.computeInt32Size(9, this.totalmember);
			}
			if (this.offset!=0) {
				size += CodedOutputByteBufferNano.computeInt32Size(10,this.offset);
			}
			if (this.offsetnext!=0) {
				size += CodedOutputByteBufferNano.computeInt32Size(11, this.offsetnext);
			}
			
			if (!this.speaker.equals("")) {
				size += CodedOutputByteBufferNano.computeStringSize(12, this.speaker);
			}
			return size;
		}

		@Override
		public RTCReply mergeFrom(
				CodedInputByteBufferNano input) throws java.io.IOException {
			while (true) {
				int tag = input.readTag();
				switch (tag) {
				case 0:
					return this;
				default: {
					if (!WireFormatNano.parseUnknownField(input, tag)) {
						return this;
					}
					break;
				}
				case 10: {
					this.type = input.readString();
					break;
				}
				case 18: {
					this.uid = input.readString();
					break;
				}
				case 26: {
					if (this.error == null) {
						this.error = new Error();
					}
					input.readMessage(this.error);
					break;
				}
				case 34: {
					this.sdp = input.readString();
					break;
				}
				case 40: {
					this.media = input.readBool();
					break;
				}
				case 50: {
					if (this.participant == null) {
						this.participant = new Participant();
					}
					input.readMessage(this.participant);
					break;
				}
				// 58 = field 7 << 3 | wire type 2. getRepeatedFieldArrayLength counts the run of
				// consecutive field-7 tags, including the current one, and then rewinds the input
				// so the first element can be read.
				case 58: {
					int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(
							input, 58);
					// Starts after any elements already present, so new elements are appended to
					// those from earlier input rather than replacing them.
					int i = this.participants == null ? 0
							: this.participants.length;
					// Example: with 2 existing participants and 3 consecutive field-7 records,
					// arrayLength is 3, the new array has 5 slots, and indices 0 and 1 are copied
					// over.
					Participant[] newArray = new Participant[i
							+ arrayLength];
					if (i != 0) {
						System.arraycopy(this.participants, 0, newArray, 0, i);
					}
					// In the example, this loop reads indices 2 and 3. After each element it
					// consumes the next tag, which is known to be 58 because of the count taken
					// above.
					for (; i < newArray.length - 1; i++) {
						newArray[i] = new Participant();
						input.readMessage(newArray[i]);
						input.readTag();
					}
					// The final element, index 4 in the example, is read without consuming a
					// following tag. The outer loop's readTag then picks up whatever field comes
					// next.
					newArray[i] = new Participant();
					input.readMessage(newArray[i]);
					this.participants = newArray;
					break;
				}
				// 66 = field 8 << 3 | wire type 2. RoomInfo elements are appended with the same
				// count-then-read scheme as participants.
				case 66: {
					int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(
							input, 66);
					int i = this.roomhistory==null ? 0 : this.roomhistory.length;
					RoomInfo[] newArray = new RoomInfo[i + arrayLength];
					if (i!=0) {
						System.arraycopy(this.roomhistory, 0, newArray, 0, i);
					}
					for(;i<newArray.length-1;i++) {
						newArray[i] = new RoomInfo();
						input.readMessage(newArray[i]);
						input.readTag();
					}
					newArray[i] = new RoomInfo();
					input.readMessage(newArray[i]);
					this.roomhistory = newArray;
					break;
				}
				// 72 = field 9 << 3 | wire type 0.
				case 72: {
					this.totalmember = input.readInt32();
					break;
				}
				case 80: {
					this.offset = input.readInt32();
					break;
				}
				
				// 88 = field 11 << 3 | wire type 0.
				case 88: {
					this.offsetnext = input.readInt32();
					break;
				}
				// 98 = field 12 << 3 | wire type 2.
				case 98: {
					this.speaker = input.readString();
					break;
				}
				}
			}
		}

		/**
		 * Decodes into a fresh instance, so the repeated arrays start empty and nothing is
		 * appended to earlier data.
		 */
		public static RTCReply parseFrom(byte[] data)
				throws InvalidProtocolBufferNanoException {
			return MessageNano.mergeFrom(new RTCReply(),
					data);
		}

		public static RTCReply parseFrom(
				CodedInputByteBufferNano input) throws java.io.IOException {
			return new RTCReply().mergeFrom(input);
		}

		/**
		 * Merges into this instance: fields present in data overwrite scalars, repeated lists are
		 * appended to, and absent fields keep their values. Call clear first when reusing an
		 * object. On a parse error, this prints the stack trace and returns false, and fields read
		 * before the error keep their new values.
		 */
		@Override
		public boolean unmarshal(byte[] data) {
			try {
				MessageNano.mergeFrom(this, data);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}
	}
	
}
