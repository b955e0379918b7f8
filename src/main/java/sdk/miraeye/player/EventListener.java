/*
 * Receives events of any type, passed as a plain object.
 */
package sdk.miraeye.player;

public interface EventListener {
    public void onEvent(Object event);
}
