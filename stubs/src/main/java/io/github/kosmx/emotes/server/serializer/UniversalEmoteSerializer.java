// Stand-in do Emotecraft 2.4.12: lê o formato JSON de emote do Emotecraft com o gson.
package io.github.kosmx.emotes.server.serializer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public final class UniversalEmoteSerializer {

    private UniversalEmoteSerializer() {
    }

    /** Um arquivo sem "uuid" ganha um derivado dos bytes dele; sem o bloco "emote" não é emote. */
    public static List<KeyframeAnimation> readData(InputStream in, String source, String format) throws IOException {
        // Only "json" is accepted here. Emotecraft's serializer also reads its other formats, such
        // as its binary one.
        if (!"json".equals(format)) {
            throw new IOException("formato não suportado: " + format);
        }
        byte[] bytes = in.readAllBytes();
        JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject emote = root.getAsJsonObject("emote");
        if (emote == null) {
            throw new IOException(source + " não é um emote: falta o bloco \"emote\"");
        }
        int endTick = emote.get("endTick").getAsInt();
        // Only the header fields are read, and keyframe data is ignored, unlike Emotecraft's
        // reader.
        return List.of(new KeyframeAnimation(
                root.has("name") ? root.get("name").getAsString() : source,
                root.has("uuid") ? UUID.fromString(root.get("uuid").getAsString()) : UUID.nameUUIDFromBytes(bytes),
                emote.has("isLoop") && emote.get("isLoop").getAsBoolean(),
                emote.has("beginTick") ? emote.get("beginTick").getAsInt() : 0,
                endTick,
                emote.has("stopTick") ? emote.get("stopTick").getAsInt() : endTick,
                emote.has("returnTick") ? emote.get("returnTick").getAsInt() : 0));
    }
}
