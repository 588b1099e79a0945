/*
 * Reads one text line a byte at a time from a given stream, or from the shared static input when
 * none is passed, and appends it to a buffer.
 */
import java.io.DataInputStream;

public final class InputReader {
   public static DataInputStream input;
   private static int defaultStreamState;

   // Reads one line, leaving out CR and LF; returns whether any character was read.
   public static boolean readLine(DataInputStream stream, StringBuffer buffer, boolean clear) {
      if (stream == null) {
         // With a null stream, the shared input is used unless defaultStreamState is negative.
         if (defaultStreamState < 0) {
            return false;
         }

         stream = input;
      }

      int count = 0;
      if (clear) {
         buffer.setLength(0);
      }

      char c;
      try {
         while (true) {
            int read;
            if ((read = stream.read()) < 0) {
               break;
            }

            // Each byte becomes one char without charset decoding, so a multi-byte character
            // arrives as several chars.
            c = (char)read;
            if (c != '\n' && c != '\r') {
               ++count;
               buffer.append(c);
            }

            // A CR is dropped, and the LF ends the line, so "ab\r\n" yields "ab"; a blank line
            // returns false, just as end of stream does.
            if (c == '\n') {
               break;
            }
         }
      } catch (Exception e) {
         // On a read error the line's characters already appended stay in the buffer, but false is
         // returned.
         return false;
      }

      return count > 0;
   }
}
