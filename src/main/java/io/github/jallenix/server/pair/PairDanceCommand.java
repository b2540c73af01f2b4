/*
 * Registers the /pairdance command tree: the bare command shows the caller's invite state, fixed
 * words accept, decline, cancel and stop an invite or dance, and "on" and "off" switch invites,
 * while any other single word is taken as a player to invite. Every branch goes through run, which
 * resolves the executing player and hands them to one PairDanceService method, then reports a
 * single success.
 */
package io.github.jallenix.server.pair;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.jallenix.server.SyncConfig;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/**
 * O comando /pairdance. Cada subcomando chama o método do
 * {@link PairDanceService} feito para ele, para quem o digitou.
 */
public final class PairDanceCommand {

    private PairDanceCommand() {
    }

    /** Não registra nada com {@code pairDance.enabled = false}. */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The flag is read only here, at registration, so a false value leaves /pairdance unknown
        // instead of refusing each use.
        if (!SyncConfig.PAIR_DANCE_ENABLED.get()) {
            return;
        }
        dispatcher.register(Commands.literal("pairdance")
                .executes(ctx -> run(ctx, PairDanceService::showInviteState))
                .then(Commands.literal("accept").then(inviterArgument(PairDanceService::accept)))
                .then(Commands.literal("decline").then(inviterArgument(PairDanceService::decline)))
                .then(Commands.literal("cancel").executes(ctx -> run(ctx, PairDanceService::cancelInvite)))
                .then(Commands.literal("stop").executes(ctx -> run(ctx, PairDanceService::stopByCommand)))
                .then(Commands.literal("on").executes(ctx -> run(ctx, p -> PairDanceService.setAcceptingInvites(p, true))))
                .then(Commands.literal("off").executes(ctx -> run(ctx, p -> PairDanceService.setAcceptingInvites(p, false))))
                .then(Commands.argument("player", EntityArgument.player()).executes(ctx -> {
                    // The name is resolved before the service is called, so a player who is not
                    // online fails here. The invite then goes from the executing player to the
                    // captured target.
                    ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                    return run(ctx, from -> PairDanceService.invite(from, target));
                })));
    }

    /** O nome de quem convidou; sugere os convidadores pendentes. */
    private static RequiredArgumentBuilder<CommandSourceStack, String> inviterArgument(
            BiConsumer<ServerPlayer, String> action) {
        // The accept and decline branches share this node. The inviter is one word and is passed
        // on as typed, so the service must match it to a pending invite. Suggestions call
        // getPlayerOrException, so they need a player source.
        return Commands.argument("inviter", StringArgumentType.word())
                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(PairDanceService.pendingInviterNames(
                        ctx.getSource().getServer(), ctx.getSource().getPlayerOrException().getUUID()), builder))
                .executes(ctx -> run(ctx, player -> action.accept(player, StringArgumentType.getString(ctx, "inviter"))));
    }

    private static int run(CommandContext<CommandSourceStack> ctx, Consumer<ServerPlayer> action)
            throws CommandSyntaxException {
        // getPlayerOrException makes every branch player-only. A console or command-block source
        // throws a CommandSyntaxException, which brigadier reports, and the action never runs.
        action.accept(ctx.getSource().getPlayerOrException());
        return Command.SINGLE_SUCCESS;
    }
}
