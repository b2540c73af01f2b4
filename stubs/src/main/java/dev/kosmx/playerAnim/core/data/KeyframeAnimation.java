// Stand-in do player-animator (KosmX): uma animação, aqui só o que o servidor lê dela (nome, UUID,
// loop e ticks); os movimentos ficam no cliente.
package dev.kosmx.playerAnim.core.data;

import java.util.UUID;

public final class KeyframeAnimation {

    public final int beginTick;
    public final int endTick;
    public final int stopTick;
    public final boolean isInfinite;
    public final int returnToTick;
    private final String name;
    private final UUID uuid;

    public KeyframeAnimation(String name, UUID uuid, boolean isInfinite, int beginTick, int endTick, int stopTick,
                             int returnToTick) {
        this.name = name;
        this.uuid = uuid;
        this.isInfinite = isInfinite;
        this.beginTick = beginTick;
        this.endTick = endTick;
        this.stopTick = stopTick;
        this.returnToTick = returnToTick;
    }

    public boolean isInfinite() {
        return isInfinite;
    }

    public int getLength() {
        return stopTick;
    }

    public String getName() {
        return name;
    }

    public UUID getUuid() {
        return uuid;
    }
}
