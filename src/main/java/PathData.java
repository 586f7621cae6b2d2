import java.io.DataInputStream;
import java.io.IOException;

/**
 * Path tables of the current map. stepOffsets[row] holds (dx, dy) pairs relative to the centre of
 * the mover's tile; paths[d][seg] = {step row, repeats, action}.
 */
public final class PathData {
   public static short[][][] paths;
   public static short[][] stepOffsets;

   /**
    * Reads the step rows and then the paths, the last two parts of a map file.
    */
   public static void load(DataInputStream dis) throws IOException {
      stepOffsets = new short[dis.readShort()][];
      for (int i = 0; i < stepOffsets.length; i++) {
         stepOffsets[i] = readRow(dis);
      }

      paths = new short[dis.readShort()][][];
      for (int d = 0; d < paths.length; d++) {
         paths[d] = new short[dis.readShort()][3];
         for (int seg = 0; seg < paths[d].length; seg++) {
            for (int k = 0; k < 3; k++) {
               paths[d][seg][k] = dis.readShort();
            }
         }
      }
   }

   /**
    * A short count followed by that many shorts (map file rows and actor records).
    */
   public static short[] readRow(DataInputStream dis) throws IOException {
      short[] row = new short[dis.readShort()];
      for (int i = 0; i < row.length; i++) {
         row[i] = dis.readShort();
      }

      return row;
   }
}
