/*
 * Download states whose codes equal their declaration positions, so findByCode indexes values()
 * directly and returns null outside 0 to 6.
 */
package tv.obbevik.mobile.download;

public enum State {
    INITIAL(0),AWAITING(1),LOADING(2),PAUSED(3),ERROR(4),SUCCESSFUL(5),DELETED(6);
    public final int code;
    public static State findByCode(int code) {
        State[] vals = State.values();
        return (code>=0) && (code<vals.length) ? vals[code] : null;
    }
    State(int code) { this.code=code; }
}
