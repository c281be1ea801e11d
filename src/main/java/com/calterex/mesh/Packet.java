/*
 * Wraps a byte array of one mesh protocol with its protocol id, an RSSI value and a count of send
 * attempts left. The typed accessors read and write fields of the array in place through Utils,
 * and the Parcelable part lets a packet travel in a Parcel.
 */
package com.calterex.mesh;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A packet of one of the mesh protocols. The field accessors take Utils' littleEndian flag: true
 * when the field is stored least significant byte first.
 */
final class Packet implements Parcelable {

    enum ProtocolId { MTL, MCP, MASP }

    /**
     * The number of times a packet is transmitted before its transaction gives up.
     */
    static final int DEFAULT_SEND_ATTEMPTS = 3;

    private final ProtocolId protocolId;

    /**
     * Held by reference: the constructor stores the caller's array and getRawData returns it, so
     * changes made through either side show in the packet.
     */
    private final byte[] data;

    private final int rssi;

    /**
     * Every new packet starts at DEFAULT_SEND_ATTEMPTS, and each decrementSendAttempts call lowers
     * it by one. Parcelling keeps the current count.
     */
    private int sendAttempts = DEFAULT_SEND_ATTEMPTS;

    Packet(ProtocolId protocolId, byte[] data, int rssi) {
        this.protocolId = protocolId;
        this.data = data;
        this.rssi = rssi;
    }

    Packet(ProtocolId protocolId, int length) {
        // Creates a zero-filled array of the given length, with RSSI 0.
        this(protocolId, new byte[length], 0);
    }

    ProtocolId getProtocolId() {
        return protocolId;
    }

    byte[] getRawData() {
        return data;
    }

    int getDataLength() {
        return data.length;
    }

    int getRssi() {
        return rssi;
    }

    int getSendAttempts() {
        return sendAttempts;
    }

    void decrementSendAttempts() {
        sendAttempts--;
    }

    byte getByteField(int offset) {
        // An offset outside the array throws ArrayIndexOutOfBoundsException.
        return data[offset];
    }

    int getIntField(int offset, int length, boolean littleEndian) {
        return Utils.extractIntField(data, offset, length, littleEndian);
    }

    long getLongField(int offset, int length, boolean littleEndian) {
        return Utils.extractLongField(data, offset, length, littleEndian);
    }

    /**
     * @return A copy of the field, its bytes reversed if littleEndian is true.
     */
    byte[] getArrayField(int offset, int length, boolean littleEndian) {
        byte[] field = new byte[length];
        Utils.putArrayField(data, offset, field, 0, length, littleEndian);
        return field;
    }

    void putField(byte value, int offset) {
        data[offset] = value;
    }

    void putField(int value, int offset, int length, boolean littleEndian) {
        Utils.putField(value, data, offset, length, littleEndian);
    }

    void putField(long value, int offset, int length, boolean littleEndian) {
        Utils.putField(value, data, offset, length, littleEndian);
    }

    void putField(byte[] source, int sourceOffset, int destOffset, int length, boolean littleEndian) {
        Utils.putArrayField(source, sourceOffset, data, destOffset, length, littleEndian);
    }

    void setRawData(byte[] source, int sourceOffset, int destOffset, int length) {
        System.arraycopy(source, sourceOffset, data, destOffset, length);
    }

    void copyRawData(int sourceOffset, byte[] dest, int destOffset, int length) {
        System.arraycopy(data, sourceOffset, dest, destOffset, length);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The fields are written in the order createFromParcel reads them back. The protocol is
        // stored as its ordinal, so reordering ProtocolId changes what a written parcel decodes
        // to.
        out.writeInt(protocolId.ordinal());
        out.writeByteArray(data);
        out.writeInt(rssi);
        out.writeInt(sendAttempts);
    }

    public static final Parcelable.Creator<Packet> CREATOR = new Parcelable.Creator<Packet>() {

        @Override
        public Packet createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the id, the array and the RSSI are read
            // in the order writeToParcel wrote them. sendAttempts is read last and set afterwards
            // because the constructor resets it.
            Packet packet = new Packet(ProtocolId.values()[in.readInt()], in.createByteArray(), in.readInt());
            packet.sendAttempts = in.readInt();
            return packet;
        }

        @Override
        public Packet[] newArray(int size) {
            return new Packet[size];
        }
    };
}
