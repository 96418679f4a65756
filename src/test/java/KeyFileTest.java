import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The key file's token order and its 'n' and 'c' rules: a k.txt placed ahead of the jar's own on
 * the class path replaces it for this run.
 */
public class KeyFileTest {
   @Test
   public void tokensSetTheSoftArrowAndFireKeysInOrder() throws Exception {
      // Written beside the compiled test class, which the class path places ahead of the jar.
      File keys = new File(new File(KeyFileTest.class.getResource("KeyFileTest.class").toURI()).getParentFile(), "k.txt");
      FileOutputStream out = new FileOutputStream(keys);
      // left soft 'n' (*), right soft -7, left 'c' (2), right -4, up -1, down -20, fire 'c' (8), extras -12 and -13
      out.write("n -7\r\nc -4 -1 -20  c\n-12 -13".getBytes("ISO-8859-1"));
      out.close();
      try {
         Emulator.start();
         Emulator.waitForScene(6);
         // Pairs of key code and bit. The last three are default codes the file no longer names,
         // so they map to 0.
         int[][] expected = {{'*', 64}, {-7, 128}, {2, 4}, {-4, 8}, {-1, 1}, {-20, 2}, {8, 16}, {-12, 512}, {-13, 256},
               {-6, 0}, {-3, 0}, {-5, 0}};
         for (int[] key : expected) {
            assertEquals("key " + key[0], key[1], Emulator.keyBit(key[0]));
         }
      } finally {
         // Deleted even on failure, so later runs read the jar's own k.txt.
         keys.delete();
      }
   }
}
