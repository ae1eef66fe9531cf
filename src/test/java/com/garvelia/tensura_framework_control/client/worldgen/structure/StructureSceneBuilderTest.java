/*
 * Builds a structure scene from a 3x2x1 template written in memory as gzip NBT. It checks that the
 * builder keeps only non-air blocks, with their state properties, and reports a complete scene
 * with a single variant. It also checks that the builder returns no blocks when its cancel check
 * answers true.
 */
package com.garvelia.tensura_framework_control.client.worldgen.structure;

import com.garvelia.tensura_framework_control.worldgen.WorldgenEntry;
import com.garvelia.tensura_framework_control.worldgen.WorldgenScanner;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StructureSceneBuilderTest {
    @Test
    void templateBecomesASceneOfItsVisibleBlocks() throws IOException {
        // The only resource, at data/demo/structure/hut.nbt, supplies new bytes from template() on
        // each open, so both builds below read the file from its start.
        var resources = List.of(new WorldgenScanner.Resource("data/demo/structure/hut.nbt", "pack", 0, () -> new ByteArrayInputStream(template())));
        var entry = new WorldgenEntry("template", "demo:hut", "pack", "local", Map.of(), List.of(), List.of(), List.of(), List.of());
        var scene = StructureSceneBuilder.build(entry, List.of(entry), resources, 0, 42L, () -> false);

        assertFalse(scene.partial() || scene.procedural(), scene.diagnostics().toString());
        assertEquals(List.of("demo:hut"), scene.templateIds());
        // Dimensions come from the size list; below, each block is keyed as x, y and z followed by
        // its id and properties, then sorted, so cell 1,0,0, whose palette entry 1 is air, is the
        // one missing.
        assertEquals("3x2x1 1", scene.width() + "x" + scene.height() + "x" + scene.depth() + " " + scene.variantCount());
        // air dropped, state properties kept
        assertEquals(List.of("000minecraft:stone", "110minecraft:oak_stairs{facing=east}", "200minecraft:stone"), scene.blocks().stream()
                .map(b -> "" + b.x() + b.y() + b.z() + b.state().id() + (b.state().properties().isEmpty() ? "" : b.state().properties())).sorted().toList());

        assertTrue(StructureSceneBuilder.build(entry, List.of(entry), resources, 0, 42L, () -> true).blocks().isEmpty(), "cancelled: no geometry");
    }

    /** Gzip NBT: 3x2x1, palette stone, air, oak_stairs[facing=east]. */
    private static byte[] template() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            out.writeByte(10); out.writeUTF("");
            ints(out, "size", 3, 2, 1);
            out.writeByte(9); out.writeUTF("palette"); out.writeByte(10); out.writeInt(3);
            text(out, "Name", "minecraft:stone"); out.writeByte(0);
            text(out, "Name", "minecraft:air"); out.writeByte(0);
            // The stairs entry nests a Properties compound holding facing=east, which is the
            // property map the expected key shows.
            text(out, "Name", "minecraft:oak_stairs"); out.writeByte(10); out.writeUTF("Properties"); text(out, "facing", "east"); out.writeByte(0); out.writeByte(0);
            out.writeByte(9); out.writeUTF("blocks"); out.writeByte(10); out.writeInt(4);
            // Each cell is x, y, z and a palette index: 0 is stone, 1 is air and 2 is the
            // east-facing stairs, matching the three palette entries written in that order.
            for (int[] cell : new int[][] {{0, 0, 0, 0}, {1, 0, 0, 1}, {2, 0, 0, 0}, {1, 1, 0, 2}}) {
                ints(out, "pos", cell[0], cell[1], cell[2]);
                out.writeByte(3); out.writeUTF("state"); out.writeInt(cell[3]); out.writeByte(0);
            }
            out.writeByte(0);
        }
        return bytes.toByteArray();
    }

    /**
     * Writes a named field holding the given ints, preceded by their count; size and pos use it.
     */
    private static void ints(DataOutputStream out, String name, int... values) throws IOException {
        out.writeByte(9); out.writeUTF(name); out.writeByte(3); out.writeInt(values.length);
        for (int value : values) out.writeInt(value);
    }

    /**
     * Writes a named string field; Name and facing use it.
     */
    private static void text(DataOutputStream out, String name, String value) throws IOException {
        out.writeByte(8); out.writeUTF(name); out.writeUTF(value);
    }
}
