package app;

//  the policy URL and info text
public final class AppStrings {

    /**
     * Both fields are public and non-final, so other classes can replace them.
     */
    public static String privacyPolicyUrl = "http://studio.example/privacypolicy.html";
    public static String hintText = "Use arrow keys to place the marks.";
}
