/*
 * Draws the animated face of each casino machine block entity, choosing a drawing routine from the
 * machine's game string and, for slots, the length of its result array. render keeps a weakly
 * keyed Display per machine that records when the current result was first seen. Each routine
 * turns the elapsed milliseconds into a progress p from 0 to 1 and eases toward the final state;
 * when CasinoPreferences motion is off, p is 1 and the final state shows at once. Drawing happens
 * in a pose turned about the block centre to match the horizontal facing, and every routine pushes
 * and pops its own transforms.
 */
package pt.lanvilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import pt.lanvilia.blockentity.CasinoBlockEntity;

/** Renders the game-specific estate and replays the canonical result with easing. */
public final class CasinoRenderer implements BlockEntityRenderer<CasinoBlockEntity> {
	/**
	 * Symbol strip with eight equal columns; slots picks column n by u from n/8 to (n+1)/8.
	 */
	private static final ResourceLocation SYMBOLS =
		ResourceLocation.fromNamespaceAndPath("lanvilia", "textures/block/symbols.png");
	private static final ResourceLocation WHEEL =
		ResourceLocation.fromNamespaceAndPath("lanvilia", "textures/block/roulette_wheel.png");
	/**
	 * Keys are held weakly, so an entry does not keep an unreachable block entity alive.
	 */
	private static final Map<CasinoBlockEntity, Display> DISPLAYS = new WeakHashMap<>();

	/**
	 * id and resultHash tell render when a new result arrived; receivedAt is on the local
	 * millisecond clock; fromStep is read only by chicken; steps is the result length when the
	 * entry was made.
	 */
	private record Display(UUID id, int resultHash, long receivedAt, int fromStep, int steps) {}

	/**
	 * Pocket numbers in the wheel's order, 37 entries; the pocket at index i sits at angle (i +
	 * 0.5) * 2π / 37.
	 */
	private static final int[] POCKETS = {0, 32, 15, 19, 4, 21, 2, 25, 17, 34, 6, 27, 13, 36, 11, 30,
		8, 23, 10, 5, 24, 16, 33, 1, 20, 14, 31, 9, 22, 18, 29, 7, 28, 12, 35, 3, 26};

	public CasinoRenderer(BlockEntityRendererProvider.Context context) {}

	@Override
	public void render(CasinoBlockEntity machine, float partial, PoseStack pose,
		MultiBufferSource buffers, int light, int overlay) {
		final int[] result = machine.result();
		// Monotonic milliseconds drive elapsed time, so changes to the wall clock cannot jump an
		// animation; the wall clock is used only against startedAt.
		final long local = System.nanoTime() / 1_000_000L;
		Display display = DISPLAYS.get(machine);
		final int hash = Arrays.hashCode(result);
		if (display == null) {
			// First sight of a machine backdates receivedAt by the wall-clock age, clamped to
			// 0..10000 ms, so a machine coming into view mid-spin resumes partway; for example,
			// startedAt 1200 ms ago makes elapsed start at 1200. fromStep is length - 1, so
			// chicken animates only the last step.
			final long age = Math.clamp(System.currentTimeMillis() - machine.startedAt(), 0, 10000);
			display = new Display(machine.animationId(), hash, local - age, Math.max(0, result.length - 1), result.length);
			DISPLAYS.put(machine, display);
		} else if (!display.id().equals(machine.animationId()) || display.resultHash() != hash) {
			display = new Display(machine.animationId(), hash, local,
				display.id().equals(machine.animationId()) ? display.steps() : 0, result.length);
			DISPLAYS.put(machine, display);
		}
		// Only the listed games draw an idle state with no result; any other game with an empty
		// result draws nothing, though its Display is still updated above.
		if (result.length == 0 && !List.of("roulette", "wheel", "chicken", "horses", "dice", "coin").contains(machine.game())) return;
		pose.pushPose();
		pose.translate(0.5, 0.0, 0.5);
		// Turns about the block centre; NORTH and any other value take the default 0°.
		final float angle = switch (machine.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING)) {
			case EAST -> -90.0f;
			case SOUTH -> 180.0f;
			case WEST -> 90.0f;
			default -> 0.0f;
		};
		pose.mulPose(Axis.YP.rotationDegrees(angle));
		pose.translate(-0.5, 0.0, -0.5);
		final double elapsed = Math.max(0, local - display.receivedAt());
		// Slots draws only when the result length matches the variant, 3 or 5. Roulette with no
		// single result passes 10000 ms so the wheel rests at pocket 0.
		if ((machine.game().equals("slots") && result.length == 3)
			|| (machine.game().equals("slots_five") && result.length == 5))
			slots(result, elapsed, pose, buffers, light, overlay);
		else if (machine.game().equals("roulette")) roulette(result.length == 1 ? result[0] : 0,
			result.length == 1 ? elapsed : 10000.0, pose, buffers, light, overlay);
		else if (List.of("blackjack", "blackjack_pvp", "poker").contains(machine.game())) cards(result, elapsed, pose, buffers, light);
		else if (machine.game().equals("plinko")) plinko(result, elapsed, pose, buffers, light, overlay);
		else if (machine.game().equals("wheel")) fortune(result, elapsed, pose, buffers, light, overlay);
		else if (machine.game().equals("chicken")) chicken(result, display.fromStep(), elapsed, pose, buffers, light, overlay);
		else if (machine.game().equals("horses")) horses(result, elapsed, pose, buffers, light, overlay);
		else if (machine.game().equals("dice")) dice(result, elapsed, pose, buffers, light, overlay);
		else if (machine.game().equals("coin")) coin(result, elapsed, pose, buffers, light, overlay);
		pose.popPose();
	}

	/**
	 * Every vertex is opaque white with an upward normal, whatever the quad's orientation.
	 */
	private static void vertex(VertexConsumer v, PoseStack.Pose pose, float x, float y, float z,
		float u, float vv, int light, int overlay) {
		v.addVertex(pose.pose(), x, y, z).setColor(255, 255, 255, 255).setUv(u, vv)
			.setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
	}

	/**
	 * u runs from u1 at x0 to u0 at x1, and v from v1 at y0 to v0 at y1, so the texture's top row
	 * sits at y1.
	 */
	private static void front(PoseStack pose, VertexConsumer v, float x0, float y0, float x1, float y1,
		float z, float u0, float v0, float u1, float v1, int light, int overlay) {
		final PoseStack.Pose p = pose.last();
		vertex(v, p, x0, y0, z, u1, v1, light, overlay);
		vertex(v, p, x1, y0, z, u0, v1, light, overlay);
		vertex(v, p, x1, y1, z, u0, v0, light, overlay);
		vertex(v, p, x0, y1, z, u1, v0, light, overlay);
	}

	private static void slots(int[] result, double elapsed, PoseStack pose, MultiBufferSource buffers,
		int light, int overlay) {
		final VertexConsumer v = buffers.getBuffer(RenderType.entityCutoutNoCull(SYMBOLS));
		final int count = result.length;
		for (int reel = 0; reel < count; reel++) {
			// Reel durations are 1768, 2184 and 2600 ms for three reels; for five reels they are
			// 3400 * (0.55 + 0.1125 * reel), from 1870 ms for reel 0 to 3400 ms for reel 4.
			final double p = CasinoPreferences.get().motion
				? Math.clamp(elapsed / (count == 5 ? 3400.0 * (0.55 + reel * 0.1125) : reel == 0 ? 1768 : reel == 1 ? 2184 : 2600), 0, 1) : 1;
			// Cubic ease-out: fast start, slow stop.
			final double ease = 1 - Math.pow(1 - p, 3);
			// The reel starts 8 * (3 + reel) symbols past its result and winds down to it; reel 0
			// covers 24 symbols, which is three whole laps of the 8-symbol strip. At p = 1,
			// fraction is 0 and base equals the result.
			final double offset = result[reel] + (1 - ease) * 8 * (3 + reel);
			final double fraction = offset - Math.floor(offset);
			final int base = (int) Math.floor(offset);
			final float left = (float) (((count == 5 ? 3.45 : 3.5) + reel * (count == 5 ? 1.63 : 2.72)) / 16.0);
			final float right = left + (count == 5 ? 1.3f : 2.25f) / 16f;
			// Five rows around the centre row 0; each symbol is 0.1406 tall on a 0.155 pitch and
			// moves up as fraction grows.
			for (int row = -2; row <= 2; row++) {
				final int symbol = Math.floorMod(base + row, 8);
				final float top = (float) (1.234375 + (row - fraction) * 0.155 + 0.0703);
				final float bottom = top - 0.1406f;
				// Clips each symbol to the window 1.065625..1.403125 and trims v by the same
				// share, so edge symbols are cut rather than squashed; for example, top 1.45 gives
				// cropTop = 0.046875 / 0.1406 ≈ 0.33.
				final float min = Math.max(1.065625f, bottom);
				final float max = Math.min(1.403125f, top);
				if (min >= max) continue;
				final float cropTop = (top - max) / 0.1406f;
				final float cropBottom = (top - min) / 0.1406f;
				front(pose, v, left, min, right, max, 0.12125f,
					symbol / 8f, cropTop, (symbol + 1) / 8f, cropBottom, light, overlay);
			}
		}
	}

	private static void roulette(int result, double elapsed, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
		int index = 0;
		// A result missing from POCKETS leaves index 0.
		for (int i = 0; i < POCKETS.length; i++) if (POCKETS[i] == result) index = i;
		final double p = CasinoPreferences.get().motion ? Math.clamp(elapsed / 3200.0, 0, 1) : 1;
		// The quartic ease adds four full turns (8π), so the wheel spins and stops at the same
		// angle it started from, the pocket's own angle.
		final double rotation = ((index + 0.5) * Math.PI * 2 / 37) + (1 - Math.pow(1 - p, 4)) * Math.PI * 8;
		pose.pushPose();
		// The wheel is a flat horizontal quad of radius 6.2/32 around this centre.
		pose.translate(11.65 / 16.0, 0.838, 6.4 / 16.0);
		pose.mulPose(Axis.YP.rotation((float) rotation));
		final float radius = 6.2f / 32f;
		final VertexConsumer v = buffers.getBuffer(RenderType.entityCutoutNoCull(WHEEL));
		final PoseStack.Pose matrix = pose.last();
		vertex(v, matrix, -radius, 0, -radius, 0, 0, light, overlay);
		vertex(v, matrix, -radius, 0, radius, 0, 1, light, overlay);
		vertex(v, matrix, radius, 0, radius, 1, 1, light, overlay);
		vertex(v, matrix, radius, 0, -radius, 1, 0, light, overlay);
		pose.popPose();

		// The ball starts at -π/2 + 10π and eases to -π/2, so it makes five laps against the wheel
		// and ends at the same point on its 0.172 radius.
		final double ballAngle = -Math.PI / 2 + (1 - Math.pow(1 - p, 3)) * Math.PI * -10 + Math.PI * 10;
		pose.pushPose();
		pose.translate(11.65 / 16.0 + Math.cos(ballAngle) * 0.172,
			13.52 / 16.0, 6.4 / 16.0 + Math.sin(ballAngle) * 0.172);
		// The ball is a font glyph laid flat and shrunk to 0.005 scale.
		pose.mulPose(Axis.XP.rotationDegrees(90));
		pose.scale(0.005f, 0.005f, 0.005f);
		Minecraft.getInstance().font.drawInBatch("●", -3, -3, 0xfff4e6bc, false,
			pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, light);
		pose.popPose();
	}

	private static void cards(int[] cards, double elapsed, PoseStack pose, MultiBufferSource buffers, int light) {
		// At most 12 cards, in two rows of six.
		final int count = Math.min(cards.length, 12);
		final double p = CasinoPreferences.get().motion ? Math.clamp(elapsed / 850.0, 0, 1) : 1;
		for (int i = 0; i < count; i++) {
			final int id = cards[i];
			// A negative id is a face-down card. Otherwise rank is id % 13 + 1 and the suit comes
			// from id / 13, so 14 gives "2♥". ids must be below 52, or charAt throws.
			final String text = id < 0 ? "◆" : rank(id % 13 + 1) + "♠♥♣♦".charAt(id / 13);
			// Card i starts once p * 2.2 passes i * 0.12; card 0 is fully shown at p ≈ 0.45, about
			// 386 ms of the 850.
			final double reveal = Math.clamp(p * 2.2 - i * 0.12, 0, 1);
			if (reveal <= 0) continue;
			pose.pushPose();
			// Each card sits 0.0001 higher than the one before and slides back into place by up to
			// 0.12 while it is revealed.
			pose.translate((3.1 + (i % 6) * 1.35) / 16.0, 0.806 + i * 0.0001,
				(4.8 + (i / 6) * 3.8) / 16.0 + (1 - reveal) * 0.12);
			pose.mulPose(Axis.XP.rotationDegrees(90));
			pose.scale(0.0075f, 0.0075f, 0.0075f);
			Minecraft.getInstance().font.drawInBatch(text, 0, 0,
				id < 0 ? CasinoTheme.GOLD : (id / 13 == 1 || id / 13 == 3 ? 0xffffc1ad : 0xfff8ebc4),
				false, pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, light);
			pose.popPose();
		}
	}
	/**
	 * Maps 1, 11, 12 and 13 to letters and leaves 2 to 10 as numbers.
	 */
	private static String rank(int rank) {
		return rank == 1 ? "A" : rank == 11 ? "J" : rank == 12 ? "Q" : rank == 13 ? "K" : Integer.toString(rank);
	}

	private static final ResourceLocation BALL =
		ResourceLocation.fromNamespaceAndPath("lanvilia", "textures/block/ivory_ball.png");
	private static final ResourceLocation FORTUNE =
		ResourceLocation.fromNamespaceAndPath("lanvilia", "textures/block/fortune_face.png");

	private static void plinko(int[] path, double elapsed, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
		// path holds twelve bounces, where 1 means right and any other value means left; any other
		// length draws nothing.
		if (path.length != 12) return;
		final double p = CasinoPreferences.get().motion ? Math.clamp(elapsed / 3000.0, 0, 1) : 1;
		// travel runs from 0 to 13: twelve peg rows, then one unit of settling.
		final double travel = p * 13;
		double x = 8.0;
		double y = 12.0 + 16.0;
		final int done = Math.min(12, (int) travel);
		// Whole rows move x 0.44 px each from the centre at 8 px; the row in progress adds its
		// share f, so travel 5.5 gives five full steps plus half of path[5].
		for (int i = 0; i < done; i++) x += path[i] == 1 ? 0.44 : -0.44;
		if (done < 12) {
			final double f = travel - done;
			x += (path[done] == 1 ? 0.44 : -0.44) * f;
			// The ball drops 1.27 px per row with a small sin hop. At travel 12 both formulas give
			// y = 12.76, so the final fall of up to 1.5 px joins smoothly.
			y = 12.0 + 16.0 - travel * 1.27 + Math.sin(f * Math.PI) * 0.2;
		} else y = 12.76 - Math.min(1.0, travel - 12.0) * 1.5;
		final VertexConsumer v = buffers.getBuffer(RenderType.entityCutoutNoCull(BALL));
		front(pose, v, (float) (x - 0.26) / 16f, (float) (y - 0.26) / 16f,
			(float) (x + 0.26) / 16f, (float) (y + 0.26) / 16f, 0.128125f,
			0, 0, 1, 1, light, overlay);
	}

	private static void fortune(int[] result, double elapsed, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
		// Twenty sectors. Without a single result, p is 1 and the wheel rests at sector 0.
		final int sector = result.length == 1 ? result[0] : 0;
		final double p = CasinoPreferences.get().motion && result.length == 1 ? Math.clamp(elapsed / 3200.0, 0, 1) : 1;
		// The final angle is -sector * 2π / 20, and the 8π spin adds four full turns; sector 5
		// ends at -π/2.
		final double rotation = -sector * Math.PI * 2 / 20 + (1 - Math.pow(1 - p, 4)) * Math.PI * 8;
		pose.pushPose();
		// Centre at (8, 21, 3) px; the face quad is 25.2 px wide and reaches above the block.
		pose.translate(8.0 / 16, 21.0 / 16, 3.0 / 16);
		pose.mulPose(Axis.ZP.rotation((float) rotation));
		front(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(FORTUNE)),
			-12.6f / 32, -12.6f / 32, 12.6f / 32, 12.6f / 32, 0, 0, 0, 1, 1, light, overlay);
		pose.popPose();
	}

	/**
	 * Offsets and sizes are in pixels (1/16 block). A block fills a unit cube, so scaling by w, h,
	 * d and translating to x, y, z puts its corner at that point.
	 */
	private static void mini(PoseStack pose, MultiBufferSource buffers, int light, int overlay,
		Block block, double x, double y, double z, double w, double h, double d) {
		pose.pushPose();
		pose.translate(x / 16.0, y / 16.0, z / 16.0);
		pose.scale((float) (w / 16.0), (float) (h / 16.0), (float) (d / 16.0));
		Minecraft.getInstance().getBlockRenderer().renderSingleBlock(block.defaultBlockState(),
			pose, buffers, light, overlay);
		pose.popPose();
	}

	private static void chicken(int[] path, int from, double elapsed, PoseStack pose, MultiBufferSource buffers,
		int light, int overlay) {
		final double p = CasinoPreferences.get().motion ? Math.clamp(elapsed / 650.0, 0, 1) : 1;
		// step eases from fromStep to the path length over 650 ms; for example, from 2 with length
		// 3, it moves from step 2 to step 3 at 1.12 px per step.
		final double step = from + (path.length - from) * (1 - Math.pow(1 - p, 3));
		// A trailing 0 marks a crash, which tilts the figure 65° once p passes 0.7.
		final boolean crash = path.length > 0 && path[path.length - 1] == 0;
		pose.pushPose();
		pose.translate((1.9 + step * 1.12) / 16.0,
			(12.78 + Math.sin(p * Math.PI) * 0.5) / 16.0, 7.8 / 16.0);
		if (crash && p > 0.7) pose.mulPose(Axis.ZP.rotationDegrees(65));
		// The figure is five scaled blocks placed relative to the translated origin.
		final Block cream = Blocks.SMOOTH_SANDSTONE;
		mini(pose, buffers, light, overlay, cream, -0.30, 0.00, -0.38, 0.62, 0.50, 0.78);
		mini(pose, buffers, light, overlay, cream, 0.10, 0.48, -0.32, 0.38, 0.40, 0.38);
		mini(pose, buffers, light, overlay, Blocks.YELLOW_TERRACOTTA, 0.48, 0.54, -0.28, 0.22, 0.17, 0.22);
		mini(pose, buffers, light, overlay, Blocks.RED_TERRACOTTA, 0.20, 0.88, -0.25, 0.16, 0.17, 0.20);
		mini(pose, buffers, light, overlay, Blocks.BLACK_WOOL, 0.40, 0.72, -0.335, 0.08, 0.08, 0.03);
		pose.popPose();
	}

	private static void horses(int[] order, double elapsed, PoseStack pose, MultiBufferSource buffers,
		int light, int overlay) {
		final double p = CasinoPreferences.get().motion ? Math.clamp(elapsed / 5500.0, 0, 1) : 1;
		final Block[] coats = {Blocks.SMOOTH_SANDSTONE, Blocks.BROWN_TERRACOTTA,
			Blocks.BLACK_TERRACOTTA, Blocks.LIGHT_GRAY_TERRACOTTA};
		final Block[] silks = {Blocks.RED_WOOL, Blocks.GREEN_WOOL, Blocks.BLUE_WOOL, Blocks.YELLOW_WOOL};
		for (int i = 0; i < 4; i++) {
			int rank = i;
			// order lists horse indices by finishing place, and rank is horse i's place. Without
			// exactly four entries, each horse keeps rank i and stays at the start.
			if (order.length == 4) for (int r = 0; r < 4; r++) if (order[r] == i) rank = r;
			// A horse finishes at p = 0.86 + 0.04 * rank, so the winner arrives at about 4730 ms
			// and fourth place at p = 0.98.
			final double travel = order.length == 4 ? Math.min(1, Math.pow(p / (0.86 + rank * 0.04), 1.2)) : 0;
			pose.pushPose();
			pose.translate((2.4 + travel * 10.2) / 16.0,
				(13.0 + (p < 1 ? Math.sin(elapsed / 55.0 + i) * 0.10 : 0)) / 16.0, (3.0 + i * 3.1) / 16.0);
			mini(pose, buffers, light, overlay, coats[i], -0.55, 0.35, -0.27, 1.10, 0.55, 0.55);
			mini(pose, buffers, light, overlay, coats[i], 0.30, 0.75, -0.22, 0.32, 0.55, 0.44);
			mini(pose, buffers, light, overlay, coats[i], 0.42, 1.15, -0.22, 0.55, 0.28, 0.40);
			for (double x : new double[]{-0.40, 0.30})
				for (double z : new double[]{-0.20, 0.10}) mini(pose, buffers, light, overlay, coats[i], x, 0, z, 0.15, 0.40, 0.15);
			mini(pose, buffers, light, overlay, silks[i], -0.25, 0.90, -0.30, 0.50, 0.17, 0.60);
			mini(pose, buffers, light, overlay, Blocks.BROWN_WOOL, -0.75, 0.48, -0.10, 0.25, 0.40, 0.18);
			mini(pose, buffers, light, overlay, Blocks.BLACK_WOOL, 0.73, 1.30, -0.24, 0.07, 0.07, 0.02);
			pose.popPose();
		}
	}

	private static void dice(int[] result, double elapsed, PoseStack pose, MultiBufferSource buffers,
		int light, int overlay) {
		// With no result, p is 1 and the dice stay still showing 3 and 5.
		final double p = CasinoPreferences.get().motion && result.length > 0
			? Math.clamp(elapsed / 2100.0, 0, 1) : 1;
		for (int n = 0; n < 2; n++) {
			int value = result.length > n ? result[n] : (n == 0 ? 3 : 5);
			// While rolling, each face changes every 90 ms, and the second die is three faces
			// ahead.
			if (p < 1) value = 1 + Math.floorMod((int) (elapsed / 90) + n * 3, 6);
			pose.pushPose();
			pose.translate((6.5 + n * 3) / 16.0, (13.0 + Math.sin(p * Math.PI) * (1 - p) * 2) / 16.0,
				(7.0 + n * 1.4) / 16.0);
			// The spin winds down from 720° to a resting skew of 18° per die, with a hop of up to
			// about 2 px.
			pose.mulPose(Axis.YP.rotationDegrees((float) ((1 - p) * 720 + n * 18)));
			mini(pose, buffers, light, overlay, Blocks.SMOOTH_SANDSTONE, -0.8, 0, -0.8, 1.6, 1.6, 1.6);
			// Pip layout: odd values add the centre, 2 and up add one diagonal, 4 and up the other
			// diagonal, and 6 adds the middle pair; 5 gives the centre plus four corners.
			if (value % 2 == 1) diePip(pose, buffers, light, overlay, 0, 0);
			if (value >= 2) { diePip(pose, buffers, light, overlay, -0.43, -0.43); diePip(pose, buffers, light, overlay, 0.43, 0.43); }
			if (value >= 4) { diePip(pose, buffers, light, overlay, 0.43, -0.43); diePip(pose, buffers, light, overlay, -0.43, 0.43); }
			if (value == 6) { diePip(pose, buffers, light, overlay, -0.43, 0); diePip(pose, buffers, light, overlay, 0.43, 0); }
			pose.popPose();
		}
	}
	/**
	 * Places a 0.2 px square pip on the die's top face at height 1.6 px.
	 */
	private static void diePip(PoseStack p, MultiBufferSource b, int light, int overlay, double x, double z) {
		mini(p, b, light, overlay, Blocks.BLACK_WOOL, x - 0.1, 1.6, z - 0.1, 0.2, 0.03, 0.2);
	}

	private static void coin(int[] result, double elapsed, PoseStack pose, MultiBufferSource buffers,
		int light, int overlay) {
		// While p < 1 the result must have exactly one entry, so result[0] below is only read
		// then.
		final double p = CasinoPreferences.get().motion && result.length == 1 ? Math.clamp(elapsed / 2600.0, 0, 1) : 1;
		final double angle = (1 - p) * Math.PI * 12;
		// During the six-turn flip (12π about X), the face shows the result while cos(angle) is
		// not negative and the other side otherwise; side 0 maps to the heads texture.
		final int side = p >= 1 ? (result.length == 1 ? result[0] : 0)
			: (Math.cos(angle) >= 0 ? result[0] : 1 - result[0]);
		final ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("lanvilia",
			"textures/block/coin_" + (side == 0 ? "heads" : "tails") + ".png");
		pose.pushPose();
		// The coin rises on a 4 px arc and lands back at 13.5 px.
		pose.translate(8.0 / 16, (13.5 + Math.sin(p * Math.PI) * 4.0) / 16.0, 8.0 / 16);
		pose.mulPose(Axis.XP.rotation((float) angle));
		final float radius = 3f / 32f;
		final VertexConsumer v = buffers.getBuffer(RenderType.entityCutoutNoCull(texture));
		final PoseStack.Pose m = pose.last();
		vertex(v, m, -radius, 0, -radius, 0, 0, light, overlay);
		vertex(v, m, -radius, 0, radius, 0, 1, light, overlay);
		vertex(v, m, radius, 0, radius, 1, 1, light, overlay);
		vertex(v, m, radius, 0, -radius, 1, 0, light, overlay);
		pose.popPose();
	}

	/**
	 * Draws these machines from up to 48 blocks away.
	 */
	@Override
	public int getViewDistance() {
		return 48;
	}

}
