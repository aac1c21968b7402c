/*
 * Fills a fixed table of 118 strings from a resource holding two UTF strings: all text joined,
 * then one char per entry giving that entry's length. loadStrings cuts the text in order into the
 * static array, so it must run before strings are read.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringTable {
  public static String[] strings = new String[118];

  public static void loadStrings(String path) throws IOException {
      InputStream resourceStream;
      if ((resourceStream = strings.getClass().getResourceAsStream(path)) == null) {
          throw new IOException(path + ": File not found");
      } else {
          DataInputStream input = new DataInputStream(resourceStream);
          String text = null;
          String lengths = null;

          try {
              text = input.readUTF();
              lengths = input.readUTF();
          } finally {
              input.close();
          }

          int count;
          // A count mismatch throws before any entry changes.
          if ((count = lengths.length()) != strings.length) {
              throw new IOException("Wrong string count: " + count);
          } else {
              int offset = 0;

              for(int index = 0; index < strings.length; ++index) {
                  // Example: text "abcde" with lengths 2 and 3 gives "ab" and "cde".
                  int length = lengths.charAt(index) & '\uffff';
                  strings[index] = text.substring(offset, offset + length);
                  offset += length;
              }

          }
      }
  }
}
