import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class ResourceLoader {
    private static Class classRef;

    public static String[] loadLines(String fileName) {
        String[] lines = null;
        try {
            Class resourceClass = classRef;
            if (resourceClass == null) {
                try {
                    resourceClass = Class.forName("java.lang.Class");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
                classRef = resourceClass;
            }
            final InputStream is = resourceClass.getResourceAsStream(fileName);
            InputStreamReader in = new InputStreamReader(is, "UTF-8");
            StringBuffer sb = new StringBuffer();
            int eliminateBlanks = 0;
            int i;

            // carriage returns are dropped; line feeds are counted to size the line array
            while ((i = in.read()) != -1) {
                if (i != 13) {
                    sb.append((char) i);
                }
                if (i == 10) {
                    ++eliminateBlanks;
                }
            }
            in.close();

            lines = new String[eliminateBlanks + 1];
            String input = sb.toString();
            sb = new StringBuffer();
            char[] inputChars = input.toCharArray();
            i = 0;

            for (int x = 0; x < inputChars.length; ++x) {
                if (inputChars[x] == 10) {
                    lines[i++] = sb.toString();
                    sb = new StringBuffer();
                } else {
                    sb.append(inputChars[x]);
                }
            }

            lines[i] = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }
}
