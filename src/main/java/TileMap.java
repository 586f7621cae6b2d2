import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * The map grid, one cell per tile: layer 0 ground tiles (drawn through a TiledLayer), layer 1
 * objects (-1 empty) and the collision grid (0 free). Cells are looked up by pixel position.
 */
public final class TileMap {
   private static int tileW = 16;
   private static int tileH = 16;
   private static int cols;
   private static int rows;
   private static byte[][] layers = new byte[2][];
   private static byte[] collision;
   private static TiledLayer ground;

   /**
    * Reads the grid part of a map file: tileset name, tile size, size in tiles, then the ground,
    * object and collision grids, one byte per cell in row order.
    */
   public static void load(DataInputStream dis) throws IOException {
      String tileset = dis.readUTF();
      tileW = dis.readShort();
      tileH = dis.readShort();
      cols = dis.readShort();
      rows = dis.readShort();
      for (int l = 0; l < 2; l++) {
         dis.readFully(layers[l] = new byte[cols * rows]);
      }

      dis.readFully(collision = new byte[cols * rows]);
      ground = null;
      Image image = MathUtil.loadImage(tileset);
      if (image != null) {
         ground = new TiledLayer(cols, rows, image, tileW, tileH);
         // TiledLayer numbers the tiles from 1; 0 is an empty cell. Indexes past the image stay empty.
         int tiles = image.getWidth() / tileW * (image.getHeight() / tileH);
         for (int i = 0; i < cols * rows; i++) {
            if (layers[0][i] >= 0 && layers[0][i] < tiles) {
               ground.setCell(i % cols, i / cols, layers[0][i] + 1);
            }
         }
      }
   }

   public static void paint(Graphics g, int camX, int camY) {
      if (ground != null) {
         ground.setPosition(-camX, -camY);
         ground.paint(g);
      }
   }

   public static int tileWidth() {
      return tileW;
   }

   public static int tileHeight() {
      return tileH;
   }

   public static int mapWidth() {
      return cols * tileW;
   }

   public static int mapHeight() {
      return rows * tileH;
   }

   /**
    * Cell index of a pixel, or -1 outside the map (or before a map is loaded).
    */
   private static int cellAt(int x, int y) {
      if (x < 0 || y < 0 || x >= cols * tileW || y >= rows * tileH) {
         return -1;
      }

      return y / tileH * cols + x / tileW;
   }

   public static int getCell(byte layer, int x, int y) {
      int i = cellAt(x, y);
      return i < 0 ? -1 : layers[layer][i];
   }

   public static void setCell(byte layer, int x, int y, byte value) {
      int i = cellAt(x, y);
      if (i >= 0) {
         layers[layer][i] = value;
      }
   }

   /**
    * 0 = free. Outside the map counts as blocked.
    */
   public static int collisionAt(int x, int y) {
      int i = cellAt(x, y);
      return i < 0 ? 1 : collision[i];
   }
}
