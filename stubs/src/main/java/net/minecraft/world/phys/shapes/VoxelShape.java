// Stand-in for Minecraft's VoxelShape: a plain list of boxes in block coordinates (0..1).
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public List<AABB> boxes() { return boxes; }
    /**
     * Returns the same boxes; Minecraft merges them into a simpler shape.
     */
    public VoxelShape optimize() { return this; }
    public VoxelShape move(double dx, double dy, double dz) { return new VoxelShape(boxes.stream().map(b -> b.move(dx, dy, dz)).toList()); }
}
