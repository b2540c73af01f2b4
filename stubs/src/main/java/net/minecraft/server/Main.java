// Stand-in do servidor dedicado do Minecraft com o carregador do NeoForge: faz só a parte do host.
// Constrói o mod (uma vez por JVM, como o carregador), sobe o servidor na pasta dada, lê linhas de
// comando e mostra o que cada jogador recebe. Uso: java ... net.minecraft.server.Main <classe do mod>
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.kosmx.emotes.arch.network.CommonServerNetworkHandler;
import io.github.kosmx.emotes.common.network.EmotePacket;
import io.github.kosmx.emotes.server.serializer.UniversalEmoteSerializer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Unlike Minecraft's server entry point, this class reads no server.properties or EULA and opens
 * no network port. Players, moves and ticks come only from the text lines given to handle.
 */
public final class Main {

    private static final String USAGE = "uso: join <nome> <x> <z> [ping] | tick [n] | <nome> /<comando> | "
            + "<nome> emote <arquivo.json> | <nome> stop | <nome> move <x> <z> | <nome> quit | <nome> die";
    private static final ResourceLocation EMOTE_CHANNEL = ResourceLocation.fromNamespaceAndPath("emotecraft", "emote");

    private static Object mod;

    public final MinecraftServer server;
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Path dir;
    private final CommonServerNetworkHandler emotes;

    public Main(Path dir, String modClass) throws ReflectiveOperationException {
        this.dir = dir;
        FMLPaths.loadAbsolutePaths(dir);
        server = new MinecraftServer(dir.resolve("world"));
        emotes = new CommonServerNetworkHandler(server);
        if (mod == null) {
            Class<?> type = Class.forName(modClass);
            mod = type.getConstructor(IEventBus.class, ModContainer.class)
                    .newInstance(BusBuilder.builder().build(), new ModContainer(type.getAnnotation(Mod.class).value()));
        }
        // Only these two server events fire, with ServerStartingEvent posted before command
        // registration. In NeoForge, commands are registered while server resources load, before
        // ServerStartingEvent, and the about-to-start and started events also fire.
        NeoForge.EVENT_BUS.post(new ServerStartingEvent());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    public static void main(String[] args) throws Exception {
        Main host = new Main(Path.of(""), args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            System.out.print(host.handle(line));
        }
        host.stop();
    }

    public void stop() {
        // Only ServerStoppedEvent is posted. NeoForge posts ServerStoppingEvent before it, and no
        // player logout events fire here.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
    }

    /** Executa uma linha e devolve, uma por linha, o que cada jogador recebeu. */
    public String handle(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (words[0].isEmpty()) {
                return "";
            } else if (words[0].equals("join")) {
                join(words[1], Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                        words.length > 4 ? Integer.parseInt(words[4]) : 0);
            } else if (words[0].equals("tick")) {
                for (int n = words.length > 1 ? Integer.parseInt(words[1]) : 1; n > 0; n--) {
                    server.tickServer();
                }
            } else {
                ServerPlayer player = server.getPlayerList().getPlayerByName(words[0]);
                if (player == null) {
                    throw new IllegalArgumentException("jogador desconhecido: " + words[0]);
                }
                act(player, words, line.substring(line.indexOf(words[1])));
            }
        } catch (RuntimeException | IOException e) {
            return USAGE + " (" + e.getMessage() + ")\n";
        }
        StringBuilder out = new StringBuilder();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.received.forEach(r -> out.append(player.getGameProfile().getName()).append(" <- ").append(r).append('\n'));
            player.received.clear();
        }
        return out.toString();
    }

    private void act(ServerPlayer player, String[] words, String rest) throws IOException {
        if (rest.startsWith("/")) {
            try {
                dispatcher.execute(rest.substring(1), new CommandSourceStack(player));
            } catch (CommandSyntaxException e) {
                player.sendSystemMessage(Component.literal(e.getMessage()).withStyle(ChatFormatting.RED));
            }
            return;
        }
        switch (words[1]) {
            case "emote" -> {
                try (InputStream in = Files.newInputStream(dir.resolve(words[2]))) {
                    emotes.receiveMessage(new EmotePacket.Builder().configureToStreamEmote(
                            UniversalEmoteSerializer.readData(in, words[2], "json").get(0), player.getUUID()).build().data, player);
                }
            }
            case "stop" -> emotes.receiveMessage(new EmotePacket.Builder().configureToStreamEmote(null, player.getUUID()).build().data, player);
            case "move" -> {
                List<ServerPlayer> before = emotes.getTrackers(player);
                player.setPos(Double.parseDouble(words[2]), 64, Double.parseDouble(words[3]));
                track(player, before);
            }
            case "quit" -> {
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                server.getPlayerList().getPlayers().remove(player);
            }
            case "die" -> NeoForge.EVENT_BUS.post(new LivingDeathEvent(player));
            default -> throw new IllegalArgumentException(words[1]);
        }
    }

    /** Um jogador com o Emotecraft entra; a UUID vem do nome, como num servidor offline. */
    private void join(String name, double x, double z, int ping) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, new GameProfile(uuid, name));
        player.connection = new ServerGamePacketListenerImpl(player, ping, Set.of(EMOTE_CHANNEL));
        player.setPos(x, 64, z);
        server.getPlayerList().getPlayers().add(player);
        track(player, List.of());
    }

    /** Quem acabou de entrar no alcance de visão passa a ver o jogador, e ele a quem entrou. */
    private void track(ServerPlayer player, List<ServerPlayer> before) {
        for (ServerPlayer other : emotes.getTrackers(player)) {
            if (!before.contains(other)) {
                emotes.playerStartTracking(other, player);
                emotes.playerStartTracking(player, other);
            }
        }
    }
}
