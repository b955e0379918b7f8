/*
 * Holds one reading of traffic counters and round-trip time, plus the moment it was taken. Only
 * the timestamp has a Java setter, so the other fields keep 0 unless native code fills them.
 */
package sdk.miraeye.net;

public class Qos implements Cloneable {
    public long getIncomingBytes() {
        return incomingBytes;
    }

    public long getIncomingPackets() {
        return incomingPackets;
    }

    public long getOutgoingBytes() {
        return outgoingBytes;
    }

    public long getOutgoingPackets() {
        return outgoingPackets;
    }

    public long getDroppedBytes() {
        return droppedBytes;
    }

    public long getDroppedPackets() {
        return droppedPackets;
    }

    public int getRoundTripTime() {
        return rtt;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Makes a field-by-field copy; all fields are primitives, so the copy does not change with the
     * original. Since the class is Cloneable, super.clone does not throw here.
     */
    public Object clone() {
        Qos qos = null;
        try{
            qos = (Qos)super.clone();
        }catch(CloneNotSupportedException e){
            e.printStackTrace();
        }
        return qos;
    }

    private long incomingBytes = 0;
    private long incomingPackets = 0;
    private long outgoingBytes = 0;
    private long outgoingPackets = 0;
    private long droppedBytes = 0;
    private long droppedPackets = 0;
    private int rtt = 0;
    private long timestamp = 0;
}
