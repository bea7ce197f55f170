/*
 * Shows a casino machine as a scrollable client screen built from JSON snapshots, and turns the
 * player's clicks into server requests. receive parses each snapshot on the calling thread. It
 * then either opens a new screen or passes the snapshot to accept on the open screen for the same
 * machine; accept stores it, restarts the round animation and calls rebuild, which clears every
 * widget and reruns init. init lays out the active tab by recording draw closures in paintings and
 * scrollable widgets in bodyWidgets, and render replays those closures shifted by scroll. Typed
 * text lives in the draft strings, which remember copies out of the edit boxes before each layout
 * discards them, and the waiting flag lets only one request be in flight at a time.
 */
package pt.lanvilia.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.math.Axis;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

import pt.lanvilia.domain.CasinoLedger;
import pt.lanvilia.network.CasinoNetwork;

/** A scrollable client screen for casino machines whose state comes from server snapshots. */
public final class CasinoScreen extends Screen {
    /**
     * init picks tabs by ordinal from values(), so when only two tabs are shown the one left out
     * is OWNER, the last constant.
     */
    private enum Tab { PLAY, RULES, OWNER }
    /**
     * y is the widget's unscrolled content coordinate; positionWidgets subtracts the current
     * scroll from it whenever the view moves.
     */
    private record BodyWidget(AbstractWidget widget, int y) {}

    /**
     * SYMBOLS[i] names the "symbol_" translation for the icon CasinoTheme.symbol draws at index i
     * in the rules tab, and TRIPLES[i] is the figure printed beside it with a "×".
     */
    private static final String[] SYMBOLS = {"crown", "ruby", "sapphire", "emerald", "bell", "moon", "horseshoe", "cherry"};
    private static final int[] TRIPLES = {100, 80, 50, 32, 24, 16, 12, 6};
    /**
     * Pocket numbers in the order they sit around the drawn ring; ring position i covers angles
     * from i·2π/37 onward, so wheelPixels and the labels in drawRoulette index it by position, and
     * drawRoulette searches it to find where the winning number sits.
     */
    private static final int[] WHEEL = {0, 32, 15, 19, 4, 21, 2, 25, 17, 34, 6, 27, 13, 36, 11, 30, 8, 23, 10,
            5, 24, 16, 33, 1, 20, 14, 31, 9, 22, 18, 29, 7, 28, 12, 35, 3, 26};
    /**
     * pocketColor gives these numbers one fill colour, zero a second, and every other number a
     * third.
     */
    private static final int[] RED_NUMBERS = {1, 3, 5, 7, 9, 12, 14, 16, 18, 19, 21, 23, 25, 27, 30, 32, 34, 36};

    /**
     * The latest snapshot; every getter below reads from it, so replacing it in accept switches
     * all views at the next layout and frame.
     */
    private JsonObject data;
    /**
     * Every outgoing operation goes through this sender, including the close that onClose sends
     * without passing through request.
     */
    private BiConsumer<String, JsonObject> requestSender = CasinoNetwork::request;
    private Tab tab = Tab.PLAY;
    /**
     * Deferred draw calls recorded during init in content coordinates; render replays them in
     * insertion order under the scroll translation, so later entries paint over earlier ones.
     */
    private final List<Consumer<GuiGraphics>> paintings = new ArrayList<>();
    private final List<BodyWidget> bodyWidgets = new ArrayList<>();
    /**
     * These boxes are set to null and recreated on every init; the matching draft strings below
     * are what carry the text across layouts.
     */
    private EditBox stakeInput, amountInput, nameInput, minInput, maxInput, raiseInput;
    private String raiseDraft = "1.00";
    private String coinSide = "heads";
    private String stakeDraft = "", amountDraft = "100.00", nameDraft = "", minDraft = "", maxDraft = "";
    private String selection = "red", notice = "";
    /**
     * Holds a roulette pocket from 0 to 36, or a zero-based horse index from 0 to 3, depending on
     * the game.
     */
    private int selectedNumber = 17;
    /**
     * px, py, pw and ph are the panel rectangle; bodyTop and bodyBottom bound the scrolling
     * viewport; scroll stays within 0 to maximumScroll; contentHeight is the height of the body
     * laid out by init.
     */
    private int px, py, pw, ph, bodyTop, bodyBottom, scroll, contentHeight;
    /**
     * reelSounds counts the tick sounds already played for the current animation, so tick plays
     * each one only once; beginAnimation resets it or sets it to Integer.MAX_VALUE to silence a
     * replay.
     */
    private int ticks, waitTicks, reelSounds;
    /**
     * animatedRound and animatedRevision together mark the round state already animated, so a
     * repeated snapshot does not restart the animation.
     */
    private long animatedRevision = -1L;
    private long animationStart;
    private boolean waiting, error;
    private String animatedRound = "";
    private boolean completionSound, lastActive;
    /**
     * Chicken steps that were already shown before the latest snapshot, so that only newly taken
     * steps are animated and voiced.
     */
    private int animationFromStep;

    /**
     * Prefills the drafts from the first snapshot. The stake starts at minBet, but at least one
     * cent: minBet 250 gives "2.50" and minBet 0 gives "0.01". A shared table that is waiting for
     * players uses its fixed stake instead. Horses start on index 0, shown as horse 1.
     * beginAnimation(false) plays no start sound and shows an old round as already settled.
     */
    private CasinoScreen(JsonObject snapshot) {
        super(Component.translatable("gui.lanvilia.title"));
        data = snapshot;
        stakeDraft = decimal(Math.max(1L, num(data, "minBet")));
        nameDraft = str(data, "name");
        minDraft = decimal(num(data, "minBet"));
        maxDraft = decimal(num(data, "maxBet"));
        if (shared() && str(table(), "phase").equals("waiting")) stakeDraft = decimal(num(table(), "stake"));
        if (game().equals("horses")) selectedNumber = 0;
        readNotice();
        beginAnimation(false);
    }

    /** Opens or refreshes the current machine screen from a bounded JSON payload. */
    public static void receive(String json) {
        // 64 * 1024 caps the payload at 65536 characters. Null or longer payloads are dropped
        // silently, as is any text that is not a JSON object, because getAsJsonObject throws a
        // RuntimeException that the catch swallows.
        if (json == null || json.length() > 64 * 1024) return;
        JsonObject snapshot;
        try { snapshot = JsonParser.parseString(json).getAsJsonObject(); }
        catch (RuntimeException malformed) { return; }
        Minecraft mc = Minecraft.getInstance();
        // Parsing stays on the calling thread; screen and player access is queued through execute
        // so it runs on the client's main thread.
        mc.execute(() -> {
            // A closed snapshot only closes a casino screen and leaves other screens alone; a
            // non-empty error is treated as a translation key and sent to chat, because the false
            // argument means it is not an action-bar message.
            if (flag(snapshot, "closed")) {
                if (mc.screen instanceof CasinoScreen) mc.setScreen(null);
                if (mc.player != null && !str(snapshot, "error").isEmpty())
                    mc.player.displayClientMessage(Component.translatable(str(snapshot, "error")), false);
                return;
            }
            if (mc.player == null || mc.level == null) return;
            // The same machineId keeps the open screen, so its tab, scroll and drafts survive; any
            // other machine replaces whatever screen is open.
            if (mc.screen instanceof CasinoScreen current && str(current.data, "machineId").equals(str(snapshot, "machineId"))) current.accept(snapshot);
            else mc.setScreen(new CasinoScreen(snapshot));
        });
    }

    /**
     * remember runs first so that text typed since the last layout survives the rebuild at the
     * end.
     */
    private void accept(JsonObject snapshot) {
        remember();
        if (flag(snapshot, "shared") && snapshot.has("table") && snapshot.get("table").isJsonObject()) {
            JsonObject incoming = snapshot.getAsJsonObject("table");
            // A non-poker table still waiting for players gets its stake copied into the draft
            // while the player is unseated, because canBet requires a joining stake equal to the
            // table's stake.
            if (!game().equals("poker") && str(incoming, "phase").equals("waiting") && !flag(incoming, "seated"))
                stakeDraft = decimal(num(incoming, "stake"));
        }
        // If the incoming round has the same id as the current one, the current step count becomes
        // the starting point; otherwise it is 0. For example, a chicken round at 3 steps that
        // receives the same id with 4 steps animates only the fourth.
        animationFromStep = str(round(), "id").equals(str((snapshot.has("round") && snapshot.get("round").isJsonObject()
                ? snapshot.getAsJsonObject("round") : new JsonObject()), "id")) ? (int) num(round(), "steps") : 0;
        data = snapshot;
        waiting = false;
        waitTicks = 0;
        readNotice();
        // Called after data is replaced so it compares against the new round; true marks a live
        // update that starts fresh with a click sound.
        beginAnimation(true);
        // A player who has lost the owner flag is moved off the owner tab, since init would no
        // longer create that tab's button.
        if (!flag(data, "owner")) tab = tab == Tab.OWNER ? Tab.PLAY : tab;
        // After the server confirms a configuration, the owner fields are reset to the values the
        // server stored rather than the text the owner typed.
        if ("gui.lanvilia.configured".equals(str(data, "message"))) {
            nameDraft = str(data, "name");
            minDraft = decimal(num(data, "minBet"));
            maxDraft = decimal(num(data, "maxBet"));
        }
        rebuild();
    }

    /**
     * An error takes priority over a message; notice holds a translation key, and render shows it
     * in the footer, tinted when error is set.
     */
    private void readNotice() {
        notice = str(data, "error");
        error = !notice.isBlank();
        if (!error) notice = str(data, "message");
    }

    /**
     * str, num, flag and array read leniently: a missing, null or wrong-typed field yields "", 0,
     * false or an empty array instead of throwing, so a partial snapshot still renders with
     * defaults.
     */
    private static String str(JsonObject o, String k) {
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }
        catch (RuntimeException e) { return ""; }
    }

    private static long num(JsonObject o, String k) {
        try { return o.has(k) ? o.get(k).getAsLong() : 0L; } catch (RuntimeException e) { return 0L; }
    }

    private static boolean flag(JsonObject o, String k) {
        try { return o.has(k) && o.get(k).getAsBoolean(); } catch (RuntimeException e) { return false; }
    }

    /**
     * The empty fallback is a new array each call, so callers can iterate without null checks and
     * anything they add does not reach data.
     */
    private static JsonArray array(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    private JsonObject houseRound() {
        return data.has("round") && data.get("round").isJsonObject() ? data.getAsJsonObject("round") : new JsonObject();
    }

    private boolean shared() { return flag(data, "shared"); }

    private JsonObject table() {
        return data.has("table") && data.get("table").isJsonObject()
                ? data.getAsJsonObject("table") : new JsonObject();
    }

    /**
     * Shared tables are turned into the same shape as a house round from a deep copy, so the edits
     * never touch data. startedAt is set to serverNow, which makes beginAnimation treat each new
     * table state as recent. "playing" becomes "active" so that activeHand works. Payout and stake
     * come from the seat flagged "you"; with no such seat, payout is 0 and stake keeps the table's
     * copied value. An empty table gives an empty round.
     */
    private JsonObject round() {
        if (!shared()) return houseRound();
        JsonObject t = table();
        if (t.size() == 0) return new JsonObject();
        JsonObject r = t.deepCopy();
        r.addProperty("startedAt", num(data, "serverNow"));
        r.addProperty("phase", str(t, "phase").equals("playing") ? "active" : str(t, "phase"));
        long payout = 0L;
        for (JsonElement v : array(t, "seats")) {
            JsonObject seat = v.getAsJsonObject();
            if (flag(seat, "you")) {
                payout = num(seat, "payout");
                r.addProperty("stake", num(seat, "buyin"));
            }
        }
        r.addProperty("payout", payout);
        return r;
    }

    private String game() { return str(data, "game"); }
    /**
     * True only while the current round's phase is "active", whether it comes from a house round
     * or from a table in the "playing" phase.
     */
    private boolean activeHand() { return "active".equals(str(round(), "phase")); }
    private static Component tr(String key, Object... args) { return Component.translatable("gui.lanvilia." + key, args); }
    /**
     * Converts cents to a two-place string: 1234 gives "12.34", 5 gives "0.05" and -150 gives
     * "-1.50".
     */
    public static String decimal(long cents) { return BigDecimal.valueOf(cents, 2).setScale(2).toPlainString(); }
    private static Component money(long cents) { return tr("money_format", decimal(cents)); }

    /**
     * Accepts a comma or a dot as the separator. More than two decimals throws, because
     * UNNECESSARY forbids rounding: "1.234" fails, while "12,5" becomes 1250. Blank text throws
     * NumberFormatException and a value beyond the long range throws from longValueExact, so every
     * caller catches RuntimeException.
     */
    private static long parseAmount(String text) {
        return new BigDecimal(text.strip().replace(',', '.')).setScale(2, RoundingMode.UNNECESSARY)
                .movePointRight(2).longValueExact();
    }

    /**
     * Local monotonic milliseconds used for animation timing; the server's serverNow and startedAt
     * values are compared only with each other.
     */
    private static long now() { return System.nanoTime() / 1_000_000L; }

    /**
     * Nothing happens without a round id, or for an id and revision already animated. "recent"
     * compares server timestamps, and a gap under 10000 ms counts. A received or recent round
     * animates from now with its sounds enabled. An older round has its start backdated by 10000
     * ms, longer than every duration below (the longest is 5500), so progress is already 1;
     * reelSounds at MAX_VALUE and completionSound set to true then keep it silent. With motion off
     * the start is also backdated, but a received round still plays its reel and completion sounds
     * on the next tick.
     */
    private void beginAnimation(boolean received) {
        JsonObject r = round();
        String id = str(r, "id");
        long revision = num(r, "revision");
        if (id.isBlank() || (id.equals(animatedRound) && revision == animatedRevision)) return;
        boolean recent = num(data, "serverNow") - num(r, "startedAt") < 10_000L;
        animatedRound = id;
        animatedRevision = revision;
        lastActive = activeHand();
        reelSounds = received || recent ? 0 : Integer.MAX_VALUE;
        completionSound = !received && !recent;
        animationStart = (received || recent) && CasinoPreferences.get().motion ? now() : now() - 10_000L;
        if (received) sound(0);
    }

    /**
     * Animation lengths in milliseconds; for slots, 1300 ms after the start gives a progress of
     * 0.5. The default of 850 covers blackjack and any other game.
     */
    private long duration() {
        return switch (game()) {
            case "slots" -> 2_600L;
            case "slots_five" -> 3_400L;
            case "horses" -> 5_500L;
            case "dice" -> 2_100L;
            case "coin" -> 2_600L;
            case "roulette", "wheel" -> 3_200L;
            case "plinko" -> 3_000L;
            case "chicken" -> 650L;
            default -> 850L;
        };
    }

    /**
     * Clamped to the range 0 to 1, so a backdated start reads as finished at once.
     */
    private double progress() { return Math.clamp((double) (now() - animationStart) / duration(), 0.0, 1.0); }
    /**
     * A shared table animates only once its phase is "finished", while a house round animates
     * until its progress reaches 1. The result gates action buttons, history, pending claims and
     * auto-refresh.
     */
    private boolean animating() {
        return (!shared() || str(table(), "phase").equals("finished")) && !str(round(), "id").isBlank() && progress() < 1.0;
    }

    /**
     * Kind 0 is a click, 1 a reel or contact tick, 2 a win, 3 a chicken step and 4 a crash; forUI
     * takes pitch and then volume.
     */
    private void sound(int kind) {
        if (!CasinoPreferences.get().sound) return;
        SoundEvent event = kind == 3 ? SoundEvents.CHICKEN_AMBIENT
                : kind == 4 ? SoundEvents.NOTE_BLOCK_BASS.value()
                : kind == 2 ? SoundEvents.EXPERIENCE_ORB_PICKUP
                : kind == 1 ? SoundEvents.NOTE_BLOCK_HAT.value() : SoundEvents.UI_BUTTON_CLICK.value();
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                event, kind == 2 ? 1.25F : kind == 1 ? 0.8F : 0.85F, kind == 2 ? 0.13F : 0.09F));
    }

    /**
     * Not pausing means a singleplayer world keeps running behind the screen; the background hook
     * is empty because render draws its own translucent fill.
     */
    @Override public boolean isPauseScreen() { return false; }
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {}

    @Override
    public void tick() {
        ticks++;
        // A request with no answer for 200 ticks (about 10 seconds at 20 ticks per second) is
        // abandoned: waiting is cleared, so new requests are allowed, and a connection error
        // appears.
        if (waiting && ++waitTicks > 200) {
            remember();
            waiting = false;
            notice = "gui.lanvilia.connection_wait";
            error = true;
            rebuild();
        }
        if (!str(round(), "id").isBlank()) {
            double p = progress();
            // Counts the reels whose stop point has passed. Three reels stop at progress 0.68,
            // 0.84 and 1.0; five reels stop at 0.55 plus 0.1125 per reel, so at p = 0.7 the first
            // two have stopped. The while loop catches up when several stops pass within one tick.
            if (game().equals("slots") || game().equals("slots_five")) {
                int stops;
                if (game().equals("slots_five")) {
                    stops = 0;
                    for (int i = 0; i < 5; i++) if (p >= .55 + i * .1125) stops++;
                } else stops = (p >= .68 ? 1 : 0) + (p >= .84 ? 1 : 0) + (p >= 1 ? 1 : 0);
                while (reelSounds < stops) { sound(1); reelSounds++; }
            }
            // Contact clicks are proportional to progress; dice at p = 0.5 reach 7 contacts. A
            // jump of several contacts plays one click and moves the counter forward, not one
            // click per contact.
            if (CasinoPreferences.get().motion && p < 1 && List.of("horses", "dice", "coin").contains(game())) {
                int contacts = (int) (p * (game().equals("horses") ? 20 : game().equals("dice") ? 14 : 10));
                if (contacts > reelSounds) { sound(1); reelSounds = contacts; }
            }
            if (CasinoPreferences.get().motion && p < 1.0 && (game().equals("plinko") || game().equals("wheel"))) {
                // Plinko is capped at 12 contacts. The wheel follows an ease-out curve,
                // 80·(1−(1−p)^4), so p = 0.5 already gives 75 and the clicks thin out as the wheel
                // slows.
                int contacts = game().equals("plinko") ? Math.min(12, (int) (p * 13.0))
                        : (int) (80.0 * (1.0 - Math.pow(1.0 - p, 4.0)));
                if (contacts > reelSounds) { sound(1); reelSounds = contacts; }
            }
            // Runs once when the animation ends. Chicken plays a crash or a cluck only if steps
            // grew beyond the starting point; a finished hand that paid more than its stake plays
            // the win sound. The rebuild restores the buttons, history and claims that were hidden
            // during the animation.
            if (p >= 1.0 && !completionSound) {
                remember();
                completionSound = true;
                if (game().equals("chicken") && num(round(), "steps") > animationFromStep)
                    sound(flag(round(), "crashed") ? 4 : 3);
                if (!activeHand() && num(round(), "payout") > num(round(), "stake")) sound(2);
                rebuild();
            }
        }
        // Auto-refresh every 120 ticks runs only when idle, not animating and with no edit box
        // focused, because the snapshot it brings rebuilds the layout and would recreate a box
        // being typed in.
        if (ticks % 120 == 0 && !waiting && !animating() && bodyWidgets.stream()
                .noneMatch(e -> e.widget() instanceof EditBox box && box.isFocused()))
            request("refresh", new JsonObject());
        super.tick();
    }

    /**
     * Wide panels, 600 px or more, use two columns on the play tab; compact panels, under 300 px
     * tall, drop the crown and subtitle and shorten the header.
     */
    private boolean wide() { return pw >= 600; }
    private boolean compact() { return ph < 300; }

    @Override
    protected void init() {
        // Clearing the collections and setting the inputs to null ensures remember only reads
        // boxes created by this layout.
        paintings.clear();
        bodyWidgets.clear();
        stakeInput = amountInput = nameInput = minInput = maxInput = raiseInput = null;
        // Keeps a 6 px margin inside the window; an 854×480 window gives a 780×430 panel.
        pw = Math.min(780, width - 12);
        ph = Math.min(430, height - 12);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        int tabsY = py + (compact() ? 34 : 51);
        bodyTop = tabsY + 27;
        bodyBottom = py + ph - (compact() ? 34 : 41);
        // The owner tab appears only with the owner flag. Tab width shares the row less the gaps
        // and is capped at 142: with pw 780 and three tabs, (780 − 36 − 10) / 3 = 244 is capped to
        // 142.
        int count = flag(data, "owner") ? 3 : 2;
        int tw = Math.min(142, (pw - 36 - (count - 1) * 5) / count);
        for (int i = 0; i < count; i++) {
            Tab value = Tab.values()[i];
            // Switching tabs resets scroll so the new tab opens at its top.
            button(px + 17 + i * (tw + 5), tabsY, tw, 20, tr(value.name().toLowerCase(Locale.ROOT)),
                    () -> { remember(); tab = value; scroll = 0; rebuild(); }, value == tab, false);
        }

        // The wide layout gives the side column 230 px and the game the rest less a 12 px gap (w
        // 746 gives 504), and content height is the taller column. The narrow layout stacks the
        // summary under the game.
        int x = px + 17, w = pw - 34, y = bodyTop;
        if (tab == Tab.PLAY) {
            if (wide()) {
                int side = 230, gw = w - side - 12;
                int a = gamePanel(x, y, gw);
                int b = summary(x + gw + 12, y, side);
                contentHeight = Math.max(a, b) - y;
            } else {
                int end = gamePanel(x, y, w);
                contentHeight = summary(x, end + 10, w) - y;
            }
        } else if (tab == Tab.RULES) contentHeight = rules(x, y, w) - y;
        else contentHeight = owner(x, y, w) - y;

        // The sound and motion toggles sit in the header and are not body widgets, so they never
        // scroll.
        int comfortX = px + pw - (compact() ? 90 : 204), comfortY = py + 14;
        var soundButton = button(comfortX, comfortY, compact() ? 33 : 86, 17,
                compact() ? Component.literal(CasinoPreferences.get().sound ? "♫" : "×♫")
                : tr(CasinoPreferences.get().sound ? "sound_on" : "sound_off"),
                () -> {
                    remember(); CasinoPreferences.get().sound = !CasinoPreferences.get().sound;
                    CasinoPreferences.get().save(); rebuild();
                }, false, false);
        soundButton.setTooltip(Tooltip.create(tr(CasinoPreferences.get().sound ? "sound_on" : "sound_off")));
        var motionButton = button(comfortX + (compact() ? 37 : 92), comfortY, compact() ? 33 : 91, 17,
                compact() ? Component.literal(CasinoPreferences.get().motion ? "»" : "−")
                : tr(CasinoPreferences.get().motion ? "motion_on" : "motion_off"),
                () -> {
                    remember(); CasinoPreferences.get().motion = !CasinoPreferences.get().motion;
                    CasinoPreferences.get().save();
                    // Turning motion off backdates the start so any running animation ends at
                    // once.
                    if (!CasinoPreferences.get().motion) animationStart = now() - 10_000L;
                    rebuild();
                }, false, false);
        motionButton.setTooltip(Tooltip.create(tr(CasinoPreferences.get().motion ? "motion_on" : "motion_off")));
        // Content height may have shrunk, for example after a tab switch, so scroll is clamped
        // before the body widgets are placed.
        scroll = Math.clamp(scroll, 0, maximumScroll());
        positionWidgets();
        // The close button sits in the footer outside the scrolling body.
        button(px + pw - 92, py + ph - 27, 75, 18, tr("close"), this::onClose, false, false);
    }

    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        // Screen.resize lays the screen out again through init, so the drafts must be saved before
        // the boxes are dropped.
        remember();
        super.resize(minecraft, width, height);
    }

    /**
     * Copies each live edit box into its draft; it must run before every clearWidgets or init, or
     * typed text is lost.
     */
    private void remember() {
        if (stakeInput != null) stakeDraft = stakeInput.getValue();
        if (amountInput != null) amountDraft = amountInput.getValue();
        if (nameInput != null) nameDraft = nameInput.getValue();
        if (minInput != null) minDraft = minInput.getValue();
        if (maxInput != null) maxDraft = maxInput.getValue();
        if (raiseInput != null) raiseDraft = raiseInput.getValue();
    }

    private void rebuild() {
        clearWidgets();
        init();
    }

    /**
     * Returns the next free y below the panel. Each painting closure captures only its position
     * and calls the draw methods, which read round() and progress() at render time, so the felt
     * animates on every frame without a rebuild.
     */
    private int gamePanel(int x, int y, int w) {
        if (shared()) return tablePanel(x, y, w);
        int h = switch (game()) {
            case "plinko" -> 270;
            case "wheel" -> 266;
            case "chicken" -> 242;
            case "roulette" -> 249;
            case "blackjack" -> 238;
            case "horses" -> 260;
            default -> 225;
        };
        int top = y;
        paintings.add(g -> {
            CasinoTheme.felt(g, x, top, w, h);
            if (game().equals("slots") || game().equals("slots_five")) drawSlots(g, x, top, w, h);
            else if (game().equals("roulette")) drawRoulette(g, x, top, w, h);
            else if (game().equals("blackjack")) drawBlackjack(g, x, top, w, h);
            else drawArcade(g, x, top, w, h);
        });
        y += h + 8;
        if (game().equals("roulette")) {
            label(tr("bet_choice"), x + 3, y, w, CasinoTheme.MUTED, false);
            y += 15;
            // Five equal cells with 4 px gaps; each press rebuilds so the newly selected button is
            // restyled.
            int cell = (w - 16) / 5;
            for (int i = 0; i < 5; i++) {
                String choice = List.of("red", "black", "even", "odd", "number").get(i);
                bodyButton(x + i * (cell + 4), y, cell, 19, tr(choice), () -> {
                    remember(); selection = choice; rebuild();
                }, selection.equals(choice));
            }
            y += 25;
            if (selection.equals("number")) {
                // Pockets 0 to 36 fill a 9-column grid of 5 rows at 20 px per row, 100 px plus a 3
                // px gap.
                int ww = (w - 12) / 9;
                for (int n = 0; n <= 36; n++) {
                    int pocket = n;
                    int row = n / 9, col = n % 9;
                    bodyButton(x + col * (ww + 1), y + row * 20, ww, 18, Component.literal("" + n),
                            () -> { remember(); selectedNumber = pocket; rebuild(); }, selectedNumber == n);
                }
                y += 103;
            }
        }
        if (game().equals("horses")) {
            int cell = (w - 12) / 4;
            // Buttons are labelled 1 to 4 but store the zero-based horse index.
            for (int i = 0; i < 4; i++) {
                int horse = i;
                bodyButton(x + i * (cell + 4), y, cell, 21, tr("horse_number", i + 1), () -> {
                    remember(); selectedNumber = horse; rebuild();
                }, selectedNumber == i);
            }
            y += 29;
        }
        // During an active hand the action buttons replace the stake controls. hit and stand also
        // follow the server's canHit and canStand flags and stay disabled while a request is
        // pending or an animation plays.
        if (activeHand() && game().equals("blackjack")) {
            label(tr("your_turn"), x + 4, y, w - 8, CasinoTheme.LIGHT, true);
            y += 17;
            CasinoButton hit = bodyButton(x, y, (w - 5) / 2, 23, tr("hit"), () -> handAction("hit"), false);
            hit.active = flag(round(), "canHit") && !waiting && !animating();
            CasinoButton stand = bodyButton(x + (w + 5) / 2, y, (w - 5) / 2, 23, tr("stand"),
                    () -> handAction("stand"), true);
            stand.active = flag(round(), "canStand") && !waiting && !animating();
            y += 30;
        } else if (activeHand() && game().equals("chicken")) {
            y = paragraph(tr("chicken_choice", money(num(round(), "cashout")), money(num(round(), "nextPayout"))),
                    x + 3, y, w - 6, CasinoTheme.LIGHT) + 8;
            CasinoButton advance = bodyButton(x, y, (w - 5) / 2, 25, tr("advance"), () -> handAction("advance"), false);
            advance.active = !waiting && !animating();
            CasinoButton cashout = bodyButton(x + (w + 5) / 2, y, (w - 5) / 2, 25, tr("cashout"),
                    () -> handAction("cashout"), true);
            cashout.active = !waiting && !animating();
            y += 34;
        } else if (!wide()) y = stakeControls(x, y, w);
        return y;
    }

    private int tablePanel(int x, int y, int w) {
        // Table felt height depends on the game; CasinoTableArt draws from the live table() on
        // every frame.
        int h = game().equals("coin") ? 286 : game().equals("dice") ? 250 : 302;
        int top = y;
        paintings.add(g -> {
            CasinoTheme.felt(g, x, top, w, h);
            CasinoTableArt.render(g, font, table(), game(), x, top, w, h, progress(), now(), CasinoPreferences.get().motion);
        });
        y += h + 10;
        return wide() ? y : tableControls(x, y, w);
    }

    /**
     * Three cases: a seated player in a waiting table sees the lobby; a seated player in a playing
     * table sees actions when it is their turn; anyone unseated or at a finished table sees the
     * join controls.
     */
    private int tableControls(int x, int y, int w) {
        JsonObject t = table();
        String phase = str(t, "phase");
        boolean seated = flag(t, "seated");
        if (phase.equals("waiting") && seated) {
            y = paragraph(tr("table_lobby", array(t, "seats").size()), x + 3, y, w - 6, CasinoTheme.LIGHT) + 6;
            CasinoButton start = bodyButton(x, y, (w - 5) / 2, 24, tr("table_start"),
                    () -> tableAction("start"), true);
            // Start also depends on the server's canStart flag.
            start.active = flag(t, "canStart") && !waiting;
            CasinoButton leave = bodyButton(x + (w + 5) / 2, y, (w - 5) / 2, 24, tr("table_leave"),
                    () -> tableAction("leave"), false);
            leave.active = !waiting;
            y += 33;
        } else if (phase.equals("playing") && seated) {
            if (flag(t, "yourTurn")) {
                if (game().equals("blackjack_pvp")) {
                    CasinoButton hit = bodyButton(x, y, (w - 5) / 2, 24, tr("hit"), () -> tableAction("hit"), false);
                    hit.active = !waiting;
                    CasinoButton stand = bodyButton(x + (w + 5) / 2, y, (w - 5) / 2, 24, tr("stand"),
                            () -> tableAction("stand"), true);
                    stand.active = !waiting;
                    y += 32;
                } else {
                    int cell = (w - 10) / 3;
                    CasinoButton fold = bodyButton(x, y, cell, 24, tr("fold"), () -> tableAction("fold"), false);
                    fold.active = !waiting;
                    // A zero amount to call turns this button into check, and the operation sent
                    // changes with it.
                    CasinoButton call = bodyButton(x + cell + 5, y, cell, 24,
                            num(t, "call") == 0L ? tr("check") : tr("call", money(num(t, "call"))),
                            () -> tableAction(num(t, "call") == 0L ? "check" : "call"), true);
                    call.active = !waiting;
                    CasinoButton allin = bodyButton(x + (cell + 5) * 2, y, cell, 24, tr("allin"),
                            () -> tableAction("allin"), false);
                    // All-in is offered when raising is allowed, or when maxRaise does not exceed
                    // currentBet.
                    allin.active = !waiting && (flag(t, "canRaise") || num(t, "maxRaise") <= num(t, "currentBet"));
                    y += 34;
                    label(tr("raise_target"), x + 3, y, w - 6, CasinoTheme.MUTED, false);
                    y += 15;
                    // The raise target is typed here; raiseTable reads it back through remember
                    // and raiseDraft.
                    raiseInput = input(x, y, w - 102, raiseDraft, 22, tr("raise_target"));
                    CasinoButton raise = bodyButton(x + w - 96, y, 96, 22, tr("raise"), this::raiseTable, true);
                    raise.active = flag(t, "canRaise") && !waiting;
                    y += 30;
                }
            } else {
                y = paragraph(tr("table_wait_turn"), x + 3, y, w - 6, CasinoTheme.GOLD) + 6;
            }
        } else if (!seated || phase.equals("finished")) {
            if (phase.equals("waiting")) {
                y = paragraph(tr(game().equals("poker") ? "poker_buyin_hint" : "table_buyin", money(num(t, "stake"))),
                        x + 3, y, w - 6, CasinoTheme.GOLD) + 6;
            }
            // Coin tables let the player pick a side before joining, and bet sends it with
            // table_join.
            if (game().equals("coin") && !phase.equals("playing")) {
                bodyButton(x, y, (w - 5) / 2, 22, tr("heads"), () -> { remember(); coinSide = "heads"; rebuild(); },
                        coinSide.equals("heads"));
                bodyButton(x + (w + 5) / 2, y, (w - 5) / 2, 22, tr("tails"), () -> { remember(); coinSide = "tails"; rebuild(); },
                        coinSide.equals("tails"));
                y += 29;
                y = paragraph(tr("coin_sides_hint"), x + 3, y, w - 6, CasinoTheme.MUTED) + 6;
            }
            if (!wide()) y = stakeControls(x, y, w);
        }
        return y;
    }

    private int tableSummary(int x, int y, int w) {
        int top = y;
        paintings.add(g -> CasinoTheme.plaque(g, x, top, w, 111));
        stat(tr("wallet"), money(num(data, "balance")), x + 12, y + 12, w - 24, CasinoTheme.LIGHT);
        // While the table waits for players the pot shows the escrow collected so far.
        stat(tr("pot"), money(str(table(), "phase").equals("waiting") ? num(table(), "escrow") : num(table(), "pot")),
                x + 12, y + 42, w - 24, CasinoTheme.GOLD);
        stat(tr("buyin"), money(num(table(), "stake")), x + 12, y + 74, w - 24, CasinoTheme.MUTED);
        y += 111 + 10;
        // In the wide layout the table controls live here, and stake controls are added only when
        // the player can join.
        if (wide()) {
            y = tableControls(x, y, w);
            if (!flag(table(), "seated") || str(table(), "phase").equals("finished")) y = stakeControls(x, y, w) + 7;
        }
        if (num(data, "pending") > 0L && !animating()) {
            label(tr("pending", money(num(data, "pending"))), x + 3, y, w - 6, CasinoTheme.GOLD, true);
            y += 18;
            CasinoButton claim = bodyButton(x, y, w, 22, tr("claim"), () -> {
                // The claim request carries amount 0, not the pending figure shown.
                JsonObject args = new JsonObject(); args.addProperty("amount", 0); request("claim", args);
            }, true);
            claim.active = !waiting && flag(data, "economyAvailable");
            y += 31;
        }
        y = paragraph(tr("table_privacy"), x + 3, y, w - 6, CasinoTheme.MUTED) + 12;
        return paragraph(tr("table_leaving"), x + 3, y, w - 6, CasinoTheme.MUTED) + 6;
    }

    /**
     * Tags the action with the table id and revision from the snapshot; request then adds the
     * nonce and version.
     */
    private void tableAction(String operation) {
        JsonObject args = new JsonObject();
        args.addProperty("round", str(table(), "id"));
        args.addProperty("revision", num(table(), "revision"));
        request("table_" + operation, args);
    }

    /**
     * An unparsable raise target shows the local amount error instead of sending a request.
     */
    private void raiseTable() {
        remember();
        try {
            JsonObject args = new JsonObject();
            args.addProperty("round", str(table(), "id"));
            args.addProperty("revision", num(table(), "revision"));
            args.addProperty("amount", parseAmount(raiseDraft));
            request("table_raise", args);
        } catch (RuntimeException invalid) { localAmountError(); }
    }

    private int stakeControls(int x, int y, int w) {
        label(tr("stake"), x + 3, y, w - 6, CasinoTheme.MUTED, false);
        y += 14;
        // The input takes all but 176 px, but at least 60 px, and the rest is split between half
        // and double: with w 230 the input is 60 and each button (230 − 60 − 10) / 2 = 80.
        stakeInput = input(x, y, Math.max(60, w - 176), stakeDraft, 22, tr("stake"));
        int bx = x + Math.max(60, w - 176) + 5, bw = (w - Math.max(60, w - 176) - 10) / 2;
        bodyButton(bx, y, bw, 20, tr("half"), () -> adjustStake(false), false);
        bodyButton(bx + bw + 5, y, bw, 20, tr("double"), () -> adjustStake(true), false);
        y += 27;
        String key = playKey();
        CasinoButton play = bodyButton(x, y, w, 25, tr(key), this::bet, true);
        // Set here at layout time, and render re-evaluates it each frame as the stake text
        // changes.
        play.active = canBet();
        y += 32;
        // The first matching restriction wins: no economy, then shared table, then busy, then
        // unaffordable, else the rules hint. The warm colour applies only when the economy is
        // missing or the machine is busy.
        Component restriction = !flag(data, "economyAvailable") ? tr("chronicles_required")
                : shared() ? tr("table_join_hint")
                : flag(data, "busy") ? tr("busy") : !affordable() ? tr("bank_unavailable") : tr("rules_hint");
        y = paragraph(restriction, x + 3, y, w - 6,
                flag(data, "economyAvailable") && !flag(data, "busy") ? CasinoTheme.MUTED : 0xFFDEA286) + 4;
        return y;
    }

    /**
     * For house games: balances, stake controls, limits, pending claim and recent history; returns
     * the y below the last row.
     */
    private int summary(int x, int y, int w) {
        if (shared()) return tableSummary(x, y, w);
        int top = y;
        paintings.add(g -> CasinoTheme.plaque(g, x, top, w, 111));
        stat(tr("wallet"), money(num(data, "balance")), x + 12, y + 12, w - 24, CasinoTheme.LIGHT);
        stat(tr("bank"), money(num(data, "bank")), x + 12, y + 42, w - 24, CasinoTheme.GOLD);
        stat(tr("available"), money(num(data, "available")), x + 12, y + 74, w - 24, CasinoTheme.MUTED);
        y += 111 + 10;
        // With an active hand the stake controls are replaced by the hand buttons in gamePanel.
        if (wide() && !activeHand()) y = stakeControls(x, y, w) + 7;
        label(tr("bet_limits", money(num(data, "minBet")), money(num(data, "maxBet"))), x + 3, y, w - 6, CasinoTheme.MUTED, false);
        y += 19;
        if (num(data, "pending") > 0L && !animating()) {
            label(tr("pending", money(num(data, "pending"))), x + 3, y, w - 6, CasinoTheme.GOLD, true);
            y += 17;
            CasinoButton claim = bodyButton(x, y, w, 22, tr("claim"), () -> {
                JsonObject a = new JsonObject(); a.addProperty("amount", 0); request("claim", a);
            }, true);
            claim.active = !waiting && flag(data, "economyAvailable");
            y += 30;
        }
        y = paragraph(tr("virtual_only"), x + 3, y, w - 6, CasinoTheme.MUTED) + 10;
        label(tr("history"), x + 3, y, w - 6, CasinoTheme.GOLD, true);
        y += 18;
        // While animating, history is hidden and "settling" is shown. At most seven rows are
        // drawn; non-object entries are skipped but still count toward the seven.
        JsonArray history = animating() ? new JsonArray() : array(data, "history");
        if (history.isEmpty()) {
            y = paragraph(tr(animating() ? "settling" : "no_history"), x + 3, y, w - 6, CasinoTheme.MUTED) + 8;
        }
        for (int i = 0; i < Math.min(7, history.size()); i++) {
            if (!history.get(i).isJsonObject()) continue;
            JsonObject row = history.get(i).getAsJsonObject();
            int yy = y;
            paintings.add(g -> g.fill(x, yy, x + w, yy + 30, rowColor(yy)));
            label(Component.literal(str(row, "playerName")), x + 6, y + 4, w - 12, CasinoTheme.MUTED, false);
            label(Component.translatable("gui.lanvilia.history_" + str(row, "kind")), x + 6, y + 17, w - 90, CasinoTheme.LIGHT, false);
            label(money(num(row, "amount")), x + w - 86, y + 17, 80, CasinoTheme.GOLD, false);
            y += 34;
        }
        return y;
    }

    /**
     * Alternates by the absolute y band of 34 px rather than by row index: y 121 lies in band 3
     * and gets the second colour.
     */
    private static int rowColor(int y) { return (y / 34) % 2 == 0 ? 0x3326181A : 0x33483231; }

    private void stat(Component title, Component value, int x, int y, int w, int color) {
        label(title, x, y, w, CasinoTheme.MUTED, false);
        label(value, x, y + 12, w, color, true);
    }

    private int rules(int x, int y, int w) {
        label(tr("rules_title"), x + 7, y + 3, w - 14, CasinoTheme.GOLD, true);
        y += 25;
        int textW = wide() ? w - 32 : w - 14;
        y = paragraph(tr(game() + "_rules"), x + 7, y, textW, CasinoTheme.LIGHT) + 12;
        if (game().equals("slots")) {
            y = paragraph(tr("slots_rtp"), x + 7, y, textW, CasinoTheme.GOLD) + 14;
            label(tr("slots_triples"), x + 7, y, textW, CasinoTheme.LIGHT, true);
            y += 19;
            // Two columns when wide; the rows take ceil(8 / cols) · 38 px, so two columns use 4
            // rows and 152 px plus 6.
            int cols = wide() ? 2 : 1, cell = (w - 12) / cols;
            for (int i = 0; i < 8; i++) {
                int sx = x + 6 + (i % cols) * cell, sy = y + (i / cols) * 38, idx = i;
                paintings.add(g -> {
                    CasinoTheme.plaque(g, sx, sy, cell - 6, 33);
                    CasinoTheme.symbol(g, idx, sx + 18, sy + 16, 1);
                });
                label(tr("symbol_" + SYMBOLS[i]), sx + 37, sy + 7, cell - 96, CasinoTheme.LIGHT, false);
                label(Component.literal(TRIPLES[i] + "×"), sx + cell - 53, sy + 12, 42, CasinoTheme.GOLD, true);
            }
            y += ((8 + cols - 1) / cols) * 38 + 6;
            y = paragraph(tr("slots_probability"), x + 7, y, textW, CasinoTheme.MUTED) + 9;
            y = paragraph(tr("slots_pair"), x + 7, y, textW, CasinoTheme.LIGHT) + 6;
            y = paragraph(tr("slots_none"), x + 7, y, textW, CasinoTheme.MUTED) + 12;
        } else if (game().equals("roulette")) y = paragraph(tr("roulette_rtp"), x + 7, y, textW, CasinoTheme.GOLD) + 15;
        else if (game().equals("blackjack")) {
            y = paragraph(tr("blackjack_returns"), x + 7, y, textW, CasinoTheme.GOLD) + 12;
            y = paragraph(tr("blackjack_rtp"), x + 7, y, textW, CasinoTheme.MUTED) + 12;
            y = paragraph(tr("blackjack_leaving"), x + 7, y, textW, CasinoTheme.LIGHT) + 12;
        }
        // These checks are independent and run after the chain above, so a shared table adds its
        // leaving note after any game note.
        if (game().equals("slots_five")) y = paragraph(tr("slots_five_rtp"), x + 7, y, textW, CasinoTheme.GOLD) + 12;
        if (game().equals("horses")) y = paragraph(tr("horses_rtp"), x + 7, y, textW, CasinoTheme.GOLD) + 12;
        if (shared()) y = paragraph(tr("table_leaving"), x + 7, y, textW, CasinoTheme.GOLD) + 12;
        if (game().equals("plinko")) y = paragraph(tr("plinko_rtp"), x + 7, y, textW, CasinoTheme.GOLD) + 12;
        if (game().equals("wheel")) y = paragraph(tr("wheel_rtp"), x + 7, y, textW, CasinoTheme.GOLD) + 12;
        if (game().equals("chicken")) y = paragraph(tr("chicken_leaving"), x + 7, y, textW, CasinoTheme.GOLD) + 12;
        y = paragraph(tr("payout_explanation"), x + 7, y, textW, CasinoTheme.LIGHT) + 12;
        y = paragraph(tr("server_only"), x + 7, y, textW, CasinoTheme.MUTED) + 12;
        y = paragraph(tr("bank_cover"), x + 7, y, textW, CasinoTheme.MUTED) + 12;
        y = paragraph(tr("virtual_only"), x + 7, y, textW, CasinoTheme.GOLD) + 12;
        return y;
    }

    /**
     * Shared machines show only configuration; house machines add bank funds, side by side when
     * wide and stacked otherwise.
     */
    private int owner(int x, int y, int w) {
        label(tr("owner_controls"), x + 5, y + 3, w - 10, CasinoTheme.GOLD, true);
        y += 25;
        if (shared()) return ownerConfig(x, y, w);
        if (wide()) {
            int cw = (w - 14) / 2;
            int end = ownerConfig(x, y, cw);
            int other = ownerFunds(x + cw + 14, y, cw);
            return Math.max(end, other);
        }
        int end = ownerConfig(x, y, w);
        return ownerFunds(x, end + 17, w);
    }

    private int ownerConfig(int x, int y, int w) {
        y = paragraph(tr("owner_rules"), x + 4, y, w - 8, CasinoTheme.MUTED) + 13;
        label(tr("name"), x + 3, y, w - 6, CasinoTheme.MUTED, false); y += 15;
        // The name accepts up to 48 characters, the amounts up to 22.
        nameInput = input(x, y, w, nameDraft, 48, tr("name")); y += 29;
        label(tr("minimum"), x + 3, y, w - 6, CasinoTheme.MUTED, false); y += 15;
        minInput = input(x, y, w, minDraft, 22, tr("minimum")); y += 29;
        label(tr("maximum"), x + 3, y, w - 6, CasinoTheme.MUTED, false); y += 15;
        maxInput = input(x, y, w, maxDraft, 22, tr("maximum")); y += 29;
        CasinoButton save = bodyButton(x, y, w, 23, tr("configure"), this::configure, true);
        save.active = !waiting; y += 31;
        return paragraph(tr("server_limits", money(num(data, "serverMin")), money(num(data, "serverMax"))),
                x + 3, y, w - 6, CasinoTheme.MUTED) + 6;
    }

    private int ownerFunds(int x, int y, int w) {
        int top = y;
        paintings.add(g -> CasinoTheme.plaque(g, x, top, w, 112));
        stat(tr("bank"), money(num(data, "bank")), x + 10, y + 10, w - 20, CasinoTheme.GOLD);
        stat(tr("locked"), money(num(data, "reserved")), x + 10, y + 42, w - 20, CasinoTheme.MUTED);
        stat(tr("available"), money(num(data, "available")), x + 10, y + 75, w - 20, CasinoTheme.LIGHT);
        y += 112 + 11;
        // Basis points become a percentage by dividing by 100: 250 shows as 2.5.
        y = paragraph(tr("casino_tax_hint", num(data, "casinoTaxBasisPoints") / 100.0, money(num(data, "capital"))),
                x + 3, y, w - 6, CasinoTheme.MUTED) + 8;
        label(tr("amount"), x + 3, y, w - 6, CasinoTheme.MUTED, false); y += 15;
        amountInput = input(x, y, w, amountDraft, 22, tr("amount")); y += 28;
        CasinoButton deposit = bodyButton(x, y, w, 23, tr("deposit"), () -> funds("deposit"), true);
        deposit.active = flag(data, "economyAvailable") && !waiting; y += 29;
        CasinoButton withdraw = bodyButton(x, y, w, 23, tr("withdraw"), () -> funds("withdraw"), false);
        // Withdraw is enabled only while some bank money is not reserved.
        withdraw.active = flag(data, "economyAvailable") && !waiting && num(data, "available") > 0L; y += 31;
        if (num(data, "pending") > 0L && !animating()) {
            label(tr("pending", money(num(data, "pending"))), x + 3, y, w - 6, CasinoTheme.GOLD, false); y += 17;
            CasinoButton claim = bodyButton(x, y, w, 22, tr("claim"), () -> {
                JsonObject p = new JsonObject(); p.addProperty("amount", 0); request("claim", p);
            }, true);
            claim.active = flag(data, "economyAvailable") && !waiting; y += 29;
        }
        y = paragraph(tr("owner_bank_hint"), x + 3, y, w - 6, CasinoTheme.MUTED) + 10;
        return paragraph(tr("owner_limits"), x + 3, y, w - 6, CasinoTheme.MUTED) + 6;
    }

    /**
     * Doubles or halves the typed stake, e.g. "2.50" becomes 500 or 125 cents, then clamps it to
     * the bet limits. Blackjack rounds an odd result down by one cent (125 becomes 124), but not
     * below minBet. Overflow in multiplyExact, an unparsable draft, or a minBet above maxBet in
     * clamp throws and shows the local amount error.
     */
    private void adjustStake(boolean up) {
        remember();
        try {
            long current = parseAmount(stakeDraft);
            long next = up ? Math.multiplyExact(current, 2L) : current / 2L;
            next = Math.clamp(next, num(data, "minBet"), num(data, "maxBet"));
            if (game().equals("blackjack") && next % 2L != 0L) next = Math.max(num(data, "minBet"), next - 1L);
            stakeDraft = decimal(next);
            rebuild();
        } catch (RuntimeException invalid) { localAmountError(); }
    }

    /**
     * Returns -1 for unparsable text, which fails every positive-amount check below.
     */
    private long draftStake() {
        try { return parseAmount(stakeInput != null ? stakeInput.getValue() : stakeDraft); }
        catch (RuntimeException invalid) { return -1L; }
    }

    /**
     * Requires the machine's available funds plus the stake to cover CasinoLedger.maximumPayout
     * for this game's kind. A game name with no Kind constant makes valueOf throw, and that also
     * yields false.
     */
    private boolean affordable() {
        long amount = draftStake();
        if (amount <= 0L) return false;
        try {
            long max = CasinoLedger.maximumPayout(
                    CasinoLedger.Kind.valueOf(game().toUpperCase(Locale.ROOT)), amount);
            return Math.addExact(num(data, "available"), amount) >= max;
        } catch (RuntimeException overflow) { return false; }
    }

    /**
     * Joining a table needs the amount within the bet limits and the balance. Outside poker it
     * must also equal the table's stake, unless that stake is 0 or the table is finished. House
     * bets also need no active hand, an idle machine, affordable funds and, for blackjack, an even
     * number of cents.
     */
    private boolean canBet() {
        long amount = draftStake();
        if (shared()) return !waiting && !animating() && flag(data, "canJoin") && flag(data, "economyAvailable")
                && amount >= num(data, "minBet") && amount <= num(data, "maxBet")
                && amount <= num(data, "balance") && amount > 0L
                && (game().equals("poker") || num(table(), "stake") == 0L
                || str(table(), "phase").equals("finished") || amount == num(table(), "stake"));
        return !activeHand() && !waiting && !animating() && !flag(data, "busy") && flag(data, "economyAvailable")
                && amount >= num(data, "minBet") && amount <= num(data, "maxBet") && amount > 0L
                && amount <= num(data, "balance") && affordable()
                && (!game().equals("blackjack") || amount % 2L == 0L);
    }

    /**
     * The translation key of the play button; render also uses it to find that button by its
     * label.
     */
    private String playKey() {
        return switch (game()) {
            case "slots", "slots_five" -> "spin";
            case "roulette" -> "roulette_spin";
            case "plinko" -> "drop_ball";
            case "wheel" -> "wheel_spin";
            case "horses" -> "race_start";
            case "chicken" -> "chicken_start";
            case "poker", "blackjack_pvp", "dice", "coin" -> "table_join";
            default -> "deal";
        };
    }

    /**
     * Checks canBet again after saving the drafts, since the typed stake may have changed after
     * layout. Tables get table_join with the coin side; horses and roulette add their picks.
     */
    private void bet() {
        remember();
        if (!canBet()) return;
        JsonObject args = new JsonObject();
        args.addProperty("amount", parseAmount(stakeDraft));
        if (shared()) {
            if (game().equals("coin")) args.addProperty("selection", coinSide);
            request("table_join", args);
            return;
        }
        if (game().equals("horses")) args.addProperty("number", selectedNumber);
        if (game().equals("roulette")) {
            args.addProperty("selection", selection);
            if (selection.equals("number")) args.addProperty("number", selectedNumber);
        }
        request("bet", args);
    }

    private void handAction(String operation) {
        JsonObject args = new JsonObject();
        args.addProperty("round", str(round(), "id"));
        args.addProperty("revision", num(round(), "revision"));
        request(operation, args);
    }

    /**
     * The amount must parse and be positive, or the local error is shown and nothing is sent.
     */
    private void funds(String operation) {
        remember();
        try {
            long amount = parseAmount(amountDraft);
            if (amount <= 0L) throw new IllegalArgumentException();
            JsonObject args = new JsonObject();
            args.addProperty("amount", amount);
            request(operation, args);
        } catch (RuntimeException invalid) { localAmountError(); }
    }

    /**
     * The minimum must be positive and the maximum at least the minimum: "5" and "2" are rejected
     * locally.
     */
    private void configure() {
        remember();
        try {
            long min = parseAmount(minDraft), max = parseAmount(maxDraft);
            if (min <= 0L || max < min) throw new IllegalArgumentException();
            JsonObject args = new JsonObject();
            args.addProperty("name", nameDraft);
            args.addProperty("minBet", min);
            args.addProperty("maxBet", max);
            request("configure", args);
        } catch (RuntimeException invalid) { localAmountError(); }
    }

    /**
     * Sets a footer error without contacting the server; the rebuild makes render show it.
     */
    private void localAmountError() {
        notice = "gui.lanvilia.positive_amount";
        error = true;
        rebuild();
    }

    /**
     * Dropped while waiting, so double clicks send one request. Every operation except refresh and
     * close carries the snapshot's nonce and version. waiting stays set until accept receives a
     * snapshot or tick's timeout clears it; refresh skips the rebuild because nothing visible
     * changes.
     */
    private void request(String operation, JsonObject args) {
        if (waiting) return;
        remember();
        if (!List.of("refresh", "close").contains(operation)) {
            args.addProperty("nonce", str(data, "nonce"));
            args.addProperty("version", num(data, "version"));
        }
        waiting = true;
        waitTicks = 0;
        requestSender.accept(operation, args);
        if (!operation.equals("refresh")) rebuild();
    }

    /**
     * Sends close directly, not through request, so it goes out even while waiting.
     */
    @Override public void onClose() { requestSender.accept("close", new JsonObject()); super.onClose(); }

    private void label(Component value, int x, int y, int width, int color, boolean bold) {
        // The text is fitted to the width when painted; a width of at least 1 keeps a narrow
        // column from passing zero or less.
        paintings.add(g -> g.drawString(font, CasinoTheme.fit(font, value, Math.max(1, width), bold), x, y, color, false));
    }

    /**
     * Wraps the text to the width, 12 px per line, and returns the y below it: three lines from y
     * 100 return 136.
     */
    private int paragraph(Component value, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(value, Math.max(1, width))) {
            int yy = y;
            paintings.add(g -> g.drawString(font, line, x, yy, color, false));
            y += 12;
        }
        return y;
    }

    /**
     * The box sits 6 px into a 24 px plaque, borderless with its own underline, and is registered
     * at that shifted y so scrolling moves it with the plaque.
     */
    private EditBox input(int x, int y, int w, String value, int max, Component description) {
        EditBox box = new EditBox(font, x, y, w, 20, description);
        box.setMaxLength(max);
        box.setValue(value);
        box.setBordered(false);
        box.setTextColor(CasinoTheme.LIGHT);
        box.setTextColorUneditable(CasinoTheme.MUTED);
        box.setTooltip(Tooltip.create(description));
        paintings.add(g -> { CasinoTheme.plaque(g, x - 1, y - 2, w + 2, 24);
            g.fill(x + 3, y + 19, x + w - 3, y + 20, 0xFF6B5140); });
        box.setY(y + 6);
        box.setX(x + 5);
        box.setWidth(Math.max(10, w - 10));
        addRenderableWidget(box);
        bodyWidgets.add(new BodyWidget(box, y + 6));
        return box;
    }

    /**
     * Only body buttons join bodyWidgets and scroll; tabs, toggles and close stay fixed.
     */
    private CasinoButton button(int x, int y, int w, int h, Component value, Runnable action, boolean selected, boolean body) {
        CasinoButton b = addRenderableWidget(new CasinoButton(x, y, w, h, value, action, selected));
        if (body) bodyWidgets.add(new BodyWidget(b, y));
        return b;
    }

    private CasinoButton bodyButton(int x, int y, int w, int h, Component value, Runnable action, boolean selected) {
        return button(x, y, w, h, value, action, selected, true);
    }

    /**
     * The amount the content overflows the viewport: 600 px of content in a 320 px body allows 280
     * px of scroll.
     */
    private int maximumScroll() { return Math.max(0, contentHeight - (bodyBottom - bodyTop)); }

    /**
     * A widget is shown only when it fits completely inside the body, and a hidden one loses focus
     * so keys do not reach a box off-screen.
     */
    private void positionWidgets() {
        for (BodyWidget entry : bodyWidgets) {
            AbstractWidget widget = entry.widget();
            widget.setY(entry.y() - scroll);
            widget.visible = widget.getY() >= bodyTop && widget.getY() + widget.getHeight() <= bodyBottom;
            if (!widget.visible) widget.setFocused(false);
        }
    }

    private void centered(GuiGraphics g, Component value, int cx, int y, int maxWidth, int color, boolean bold) {
        Component fitted = CasinoTheme.fit(font, value, maxWidth, bold);
        g.drawString(font, fitted, cx - font.width(fitted) / 2, y, color, false);
    }

    /**
     * Each symbol cell is 43 px on an 8-symbol strip. offset is the result's cell plus (1 − ease)
     * · 43 · 8 · (3 + reel), so reel 0 starts 3 strips away and reel 2 starts 5, and the reels
     * settle in order. Without results each reel just shows its own index.
     */
    private void drawSlots(GuiGraphics g, int x, int y, int w, int h) {
        centered(g, tr(game().equals("slots_five") ? "slots_five_subtitle" : "slots_subtitle"),
                x + w / 2, y + 15, w - 24, CasinoTheme.MUTED, false);
        int count = game().equals("slots_five") ? 5 : 3;
        int rw = Math.min(87, (w - 46) / count), gap = count == 5 ? 5 : 9;
        int total = rw * count + gap * (count - 1), left = x + (w - total) / 2, top = y + 42;
        int rh = 110;
        CasinoTheme.plaque(g, left - 7, top - 8, total + 14, rh + 16);
        JsonArray results = array(round(), "results");
        double p = progress();
        for (int reel = 0; reel < count; reel++) {
            int rx = left + reel * (rw + gap);
            g.fill(rx, top, rx + rw, top + rh, 0xFFBDA276);
            g.fill(rx + 2, top + 2, rx + rw - 2, top + rh - 2, 0xFFF4E2BA);
            // The clip is given in unscrolled screen coordinates, so scroll is subtracted by hand
            // to match the reel moved by render's translation.
            g.enableScissor(rx + 3, top + 3 - scroll, rx + rw - 3, top + rh - 3 - scroll);
            int result = results.size() == count ? results.get(reel).getAsInt() : reel;
            // Each reel's local progress ends at its own stop point, matching the stop sounds in
            // tick.
            double local = Math.clamp(p / (count == 5 ? 0.55 + reel * 0.1125
                    : reel == 0 ? 0.68 : reel == 1 ? 0.84 : 1.0), 0.0, 1.0);
            double ease = 1 - Math.pow(1 - local, 3);
            double offset = result * 43 + (results.size() == count
                    ? (1 - ease) * 43.0 * 8.0 * (3 + reel) : 0.0);
            // base is the symbol cell at the centre and fraction the sub-cell shift: offset 100
            // gives base 2 and fraction about 0.33.
            double fraction = offset / 43.0 - Math.floor(offset / 43.0);
            int base = (int) Math.floor(offset / 43.0);
            // Draws five symbols around the centre line; floorMod wraps negative indexes onto the
            // strip, and the scale follows reel width, clamped to 1 or 2.
            for (int row = -2; row <= 2; row++) CasinoTheme.symbol(g, Math.floorMod(base + row, 8), rx + rw / 2,
                    (int) Math.round(top + rh / 2 + row * 43 - fraction * 43.0), Math.max(1, Math.min(2, rw / 30)));
            g.disableScissor();
            g.fill(rx + 2, top + 2, rx + rw - 2, top + 12, 0x442D2019);
            g.fill(rx + 2, top + rh - 12, rx + rw - 2, top + rh - 2, 0x442D2019);
            // The win-line border appears only after this reel has stopped on a real result.
            if (local >= 1.0 && results.size() == count) CasinoTheme.border(g, rx + 1, top + rh / 2 - 23, rw - 2, 46, 0xFFB58A42);
        }
        int line = top + rh / 2;
        g.fill(left - 6, line, left - 1, line + 1, CasinoTheme.GOLD);
        CasinoTheme.diamond(g, left - 10, line, 3, CasinoTheme.GOLD);
        g.fill(left + total + 1, line, left + total + 6, line + 1, CasinoTheme.GOLD);
        CasinoTheme.diamond(g, left + total + 10, line, 3, CasinoTheme.GOLD);
        centered(g, tr("gross"), x + w / 2, y + h - 49, w - 24, CasinoTheme.MUTED, false);
        drawOutcome(g, x, y + h - 32, w);
    }

    private static int pocketColor(int number) {
        if (number == 0) return 0xFF2F7752;
        for (int red : RED_NUMBERS) if (red == number) return 0xFFA44244;
        return 0xFF25282B;
    }

    private static final List<int[]> WHEEL_PIXELS = wheelPixels();

    /** Precomputes the pocket ring as horizontal colour spans so it can be drawn with fills. */
    private static List<int[]> wheelPixels() {
        ArrayList<int[]> spans = new ArrayList<>();
        int r = 75;
        for (int yy = -r; yy <= r; yy++) {
            int begin = -r, last = 0;
            for (int xx = -r; xx <= r + 1; xx++) {
                double distance = Math.hypot(xx, yy);
                int color = 0;
                // Only points in the ring between radius 35 and 75 get a colour; 0 marks points
                // outside it.
                if (xx <= r && distance <= r && distance >= 35.0) {
                    double a = Math.atan2(yy, xx);
                    if (a < 0) a += Math.PI * 2.0;
                    // atan2 gives the angle from -π to π, which is shifted to 0 to 2π and then
                    // mapped to one of the 37 ring positions; the % 37 keeps the top edge in
                    // range.
                    int index = (int) (a / (Math.PI * 2.0) * 37.0) % 37;
                    color = pocketColor(WHEEL[index]);
                }
                // A span is emitted each time the colour changes. Because xx runs to r + 1, where
                // the colour is 0, a span reaching the right edge is closed. Each entry is {start
                // x, y, end x, colour}.
                if (color != last) {
                    if (last != 0) spans.add(new int[]{begin, yy, xx, last});
                    begin = xx;
                    last = color;
                }
            }
        }
        // Computed once for the class and stored in an unmodifiable list.
        return List.copyOf(spans);
    }

    private void drawRoulette(GuiGraphics g, int x, int y, int w, int h) {
        centered(g, tr("roulette_subtitle"), x + w / 2, y + 14, w - 24, CasinoTheme.MUTED, false);
        int cx = x + w / 2, cy = y + 118;
        double p = progress();
        JsonArray results = array(round(), "results");
        // Without exactly one result, pocket 0 is used and the wheel and ball rest at the top.
        int result = results.size() == 1 ? results.get(0).getAsInt() : 0;
        int index = 0;
        for (int i = 0; i < 37; i++) if (WHEEL[i] == result) index = i;
        // Screen y points down, so -π/2 is the top; this angle rotates the ring until the result
        // pocket's centre sits there.
        double finalAngle = -Math.PI / 2.0 - (index + 0.5) * Math.PI * 2.0 / 37.0;
        double spin = results.size() == 1
                ? (1.0 - Math.pow(1.0 - p, 4.0)) * Math.PI * 8.0 : 0.0;
        // The wheel starts four turns ahead and eases back by 8π, stopping exactly on finalAngle.
        double wheelAngle = results.size() == 1 ? finalAngle + Math.PI * 8.0 - spin : -Math.PI / 2.0;
        CasinoTheme.disk(g, cx + 2, cy + 4, 84, 0x55000000);
        CasinoTheme.disk(g, cx, cy, 83, 0xFF513829);
        CasinoTheme.disk(g, cx, cy, 80, CasinoTheme.GOLD);
        CasinoTheme.disk(g, cx, cy, 77, 0xFF8B6336);
        g.pose().pushPose();
        g.pose().translate(cx, cy, 0);
        g.pose().mulPose(Axis.ZP.rotation((float) wheelAngle));
        // The precomputed spans are drawn under the rotation around the centre.
        for (int[] span : WHEEL_PIXELS) g.fill(span[0], span[1], span[2], span[1] + 1, span[3]);
        for (int i = 0; i < 37; i++) {
            double angle = (i + 0.5) * Math.PI * 2.0 / 37.0;
            String text = "" + WHEEL[i];
            g.pose().pushPose();
            // Labels sit at radius 64, turned by angle + π/2 so they run along the ring, and are
            // drawn at 72% size.
            g.pose().translate(Math.cos(angle) * 64.0, Math.sin(angle) * 64.0, 0);
            g.pose().mulPose(Axis.ZP.rotation((float) (angle + Math.PI / 2.0)));
            g.pose().scale(.72F, .72F, 1F);
            g.drawString(font, text, -font.width(text) / 2, -4, CasinoTheme.LIGHT, false);
            g.pose().popPose();
        }
        g.pose().popPose();
        CasinoTheme.disk(g, cx, cy, 34, 0xFFD2A45D);
        CasinoTheme.disk(g, cx, cy, 31, 0xFF65462E);
        CasinoTheme.disk(g, cx, cy, 25, 0xFF9C6D3C);
        CasinoTheme.crown(g, cx, cy, 2);
        // The ball moves against the wheel, easing through five turns to -π/2, the top, where the
        // result pocket stops.
        double ballAngle = results.size() == 1
                ? -Math.PI / 2.0 + (1.0 - Math.pow(1.0 - p, 3.0)) * Math.PI * -10.0 + Math.PI * 10.0
                : -Math.PI / 2.0;
        // The ball falls inward from radius 79 to 71, mostly near the end because of the fourth
        // power.
        int radius = (int) Math.round(79.0 - 8.0 * Math.pow(p, 4.0));
        int bx = cx + (int) Math.round(Math.cos(ballAngle) * radius);
        int by = cy + (int) Math.round(Math.sin(ballAngle) * radius);
        CasinoTheme.disk(g, bx + 1, by + 1, 3, 0x77000000);
        CasinoTheme.disk(g, bx, by, 3, CasinoTheme.LIGHT);
        g.fill(bx - 1, by - 2, bx + 1, by, 0xFFFFFFFF);
        centered(g, selection.equals("number") ? tr("selected_number", selectedNumber) : tr(selection),
                cx, y + h - 37, w - 24, CasinoTheme.MUTED, false);
        drawOutcome(g, x, y + h - 22, w);
    }

    /**
     * An id from 0 to 51 gives its rank as id % 13 + 1 and its suit letter by id / 13: 13 gives
     * "AH" and 25 gives "KH". A negative id is a face-down card and gives an empty string.
     */
    static String cardText(int id) {
        if (id < 0) return "";
        int rank = id % 13 + 1;
        String value = rank == 1 ? "A" : rank == 11 ? "J" : rank == 12 ? "Q" : rank == 13 ? "K" : "" + rank;
        return value + "SHCD".charAt(id / 13);
    }

    /**
     * Aces count 11 and are reduced by 10 while the sum is over 21: A, A, 9 gives 31 and then 21.
     * Picture cards count 10. Any negative (hidden) card makes the result -1.
     */
    static int total(JsonArray cards) {
        int sum = 0, aces = 0;
        for (var value : cards) {
            int id = value.getAsInt();
            if (id < 0) return -1;
            int rank = id % 13 + 1;
            if (rank == 1) { sum += 11; aces++; } else sum += Math.min(10, rank);
        }
        while (sum > 21 && aces-- > 0) sum -= 10;
        return sum;
    }

    private void drawBlackjack(GuiGraphics g, int x, int y, int w, int h) {
        JsonArray dealer = array(round(), "dealerCards"), player = array(round(), "playerCards");
        centered(g, tr("dealer"), x + w / 2, y + 13, w - 20, CasinoTheme.GOLD, true);
        drawHand(g, dealer, x + 14, y + 30, w - 28, 63, true);
        centered(g, tr("you"), x + w / 2, y + 118, w - 20, CasinoTheme.GOLD, true);
        drawHand(g, player, x + 14, y + 135, w - 28, 63, false);
        // An empty player hand means no deal yet, so prompts take the place of a total.
        if (player.isEmpty()) {
            centered(g, tr("blackjack_subtitle"), x + w / 2, y + 83, w - 24, CasinoTheme.MUTED, false);
            centered(g, tr("ready"), x + w / 2, y + 199, w - 24, CasinoTheme.MUTED, false);
        } else {
            centered(g, tr("total", total(player)), x + w / 2, y + 204, w - 24, CasinoTheme.LIGHT, true);
        }
        drawOutcome(g, x, y + h - 16, w);
    }

    private void drawHand(GuiGraphics g, JsonArray cards, int x, int y, int w, int h, boolean dealer) {
        if (cards.isEmpty()) {
            CasinoTheme.border(g, x + w / 2 - 21, y, 42, h, 0xFF41694F);
            CasinoTheme.diamond(g, x + w / 2, y + h / 2, 4, 0xFF41694F);
            return;
        }
        // Cards overlap to fit the width, 12 to 49 px apart: with w 200 and 3 cards, (200 − 42) /
        // 2 = 79 is capped at 49, giving a 140 px hand.
        int cw = 42, spacing = Math.min(49, Math.max(12, (w - cw) / Math.max(1, cards.size() - 1)));
        int full = cw + (cards.size() - 1) * spacing, left = x + (w - full) / 2;
        double p = progress();
        for (int i = 0; i < cards.size(); i++) {
            int id = cards.get(i).getAsInt();
            boolean hidden = id < 0;
            // Each card slides in later than the one before, and dealer cards a little later
            // again; for player card 2 at p = 0.5, local is 0.78 and the offset is 7 px. With
            // motion off cards are placed at once.
            double local = CasinoPreferences.get().motion
                    ? Math.clamp(p * 2.2 - i * 0.16 - (dealer ? 0.12 : 0.0), 0.0, 1.0) : 1.0;
            int offset = (int) Math.round((1.0 - local) * 30.0);
            float reveal = (float) Math.min(1.0, local * 1.7);
            CasinoTheme.card(g, font, cardText(id), left + i * spacing + offset, y - offset / 3, cw, h,
                    hidden, reveal);
        }
        // The dealer total is shown only when no card is hidden (total is not -1) and the
        // animation has ended.
        if (dealer) {
            int value = total(cards);
            if (value >= 0 && !animating()) centered(g, tr("total", value), x + w / 2, y + h + 6, w, CasinoTheme.MUTED, false);
        }
    }

    /**
     * Any game not matched here is drawn as the chicken game.
     */
    private void drawArcade(GuiGraphics g, int x, int y, int w, int h) {
        centered(g, tr(game() + "_subtitle"), x + w / 2, y + 15, w - 24, CasinoTheme.GOLD, true);
        if (game().equals("plinko")) CasinoArcadeArt.plinko(g, font, x, y, w, array(round(), "results"), progress());
        else if (game().equals("wheel")) CasinoArcadeArt.wheel(g, font, x, y, w, array(round(), "results"), progress());
        else if (game().equals("horses")) CasinoRaceArt.render(g, font, x, y, w, h, array(round(), "results"),
                (int) num(round(), "selectionNumber"), progress());
        else {
            CasinoArcadeArt.chicken(g, font, x, y, w, (int) num(round(), "steps"), animationFromStep,
                    flag(round(), "crashed"), progress(), now(), CasinoPreferences.get().motion);
            centered(g, tr("chicken_progress", num(round(), "steps")), x + w / 2, y + 198, w - 24, CasinoTheme.MUTED, false);
        }
        drawOutcome(g, x, y + h - 24, w);
    }

    /**
     * Checked in order: no round, then still animating, then an active hand, then the net result.
     * A stake of 1000 with a payout of 2500 reads as a win of 15.00.
     */
    private void drawOutcome(GuiGraphics g, int x, int y, int w) {
        JsonObject r = round();
        if (str(r, "id").isBlank()) {
            centered(g, tr("no_round"), x + w / 2, y, w - 24, CasinoTheme.GOLD, true);
            return;
        }
        if (animating()) {
            centered(g, tr("settling"), x + w / 2, y, w - 20, CasinoTheme.MUTED, false);
            return;
        }
        if (activeHand()) {
            centered(g, tr(game().equals("chicken") ? "chicken_choose" : "your_turn"),
                    x + w / 2, y, w - 20, CasinoTheme.LIGHT, false);
            return;
        }
        long payout = num(r, "payout"), stake = num(r, "stake");
        Component text = payout > stake ? tr("won", money(payout - stake))
                : payout == stake ? tr("push") : tr("lost", money(stake - payout));
        centered(g, text, x + w / 2, y, w - 20, payout >= stake ? CasinoTheme.GOLD : 0xFFD6A49B, true);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Dims the world behind the panel, which is why renderBackground is empty.
        g.fill(0, 0, width, height, 0x770B0D0C);
        CasinoTheme.frame(g, px, py, pw, ph);
        if (!compact()) {
            CasinoTheme.crown(g, px + 35, py + 26, 2);
            g.drawString(font, CasinoTheme.fit(font, Component.literal(str(data, "name")), pw - 275, true),
                    px + 63, py + 16, CasinoTheme.LIGHT, false);
            g.drawString(font, CasinoTheme.fit(font, tr(game()), pw - 280, false), px + 63, py + 31, CasinoTheme.MUTED, false);
        } else {
            g.drawString(font, CasinoTheme.fit(font, Component.literal(str(data, "name")), pw - 109, true),
                    px + 17, py + 16, CasinoTheme.LIGHT, false);
        }
        // Body paintings are clipped to the viewport and shifted up by scroll; widgets were
        // already moved by positionWidgets.
        g.enableScissor(px + 12, bodyTop, px + pw - 12, bodyBottom);
        g.pose().pushPose();
        g.pose().translate(0, -scroll, 0);
        for (Consumer<GuiGraphics> paint : paintings) paint.accept(g);
        g.pose().popPose();
        g.disableScissor();
        int max = maximumScroll();
        if (max > 0) {
            int track = bodyBottom - bodyTop;
            // The thumb is proportional to the visible share, but at least 12 px: a 300 px track
            // with 600 px of content gives 150 px, and at scroll 150 of 300 its top sits 75 px
            // down.
            int thumb = Math.max(12, track * track / Math.max(1, contentHeight));
            int top = bodyTop + (track - thumb) * scroll / max;
            g.fill(px + pw - 11, bodyTop, px + pw - 9, bodyBottom, 0xFF664745);
            g.fill(px + pw - 12, top, px + pw - 9, top + thumb, CasinoTheme.GOLD);
        }
        g.fill(px + 17, bodyBottom + 5, px + pw - 17, bodyBottom + 6, 0xFF795E3F);
        // The footer shows, in order, the waiting text, the current notice, or the default note.
        Component status = waiting ? tr("waiting") : !notice.isBlank()
                ? Component.translatable(notice) : tr("virtual_only");
        g.drawString(font, CasinoTheme.fit(font, status, pw - 122, false), px + 17, py + ph - 23,
                error ? 0xFFF1AAA0 : CasinoTheme.MUTED, false);
        super.render(g, mouseX, mouseY, partial);
        // The play button's state is refreshed every frame so typing a stake enables or disables
        // it without a rebuild; the button is found by matching its translated label.
        if (stakeInput != null) for (BodyWidget entry : bodyWidgets)
            if (entry.widget() instanceof CasinoButton b && tr(playKey()).getString().equals(b.getMessage().getString()))
                b.active = canBet();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Only wheel input over the body scrolls, 29 px per notch, clamped to the valid range.
        if (mouseX >= px && mouseX < px + pw && mouseY >= bodyTop && mouseY < bodyBottom) {
            remember();
            scroll = Math.clamp(scroll - (int) (vertical * 29), 0, maximumScroll());
            positionWidgets();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    /**
     * Draws its own panel look; selected is fixed at construction, so styling changes go through a
     * rebuild.
     */
    private final class CasinoButton extends AbstractButton {
        private final Runnable press;
        private final boolean selected;

        CasinoButton(int x, int y, int w, int h, Component text, Runnable press, boolean selected) {
            super(x, y, w, h, text);
            this.press = press;
            this.selected = selected;
            setTooltip(Tooltip.create(text));
        }

        /**
         * Checks active itself, so a disabled button ignores the press even if the press reaches
         * it.
         */
        @Override public void onPress() { if (active) press.run(); }
        @Override protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
            int x = getX(), y = getY(), w = getWidth(), h = getHeight();
            // Hover and focus highlighting apply only while the button is active.
            boolean hover = active && isHoveredOrFocused();
            g.fill(x, y, x + w, y + h, hover ? 0xFFFFDA8D : selected ? CasinoTheme.GOLD : 0xFF8D6D42);
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1,
                    !active ? 0xFF3C3435 : selected ? 0xFF356048 : hover ? 0xFF613744 : CasinoTheme.VELVET);
            g.fill(x + 2, y + 2, x + w - 2, y + 3, !active ? 0xFF524346 : selected ? 0xFF6D8658 : 0xFF845365);
            if (selected && active) {
                g.fill(x + 4, y + h - 3, x + w - 4, y + h - 2, 0xFF8C9A63);
                CasinoTheme.diamond(g, x + 8, y + h / 2, 1, CasinoTheme.GOLD);
                CasinoTheme.diamond(g, x + w - 9, y + h / 2, 1, CasinoTheme.GOLD);
            }
            // Leaves room for the selected diamonds; under 45 px wide only a 2 px margin is kept.
            Component fitted = CasinoTheme.fit(CasinoScreen.this.font, getMessage(),
                    w - (w < 45 ? 4 : selected ? 20 : 10), true);
            g.drawString(CasinoScreen.this.font, fitted,
                    x + (w - CasinoScreen.this.font.width(fitted)) / 2, y + (h - 8) / 2,
                    active ? CasinoTheme.LIGHT : 0xFF9D9181, false);
        }
    }
}
