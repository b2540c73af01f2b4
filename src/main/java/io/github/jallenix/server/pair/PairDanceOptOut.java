/*
 * Keeps, per world, the UUIDs of players who refuse /pairdance invites in a text file at the world
 * root, one UUID per line. Every query and every change rereads the whole file through read, so
 * nothing is cached between calls and the file is the only state. setAccepting rewrites the file
 * only when the set really changed. Read and write failures are logged, and the call goes on with
 * whatever set it has.
 */
package io.github.jallenix.server.pair;

import io.github.jallenix.server.JalleNixServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Quem não aceita convites do /pairdance. Guardado por mundo, num arquivo de
 * texto na pasta do mundo, uma UUID por linha: vale depois do logout e do
 * restart.
 */
public final class PairDanceOptOut {

    /**
     * Prefixed with the mod id so the file cannot clash with other files in the world folder.
     */
    private static final String FILE_NAME = JalleNixServer.MOD_ID + "_pairdance_optout.txt";

    private PairDanceOptOut() {
    }

    public static boolean accepts(MinecraftServer server, UUID player) {
        return !read(server).contains(player);
    }

    /** @return se algo mudou. */
    public static boolean setAccepting(MinecraftServer server, UUID player, boolean accepting) {
        Set<UUID> optedOut = read(server);
        // Set.add and remove return true only on a real change, so opting out twice, or opting in
        // while already accepting, writes nothing and returns false.
        boolean changed = accepting ? optedOut.remove(player) : optedOut.add(player);
        if (changed) {
            Path file = file(server);
            try {
                // Files.write truncates and rewrites the whole list, in the insertion order the
                // LinkedHashSet keeps.
                Files.write(file, optedOut.stream().map(UUID::toString).toList());
            } catch (IOException e) {
                JalleNixServer.LOGGER.error("Falha ao gravar {}: {}", file, e.toString());
            }
        }
        return changed;
    }

    private static Set<UUID> read(MinecraftServer server) {
        Path file = file(server);
        Set<UUID> optedOut = new LinkedHashSet<>();
        // No file yet means nobody has opted out, so an empty set is returned.
        if (Files.isRegularFile(file)) {
            try {
                for (String line : Files.readAllLines(file)) {
                    if (!line.isBlank()) {
                        // A malformed line throws IllegalArgumentException and ends the loop:
                        // UUIDs read before it stay in the set, later lines are not read.
                        optedOut.add(UUID.fromString(line.trim()));
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                JalleNixServer.LOGGER.error("Falha ao ler {}: {}", file, e.toString());
            }
        }
        return optedOut;
    }

    private static Path file(MinecraftServer server) {
        // LevelResource.ROOT is the world folder, so each world has its own list and it outlives
        // logout and restart.
        return server.getWorldPath(LevelResource.ROOT).resolve(FILE_NAME);
    }
}
