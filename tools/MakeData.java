import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the game's packed data files /ojp, /oje, /ojm and /ojd into src/main/resources, in the
 * formats that oj.loadResources, MainCanvas.loadMap and MainCanvas.loadTexts read. Placeholder
 * content: flat-colour art, two small areas. Run from the project root: java tools/MakeData.java
 *
 * Where things stand, in tiles (x, y; y is the row of the player's feet, one below the start
 * point's own y). Area 0, start (1, 6), the street is row 6: person (3, 5), chest (5, 5), healing
 * point (7, 5), shop (9, 5), enemy (11, 5) and switch (13, 5) above it; the rock it moves (3, 7)
 * and the door to area 1 (9, 7) below it; the download-source check (12, 8) at the head of the
 * corridor down to the chest it guards (12, 10). Back from area 1 the player stands at (10, 6).
 * Area 1, arrival (2, 3): the door back (1, 3), the enemy with a second phase (4, 5) blocking the
 * corridor down to the chapter end (4, 8).
 */
public class MakeData {
    static final int AREA0 = 0, AREA1 = 1, GLOBAL = 240;

    public static void main(String[] args) throws IOException {
        write("ojp", pictures());
        write("oje", tables());
        write("ojm", maps());
        write("ojd", texts());
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream("src/main/resources/" + name)) {
            out.write(data);
        }
    }

    // ---- /ojp: images and, in its config entries, the palettes of the images loadPatchedImage loads

    static byte[] pictures() throws IOException {
        int[] tileColors = {0x58A848, 0x206020, 0x3060D0, 0xC8B070, 0x905020, 0xF080B0, 0x503010, 0xF0D020,
                0x808080, 0x8030A0, 0x404040, 0x404040, 0x204850, 0x404040, 0x404040, 0x404040};
        int[] iconColors = {0x3050C0, 0x20A0A0, 0xC03030, 0x202020};
        int[] playerColors = {0xD02020, 0x901010};
        int[] barColors = {0x303060};
        int[] battleColors = {0xC03030};
        byte[][] images = new byte[23][];
        images[0] = png(128, 128, 128, 128, new int[] {0x204080});
        images[1] = png(128, 128, 128, 128, new int[] {0x802040});
        images[2] = png(8, 8, 8, 8, new int[] {0xD02020});
        images[3] = png(48, 48, 16, 16, new int[] {0x203050, 0xA07830});
        images[4] = png(20, 35 * 8, 20, 35, playerColors);
        images[5] = png(16, 32 * 4, 16, 32, iconColors);
        images[6] = png(64, 64, 16, 16, tileColors);
        images[7] = png(128, 24, 128, 24, barColors);
        images[8] = png(48, 48, 48, 48, battleColors);
        images[16] = png(8, 8, 8, 8, new int[] {0xFFFFFF});
        for (int i = 17; i <= 22; i++) if (i != 21) images[i] = png(8, 8, 8, 8, new int[] {0xFFE040});
        byte[][] config = new byte[34][];
        config[27] = palette(tileColors);
        config[28] = palette(iconColors);
        config[29] = palette(playerColors);
        config[30] = palette(barColors);
        config[31] = palette(battleColors);
        config[32] = palette(new int[] {0x8020C0});    // the enemy's second phase
        config[33] = palette(new int[] {0xD02020});    // the player in battle
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[3]);
        out.write(config.length + images.length);
        out.write(config.length);
        byte[][] entries = new byte[config.length + images.length][];
        for (int i = 0; i < entries.length; i++) {
            byte[] entry = i < config.length ? config[i] : images[i - config.length];
            entries[i] = entry == null ? new byte[0] : entry;
            out.write(entries[i].length >> 8);
            out.write(entries[i].length);
        }
        for (byte[] entry : entries) {
            out.write(0);
            out.write(entry);
        }
        return out.toByteArray();
    }

    /** An 8-bit paletted PNG; cell k (cw x ch, row by row) is painted with colour k mod colors.length. */
    static byte[] png(int w, int h, int cw, int ch, int[] colors) throws IOException {
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(rows)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) z.write(((y / ch) * ((w + cw - 1) / cw) + x / cw) % colors.length);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        chunk(out, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 3, 0, 0, 0});
        chunk(out, "PLTE", rgb(colors));
        chunk(out, "IDAT", rows.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /** A config entry: the offset of the PLTE chunk's data (41, right after IHDR), then its data and CRC. */
    static byte[] palette(int[] colors) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        chunk(out, "PLTE", rgb(colors));
        byte[] plte = out.toByteArray();
        byte[] entry = new byte[plte.length - 6];
        entry[1] = 41;
        System.arraycopy(plte, 8, entry, 2, plte.length - 8);
        return entry;
    }

    static byte[] rgb(int[] colors) {
        byte[] rgb = new byte[colors.length * 3];
        for (int i = 0; i < colors.length; i++) {
            rgb[i * 3] = (byte) (colors[i] >> 16);
            rgb[i * 3 + 1] = (byte) (colors[i] >> 8);
            rgb[i * 3 + 2] = (byte) colors[i];
        }
        return rgb;
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] body = new byte[4 + data.length];
        System.arraycopy(type.getBytes("US-ASCII"), 0, body, 0, 4);
        System.arraycopy(data, 0, body, 4, data.length);
        CRC32 crc = new CRC32();
        crc.update(body);
        int2(out, data.length >> 16);
        int2(out, data.length);
        out.write(body);
        int2(out, (int) (crc.getValue() >> 16));
        int2(out, (int) crc.getValue());
    }

    static void int2(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value);
    }

    // ---- /oje: triggers, map records, start points, regions, items, frame sizes, enemies, objects

    static byte[] tables() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        out.write(0);
        // Triggers: a group (area) and its count, then x, y, extent (x << 4 | y), id count, ids.
        int2(out, 13);
        bytes(out, AREA0, 10);
        bytes(out, 3, 5, 0, 1, 1);      // person
        bytes(out, 5, 5, 0, 1, 2);      // chest
        bytes(out, 7, 5, 0, 1, 4);      // healing point
        bytes(out, 9, 5, 0, 1, 3);      // shop
        bytes(out, 11, 5, 0, 1, 5);     // enemy
        bytes(out, 13, 5, 0, 1, 7);     // switch
        bytes(out, 3, 7, 0, 2, 8, 9);   // the rock, and the text that the switch shows in its place
        bytes(out, 9, 7, 0, 1, 6);      // door to area 1
        bytes(out, 12, 8, 0, 1, 10);    // download-source check
        bytes(out, 12, 10, 0, 1, 11);   // the chest it guards
        bytes(out, AREA1, 3);
        bytes(out, 1, 3, 0, 1, 0);      // door back
        bytes(out, 4, 5, 0, 1, 1);      // enemy with a second phase
        bytes(out, 4, 8, 0, 1, 2);      // chapter end
        // Map records: section, min x, min y, max x, max y (tiles), default tile.
        bytes(out, 2);
        bytes(out, 0, 0, 0, 15, 11, 0);
        bytes(out, 1, 0, 0, 9, 9, 0);
        // Start points: facing << 5 | location, area, x, y.
        bytes(out, 3);
        bytes(out, 2 << 5, AREA0, 1, 5);
        bytes(out, 1, AREA0, 10, 5);
        bytes(out, 2 << 5, AREA1, 2, 2);
        // Regions: length, then location, area and the ids queued on arrival.
        bytes(out, 2);
        bytes(out, 3, 0, AREA0, 0);
        bytes(out, 3, 0, AREA1, 3);
        // Items: text id, price (a * 1024 + b * 4), effect, magnitude.
        int[][] items = {
            {40, 0x1C, 30}, {40, 0x3C, 30}, {120, 0x14, 50}, {300, 0xC0, 50}, {200, 0x1C, 100}, {200, 0x3C, 100},
            {0, 0x2C, 2}, {500, 0x2C, 5}, {1500, 0x2C, 10}, {600, 0x0C, 5}, {2000, 0x0C, 20}, {0, 0x0C, 10},
            {100, 0x0C, 3}, {300, 0xE0, 100}, {80, 0x1C, 50}, {80, 0x3C, 50}, {160, 0x1C, 70}, {60, 0x0C, 1},
            {0, 0x04, 0}, {0, 0x04, 0}, {0, 0x04, 0},
        };
        bytes(out, items.length);
        for (int i = 0; i < items.length; i++) {
            int2(out, 10 + i);
            bytes(out, items[i][0] / 1024, items[i][0] % 1024 / 4, items[i][1], items[i][2]);
        }
        // Frame sizes: width, split height.
        bytes(out, 1, 24, 16);
        // Enemies: name text, level, image info (frame << 10 | palette config entry).
        bytes(out, 28);
        for (int i = 0; i < 28; i++) {
            int2(out, i == 17 ? 101 : 103);
            bytes(out, i == 3 ? 4 : i == 17 ? 2 : 1);
            int2(out, i == 27 ? 33 : 31);
        }
        // Objects: a group (area) and its count, an id run (first id and count), then each object's
        // type, flags (2 sprite, 8 hidden, 32 hide for good, 64 second phase), sprite (icon, y, x:
        // icon 0x40 | n is a tall icon, else a tile) and the bytes of its type.
        int2(out, 16);
        bytes(out, AREA0, 12, 0, 12);
        bytes(out, 17, 0, 251);                             // 0 caption of the online check
        bytes(out, 2, 2 | 32, 0x40, 5, 3, 0, 100);          // 1 person: portrait icon 0, text 100
        bytes(out, 5, 2 | 32, 4, 5, 5, 2, 3, 1, 99, 4);     // 2 chest: 300 gold and one of item 4
        bytes(out, 15, 2, 0x41, 5, 9, 6, 0, 1, 2, 3, 8, 9); // 3 shop
        bytes(out, 12, 2, 5, 5, 7);                         // 4 healing point
        bytes(out, 3, 2, 0x42, 5, 11, 3, 8, 1, 1, 0);       // 5 enemy row 3: 80 gold, one of item 0
        bytes(out, 4, 2, 6, 7, 9, 0x11, 0, AREA1);          // 6 door: loading text, wipe 1
        bytes(out, 19, 2, 7, 5, 13, 0x12, AREA0, AREA0, 8, 9); // 7 switch: hides 8, shows 9
        bytes(out, 2, 2, 8, 7, 3, 0xC0, 101);               // 8 rock
        bytes(out, 2, 8, 0xC0, 102);                        // 9 its place, hidden at first
        bytes(out, 21, 32, 11);                             // 10 download-source check guarding 11
        bytes(out, 5, 2 | 32, 4, 10, 12, 2, 5, 1, 99, 9);   // 11 chest: 500 gold and one of item 9
        bytes(out, AREA1, 4, 0, 4);
        bytes(out, 4, 2, 6, 3, 1, 0x12, 1, AREA0);          // 0 door back to location 1
        bytes(out, 3, 2 | 32 | 64, 0x43, 5, 4, 17, 20, 1, 1, 10); // 1 enemy row 17: 200 gold, item 10
        bytes(out, 20, 2 | 32, 9, 8, 4);                    // 2 chapter end
        bytes(out, 17, 0, 100);                             // 3 caption on arrival
        return out.toByteArray();
    }

    static void bytes(ByteArrayOutputStream out, int... values) {
        for (int value : values) out.write(value);
    }

    // ---- /ojm: the tile grids (0 grass, 1 tree, 2 water; 0 walkable)

    static byte[] maps() {
        String[] area0 = {
            "1111111111111111",
            "1222000000000001",
            "1222000000100001",
            "1000000000100001",
            "1000000000000001",
            "1000000000000001",
            "1000000000000001",
            "1000000000000001",
            "1111111111110111",
            "1111111111110111",
            "1111111111110111",
            "1111111111111111",
        };
        String[] area1 = {
            "1111111111",
            "1000000001",
            "1000000001",
            "1000000001",
            "1000000001",
            "1111011111",
            "1111011111",
            "1111011111",
            "1111011111",
            "1111111111",
        };
        byte[][] sections = {grid(area0), grid(area1)};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bytes(out, 0, 0, 0, sections.length, 0);
        for (byte[] section : sections) int2(out, section.length);
        for (byte[] section : sections) {
            out.write(0);
            out.write(section, 0, section.length);
        }
        return out.toByteArray();
    }

    /** Width, height, data length, base tile, walkable tiles, two skipped bytes, orientation 0, rows. */
    static byte[] grid(String[] rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int w = rows[0].length();
        int size = w * rows.length;
        bytes(out, w, rows.length, size >> 16, size >> 8 & 255, size & 255, 0, 1, 0, 0, 0, 0);
        for (String row : rows) for (int x = 0; x < w; x++) out.write(row.charAt(x) - '0');
        return out.toByteArray();
    }

    // ---- /ojd: texts, area by area, each char two bytes (low, high) XORed with 0x80

    static byte[] texts() throws IOException {
        Object[][] runs = {
            {AREA0, 100, new String[] {
                "我是过路的猎人。听说山那边的黑风谷里住着一个黑风怪，常常下山伤人。你要去的话，先到商店买些药吧。",
                "一块巨石挡住了这里。", "巨石已经被机关移开了。", "山妖"}},
            {AREA1, 100, new String[] {"黑风谷", "黑风怪"}},
            {GLOBAL, 0, new String[] {
                "第二部　射日之后\n\n后羿射落九日，人间重见安宁。然而山中的妖魔又开始作乱……\n\n【按右软键开始】",
                "操作说明\n方向键：行走\n5键：确定、翻页\n左软键：游戏菜单\n右软键：人物状态\n7键：隐藏小地图\n9键：显示小地图\n"
                    + "战斗中：\n左右键选择指令\n1键、3键快速用药\n【按右软键返回】",
                "本游戏由开发小组制作。\n感谢您的支持！\n\n【按右软键返回】",
                "第二部通关密码："}},
            {GLOBAL, 10, new String[] {
                "恢复三成生命/n金创药", "恢复三成气力/n回气丹", "仙女专用，恢复五成生命/n仙女露", "生命上限加五十/n强身丸",
                "恢复全部生命/n大还丹", "恢复全部气力/n大回气丹", "防御加二/n布衣", "防御加五/n皮甲", "防御加十/n铁甲",
                "攻击加五/n铜剑", "攻击加二十/n宝剑", "射日的神弓/n神弓", "攻击加三/n长弓", "气力上限加百/n聚气符",
                "恢复五成生命/n续命丹", "恢复五成气力/n养气丹", "恢复七成生命/n还魂丹", "攻击加一/n木弓",
                "仙女的信物/n玉佩", "山神的信物/n山神令", "河伯的信物/n河伯珠"}},
            {GLOBAL, 251, new String[] {
                "新的冒险即将开始", "http://127.0.0.1:8251/list", "http://127.0.0.1:8251/", "MIDlet-Jar-URL", "127.0.0.1",
                "以气力化作利箭，重创敌人/n破天箭", "运气护体，恢复生命/n护体神功", "召唤烈火焚烧敌人/n烈火诀",
                "召唤寒冰冻结敌人/n寒冰诀", "引来天雷轰击敌人/n天雷诀"}},
        };
        ByteArrayOutputStream ids = new ByteArrayOutputStream();
        ByteArrayOutputStream lengths = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object[] run : runs) {
            String[] strings = (String[]) run[2];
            int2(body, (Integer) run[1]);
            body.write(strings.length);
            for (String s : strings) {
                ids.write((Integer) run[0]);
                lengths.write(s.length());
                for (int i = 0; i < s.length(); i++) bytes(body, s.charAt(i) & 255 ^ 0x80, s.charAt(i) >> 8 ^ 0x80);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bytes(out, 0, 0, 0);
        int2(out, ids.size());
        ids.writeTo(out);
        lengths.writeTo(out);
        body.writeTo(out);
        return out.toByteArray();
    }
}
