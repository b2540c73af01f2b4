// Stand-in do Minecraft 1.21.1: os sons do jogo que o mod toca.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {

    public static final Holder<SoundEvent> NOTE_BLOCK_PLING =
            Holder.direct(new SoundEvent(ResourceLocation.fromNamespaceAndPath("minecraft", "block.note_block.pling")));

    private SoundEvents() {
    }
}
