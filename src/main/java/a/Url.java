package a;

public class Url {

    public static String getFileName(String s) {
        String s2 = "";
        try {
            if (s != null) {
                // Returns the text after the last '/', or "" when s is null or has none.
                int n = s.lastIndexOf('/');
                if (n > -1) {
                    ++n;
                    s2 = s.substring(n);
                }
            }
        }
        catch (Exception ignored) {
        }
        return s2;
    }
}
