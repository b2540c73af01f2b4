/*
 * Runs paired dancing on the server as a static state machine: an invite waits in INVITES until it
 * is accepted, declined, cancelled, expired or dropped, and acceptance puts both players into one
 * Session stored in SESSIONS under each of their UUIDs. A session starts WAITING and turns DANCING
 * when onEmoteStarted finds both partners on non-system emotes and restarts both from the start.
 * tick expires invites and cooldowns, ends sessions on timeout, distance, absence or stopped
 * dancing, and refreshes action bars every 20 ticks. Each invite removal except reset starts a
 * directed cooldown in COOLDOWNS, and all three maps are plain HashMaps with no locking.
 */
package io.github.jallenix.server.pair;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import io.github.jallenix.server.SyncConfig;
import io.github.jallenix.server.emote.EmoteNet;
import io.github.jallenix.server.emote.EmotePhaseRegistry;
import io.github.jallenix.server.emote.PairDanceEmotes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Servidor do /pairdance: convites com Aceitar/Recusar, emotes de espera,
 * revalidação de distância, um emparelhamento por vez e reinício
 * sincronizado dos dois.
 */
public final class PairDanceService {

    /** Espera mínima entre convites do mesmo par (5s). */
    private static final int INVITE_COOLDOWN_TICKS = 100;

    /** Re-toast da linha de status a cada 1s. */
    private static final int ACTION_BAR_REFRESH_TICKS = 20;

    /**
     * WAITING lasts from acceptance until the first synchronized restart, and only in WAITING do
     * the wait timeout, the invite radius and the action-bar prompts apply. DANCING uses the
     * search radius and ends the session when either partner stops a real emote.
     */
    private enum State { WAITING, DANCING }

    /**
     * One accepted pairing, shared by reference under both players' keys in SESSIONS. It keeps
     * default identity equality, which is what lets distinctSessions collapse the two map entries
     * into one.
     */
    private static final class Session {
        /**
         * accept sets a to the inviter and b to the invitee, but the tick logic treats the two
         * symmetrically.
         */
        private final UUID a, b;
        /**
         * Tick of acceptance. The wait timeout counts from here and is only checked while the
         * state is still WAITING.
         */
        private final long startedAtTick;
        private State state = State.WAITING;

        /** Quem volta ao emote de espera após a reação de aceite; null = ninguém. */
        @Nullable
        private UUID resumeWaitingFor;
        /**
         * Acceptance tick plus the accept reaction's length. It only matters while
         * resumeWaitingFor is non-null.
         */
        private long resumeWaitingAtTick;

        private Session(UUID a, UUID b, long startedAtTick) {
            this.a = a;
            this.b = b;
            this.startedAtTick = startedAtTick;
        }

        /**
         * Assumes player is a or b. Any other UUID yields a.
         */
        private UUID partnerOf(UUID player) {
            return a.equals(player) ? b : a;
        }
    }

    /**
     * createdAtTick drives the timeout in expireInvites and is never refreshed.
     */
    private record Invite(UUID inviter, UUID invitee, long createdAtTick) {}

    /** Par dirigido (quem convidou, convidado); direção importa para o cooldown. */
    private record InvitePair(UUID inviter, UUID invitee) {}

    /**
     * Keyed by inviter UUID, so each player has at most one outgoing invite. An invitee can have
     * several incoming invites, found by scanning the values.
     */
    private static final Map<UUID, Invite> INVITES = new HashMap<>();
    /**
     * Both partners map to the same Session object. isPaired and every lookup by either UUID rely
     * on the two entries being added and removed together, as accept and end do.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    /** Cooldown por par, até o tick em que expira. */
    private static final Map<InvitePair, Long> COOLDOWNS = new HashMap<>();

    private PairDanceService() {}

    /**
     * True from accept until end removes the player's entry. A pending invite alone does not
     * count.
     */
    public static boolean isPaired(UUID player) {
        return SESSIONS.containsKey(player);
    }

    /** Limpa todo o estado. */
    public static void reset() {
        // Drops invites, sessions and cooldowns without sending messages or stopping any emote, so
        // players keep whatever animation they were showing.
        INVITES.clear();
        SESSIONS.clear();
        COOLDOWNS.clear();
    }

    /** /pairdance &lt;player&gt;: valida e envia o convite. */
    public static void invite(ServerPlayer from, ServerPlayer to) {
        // The checks run in a fixed order, and the first failure sends its own error and returns.
        // Only the final range check also plays the declined reaction on the inviter.
        MinecraftServer server = from.getServer();

        if (from.getUUID().equals(to.getUUID())) {
            from.sendSystemMessage(error("Convidar a si mesmo? É só dançar."));
            return;
        }
        if (!PairDanceEmotes.available()) {
            from.sendSystemMessage(error("Os emotes de espera não puderam ser carregados; o /pairdance está indisponível. Avise o operador do servidor."));
            return;
        }
        if (isPaired(from.getUUID())) {
            from.sendSystemMessage(error("Você já está em uma dança em par. Use /pairdance stop antes."));
            return;
        }
        Invite pending = INVITES.get(from.getUUID());
        if (pending != null) {
            from.sendSystemMessage(error("Você já tem um convite pendente para " + nameOf(server, pending.invitee())
                    + ". Use /pairdance cancel antes de convidar outra pessoa."));
            return;
        }
        if (isPaired(to.getUUID())) {
            from.sendSystemMessage(error(name(to) + " já está em uma dança em par."));
            return;
        }
        // Opt-out is checked before the cooldown, so a player who turned invites off gets that
        // message even while the pair's cooldown is still running.
        if (!PairDanceOptOut.accepts(server, to.getUUID())) {
            from.sendSystemMessage(error(name(to) + " não está aceitando convites de dança no momento."));
            return;
        }

        long now = EmoteNet.serverTick(server);
        // The cooldown is directed: an ended invite from A to B does not stop B from inviting A.
        // Example: an invite consumed at tick 1000 blocks until 1100. At tick 1030 the remaining
        // 70 ticks show as 4 seconds.
        long cooldown = cooldownRemainingTicks(from.getUUID(), to.getUUID(), now);
        if (cooldown > 0) {
            from.sendSystemMessage(error("Espere " + secondsText(cooldown) + " para convidar " + name(to) + " de novo."));
            return;
        }
        if (outOfInviteRange(from, to)) {
            from.sendSystemMessage(error("Essa pessoa está muito distante de você."));
            play(from, PairDanceEmotes.Kind.LEADER_DECLINED);
            return;
        }

        // Um convite por convidador, indexado por quem convidou.
        INVITES.put(from.getUUID(), new Invite(from.getUUID(), to.getUUID(), now));
        // The invite is stored before any message goes out, so a click on the invitee's button
        // finds it. Nothing here removes earlier invites from other inviters to the same invitee.
        playInviteSound(to);

        to.sendSystemMessage(inviteMessage(from));
        from.sendSystemMessage(info("Convite de dança em par enviado para " + name(to) + "."));

        // Both players start their waiting emotes. Later cancel, expiry and drop paths stop them
        // through clearSystemEmote, which leaves a real emote alone.
        play(from, PairDanceEmotes.Kind.LEADER_WAITING_RESPONSE);
        play(to, PairDanceEmotes.Kind.FOLLOWER_WAITING);
    }

    /** Aceitação via [Aceitar]: formaliza a dupla e arma o emparelhamento. */
    public static void accept(ServerPlayer invitee, String inviterName) {
        MinecraftServer server = invitee.getServer();
        // Matches the typed name case-insensitively against online inviters only, so an invite
        // whose inviter is offline is reported as missing.
        Invite invite = findInvite(server, invitee.getUUID(), inviterName);
        if (invite == null) {
            invitee.sendSystemMessage(error("Não há convite pendente de " + inviterName + "."));
            return;
        }
        ServerPlayer inviter = playerOf(server, invite.inviter());
        if (inviter == null) {
            // Even when the pair cannot start, the invite is consumed, its cooldown begins and
            // waiting emotes are cleared for whoever is online.
            consumeInvite(invite, EmoteNet.serverTick(server));
            clearSystemEmote(server, invitee.getUUID());
            invitee.sendSystemMessage(error(inviterName + " não está mais no servidor."));
            return;
        }
        if (!PairDanceEmotes.available()) {
            consumeInvite(invite, EmoteNet.serverTick(server));
            clearSystemEmote(server, inviter.getUUID());
            clearSystemEmote(server, invitee.getUUID());
            invitee.sendSystemMessage(error("Os emotes de espera não estão disponíveis; o /pairdance está indisponível."));
            return;
        }
        if (isPaired(inviter.getUUID()) || isPaired(invitee.getUUID())) {
            // Um dos dois já está em outra dança em par.
            consumeInvite(invite, EmoteNet.serverTick(server));
            clearSystemEmote(server, inviter.getUUID());
            clearSystemEmote(server, invitee.getUUID());
            invitee.sendSystemMessage(error("Um de vocês já entrou em outra dança em par."));
            return;
        }
        // Unlike the other failures, this one leaves the invite and its cooldown untouched.
        // expireInvites still cancels it on a later tick if both stay online and too far apart.
        if (outOfInviteRange(inviter, invitee)) {
            // Não consome: chegando perto, o mesmo [Aceitar] ainda vale.
            invitee.sendSystemMessage(error(outOfRangeText(name(inviter), SyncConfig.inviteRadius())));
            return;
        }

        long now = EmoteNet.serverTick(server);
        // Consuming before the auto-decline sweep matters. The accepted invite also counts as one
        // received by the invitee, so if it were still in the map, the inviter would be told their
        // partner joined someone else and would get the declined reaction.
        consumeInvite(invite, now);

        // Recusa os convites recebidos pelos dois e derruba os que eles enviaram.
        autoDeclineInvitesTo(server, inviter.getUUID(), now);
        autoDeclineInvitesTo(server, invitee.getUUID(), now);
        // The accepting invitee may have an outgoing invite of their own to a third player.
        // Dropping it clears that player's waiting emote and starts a cooldown.
        dropInviteSentBy(server, inviter.getUUID(), now);
        dropInviteSentBy(server, invitee.getUUID(), now);

        Session session = new Session(inviter.getUUID(), invitee.getUUID(), now);
        SESSIONS.put(inviter.getUUID(), session);
        SESSIONS.put(invitee.getUUID(), session);

        // Mantém o emote de espera do convidador, sem reiniciá-lo se já estiver tocando.
        ensurePlaying(inviter, PairDanceEmotes.Kind.LEADER_WAITING_RESPONSE);

        // Reação curta de aceite; ao fim dela o convidado volta ao emote de espera.
        KeyframeAnimation acceptReaction = PairDanceEmotes.get(PairDanceEmotes.Kind.FOLLOWER_ACCEPT);
        // Example: accepted at tick 500 with a 40-tick reaction, the invitee is put back on the
        // waiting emote by resumeWaitingIfDue at tick 540 or later. Without a reaction animation,
        // the waiting emote is played at once.
        if (acceptReaction != null) {
            EmoteNet.playFromStart(invitee, acceptReaction);
            session.resumeWaitingFor = invitee.getUUID();
            session.resumeWaitingAtTick = now + acceptReaction.getLength();
        } else {
            play(invitee, PairDanceEmotes.Kind.FOLLOWER_WAITING);
        }

        Component ready = info("Dança em par iniciada. Escolham um emote qualquer: assim que os dois estiverem dançando, o servidor reinicia os dois juntos.");
        inviter.sendSystemMessage(info(name(invitee) + " aceitou o convite."));
        inviter.sendSystemMessage(ready);
        invitee.sendSystemMessage(ready);
    }

    /** Recusa via [Recusar]: toca a reação e libera o inviter, de qualquer distância. */
    public static void decline(ServerPlayer invitee, String inviterName) {
        MinecraftServer server = invitee.getServer();
        Invite invite = findInvite(server, invitee.getUUID(), inviterName);
        if (invite == null) {
            invitee.sendSystemMessage(error("Não há convite pendente de " + inviterName + "."));
            return;
        }
        // Decline needs no range check. The invite is consumed and the pair's cooldown starts
        // before either reaction plays.
        consumeInvite(invite, EmoteNet.serverTick(server));

        invitee.sendSystemMessage(info("Convite recusado."));
        // When the decline reaction is missing, playOrClear stops the waiting emote instead, so
        // neither side keeps looping it.
        playOrClear(invitee, PairDanceEmotes.Kind.FOLLOWER_DECLINE);

        ServerPlayer inviter = playerOf(server, invite.inviter());
        if (inviter != null) {
            inviter.sendSystemMessage(info(name(invitee) + " recusou o convite de dança em par."));
            playOrClear(inviter, PairDanceEmotes.Kind.LEADER_DECLINED);
        }
    }

    /** /pairdance cancel: o convidador desiste do convite pendente. */
    public static void cancelInvite(ServerPlayer inviter) {
        MinecraftServer server = inviter.getServer();
        // Only the sender's own invite is reachable here, since INVITES is keyed by inviter.
        Invite invite = INVITES.get(inviter.getUUID());
        if (invite == null) {
            inviter.sendSystemMessage(error("Você não tem nenhum convite pendente para cancelar."));
            return;
        }
        // Cancelling also starts the cooldown, so the same directed pair cannot re-invite for 100
        // ticks.
        consumeInvite(invite, EmoteNet.serverTick(server));

        // Os dois saem do emote de espera.
        clearSystemEmote(server, invite.inviter());
        clearSystemEmote(server, invite.invitee());

        inviter.sendSystemMessage(info("Convite de dança em par cancelado."));
        notifyIfOnline(server, invite.invitee(), info(name(inviter) + " cancelou o convite de dança em par."));
    }

    /** /pairdance on | off: opt-out do convidado. */
    public static void setAcceptingInvites(ServerPlayer player, boolean accepting) {
        // The boolean returned by setAccepting picks between the changed and the already-set
        // message.
        boolean changed = PairDanceOptOut.setAccepting(player.getServer(), player.getUUID(), accepting);
        if (accepting) {
            player.sendSystemMessage(info(changed
                    ? "Você voltou a aceitar convites de dança em par."
                    : "Você já estava aceitando convites de dança em par."));
        } else {
            player.sendSystemMessage(info(changed
                    ? "Você não vai mais receber convites de dança em par. Use /pairdance on para voltar."
                    : "Você já não estava recebendo convites de dança em par."));
        }
    }

    /** /pairdance (estado): diz se o jogador está aceitando convites. */
    public static void showInviteState(ServerPlayer player) {
        boolean accepting = PairDanceOptOut.accepts(player.getServer(), player.getUUID());
        player.sendSystemMessage(info(accepting
                ? "Você está aceitando convites de dança em par. Use /pairdance off para parar de receber."
                : "Você não está aceitando convites de dança em par. Use /pairdance on para voltar a receber."));
    }

    /** Nomes dos convidadores online com convite pendente para o convidado. */
    public static List<String> pendingInviterNames(@Nullable MinecraftServer server, UUID invitee) {
        List<String> names = new ArrayList<>();
        // Invites from offline inviters are skipped. The order follows HashMap iteration and is
        // not stable.
        for (Invite invite : INVITES.values()) {
            if (invite.invitee().equals(invitee)) {
                ServerPlayer inviter = playerOf(server, invite.inviter());
                if (inviter != null) names.add(name(inviter));
            }
        }
        return names;
    }

    /**
     * Chamado quando um jogador começa um emote: se ele e o parceiro estão
     * ambos num emote real, reinicia os dois juntos.
     */
    public static void onEmoteStarted(ServerPlayer player, KeyframeAnimation emote, boolean selfSend) {
        // Returns at once when selfSend is true, when the player has no session, or when the
        // started emote is a system emote, so only real emotes can trigger synchronization.
        if (selfSend) return;
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) return;
        if (PairDanceEmotes.isSystemEmote(emote)) return;

        MinecraftServer server = player.getServer();
        ServerPlayer partner = playerOf(server, session.partnerOf(player.getUUID()));
        if (partner == null) return;

        long now = EmoteNet.serverTick(server);
        // The partner's current emote comes from the phase registry at this tick. If the partner
        // has a system emote or nothing, nothing happens now, and the partner's own later emote
        // start performs the sync instead.
        EmotePhaseRegistry.Playing partnerPlaying = EmotePhaseRegistry.get(partner.getUUID(), now);
        if (partnerPlaying != null && !PairDanceEmotes.isSystemEmote(partnerPlaying.emote())) {
            // Both players restart from the first frame on the same tick, each keeping their own
            // emote. This also runs on every later real emote start while DANCING, re-syncing the
            // pair each time.
            session.state = State.DANCING;
            EmoteNet.playFromStart(player, emote);
            EmoteNet.playFromStart(partner, partnerPlaying.emote());
            Component synced = info("Sincronizados!");
            player.sendSystemMessage(synced);
            partner.sendSystemMessage(synced);
        }
    }

    public static void onLogout(@Nullable MinecraftServer server, UUID player) {
        // Invites sent and received by the player are dropped before the session ends. Each
        // dropped invite starts a cooldown and notifies the other side.
        dropInvitesInvolving(server, player, EmoteNet.serverTick(server));
        Session session = SESSIONS.get(player);
        if (session != null) {
            end(server, session, "A dança em par foi cancelada: o parceiro saiu do servidor.");
        }
    }

    public static void onDeath(@Nullable MinecraftServer server, UUID player) {
        // Death ends the session but leaves pending invites untouched.
        Session session = SESSIONS.get(player);
        if (session != null) {
            end(server, session, "A dança em par foi cancelada: alguém morreu.");
        }
    }

    /** /pairdance stop: encerra o emparelhamento. */
    public static void stopByCommand(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) {
            player.sendSystemMessage(error("Você não está em uma dança em par."));
            return;
        }
        end(player.getServer(), session, name(player) + " encerrou a dança em par.");
    }

    /** Tick do servidor: expira convites/emparelhamentos e atualiza as action bars. */
    public static void tick(MinecraftServer server) {
        // Invites expire before cooldowns are pruned, so cooldowns started by this tick's expiries
        // use the same now. Sessions are checked after that.
        long now = server.getTickCount();
        expireInvites(server, now);
        expireCooldowns(now);
        tickSessions(server, now);
        if (now % ACTION_BAR_REFRESH_TICKS == 0) {
            updateActionBars(server, now);
        }
    }

    private static void tickSessions(MinecraftServer server, long now) {
        if (SESSIONS.isEmpty()) return;
        int timeoutTicks = SyncConfig.waitTimeoutTicks();
        // Iterates a snapshot set because end removes entries from SESSIONS inside the loop.
        // Iterating SESSIONS.values() directly would throw ConcurrentModificationException.
        for (Session session : distinctSessions()) {
            ServerPlayer a = playerOf(server, session.a);
            ServerPlayer b = playerOf(server, session.b);
            // Um dos dois não está mais online.
            if (a == null || b == null) {
                end(server, session, "A dança em par foi cancelada: o parceiro saiu do servidor.");
                continue;
            }
            // Uses strict greater-than. Example: with a 600-tick timeout, a session started at
            // tick 1000 survives tick 1600 and ends at 1601.
            if (session.state == State.WAITING && now - session.startedAtTick > timeoutTicks) {
                end(server, session, "A dança em par expirou: ninguém escolheu um emote a tempo.");
                continue;
            }
            // Em espera = limite do convite; dançando = limite da busca.
            boolean tooFar = session.state == State.WAITING
                    ? outOfInviteRange(a, b)
                    : outOfDanceRange(a, b);
            if (tooFar) {
                end(server, session, "A dança em par foi cancelada: vocês se afastaram demais.");
                continue;
            }

            // Volta à espera após a reação de aceite.
            resumeWaitingIfDue(server, session, now);

            // Se qualquer um dos dois parar de dançar, encerra o par inteiro.
            if (session.state == State.DANCING && (stoppedDancing(session.a, now) || stoppedDancing(session.b, now))) {
                // Checked after the range test and the resume step, so a pair that drifted apart
                // gets the distance message instead of this one.
                end(server, session, "A dança em par terminou.");
            }
        }
    }

    private static void expireInvites(MinecraftServer server, long now) {
        if (INVITES.isEmpty()) return;
        int timeoutTicks = SyncConfig.inviteTimeoutTicks();
        // Entries are removed through the iterator so the map can shrink while it is being walked.
        Iterator<Invite> it = INVITES.values().iterator();
        while (it.hasNext()) {
            Invite invite = it.next();
            ServerPlayer inviter = playerOf(server, invite.inviter());
            ServerPlayer invitee = playerOf(server, invite.invitee());

            // Expira por tempo; antes disso, só cancela se os dois estão online e longe demais.
            String reasonForInviter;
            String reasonForInvitee;
            // Time wins over distance: a timed-out invite is removed even when a player is
            // offline, while the distance cancel needs both players online. Example: with a
            // 600-tick timeout, an invite created at tick 100 expires at tick 701.
            if (now - invite.createdAtTick() > timeoutTicks) {
                reasonForInviter = "O seu convite de dança em par expirou sem resposta.";
                reasonForInvitee = "O convite de dança em par expirou sem resposta.";
            } else if (inviter == null || invitee == null || !outOfInviteRange(inviter, invitee)) {
                continue;
            } else {
                reasonForInviter = "O convite de dança em par foi cancelado: vocês se afastaram demais.";
                reasonForInvitee = reasonForInviter;
            }
            it.remove();

            startCooldown(invite, now);
            // Os dois saem do emote de espera.
            clearSystemEmote(server, invite.inviter());
            clearSystemEmote(server, invite.invitee());

            notifyIfOnline(server, invite.inviter(), info(reasonForInviter));
            notifyIfOnline(server, invite.invitee(), info(reasonForInvitee));
        }
    }

    /**
     * Devolve o convidado ao emote de espera quando a reação de aceite acaba,
     * se ele ainda não começou um emote real.
     */
    private static void resumeWaitingIfDue(MinecraftServer server, Session session, long now) {
        // resumeWaitingFor is cleared as soon as the resume is due, so the resume is tried only
        // once. This holds even when the player is offline, the waiting emote is missing, or the
        // pair is already DANCING.
        UUID target = session.resumeWaitingFor;
        if (target == null) return;
        if (now < session.resumeWaitingAtTick) return;
        session.resumeWaitingFor = null;

        ServerPlayer player = playerOf(server, target);
        KeyframeAnimation waiting = PairDanceEmotes.get(PairDanceEmotes.Kind.FOLLOWER_WAITING);
        if (player == null || waiting == null || session.state != State.WAITING) return;
        // Já está num emote real: não interrompe.
        if (playingRealEmote(target, now)) return;
        // Reached only in WAITING with no real emote playing.
        EmoteNet.playFromStart(player, waiting);
    }

    /** Sem emote real tocando. */
    private static boolean stoppedDancing(UUID player, long now) {
        // Playing nothing and playing a system emote both count as stopped.
        return !playingRealEmote(player, now);
    }

    /** Há um emote que não é de sistema tocando no registry. */
    private static boolean playingRealEmote(UUID player, long now) {
        EmotePhaseRegistry.Playing playing = EmotePhaseRegistry.get(player, now);
        return playing != null && !PairDanceEmotes.isSystemEmote(playing.emote());
    }

    private static boolean outOfInviteRange(ServerPlayer a, ServerPlayer b) {
        // Players in different levels are always out of range. Otherwise the squared distance is
        // compared with the squared radius, which avoids a square root.
        return a.level() != b.level() || a.distanceToSqr(b) > SyncConfig.inviteRadiusSqr();
    }

    private static boolean outOfDanceRange(ServerPlayer a, ServerPlayer b) {
        // The same test with the search radius, used once the pair is DANCING.
        return a.level() != b.level() || a.distanceToSqr(b) > SyncConfig.searchRadiusSqr();
    }

    private static String outOfRangeText(String otherName, double radius) {
        // The radius is truncated to an int, so a radius of 7.9 is shown as 7 blocks.
        return "Você precisa estar a até " + (int) radius + " blocos de " + otherName + ".";
    }

    private static void updateActionBars(MinecraftServer server, long now) {
        // Groups invites per invitee, so a player with several incoming invites gets one summary
        // line instead of lines overwriting each other.
        Map<UUID, List<Invite>> received = new HashMap<>();
        for (Invite invite : INVITES.values()) {
            ServerPlayer inviter = playerOf(server, invite.inviter());
            if (inviter != null) {
                // Each inviter has at most one invite and so gets exactly one line. An offline
                // invitee shows as the fallback name.
                actionBar(inviter, "Aguardando resposta de " + nameOf(server, invite.invitee()) + "...");
            }
            received.computeIfAbsent(invite.invitee(), k -> new ArrayList<>()).add(invite);
        }
        for (Map.Entry<UUID, List<Invite>> entry : received.entrySet()) {
            ServerPlayer invitee = playerOf(server, entry.getKey());
            if (invitee == null) continue;
            List<Invite> invites = entry.getValue();
            actionBar(invitee, invites.size() == 1
                    ? "Convite de dança de " + nameOf(server, invites.get(0).inviter()) + " — responda no chat"
                    : invites.size() + " convites de dança pendentes — responda no chat");
        }
        for (Session session : distinctSessions()) {
            // DANCING pairs get no action bar. A WAITING player's line depends on whether they
            // already have a real emote playing.
            if (session.state != State.WAITING) continue;
            for (UUID uuid : List.of(session.a, session.b)) {
                ServerPlayer player = playerOf(server, uuid);
                if (player == null) continue;
                String partner = nameOf(server, session.partnerOf(uuid));
                actionBar(player, playingRealEmote(uuid, now)
                        ? "Aguardando " + partner + " escolher a dança..."
                        : "Escolha um emote para dançar com " + partner + "...");
            }
        }
    }

    private static void actionBar(ServerPlayer player, String text) {
        // The true flag sends the text to the action bar instead of chat.
        player.displayClientMessage(Component.literal(text).withStyle(ChatFormatting.AQUA), true);
    }

    private static void playInviteSound(ServerPlayer invitee) {
        // Volume 0.7 and pitch 1.4 on the players channel, sent through playNotifySound to the
        // invitee alone.
        invitee.playNotifySound(SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.PLAYERS, 0.7f, 1.4f);
    }

    private static void play(ServerPlayer player, PairDanceEmotes.Kind kind) {
        // Does nothing when the emote is not loaded, leaving whatever the player was showing.
        KeyframeAnimation emote = PairDanceEmotes.get(kind);
        if (emote != null) {
            EmoteNet.playFromStart(player, emote);
        }
    }

    /** Toca a reação se conhecida; senão limpa o emote de espera do cliente. */
    private static void playOrClear(ServerPlayer player, PairDanceEmotes.Kind kind) {
        KeyframeAnimation emote = PairDanceEmotes.get(kind);
        if (emote != null) {
            EmoteNet.playFromStart(player, emote);
        } else {
            clearSystemEmote(player.getServer(), player.getUUID());
        }
    }

    /** Toca o emote só se ele ainda não estiver tocando. */
    private static void ensurePlaying(ServerPlayer player, PairDanceEmotes.Kind kind) {
        // Compares emote UUIDs, so a waiting loop that is already running is not restarted from
        // its first frame.
        KeyframeAnimation emote = PairDanceEmotes.get(kind);
        if (emote == null) return;
        long now = EmoteNet.serverTick(player.getServer());
        EmotePhaseRegistry.Playing playing = EmotePhaseRegistry.get(player.getUUID(), now);
        if (playing != null && playing.emote().getUuid().equals(emote.getUuid())) return;
        EmoteNet.playFromStart(player, emote);
    }

    /** Para o emote se o jogador ainda estiver num emote de sistema. */
    private static void clearSystemEmote(@Nullable MinecraftServer server, UUID uuid) {
        // Only system emotes are stopped, so a player who already switched to a real emote keeps
        // it. An offline player or a null server makes this a no-op.
        ServerPlayer player = playerOf(server, uuid);
        if (player == null) return;
        EmotePhaseRegistry.Playing playing = EmotePhaseRegistry.get(uuid, EmoteNet.serverTick(server));
        if (playing != null && PairDanceEmotes.isSystemEmote(playing.emote())) {
            EmoteNet.stop(player);
        }
    }

    private static void end(@Nullable MinecraftServer server, Session session, String reason) {
        // Both keys are removed before any message is sent, so isPaired is already false for both.
        // Clearing resumeWaitingFor discards any pending return to the waiting emote.
        SESSIONS.remove(session.a);
        SESSIONS.remove(session.b);
        session.resumeWaitingFor = null;
        Component message = info(reason);
        for (UUID uuid : List.of(session.a, session.b)) {
            clearSystemEmote(server, uuid);
            notifyIfOnline(server, uuid, message);
        }
    }

    private static Set<Session> distinctSessions() {
        // Deduplicates the two entries per session by identity, keeping HashMap iteration order.
        return new LinkedHashSet<>(SESSIONS.values());
    }

    /** Remove os convites enviados e recebidos pelo jogador. */
    private static void dropInvitesInvolving(@Nullable MinecraftServer server, UUID player, long now) {
        // The invite the player sent is dropped first. Then every invite naming the player as
        // invitee is removed, each with its own cooldown and a notice to its inviter.
        dropInviteSentBy(server, player, now);
        Iterator<Invite> it = INVITES.values().iterator();
        while (it.hasNext()) {
            Invite invite = it.next();
            if (invite.invitee().equals(player)) {
                it.remove();
                startCooldown(invite, now);
                clearSystemEmote(server, invite.inviter());
                notifyIfOnline(server, invite.inviter(), info("O seu convite de dança em par não está mais valendo."));
            }
        }
    }

    /** Derruba o convite que o jogador enviou. */
    private static void dropInviteSentBy(@Nullable MinecraftServer server, UUID player, long now) {
        // Removing by the player's key returns the invite they sent, if any.
        Invite sent = INVITES.remove(player);
        if (sent == null) return;
        startCooldown(sent, now);
        clearSystemEmote(server, sent.invitee());
        notifyIfOnline(server, sent.invitee(), info("O convite de dança em par foi cancelado."));
    }

    /** Recusa os convites recebidos pelo jogador quando ele entra numa dança em par. */
    private static void autoDeclineInvitesTo(@Nullable MinecraftServer server, UUID player, long now) {
        // The name is resolved once before the loop. If the player is offline, it reads as the
        // fallback name.
        String playerName = nameOf(server, player);
        Iterator<Invite> it = INVITES.values().iterator();
        while (it.hasNext()) {
            Invite invite = it.next();
            if (!invite.invitee().equals(player)) continue;
            it.remove();
            startCooldown(invite, now);
            ServerPlayer sender = playerOf(server, invite.inviter());
            if (sender != null) {
                sender.sendSystemMessage(info(playerName + " entrou em uma dança em par com outra pessoa."));
                // Senders get the declined reaction, or their waiting emote is cleared if that
                // reaction is missing.
                playOrClear(sender, PairDanceEmotes.Kind.LEADER_DECLINED);
            }
        }
    }

    private static void startCooldown(Invite invite, long now) {
        // Overwrites any earlier entry for the same directed pair. Example: called at tick 2000,
        // it blocks that inviter from inviting that invitee until tick 2100.
        COOLDOWNS.put(new InvitePair(invite.inviter(), invite.invitee()), now + INVITE_COOLDOWN_TICKS);
    }

    /** Retira o convite do mapa e liga o cooldown do par. */
    private static void consumeInvite(Invite invite, long now) {
        // The map key is the inviter, so this removes the invite whatever its invitee.
        INVITES.remove(invite.inviter());
        startCooldown(invite, now);
    }

    /** 0 ou negativo = liberado. */
    private static long cooldownRemainingTicks(UUID inviter, UUID invitee, long now) {
        Long until = COOLDOWNS.get(new InvitePair(inviter, invitee));
        // Can be zero or negative for an entry expireCooldowns has not pruned yet. invite only
        // blocks when the result is above zero.
        return until == null ? 0L : until - now;
    }

    private static void expireCooldowns(long now) {
        if (COOLDOWNS.isEmpty()) return;
        // An entry whose tick equals now is pruned, which matches the zero-means-free rule used by
        // invite.
        COOLDOWNS.values().removeIf(until -> until <= now);
    }

    private static String secondsText(long ticks) {
        // Rounds up to whole seconds of 20 ticks: 1 tick gives 1 second, 20 ticks give 1, and 21
        // ticks give 2.
        long seconds = (ticks + 19) / 20;
        return seconds + (seconds == 1 ? " segundo" : " segundos");
    }

    private static void notifyIfOnline(@Nullable MinecraftServer server, UUID uuid, Component message) {
        ServerPlayer player = playerOf(server, uuid);
        if (player != null) {
            player.sendSystemMessage(message);
        }
    }

    @Nullable
    private static Invite findInvite(@Nullable MinecraftServer server, UUID invitee, String inviterName) {
        // Returns the first match in HashMap order. Names are compared ignoring case, and invites
        // from offline inviters never match.
        for (Invite invite : INVITES.values()) {
            if (!invite.invitee().equals(invitee)) continue;
            ServerPlayer inviter = playerOf(server, invite.inviter());
            if (inviter != null && name(inviter).equalsIgnoreCase(inviterName)) {
                return invite;
            }
        }
        return null;
    }

    @Nullable
    private static ServerPlayer playerOf(@Nullable MinecraftServer server, UUID uuid) {
        // A null server yields null, which every caller treats as an offline player.
        return server == null ? null : server.getPlayerList().getPlayer(uuid);
    }

    private static String name(ServerPlayer player) {
        return player.getGameProfile().getName();
    }

    private static String nameOf(@Nullable MinecraftServer server, UUID uuid) {
        ServerPlayer player = playerOf(server, uuid);
        // Offline players are shown as a generic word for someone.
        return player == null ? "alguém" : name(player);
    }

    /** "Fulano convidou você..." com [Aceitar]/[Recusar] clicáveis. */
    private static Component inviteMessage(ServerPlayer inviter) {
        // The buttons run accept or decline with the inviter's name, which findInvite later
        // resolves back to the stored invite.
        String inviterName = name(inviter);
        return Component.empty()
                .append(Component.literal(inviterName).withStyle(ChatFormatting.AQUA))
                .append(Component.literal(" convidou você para dançar em par. ").withStyle(ChatFormatting.GRAY))
                .append(button("[Aceitar]", ChatFormatting.GREEN, "/pairdance accept " + inviterName, "Aceitar o convite de " + inviterName))
                .append(Component.literal(" "))
                .append(button("[Recusar]", ChatFormatting.RED, "/pairdance decline " + inviterName, "Recusar o convite de " + inviterName));
    }

    private static MutableComponent button(String label, ChatFormatting color, String command, String hover) {
        // Bold coloured text that runs the command on click and shows the hover text on
        // mouse-over.
        return Component.literal(label).withStyle(style -> style
                .withColor(color)
                .withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(hover))));
    }

    /**
     * Gray is used for information and red, below, for errors.
     */
    private static Component info(String text) {
        return Component.literal(text).withStyle(ChatFormatting.GRAY);
    }

    private static Component error(String text) {
        return Component.literal(text).withStyle(ChatFormatting.RED);
    }
}
