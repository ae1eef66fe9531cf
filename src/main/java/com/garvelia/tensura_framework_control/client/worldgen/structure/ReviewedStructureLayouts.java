/*
 * Supplies fixed template placements used to assemble multi-piece structure previews for four
 * known structure ids. find returns the piece list only when the given id and type are the same
 * string, and an empty list for any other pair or unknown id. Each placement names a template and
 * gives its x, y, z offset followed by its width, height and depth. The pieces tile so that each
 * one starts where its neighbour's extent ends.
 */
package com.garvelia.tensura_framework_control.client.worldgen.structure;

import java.util.List;

/** Reviewed template placements for Cataclysm structures. */
final class ReviewedStructureLayouts {
    /**
     * The x, y, z values are the corner the extent grows from: a piece at x 0 with width 36 ends
     * exactly where the next column at x 36 begins.
     */
    record Placement(String template, int x, int y, int z, int width, int height, int depth) { }

    private ReviewedStructureLayouts() { }

    static List<Placement> find(String id, String type) {
        if (!id.equals(type)) return List.of();
        return switch (id) {
            // A 3x3 grid of columns stepping 36 in x and 37 in z. Each column is a lower piece
            // spanning y -44..0 (45 high), topped by an upper piece starting at y 1.
            case "cataclysm:ruined_citadel" -> List.of(
                    p("cataclysm:ruined_citadel5", 0,-44,0,36,45,37), p("cataclysm:ruined_citadel14", 0,1,0,36,21,37),
                    p("cataclysm:ruined_citadel6", 0,-44,37,36,45,37), p("cataclysm:ruined_citadel15", 0,1,37,36,21,37),
                    p("cataclysm:ruined_citadel4", 0,-44,-37,36,45,37), p("cataclysm:ruined_citadel13", 0,1,-37,36,21,37),
                    p("cataclysm:ruined_citadel2", -36,-44,0,36,45,37), p("cataclysm:ruined_citadel11", -36,1,0,36,21,37),
                    p("cataclysm:ruined_citadel8", 36,-44,0,36,45,37), p("cataclysm:ruined_citadel17", 36,1,0,36,21,37),
                    p("cataclysm:ruined_citadel1", -36,-44,-37,36,45,37), p("cataclysm:ruined_citadel10", -36,1,-37,36,21,37),
                    p("cataclysm:ruined_citadel3", -36,-44,37,36,45,37), p("cataclysm:ruined_citadel12", -36,1,37,36,21,37),
                    p("cataclysm:ruined_citadel9", 36,-44,37,36,45,37), p("cataclysm:ruined_citadel18", 36,1,37,36,21,37),
                    p("cataclysm:ruined_citadel7", 36,-44,-37,36,45,37), p("cataclysm:ruined_citadel16", 36,1,-37,36,21,37));
            // Four lower quadrants spanning y -38..9 sit under four upper quadrants starting at y
            // 10. The x split at 47 matches the 47-wide first pieces. The two obelisks sit past
            // the body at z 94, the second at x 45 = 20 + 25.
            case "cataclysm:cursed_pyramid" -> List.of(
                    p("cataclysm:cursed_pyramid_lower1", 0,-38,0,47,48,47), p("cataclysm:cursed_pyramid_lower2", 0,-38,47,47,48,47),
                    p("cataclysm:cursed_pyramid_lower3", 47,-38,0,42,48,47), p("cataclysm:cursed_pyramid_lower4", 47,-38,47,42,48,47),
                    p("cataclysm:cursed_pyramid_upper1", 0,10,0,47,40,47), p("cataclysm:cursed_pyramid_upper2", 0,10,47,47,40,47),
                    p("cataclysm:cursed_pyramid_upper3", 47,10,0,42,40,47), p("cataclysm:cursed_pyramid_upper4", 47,10,47,42,40,47),
                    p("cataclysm:cursed_pyramid_obelisk1", 20,-3,94,25,48,13), p("cataclysm:cursed_pyramid_obelisk2", 45,-3,94,24,48,13));
            // The middle layer starts at y 1 and is 48 high, ending just below the upper layer at
            // y 49. The lower layer runs from y -37 to 0. Pieces are spread on a 47-block grid,
            // with the entrance, prison and treasure pieces extending to x -105 and the temples
            // reaching x 94 + 33.
            case "cataclysm:sunken_city" -> List.of(
                    p("cataclysm:sunken_city_mid", 0,1,0,47,48,47), p("cataclysm:sunken_city_upper", 0,49,0,47,40,47),
                    p("cataclysm:sunken_city_lower", 0,-37,0,47,38,47),
                    p("cataclysm:sunken_city_mid_east", 47,1,0,47,48,47), p("cataclysm:sunken_city_mid_north", 0,1,-47,47,48,47),
                    p("cataclysm:sunken_city_mid_south", 0,1,47,47,48,47), p("cataclysm:sunken_city_mid_west", -47,1,0,47,48,47),
                    p("cataclysm:sunken_city_mid_northeast", 47,1,-12,12,48,12), p("cataclysm:sunken_city_mid_northwest", -47,1,-47,47,48,47),
                    p("cataclysm:sunken_city_mid_southeast", 47,1,47,12,48,12), p("cataclysm:sunken_city_mid_southwest", -47,1,47,47,48,47),
                    p("cataclysm:sunken_city_lower_east", 47,-37,0,47,38,47), p("cataclysm:sunken_city_lower_north", 0,-37,-47,47,38,47),
                    p("cataclysm:sunken_city_lower_south", 0,-37,47,47,38,47), p("cataclysm:sunken_city_lower_west", -47,-37,0,47,38,47),
                    p("cataclysm:sunken_city_lower_northeast", 47,-37,-9,11,38,11), p("cataclysm:sunken_city_lower_northwest", -47,-37,-47,47,38,47),
                    p("cataclysm:sunken_city_lower_southeast", 47,-37,47,11,38,11), p("cataclysm:sunken_city_lower_southwest", -47,-37,47,47,38,47),
                    p("cataclysm:sunken_city_entrance1", -105,1,0,11,48,47), p("cataclysm:sunken_city_entrance2", -94,1,0,47,48,47),
                    p("cataclysm:sunken_city_entrance3", -105,-37,0,11,38,47), p("cataclysm:sunken_city_entrance4", -94,-37,0,47,38,47),
                    p("cataclysm:sunken_city_upper_prison", -94,1,47,47,48,47), p("cataclysm:sunken_city_lower_prison", -94,-37,47,47,38,47),
                    p("cataclysm:sunken_city_upperside_prison", -52,1,94,43,48,15), p("cataclysm:sunken_city_lowerside_prison", -52,-37,94,43,38,15),
                    p("cataclysm:sunken_city_upper_treasureroom", -94,1,-47,47,48,47), p("cataclysm:sunken_city_lower_treasureroom", -94,-37,-47,47,38,47),
                    p("cataclysm:sunken_city_temple1", 94,-37,0,33,38,47), p("cataclysm:sunken_city_temple2", 94,1,0,33,48,47),
                    p("cataclysm:sunken_city_mid_north_side", 0,1,-50,47,48,3));
            // A 2x2x2 block split at x 47, z 38 and y 49 = 1 + 48, each split equal to the first
            // piece's size along that axis.
            case "cataclysm:burning_arena" -> List.of(
                    p("cataclysm:burning_arena1",0,1,0,47,48,38), p("cataclysm:burning_arena2",0,1,38,47,48,47),
                    p("cataclysm:burning_arena3",47,1,0,38,48,38), p("cataclysm:burning_arena4",47,1,38,38,48,47),
                    p("cataclysm:burning_arena5",0,49,0,47,34,38), p("cataclysm:burning_arena6",0,49,38,47,34,47),
                    p("cataclysm:burning_arena7",47,49,0,38,34,38), p("cataclysm:burning_arena8",47,49,38,38,34,47));
            default -> List.of();
        };
    }

    private static Placement p(String id, int x, int y, int z, int w, int h, int d) {
        return new Placement(id, x, y, z, w, h, d);
    }
}
