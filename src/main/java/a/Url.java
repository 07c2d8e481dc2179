package a;

public class Url {

    public static String getFileName(String url) {
        String fileName = "";
        try {
            if (url != null) {
                // Returns the text after the last '/', or "" when url is null or has none.
                int slash = url.lastIndexOf('/');
                if (slash > -1) {
                    fileName = url.substring(slash + 1);
                }
            }
        }
        catch (Exception ignored) {
        }
        return fileName;
    }
}
