/*
 * Axis-aligned box with its top-left corner at x, y, used for two tests. overlaps compares the two
 * box centres against their half-sizes. getTileCollision converts the box corners to 16-pixel tile
 * coordinates and looks up those tiles in a TileMap, returning the first tile that has one of a
 * fixed set of values.
 */
package unnamed;

public final class Hitbox {

    public int x;

    public int y;

    public int width;

    public int height;

    public Hitbox(int x, int y, int width, int height, int kind) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final boolean overlaps(Hitbox other) {
        if (other == null) {
            return false;
        }

        // Half sizes use integer division, and touching edges count as apart because the test is
        // >=. For example, a box at x 0 and a box at x 16, both 16 wide, have centres 8 and 24;
        // the distance 16 is not below 8 + 8, so the result is false.
        if (Math.abs(this.x + this.width / 2 - other.x - other.width / 2) >= this.width / 2 + other.width / 2) {
            return false;
        }

        if (Math.abs(this.y + this.height / 2 - other.y - other.height / 2) >= this.height / 2 + other.height / 2) {
            return false;
        }

        return true;
    }

    // Returns the blocking tile found at one of the box corners (16-pixel tiles), or 0.
    public final int getTileCollision(TileMap map) {
        if (map == null) {
            return 0;
        }

        // The addition binds tighter than >> 4, which is a divide by 16. The right and bottom
        // corners use x + width, so a tile-aligned box reaches into the next tile: x 16 with width
        // 16 gives right 32 >> 4 = 2.
        int left = this.x >> 4;
        int top = this.y >> 4;
        int right = this.x + this.width >> 4;
        int bottom = this.y + this.height >> 4;
        // Checks the top-left, bottom-left, top-right and bottom-right corners in that order. It
        // returns the first tile equal to 5, 76 or 33, or lying in 20 to 26, and returns 0 if no
        // corner matches.
        return map.getTile(left, top) != 5 && map.getTile(left, top) != 76 && (map.getTile(left, top) < 20 || map.getTile(left, top) >= 27) && map.getTile(left, top) != 33 ? (map.getTile(left, bottom) != 5 && map.getTile(left, bottom) != 76 && (map.getTile(left, bottom) < 20 || map.getTile(left, bottom) >= 27) && map.getTile(left, bottom) != 33 ? (map.getTile(right, top) != 5 && map.getTile(right, top) != 76 && (map.getTile(right, top) < 20 || map.getTile(right, top) >= 27) && map.getTile(right, top) != 33 ? (map.getTile(right, bottom) != 5 && map.getTile(right, bottom) != 76 && (map.getTile(right, bottom) < 20 || map.getTile(right, bottom) >= 27) && map.getTile(right, bottom) != 33 ? 0 : map.getTile(right, bottom)) : map.getTile(right, top)) : map.getTile(left, bottom)) : map.getTile(left, top);
    }
}
