// Stand-in for Crônicas RP's ProfilePackets (packet kinds).
package pt.cronicasrp.network;

public final class ProfilePackets {
    public static final int SYNC = 0;
}
